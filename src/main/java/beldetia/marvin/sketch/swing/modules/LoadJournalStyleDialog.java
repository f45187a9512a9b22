/*
 * Shows a modal dialog for picking a journal style, either from the .properties files in a shared
 * style directory or from a file the user browses to. The chosen file's font and bond settings are
 * then passed to the format dialog and molecule format panel. The host first supplies
 * collaborators through callback keys, then sends "show". "show" builds and positions the dialog
 * and starts a one-shot timer, and the timer event opens it. readDirectory fills three parallel
 * vectors, sorted by style name, whose indexes match the combo box. showDialog uses them to turn
 * the selected name into a file path once the dialog closes with OK.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Dialog for loading Journal style files (.properties).
 *
 */
public class LoadJournalStyleDialog implements CallbackIface, ActionListener, FocusListener {
    /**
     * Loaded once per class; getResourceBundle returns null when the bundle cannot be found.
     */
    private static final ResourceBundle RESOURCES = getResourceBundle();
    /**
     * Resolved once at class load and shared by all instances; when it is null or not a directory,
     * readDirectory returns null.
     */
    private static File styleDir = InstallStyles.getStyleDir();
    private SketchPanel sketchPanel;
    private FormatDialog formatDialog;
    private FormatMoleculePanel formatMoleculePanel;
    private JDialog dialog = null;
    /**
     * showDialog sets this to true before the dialog opens; only the "ok" command clears it, so
     * any other way of closing leaves it true and the style is not applied.
     */
    private boolean canceled;
    private JComboBox journalStyleCombo;
    /**
     * Display name of the selected style; showDialog looks it up in journalStyleValues to find the
     * matching path.
     */
    private String journalStyleVal;
    /**
     * Full paths of the style files, kept at the same indexes as journalStyleValues and
     * journalStyles.
     */
    private Vector journalStyleFiles;
    /**
     * Set by "setFileFromUsr"; once non-null, showDialog uses this path instead of the combo
     * selection.
     */
    private String usrDefJSFileName;
    private Action okAction;
    private Action cancelAction;
    private Action browseAction;
    
    /**
     * Tells the timer branch of actionPerformed what to do; "show" is the only value used.
     */
    private String timerTask = null;
    /**
     * Module loaded when Browse is pressed; "setFileFromUsr" reads the chosen file back from it.
     */
    private CallbackIface loadsavejs;

    /**
     * File names with extension, used to find "default.properties" for the initial selection.
     */
    private Vector journalStyles;
    /**
     * Style display names shown in the combo box.
     */
    private Vector journalStyleValues;

    /** Creates a new instance of LoadJournalStyleDialog */
    public LoadJournalStyleDialog() {
        
        okAction = createAction("ok", "ok");
        cancelAction = createAction("cancel", "cancel");

        browseAction = createAction("browse", "browse");
        // Browsing is disabled when Environment.UNTRUSTED is true.
        browseAction.setEnabled(!Environment.UNTRUSTED);
    }

    /**
     * Each action carries its command string and this instance as listener, so every button ends
     * up in actionPerformed.
     */
    private Action createAction(String actionCommand, String resourseName) {
	DelegatingAction action = new DelegatingAction(actionCommand,MolPanel.GRESOURCES.getString(resourseName));
        action.addActionListener(this);
	return action;
    }

