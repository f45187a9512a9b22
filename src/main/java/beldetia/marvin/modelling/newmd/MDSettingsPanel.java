/*
 * Builds a Swing window that edits a shared MDSettings object in place. init lays out one labelled
 * row per option (temperature and time-step spinners, thermostat combo, cooling and resistance
 * checkboxes) plus a grid of buttons, and registers this object as the listener, so
 * actionPerformed and stateChanged write each edit straight into the settings. Window bounds and
 * visibility are kept as UserSettings string properties: exit and setVisible write them, and
 * setUserSettings and run read them back and apply them to the frame.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 *  Panel handling molecular dynamics settings.
 * 
 */
public class MDSettingsPanel implements Runnable, ActionListener, ChangeListener {
    
    /**
     * Held by reference, not copied, so every control change reaches the caller's settings at
     * once, before "Done" is pressed.
     */
    private MDSettings settings = null;
    private JFrame settingsFrame = null;
    /**
     * Stays null until setUserSettings is called; until then every bounds or visibility read or
     * write is skipped.
     */
    private UserSettings userSettings = null;
    /**
     * These three controls are kept so the "Defaults" branch can push reset values back into them.
     */
    private JSpinner mainTemperatureSpinner = null;
    private JCheckBox coolCheckBox = null;
    private JCheckBox resistanceCheckBox = null;
    
    /**
     * Creates the settings panel editing the given MD settings.
     */
    public MDSettingsPanel(MDSettings settings) {
        this.settings = settings;
        // The frame is built here, so setUserSettings and run can read its bounds as soon as the
        // object exists.
        this.init();
    }
    
    /**
     * Changes the visibility of the settings panel 
     */
    public void setVisible(boolean visible) {
        if (settingsFrame != null) {
            settingsFrame.setVisible(visible);
            // The stored value comes from isVisible after the change, so it matches the frame's
            // real state; setUserSettings later reads this property back.
            if (userSettings != null)
                userSettings.setProperty("viewPlayerShowStreamSettings",
                        Boolean.toString(this.isVisible()));
        }
    }
    
    /**
     * Returns true if the panel is displayed.
     */
    public boolean isVisible() {
        if (settingsFrame != null)
            return settingsFrame.isVisible();
        else
            return false;
    }
    
    /**
     * Stores the window bounds and disposes the frame
     */
    public void exit() {
        if (settingsFrame != null) {
            // Bounds are read before the frame is hidden and disposed and are stored as decimal
            // strings, which run and setUserSettings parse with Integer.parseInt.
            Rectangle r = settingsFrame.getBounds();
            if (userSettings != null) {
                userSettings.setProperty("MDSettingsWindowX",
                       Integer.toString(r.x));
                userSettings.setProperty("MDSettingsWindowY",
                    Integer.toString(r.y));
                userSettings.setProperty("MDSettingsWindowWidth",
                    Integer.toString(r.width));
                userSettings.setProperty("MDSettingsWindowHeight",
                    Integer.toString(r.height));
            }
            settingsFrame.setVisible(false);
            settingsFrame.getContentPane().removeAll();
            settingsFrame.dispose();
        }
    }
    
