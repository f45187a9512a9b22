/*
 * Edits the page settings and title of a molecule document through a Swing dialog. The host first
 * hands over the sketch panel, the canvas and a molecule or document through callback. The setMol
 * and setDocument calls store a clone of the document's PageSettings, and every edit goes to that
 * clone. A "show" call rebuilds the dialog from the clone and makes it visible through a one-shot
 * timer. Text fields write their values into the clone when they lose focus, and the checkbox
 * switches multipage mode. The OK action copies in the chosen page size, stores the clone on the
 * document and refreshes the panel and canvas.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DocumentSettingsConstants;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Acts as its own listener for the actions, the timer, the combo box, the text fields and the
 * checkbox, so each handler tells events apart by their source or command.
 */
public class DocumentSettings implements CallbackIface,
        ActionListener, FocusListener, ItemListener {
    private JDialog dialog = null;
    private SketchPanel sketchPanel;
    private Action okAction;
    private Action cancelAction;
    /**
     * Names what the next timer tick should do; callback sets it to "show" just before starting
     * the timer, and actionPerformed reads it when the tick arrives.
     */
    private String timerTask = null;
    private JTextField rowCountTextField;
    private JTextField columnCountTextField;
    private JTextField leftTextField;
    private JTextField rightTextField;
    private JTextField topTextField;
    private JTextField bottomTextField;
    /**
     * False when the last field to lose focus held text that did not parse or parsed to a negative
     * number. The OK action refuses to apply settings while it is false. Each focus loss and each
     * handled action resets it to true first, so only the most recent check counts.
     */
    private boolean isValueProper = true;
    private MDocument _document;
	private Molecule molecule = null;
	/**
	 * Working copy cloned from the document's settings. The dialog's fields edit it directly, and
	 * it reaches the document only through setPageSettings on OK.
	 */
	private PageSettings pageSettings = null;
	private SketchCanvas sketchCanvas = null;
	private JComboBox comboBox;
	private JCheckBox checkBox;
	private JTextField titleTextField;
    /**
     * Assigned by the static block at the end of the class; it stays null if the bundle lookup
     * throws MissingResourceException.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Captures whatever look and feel UIManager has installed when this class is first
     * initialized.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.
            getLookAndFeel();

    /**
     * Labels the action from the shared resources and routes its events back to actionPerformed,
     * which tells the two actions apart by the commands "ok" and "cancel", matching the keys
     * passed here.
     */
    private Action createAction(String key) {
        DelegatingAction action = new DelegatingAction(key, MolPanel.GRESOURCES.
                getString(key));
        action.addActionListener(this);
        return action;
    }

    /**
     * Builds only the two actions; the dialog and its fields are created later, by init, on each
     * "show".
     */
    public DocumentSettings() {
        okAction = createAction("ok");
        cancelAction = createAction("cancel");
    }

    /**
     * Dispatches on the method name and always returns null; names it does not recognise are
     * ignored. Callers must send setSketchPanel and setMol or setDocument before "show", because
     * init reads sketchPanel and pageSettings. The canvas must be set before OK is pressed.
     */
    public Object callback(String method, Object param) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) param;
        } else if (method.equals("show")) {
            init();
            dialog.pack();
            dialog.setLocationRelativeTo(sketchPanel);
            // The dialog is not shown here; a single 20 ms tick reaches actionPerformed, which
            // sees the Timer source and this task name and then makes the dialog visible.
            timerTask = "show";
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        } else if (method.equals("setMol")) {
        	molecule = (Molecule) param;
        	// The document is taken from the molecule, so both fields refer to the same document,
        	// and the settings are cloned so that Cancel leaves the document's own settings
        	// untouched.
        	_document = molecule.getDocument();
        	pageSettings = (PageSettings)_document.getPageSettings().clone();
        } else if (method.equals("setDocument")) {
        	_document = (MDocument)param;
        	// The main graph is cast to Molecule, so a document whose main graph is some other
        	// MoleculeGraph type fails here with ClassCastException.
        	molecule = (Molecule) _document.getMainMoleculeGraph();
        	pageSettings = (PageSettings)_document.getPageSettings().clone();
        } else if (method.equals("setSketchCanvas")) {
        	sketchCanvas = (SketchCanvas) param;
        }
        return null;
    }

    /**
     * Creates a fresh dialog on every "show", so the fields always reflect the current contents of
     * pageSettings. The settings panel goes in the upper grid row with vertical weight 1, and the
     * OK/Cancel row sits below it with no vertical weight.
     */
    private void init() {
        // Parents the dialog to the window that holds the sketch panel, a dialog or a frame, so it
        // can be centred on the panel by setLocationRelativeTo.
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        dialog.setTitle(RESOURCES.getString("documentSettings"));
        Container pane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        pane.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.insets.top = 5;
        con.insets.left = 5;
        con.insets.right = 5;
        con.insets.bottom = 0;
        con.gridy++;
        con.anchor = GridBagConstraints.NORTHWEST;
        con.fill = GridBagConstraints.BOTH;
        // addSettingsPanel adds its panel to the content pane itself and returns it, so the
        // constraints can be attached here afterwards.
        gbl.setConstraints(addSettingsPanel(), con);
        con.anchor = GridBagConstraints.SOUTH;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.top = 2;
        con.insets.bottom = 1;
        con.weighty = 0.0;
        con.gridy++;
        gbl.setConstraints(addOkCancelPanel(), con);
    }

    /**
     * Stacks the five sub-panels top to bottom: title, type, grid, size, margins. A fresh
     * GridBagConstraints starts with gridy at RELATIVE (-1), so the first increment places the
     * title panel in row 0.
     */
    private JPanel addSettingsPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = new GridBagConstraints();
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.right = 10;
        con.insets.left = 10;
        // The sub-panels are created in a different order than they are stacked. The checkbox in
        // the type panel may fire its event before the grid and margin fields exist, which is why
        // itemStateChanged and setField check those fields for null.
        JPanel documentSizePanel = createDocumentSizePanel();
        JPanel titlePanel = createTitlePanel();
        JPanel typePanel = createDocumentTypePanel();
        JPanel gridPanel = createDocumentGridPanel();
        JPanel marginsPanel = createMarginsPanel();
        con.gridy++;
        panel.add(titlePanel);
        gbl.setConstraints(titlePanel, con);
        con.gridy++;
        panel.add(typePanel);
        gbl.setConstraints(typePanel, con);
        con.gridy++;
        panel.add(gridPanel);
        gbl.setConstraints(gridPanel, con);
        con.gridy++;
        panel.add(documentSizePanel);
        gbl.setConstraints(documentSizePanel, con);
        con.gridy++;
        panel.add(marginsPanel);
        gbl.setConstraints(marginsPanel, con);
        dialog.getContentPane().add(panel);
        return panel;
    }

    private JPanel createTitlePanel() {
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString(
                "documentTitle"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("title") +
                ":")), con);
        titleTextField = new JTextField(15);
        panel.add(titleTextField);
        // The title field starts empty when no molecule has been set; its text is applied only on
        // OK.
        if (molecule != null) {
        	titleTextField.setText(molecule.getName());
        }
        titleTextField.addFocusListener(this);
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(titleTextField, con);
        return panel;
    }

    private JPanel createMarginsPanel() {
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("margins"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("left") +
                ":")), con);
        leftTextField = new JTextField(5);
        panel.add(leftTextField);
        // Margins are shown as the stored value divided by 4.2; a stored left margin of 21.0
        // appears as "5.0". focusLost multiplies by 4.2 to store the value back.
        leftTextField.setText(Double.toString(
        		pageSettings.getLeftMargin() / 4.2));
        leftTextField.addFocusListener(this);
        // Margin and grid fields can be edited only while multipage mode is on; the checkbox
        // handler changes this later.
        leftTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(leftTextField, con);
        con.gridx++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("right") +
                ":")), con);
        rightTextField = new JTextField(5);
        panel.add(rightTextField);
        rightTextField.setText(Double.toString(
        		pageSettings.getRightMargin() / 4.2));
        rightTextField.addFocusListener(this);
        rightTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(rightTextField, con);
        con.weightx = 0.0;
        con.weighty = 0.0;
        con.gridx = 0;
        con.gridy++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("top") +
                ":")), con);
        topTextField = new JTextField(5);
        panel.add(topTextField);
        // Top and bottom margins are divided by -4.2, so a stored top margin of -21.0 appears as
        // "5.0", and typing 5 stores 5 × -4.2 = -21.0.
        topTextField.setText(Double.toString(
        		pageSettings.getTopMargin() / -4.2));
        topTextField.addFocusListener(this);
        topTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(topTextField, con);
        con.gridx++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("bottom") +
                ":")), con);
        bottomTextField = new JTextField(5);
        panel.add(bottomTextField);
        bottomTextField.setText(Double.toString(
        		pageSettings.getBottomMargin() / -4.2));
        bottomTextField.addFocusListener(this);
        bottomTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(bottomTextField, con);
        return panel;
    }

    private Component addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new JButton(okAction));
        panel.add(new JButton(cancelAction));
        return panel;
    }

    private JPanel createDocumentTypePanel() {
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("documentType"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.insets.right = 5;
        checkBox = new JCheckBox();
        checkBox.setText(RESOURCES.getString("multipageDocument"));
        checkBox.addItemListener(this);
        checkBox.setActionCommand("checkBox");
        // The listener is attached before setSelected, so a page setting that is already enabled
        // fires a SELECTED event here while the grid and margin fields are still null.
        checkBox.setSelected(pageSettings.isEnabled());
        panel.add(checkBox);
        gbl.setConstraints(checkBox, con);
        return panel;
    }

    private JPanel createDocumentGridPanel() {
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("documentGrid"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("height") +
                ":")), con);
        // Row and column counts come from pageSettings as integers and are parsed back with
        // Integer.valueOf, so text such as "2.5" is rejected on focus loss.
        rowCountTextField = new JTextField(5);
        panel.add(rowCountTextField);
        rowCountTextField.setText(Integer.toString(pageSettings.getRowCount()));
        rowCountTextField.addFocusListener(this);
        rowCountTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(rowCountTextField, con);
        con.gridx++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString(
                "Settings.pages"))), con);
        con.weightx = 0.0;
        con.weighty = 0.0;
        con.gridx = 0;
        con.gridy++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("width") +
                ":")), con);
        columnCountTextField = new JTextField(5);
        panel.add(columnCountTextField);
        columnCountTextField.setText(Integer.toString(pageSettings.getColumnCount()));
        columnCountTextField.addFocusListener(this);
        columnCountTextField.setEditable(pageSettings.isEnabled());
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(columnCountTextField, con);
        con.gridx++;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString(
                "Settings.pages"))), con);
        return panel;
    }

    private JPanel createDocumentSizePanel() {
        JPanel panel = SwingUtil.createSubPanel(RESOURCES.getString("documentSize"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints con = SwingUtil.createTopLeftConstraints();
        con.insets.right = 10;
        gbl.setConstraints(panel.add(new JLabel(RESOURCES.getString("pageSize") +
                ":")), con);
        // The combo box shows resource strings. Both the initial match and the OK handler compare
        // the selection against these same strings, so each label must be distinct.
        String settings[] = {RESOURCES.getString("LETTER"),
                RESOURCES.getString("A0"), RESOURCES.getString("A1"),
                RESOURCES.getString("A2"), RESOURCES.getString("A3"),
                RESOURCES.getString("A4"), RESOURCES.getString("A5"),
                RESOURCES.getString("B5")};
        comboBox = new JComboBox(settings);
        // Only the width is matched, against the MOL_XPOS entries in label order. When no entry
        // matches, the combo box keeps its default selection, the first item, which OK would then
        // apply.
        if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[0]) {
            comboBox.setSelectedItem(RESOURCES.getString("LETTER"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[1]) {
            comboBox.setSelectedItem(RESOURCES.getString("A0"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[2]) {
            comboBox.setSelectedItem(RESOURCES.getString("A1"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[3]) {
            comboBox.setSelectedItem(RESOURCES.getString("A2"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[4]) {
            comboBox.setSelectedItem(RESOURCES.getString("A3"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[5]) {
            comboBox.setSelectedItem(RESOURCES.getString("A4"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[6]) {
            comboBox.setSelectedItem(RESOURCES.getString("A5"));
        } else if (pageSettings.getWidth() == DocumentSettingsConstants.MOL_XPOS[7]) {
            comboBox.setSelectedItem(RESOURCES.getString("B5"));
        }
        // Changing the selection reaches actionPerformed with a JComboBox source, which is neither
        // a Timer nor an Action, so nothing happens until OK reads the current selection.
        comboBox.addActionListener(this);
        panel.add(comboBox);
        con.weightx = 1.0;
        con.weighty = 1.0;
        con.gridx++;
        gbl.setConstraints(comboBox, con);
        return panel;
    }

    public void focusGained(FocusEvent event) {

    }

    /**
     * Parses the field that just lost focus and writes it into pageSettings, re-showing the
     * normalized text. Fields outside the six numeric ones, such as the title, leave isValueProper
     * true.
     */
    public void focusLost(FocusEvent event) {
        Object source = event.getSource();
        isValueProper = true;
        if (source instanceof JTextField) {
            JTextField tfield = (JTextField) source;
            // -1 marks "no valid value"; it survives when parsing throws, so bad text and negative
            // numbers both fail the check below.
            double value = -1;
            if (tfield == rowCountTextField || tfield == columnCountTextField) {
                try {
                    value = Integer.valueOf(tfield.getText()).intValue();
                } catch (NumberFormatException numberFormatException) {
                }
            } else if (tfield == leftTextField || tfield == rightTextField ||
                       tfield == topTextField || tfield == bottomTextField) {
                try {
                    value = Double.valueOf(tfield.getText()).doubleValue();
                } catch (NumberFormatException numberFormatException) {
                }
            }
            if (tfield == rowCountTextField || tfield == columnCountTextField ||
                tfield == leftTextField || tfield == rightTextField ||
                tfield == topTextField || tfield == bottomTextField) {
                // Zero passes, so a row or column count of 0 can be stored. Only the checkbox
                // handler raises zero counts to 1, and only when multipage mode is switched on.
                if (value >= 0) {
                    if (tfield == rowCountTextField) {
                    	pageSettings.setRowCount( (int) value);
                        rowCountTextField.setText(String.valueOf((int) value));
                    } else if (tfield == columnCountTextField) {
                    	pageSettings.setColumnCount( (int) value);
                        columnCountTextField.setText(String.valueOf( (int) value));
                    } else if (tfield == leftTextField) {
                    	// Entering 2.5 stores 2.5 × 4.2 = 10.5 and re-shows "2.5".
                    	pageSettings.setLeftMargin(value * 4.2);
                        leftTextField.setText(String.valueOf(value));
                    } else if (tfield == rightTextField) {
                    	pageSettings.setRightMargin(value * 4.2);
                        rightTextField.setText(String.valueOf(value));
                    } else if (tfield == topTextField) {
                    	pageSettings.setTopMargin(value * -4.2);
                        topTextField.setText(String.valueOf(value));
                    } else if (tfield == bottomTextField) {
                    	pageSettings.setBottomMargin(value * -4.2);
                        bottomTextField.setText(String.valueOf(value));
                    }
                } else {
                    isValueProper = false;
                }
            }
        }
    }

    /**
     * Handles three kinds of source: the show timer, the OK and Cancel actions, and the combo box.
     * Combo box events fall through both branches and are ignored.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source instanceof Timer) {
            if (timerTask.equals("show")) {
                dialog.setVisible(true);
            }
        } else if (source instanceof Action) {
            String command = event.getActionCommand();
            if (command.equals("ok")) {
            	// The title is written to the document's main molecule before the validity check,
            	// so it is applied even when the numeric check fails and the dialog stays open.
            	if (titleTextField.getText() != null) {
            		MoleculeGraph molecule = (_document).getMainMoleculeGraph();
            		if (molecule != null && molecule instanceof Molecule) {
            			((Molecule) molecule).setName(titleTextField.getText());
            		}
            	}
                // Clicking OK normally moves focus off the last edited field first, so that
                // field's focusLost has already updated isValueProper.
                if (isValueProper) {
                    // Both width and height are taken from the MOL_XPOS and MOL_YPOS entries at
                    // the same index, the label's position in the combo box list.
                    String selection = (String) comboBox.getSelectedItem();
                    if (selection.equals(RESOURCES.getString("LETTER"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[0]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[0]);
                    } else if (selection.equals(RESOURCES.getString("A0"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[1]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[1]);
                    } else if (selection.equals(RESOURCES.getString("A1"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[2]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[2]);
                    } else if (selection.equals(RESOURCES.getString("A2"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[3]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[3]);
                    } else if (selection.equals(RESOURCES.getString("A3"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[4]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[4]);
                    } else if (selection.equals(RESOURCES.getString("A4"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[5]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[5]);
                    } else if (selection.equals(RESOURCES.getString("A5"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[6]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[6]);
                    } else if (selection.equals(RESOURCES.getString("B5"))) {
                        pageSettings.setWidth(
                        		DocumentSettingsConstants.MOL_XPOS[7]);
                        pageSettings.setHeight(
                        		DocumentSettingsConstants.MOL_YPOS[7]);
                    }
                    // Hands the edited clone to the document, then hides the dialog and refreshes
                    // the canvas, scrollbars, status bar and pages menu so they pick up the new
                    // page layout.
                    _document.setPageSettings(pageSettings);
                    dialog.setVisible(false);
                    sketchCanvas.repaint();
                    sketchPanel.setScrollbars();
                    sketchPanel.updateStatusBar();
                    sketchPanel.updatePagesMenu();
                    
                } else {
                    // The dialog stays open with the invalid text in place, and no settings are
                    // applied.
                    PagesActions.showErrorMessageDialog(dialog);
                }
            } else if (command.equals("cancel")) {
                dialog.setVisible(false);
            } else if (command.equals("pageSetup")) {
            }
            // Reset after every action, so a second OK press applies the settings unless another
            // focus loss marks a value as invalid again.
            isValueProper = true;
        }
    }

    /**
     * Skips fields that have not been built yet, which happens when the checkbox fires while the
     * dialog is still being assembled.
     */
    private void setField( JTextField field, String text) {
		if ( field != null) {
			field.setText(text);
			field.setEditable(true);
		}
	} 

	/**
	 * Keeps pageSettings.isEnabled in step with the checkbox and switches whether the six numeric
	 * fields can be edited.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getItemSelectable() == checkBox) {
        	
            //Multipage document is disabled
            if (e.getStateChange() == ItemEvent.DESELECTED) {
            	// Only editing is blocked; the fields keep their text and the stored counts and
            	// margins are not changed.
            	pageSettings.setEnabled(false);
            	if (rowCountTextField != null) {
                    rowCountTextField.setEditable(false);
            	}
            	if (columnCountTextField != null) {
            		columnCountTextField.setEditable(false);
            	}
            	if (leftTextField != null) {
            		leftTextField.setEditable(false);
            	}
            	if (rightTextField != null) {
            		rightTextField.setEditable(false);
            	}
            	if (topTextField != null) {
            		topTextField.setEditable(false);
            	}
            	if (bottomTextField != null) {
            		bottomTextField.setEditable(false);
            	}
            }
            
            //Multipage document is enabled
            if (e.getStateChange() == ItemEvent.SELECTED) {
            	pageSettings.setEnabled(true);
	            // Turning multipage mode on guarantees at least one row and one column; a 0 × 3
	            // grid becomes 1 × 3, and the fields are refilled from the adjusted settings.
	            if (pageSettings.getColumnCount() == 0) {
	            	pageSettings.setColumnCount(1);
	            }
	            if (pageSettings.getRowCount() == 0) {
	            	pageSettings.setRowCount(1);
	            }
	            setField(rowCountTextField, String.valueOf(pageSettings.getRowCount()));
	            setField(columnCountTextField, String.valueOf(pageSettings.getColumnCount()));
	            // Refills the margin fields with the same conversion used when the panel was
	            // built: divide by 4.2 for left and right, and by -4.2 for top and bottom.
	            setField(leftTextField, String.valueOf(pageSettings.getLeftMargin() / 4.2));
	            setField(rightTextField, String.valueOf(pageSettings.getRightMargin() / 4.2));                    
	            setField(topTextField,
	            		String.valueOf(pageSettings.getTopMargin() / -4.2));                    
	            setField(bottomTextField, String.valueOf(pageSettings.getBottomMargin() / -4.2));
            }
        }
	}

    static {
        // Looks up the bundle named after this class through MolPanel. A MissingResourceException
        // only prints a message, so RESOURCES ends up null in that case.
        ResourceBundle bundle = null;
        try {
            bundle = MolPanel.getResourceBundle(DocumentSettings.class.getName());
        } catch (MissingResourceException x) {
            System.err.println("DocumentSettings.properties not found");
        }
        RESOURCES = bundle;
    }
}