    /**
     * Dispatches on the key; only "getStyleDir" returns a non-null value.
     */
    public Object callback(String key, Object data) {
        if (key.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) data;
        }
        else if (key.equals("setFormatDialog")) {
            formatDialog = (FormatDialog) data;
        }
        else if (key.equals("setFormatMoleculePanel")) {
            formatMoleculePanel = (FormatMoleculePanel) data;
        }
        else if (key.equals("show")) {
            // init needs sketchPanel to have been set already, because it finds the owner window
            // by walking up from it.
            init();

            dialog.pack();
            try {
                // Called reflectively; any exception is printed and the dialog keeps its default
                // location.
                JDialog.class.getMethod(
                   "setLocationRelativeTo", 
                    new Class[] { Component.class }
                ).invoke(
                    dialog, new Object[] { sketchPanel }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Deferring the modal setVisible to a 20 ms one-shot timer lets this callback return
            // before the dialog starts blocking.
            timerTask = "show";
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        }
        else if (key.equals("setFileFromUsr")) {
            // Only valid after Browse has loaded loadsavejs; the path of the file it chose is
            // stored for showDialog.
            usrDefJSFileName = ((File) loadsavejs.callback("getFile",null)).getPath();
            // The event carries the "close" command and is forwarded through okAction.
            ActionEvent e = new ActionEvent(this, 0, "close");

            
            okAction.actionPerformed(e);
        }
        else if (key.equals("getStyleDir")) {
            return styleDir;
        }
        return null;
    }

    private void init() {

        // Walks up the parent chain to the nearest Window, which becomes the owner of the modal
        // dialog.
        Component cont = sketchPanel;
        while (cont != null && !(cont instanceof Window)) {
            cont = cont.getParent();
        }
        
        // The JDialog constructor depends on the owner's type, so Dialog and Frame owners are
        // handled separately.
        if (cont instanceof java.awt.Dialog) {
            dialog = new JDialog((java.awt.Dialog) cont, true);
        } else if (cont instanceof java.awt.Frame) {
            dialog = new JDialog((java.awt.Frame) cont, true);
        }
        dialog.setTitle(RESOURCES.getString("LoadJStyleDialog"));

        Container contentPane = dialog.getContentPane();
        GridBagLayout layout = new GridBagLayout();
        contentPane.setLayout(layout);
        // The journal row takes all extra space (weighty 1); the OK/Cancel row below it has
        // weighty 0 and only stretches horizontally.
        GridBagConstraints c = SwingUtil.createTopLeftConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.insets.top = 10;
        c.insets.left = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        // addJournalPanel adds the panel to the content pane itself and returns it so its
        // constraints can be set here.
        layout.setConstraints(addJournalPanel(dialog), c);

        c.anchor = GridBagConstraints.SOUTH;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 2;
        c.insets.bottom = 1;
        c.weighty = 0;
        c.gridy++;
        layout.setConstraints(addOkCancelPanel(dialog), c);

    }

    private JPanel addJournalPanel(JDialog dialog) {
        ResourceBundle rb = RESOURCES;
        JPanel journalPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        journalPanel.setLayout(layout);
        GridBagConstraints c1;
        c1 = SwingUtil.createTopLeftConstraints();

        c1.insets.left = 10;
        c1.fill = GridBagConstraints.BOTH;

        JLabel journalStyleLabel = new JLabel(rb.getString("JournalStyleLabel"));
        journalPanel.add(journalStyleLabel);
        layout.setConstraints(journalStyleLabel, c1);
        c1.gridx++;
        
        // readDirectory also fills journalStyles and journalStyleFiles, in the same order as the
        // returned names.
        journalStyleValues = readDirectory();
        if (journalStyleValues == null) {
            journalStyleValues = new Vector();
        }
        journalStyleCombo = new JComboBox(journalStyleValues);
        int selection = -1;
        int index;
        // Stops at the index of "default.properties" in journalStyles, or at its size if that file
        // is absent. For example, [acs.properties, default.properties] gives index 1.
        for (index = 0; ((index < journalStyles.size())
        && (((String) journalStyles.get(index)).compareTo("default.properties") != 0)); ++index) ;
        if (journalStyleValues.size() > 0 && index >= 0 && index < journalStyleValues.size()) {
            // default style found
            selection = index;
        } else {
            // Index equal to the size means no default was found, so the first entry is selected;
            // with 3 styles and no default, index is 3 and selection becomes 0.
            if (journalStyleValues.size() > 0 && index == journalStyleValues.size()) {
                // get the first of the list
                selection = 0;
            }
        }
        // -1 leaves the combo with no selection when the list is empty.
        journalStyleCombo.setSelectedIndex(selection);
        if (selection >= 0 && selection < journalStyleValues.size()) {
            journalStyleVal = (String) journalStyleValues.get(selection);
        }
        // Combo events carry "jstyle", so actionPerformed updates journalStyleVal whenever the
        // selection changes.
        journalStyleCombo.setActionCommand("jstyle");
        journalStyleCombo.addActionListener(this);
        journalPanel.add(journalStyleCombo);
        layout.setConstraints(journalStyleCombo, c1);
        c1.gridx++;

        JPanel journalButtonPanel = new JPanel();
        GridBagLayout layout2 = new GridBagLayout();
        journalButtonPanel.setLayout(layout2);
        GridBagConstraints c2;
        c2 = SwingUtil.createTopLeftConstraints();

        c2.insets.right = 10;
        c2.fill = GridBagConstraints.BOTH;
        JButton browseButton = new JButton(browseAction);
        journalButtonPanel.add(browseButton);
        layout2.setConstraints(browseButton, c2);
        
        journalPanel.add(journalButtonPanel);
        layout.setConstraints(journalButtonPanel, c1);

        dialog.getContentPane().add(journalPanel);
        return journalPanel;
    }

    /**
     * Returns a Vector of journal style names read from the files with extension
     * properties in the style directory, sorted by name.
     * @return		Vector
     */
    private Vector readDirectory() {
        // Stays null when there is no usable style directory.
        Vector v = null;
        String pathName;
        if ( styleDir != null && styleDir.isDirectory()) {
            PropertiesFileFilter filter = new PropertiesFileFilter();
            // Lists every entry; directories and files rejected by PropertiesFileFilter are
            // skipped below.
            File[] list = styleDir.listFiles();
            journalStyles = new Vector(list.length);
            journalStyleFiles = new Vector(list.length);
            v = new Vector(list.length);
            for (int i = 0; i < list.length; ++i) {
                if (list[i].isFile() && filter.accept(list[i])) {
                    int j = 0;
                    pathName = list[i].getPath();
                    String journalStyleName = getStyleName(pathName);
                    // Falls back to the file name minus its last extension, e.g. "acs.properties"
                    // becomes "acs".
                    if (journalStyleName == null) { // if the Stylename can't be got from the file we use the file name
                        String shortName = list[i].getName();
                        int pos = shortName.lastIndexOf('.');
                        if (pos > 0) {
                            journalStyleName = shortName.substring(0, pos);
                        }
                    }
                    // Insertion sort: j becomes the first position whose name is not smaller. For
                    // example, [ACS, RSC] plus "Nature" gives j = 1. compareTo is case-sensitive,
                    // so uppercase names sort before lowercase ones.
                    while ((j < v.size()) && (journalStyleName.compareTo(v.get(j).toString()) > 0)) {
                        ++j;
                    }
                    // Inserting at the same j in all three vectors keeps name, path and file name
                    // aligned.
                    journalStyleFiles.insertElementAt(pathName, j);
                    v.insertElementAt(journalStyleName, j);
                    journalStyles.insertElementAt(list[i].getName(), j);
                }
            }
        }
        return v;
    }

    /**
     * Returns the value of the StyleName property from the file passed in
     * @param    pathName     a String representing the absolute path of a journal style file.
     * @return   String, or null if it cannot be read
     */
    private String getStyleName(String pathName) {
        // Read errors are reported to the user and null is returned, so readDirectory falls back
        // to the file name.
        ResourceBundle rb = null;
        String name = null;
        if (pathName != null) {
            try {
                File f = new File(pathName);
                FileInputStream fis = new FileInputStream(f);
                rb = new PropertyResourceBundle(fis);
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(sketchPanel, "File " + pathName + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
            } catch (IOException e) {
                sketchPanel.getErrorDisplay().error("Cannot import file " + pathName, e);
            } catch (MissingResourceException e) {
                JOptionPane.showMessageDialog(sketchPanel, pathName + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
            }
        }
        if (rb == null) {
            return null;
        }

        // A readable file without a StyleName key also yields null.
        try {
            name=rb.getString("StyleName");
        } catch (MissingResourceException e) {
            name=null;
        }
        return name;
    }

    

    /**
     * A JPanel's default FlowLayout places OK and Cancel side by side.
     */
    private JPanel addOkCancelPanel(JDialog dialog) {

        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        ActionButton okBtn = new ActionButton(okAction);
        panel.add(okBtn);
        ActionButton cancelBtn = new ActionButton(cancelAction);
        panel.add(cancelBtn);
        return panel;
    }

    /**
     * Timer events trigger the deferred show; everything else is dispatched by its action command.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Timer) {
            if (timerTask.equals("show")) {
                showDialog();
            }
        } else { // buttons pressed
            String command = e.getActionCommand();
            if (command.equals("ok")) {
                dialog.setVisible(false);
                canceled = false;
                sketchPanel.getEditor().historize(); // appearance is changed
            } else if (command.equals("cancel")) {
                dialog.setVisible(false);
            } else if (command.equals("jstyle")) {
                // The combo's selected index is valid in journalStyleValues because the combo was
                // built from that same vector.
                journalStyleVal = journalStyleValues.get(journalStyleCombo.getSelectedIndex()).toString();
            } else if (command.equals("browse")) {
                // The loaded module is wired to this dialog through callbacks; "setCommand" with
                // "open" makes it start its own timer and open a file chooser.
                loadsavejs = (CallbackIface)MarvinModule.load("sketch.swing.LoadSaveJSDialog", sketchPanel);
                loadsavejs.callback("setSketchPanel", sketchPanel);
                loadsavejs.callback("setLoadJSDialog", this);
                // Starts browsing in the style directory, or in the directory from
                // DotfileUtil.getDotDir when none exists.
                loadsavejs.callback("setFile", styleDir != null ? styleDir : DotfileUtil.getDotDir());
                loadsavejs.callback("setCommand", new String[] { "open" });
            } else if (command.equals("close")) {
                dialog.setVisible(false);
            }
        }
    }
    
    private void showDialog() {
        // The dialog is modal, so setVisible blocks until an action hides it; canceled is then
        // read to see how it closed.
        canceled = true;
        dialog.setVisible(true);
        if (!canceled) {
            ResourceBundle rb = null;
            // At this point the journal style or the custom style file should be chosen.
            String pathName = null;
            File f;
            if (journalStyleVal != null && usrDefJSFileName == null) {
                int max = this.journalStyleFiles.size();
                // Linear search by display name; with duplicate names, the first match in sorted
                // order wins.
                for (int i = 0; i < max && pathName == null; ++i) {
                    if (journalStyleValues.elementAt(i).toString().compareTo(journalStyleVal) == 0) {
                        pathName = this.journalStyleFiles.elementAt(i).toString();
                    }
                }
            } else if (usrDefJSFileName != null) {
                pathName = usrDefJSFileName;
            }

            if (pathName != null) {
                try {
                    f = new File(pathName);
                    FileInputStream fis = new FileInputStream(f);
                    rb = new PropertyResourceBundle(fis);
                } catch (FileNotFoundException e) {
                    JOptionPane.showMessageDialog(sketchPanel, "File " + pathName + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
                } catch (IOException e) {
                    sketchPanel.getErrorDisplay().error("Cannot import file " + pathName, e);

                } catch (MissingResourceException e) {
                    JOptionPane.showMessageDialog(sketchPanel, pathName + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
                }
            }
            try {
                if (rb == null) {
                    // A missing or unreadable file is turned into the same exception a missing key
                    // raises, so one handler reports both.
                    throw new MissingResourceException("Style is not selected or invalid", "LoadJournalStyleDialog", "Missing style");
                }
                // Order of values: font name, font style, font size as Double, font color, bond
                // thickness as Double, bond color. A missing key throws MissingResourceException
                // and nothing is applied.
                Object[] values = new Object[6];
                values[0] = rb.getString("FontName");
                values[1] = rb.getString("FontStyle");
                String fontSize = rb.getString("FontSize");
                values[2] = new Double(fontSize);
                String fontColor = rb.getString("FontColor");
                // "default" maps to null, a numeric string such as "255" becomes Integer 255, and
                // any other text is passed on as the raw string.
                if (fontColor.equals("default")) {
                    values[3] = null;
                } else {
                    try {
                        values[3] = new Integer(fontColor);
                    } catch (NumberFormatException ex) {
                        values[3] = fontColor;
                    }
                }
                String bondThickness = rb.getString("BondThickness");
                values[4] = new Double(bondThickness);
                String bondColor = rb.getString("BondColor");
                if (bondColor.equals("default")) {
                    values[5] = null;
                } else {
                    try {
                        values[5] = new Integer(bondColor);
                    } catch (NumberFormatException ex) {
                        values[5] = bondColor;
                    }
                }
                
                // Both targets receive the same array; a target that was never set is skipped.
                if (formatDialog != null) 
                    formatDialog.callback("loadAttrPanels", values);
                

                if (formatMoleculePanel != null)
                    formatMoleculePanel.callback("loadAttrPanels", values);

            } catch (MissingResourceException e) {
                JOptionPane.showMessageDialog(sketchPanel, "The selected file is not an acceptable journal style", "Missing Resource", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void focusGained(FocusEvent e) {
        
    }

    public void focusLost(FocusEvent e) {
        
    }

    /**
     * Looks the bundle up by this class's name; when it is missing, a message is printed and null
     * is returned.
     */
    private static ResourceBundle getResourceBundle() {
        Class clazz = LoadJournalStyleDialog.class;
        ResourceBundle resources = null;
        try {
            resources = SketchPanel.getResourceBundle(clazz.getName());
        } catch (MissingResourceException e) {
            System.err.println(clazz.getSimpleName() + ".properties not found");
        }
        return resources;
    }
}