    /**
     * Initialize the JFrame
     */
    private void init() {      
        settingsFrame = new JFrame("MD settings");
        settingsFrame.setResizable(true);
        // ordering of the panels
        JPanel basePanel = new JPanel(new GridBagLayout());
        Border lowerBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        basePanel.setBorder(lowerBorder);
        GridBagConstraints gbc = new GridBagConstraints();
        // Every component below is added with this one constraints object, so these fill and
        // weight values apply to all cells and let them stretch when the window is resized.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 3;
        gbc.weighty = 1;
        // 1. Main temperature line 
        JLabel jlabel = new JLabel("Main temperature (K):");
        // gridy starts at GridBagConstraints.RELATIVE (-1), so this first increment puts the
        // temperature row at 0; the later rows follow as 1 time step, 2 thermostat, 3 cooling, 4
        // resistance, 5 Defaults/Load and 6 Done/Save.
        gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        jlabel.setBorder(lowerBorder);
        basePanel.add(jlabel, gbc);
        // Settings of the temperature parameter. 
        SpinnerNumberModel snm = new SpinnerNumberModel(settings.getTemperature(), 0, 5000, 50);        
        JSpinner spinner= new JSpinner(snm);  
        // stateChanged tells the two spinners apart only by this name, so it must match the string
        // checked there.
        spinner.setName("temp1");
        spinner.setBorder(lowerBorder);
        spinner.addChangeListener(this);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
        gbc.gridx = GridBagConstraints.RELATIVE;
        basePanel.add(spinner, gbc);
        mainTemperatureSpinner = spinner;
        // 2. Timestep line
        jlabel = new JLabel("Time step (fs):");
        gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        jlabel.setBorder(lowerBorder);
        basePanel.add(jlabel, gbc);
        // Settings of the time step. 
        snm = new SpinnerNumberModel(settings.getStepSize(), 0, 3, 0.5);        
        spinner= new JSpinner(snm);   
        spinner.setName("timestep");
        spinner.setBorder(lowerBorder);
        spinner.addChangeListener(this);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
        gbc.gridx = GridBagConstraints.RELATIVE;
        basePanel.add(spinner, gbc);
        // 3. Thermostat line        
        jlabel=new JLabel("Thermostat:");
        gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        jlabel.setBorder(lowerBorder);
        basePanel.add(jlabel,gbc);
        // Thermostat settings combobox
        JComboBox combo=new JComboBox(settings.getThermostatNames());
        combo.setEditable(false);
        combo.addActionListener(this);
        combo.setActionCommand("thermostat");
        // The selected index is the thermostat constant itself, so the order of the thermostat
        // names must match the THERMOSTAT_* values; the command is set before this call, so any
        // event it fires writes the same index back.
        combo.setSelectedIndex(settings.getThermostat());
        gbc.gridx = GridBagConstraints.RELATIVE;
        combo.setBorder(lowerBorder);
        basePanel.add(combo,gbc);
	    // 4. Cool controller line
	    jlabel=new JLabel("Selective cooling:");
	    gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        jlabel.setBorder(lowerBorder);
	    basePanel.add(jlabel,gbc);
	    // Cool Interbal checkbox
	    JCheckBox cb = new JCheckBox();
	    // actionPerformed selects its branch by this command string.
	    cb.setActionCommand("coolInternals");
	    cb.setHorizontalTextPosition(SwingConstants.LEADING);
	    cb.setFocusPainted(false);
	    cb.addActionListener(this);
	    gbc.gridx = GridBagConstraints.RELATIVE;
        cb.setBorder(lowerBorder);
	    cb.setSelected(settings.isCoolInternals());
	    basePanel.add(cb, gbc);
        coolCheckBox=cb;
	    // 5. resistace control line	    
	    jlabel=new JLabel("Virtual resistance:");
	    gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        jlabel.setBorder(lowerBorder);
	    basePanel.add(jlabel,gbc);
	    // resistance checkbox enabler
	    cb = new JCheckBox();
	    cb.setActionCommand("resistance");
	    cb.setHorizontalTextPosition(SwingConstants.LEADING);
	    cb.setFocusPainted(false);
	    cb.addActionListener(this);
	    gbc.gridx = GridBagConstraints.RELATIVE;
        cb.setBorder(lowerBorder);
        cb.setSelected(settings.isResistance());
	    basePanel.add(cb, gbc);
        resistanceCheckBox=cb;	  
        // Buttons get no explicit action command, so their label text is the command;
        // actionPerformed matches "Defaults" and "Done" by label, and changing a label changes
        // which branch runs.
        JButton jb = new JButton("Defaults");
        jb.addActionListener(this);
        gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        basePanel.add(jb,gbc);        
        jb = new JButton("Load");
        jb.addActionListener(this);
        gbc.gridx = GridBagConstraints.RELATIVE;
        basePanel.add(jb,gbc);               
        jb = new JButton("Done");
        jb.addActionListener(this);
        gbc.gridy++;
        gbc.gridx = GridBagConstraints.LINE_START;
        basePanel.add(jb,gbc);        
        jb = new JButton("Save");
        jb.addActionListener(this);
        gbc.gridx = GridBagConstraints.RELATIVE;
        basePanel.add(jb,gbc);
                
        // add main panel to the frame
		settingsFrame.add(basePanel);
		// pack sizes the frame to its components' preferred sizes; run or setUserSettings may
		// later replace these bounds with stored ones.
		settingsFrame.pack();
		// final GUI settings
		settingsFrame.validate();
	}

    /**
     * Applies stored bounds to the frame; each missing property keeps the current value, and a
     * stored value that is not an integer makes parseInt throw NumberFormatException.
     */
    public void run() {
        if(userSettings != null) {
            String tempS=userSettings.getProperty("MDSettingsWindowX");
            Rectangle r = settingsFrame.getBounds();
            int x=r.x, y=r.y, w=r.width, h=r.height;
            if(tempS != null)
                x=Integer.parseInt(tempS);
            tempS=userSettings.getProperty("MDSettingsWindowY");
            if(tempS != null)
                y=Integer.parseInt(tempS);
            tempS=userSettings.getProperty("MDSettingsWindowWidth");
            if(tempS != null)
                w=Integer.parseInt(tempS);
            tempS=userSettings.getProperty("MDSettingsWindowHeight");
            if(tempS != null)
                h=Integer.parseInt(tempS);
            
            settingsFrame.setBounds(x, y, w, h);
        }
    }

    public void actionPerformed(ActionEvent ap) {
        String cmd = ap.getActionCommand();
        System.err.println("Action command is: "+ap.getActionCommand());
        if (cmd.equals("coolInternals"))
            settings.setCoolInternals(((JCheckBox)ap.getSource()).isSelected());
        else if (cmd.equals("resistance"))
        	settings.setResistance(((JCheckBox)ap.getSource()).isSelected());
        else if (cmd.equals("thermostat"))
        	settings.setThermostat(((JComboBox)ap.getSource()).getSelectedIndex());
        else if (cmd.equals("Defaults")) {
        	// After the reset, the two checkboxes and the temperature spinner are updated.
        	// setSelected on a checkbox does not fire its action listener, while setValue on the
        	// spinner fires stateChanged when the value changes, which writes the same default
        	// temperature back.
        	settings.setDefaults();
	        coolCheckBox.setSelected(settings.isCoolInternals());
	        resistanceCheckBox.setSelected(settings.isResistance());
            mainTemperatureSpinner.setValue(new Double(settings.getTemperature()));
        }
        else if (cmd.equals("Done"))
        	settingsFrame.setVisible(false);						
    }

    public void stateChanged(ChangeEvent ce) {
        // Both spinners use number models built from doubles, so getValue is cast to Double; the
        // listener is only added to the two spinners made in init.
        JSpinner js = (JSpinner) ce.getSource();
        String name = js.getName();
        if (name.equals("temp1"))
        	settings.setTemperature(((Double)js.getValue()).doubleValue());
        else if (name.equals("timestep"))
           	settings.setStepSize(((Double)js.getValue()).doubleValue());
        System.err.println("Value changed: "+js.getName()+": "+((Double)js.getValue()).doubleValue());
    }
    
	/**
	 * @return Returns the userSettings.
	 */
	public UserSettings getUserSettings() {
		return userSettings;
	}
	/**
	 * @param userSettings The userSettings to set.
	 */
	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	    // Stored bounds are applied at once, parsed the same way as in run. The saved visibility
	    // is applied last, and setVisible writes that property back.
	    UserSettings us = userSettings;
	    if(us != null) {
	        String tempS=us.getProperty("MDSettingsWindowX");
	        Rectangle r = settingsFrame.getBounds();
	        int x=r.x, y=r.y, w=r.width, h=r.height;
	        if(tempS != null)
	            x=Integer.parseInt(tempS);
	        tempS=us.getProperty("MDSettingsWindowY");
	        if(tempS != null)
	            y=Integer.parseInt(tempS);
	        tempS=us.getProperty("MDSettingsWindowWidth");
	        if(tempS != null)
	            w=Integer.parseInt(tempS);
	        tempS=us.getProperty("MDSettingsWindowHeight");
	        if(tempS != null)
	            h=Integer.parseInt(tempS);
	        settingsFrame.setBounds(x, y, w, h);	        
	        tempS=us.getProperty("viewPlayerShowStreamSettings");
	        if(tempS != null)
	            this.setVisible(Boolean.parseBoolean(tempS));
	    }
	}
}
