/*
 * Builds a dialog that collects the settings for a new structure table: its name, table type,
 * fingerprint sizes, stereo and duplicate flags, an optional structural key file and a
 * standardization choice. Selecting a table type radio button triggers tableModeListener, which
 * rebuilds the fingerprint length list, enables or clears the tautomer box and sets the
 * standardizer category. OK, Cancel and closing the window all go through doClose, which records
 * returnStatus. getData reads the widgets only after OK, so call it once the dialog has closed.
 * The connection handler is static and shared by every instance.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.license.LicenseHandler;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/** A simple dialog asking for the name of a table to be created.
 *
 * @see beldetia.jchem.db.StructureTableOptions
 */
public class TableCreateDialog extends JDialog implements TableTypeConstants{

  /** A constant representing the return status - canceled form. */  
  public final static int RET_CANCEL = 0;
  /** A constant representing the return status - OK button pushed. */  
  public final static int RET_OK     = 1;
  
  /** Minimum fingerprint length in units, per table type. */
  public static int[] FP_MIN_UNITS = new int[] {8, 2, 8, 8, 8};
  /** Maximum fingerprint length in units, per table type. */
  public static int[] FP_MAX_UNITS = new int[] {64, 16, 64, 64, 64};
  /** Number of integers in one fingerprint length unit, per table type. */
  public static int[] FP_UNIT_MULIPLIER = new int[] {1, 16, 1, 8, 1};

  /**
   * Static, so each constructor call replaces it for all instances; getDBMS reads it during
   * initComponents.
   */
  private static ConnectionHandler conh = null;
  /**
   * Holds the parsed key file only after a successful read; it is reset to null on a failed read
   * or when the box is unchecked.
   */
  private StrucFPConfig structuralKeyConfig = null;
  private static boolean markushLicensePresent = false;
  
	static {
		// Runs once when the class loads, so the license is checked a single time per class load,
		// not once per dialog.
		if (LicenseHandler.getInstance().isLicensed("Markush Search")) {
			markushLicensePresent = true;
		} else {
			markushLicensePresent = false;
		}
	}
  
  /** Sample method to demonstrate the functionality of the dialog.
   * @param args ignored
   */
  public static void main(String[] args) {
    // Demo only: a non-modal dialog with no connection handler, so getDBMS returns -1 and no table
    // type is disabled.
    new TableCreateDialog(new Frame(), false).show();
  }
  
  /** Creates a new instance of TableCreateDialog with default properties */
  public TableCreateDialog(Frame parent, boolean modal) {
      // Passing a null handler makes getDBMS return -1, so every table type button stays enabled.
      this(parent, modal, null);
  }

  /** Creates a new instance of TableCreateDialog
  *
  * @param parent a parent <code>Frame</code> to the dialog
  * @param modal define whethe rthe dialog is modal or not
  * @param connHandler a database connection handler that defines the
  * database session on which the new table will be created.
  */
  public TableCreateDialog(Frame parent, boolean modal, ConnectionHandler connHandler) {
    super(parent, modal);
    // Must be set before initComponents, because building the table type buttons calls getDBMS to
    // decide whether the Markush button is disabled.
    conh = connHandler;
    initComponents();
    this.setTitle("Create a Table");
    // Sizes the window to its components' preferred sizes; resizing is then switched off so this
    // layout stays fixed.
    this.pack();
    
    this.setResizable(false);
  }

  /**
   * Returns -1 when there is no connection; -1 never matches the MS Access check against 4.
   */
  private int getDBMS () {
    if (conh != null) {
      return DatabaseOptions.getDBMSType(conh);
    }
    return -1;
  }
  /** Returns the return state of the dialog - either <code>RET_CANCEL</code> or
   * <code>RET_OK</code>.
   *
   * @return one of the constants <code>RET_CANCEL</code> or <code>RET_OK</code>.
   */
  public int getReturnStatus() {
    return returnStatus;
  }

  /**
   * Finds the first selected table type button and applies its type to the three dependent
   * controls. Only buttons added to the group get this listener, so a disabled type never triggers
   * it.
   */
  private ActionListener tableModeListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
          int x = 0;
          while (x < tableModeButtons.length) {
              if (tableModeButtons[x].isSelected()) {
                  int type = tableModeButtons[x].tableType;
                  setFingerprintsForTableMode(type);
                  tautomerDuplicateCheckDisabler(type);
                  setStandardizationCategory(type);
                  return;
              }
              x++;
          }           
      }
  };
 
  /**
   * tableType is the button's index in TABLE_TYPE_NAMES and serves as the mode index into the FP_
   * arrays and the UpdateHandler defaults.
   */
  private class TableModeRadioButton extends JRadioButton {
      TableModeRadioButton(String text, int tableType) {
          super(text);
          this.tableType = tableType;
      }
      public int tableType = 0;
  }
 
  /**
   * Types 4 and 1 map to the query and reaction categories; every other type uses molecule.
   */
  void setStandardizationCategory(int tableType) {
      String category = "molecule";
      if (tableType == 4) {
          category = "query";
      } else if (tableType == 1) {
          category = "reaction";
      }
      stChooser.setCategory(category);
  }

  /**
   * For types 3 and 4 the box is both disabled and cleared, so getData reports false. Other types
   * re-enable it but leave it unchecked.
   */
  void tautomerDuplicateCheckDisabler(int tableType) {
      if ((tableType == 4) || (tableType == 3)) {
          tautomerDuplicateCheckCheckBox.setEnabled(false);
          tautomerDuplicateCheckCheckBox.setSelected(false);
      } else {
          tautomerDuplicateCheckCheckBox.setEnabled(true);
      }
  }

  /**
   * Maps an integer count to its position in the fingerprint length list. Example: mode 1 has min
   * 2 and multiplier 16, so 48 ints gives 48/16 - 2 = 1, the item "48". Integer division drops any
   * remainder, and a count below the minimum gives a negative index.
   */
  public static int intCountToIndex(int mode, int intCount) {
      int minUnits = FP_MIN_UNITS[mode];
      
      int multiplier = FP_UNIT_MULIPLIER[mode];
  
      return (intCount / multiplier) - minUnits;
  }
  /**
   * Inverse of intCountToIndex. Example: mode 1, index 1 gives (1 + 2) * 16 = 48 ints; mode 3,
   * index 0 gives (0 + 8) * 8 = 64.
   */
  public static int indexToIntCount(int mode, int index) {
      int minUnits = FP_MIN_UNITS[mode];
      
      int multiplier = FP_UNIT_MULIPLIER[mode];
      return (index + minUnits) * multiplier;
  }
  /**
   * Lists every allowed length for the mode, one item per unit. Mode 0 gives "8" to "64" in steps
   * of 1; mode 3 gives "64" to "512" in steps of 8. It then selects the UpdateHandler defaults.
   */
  private void setFingerprintsForTableMode(int mode) {
    // Clears the previous type's items so switching types does not append to the old list.
    numberOfIntsComboBox.removeAllItems();

    int minUnits = FP_MIN_UNITS[mode];
    
    int maxUnits = FP_MAX_UNITS[mode];
    
    int multiplier = FP_UNIT_MULIPLIER[mode];
    
    for (int i = minUnits; i <= maxUnits; i++) {
        numberOfIntsComboBox.addItem(new Integer(i * multiplier).toString());
    }
    // The default length must be a multiple of the unit and within range. Otherwise the computed
    // index falls outside the list and JComboBox.setSelectedIndex throws IllegalArgumentException.
    numberOfIntsComboBox.setSelectedIndex(intCountToIndex(mode, UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[mode]));
    // Both pattern lists hold "1" to "19" starting at index 0, so a default value v sits at index
    // v - 1.
    numberOfEdgesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[mode] - 1);
    numberOfOnesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[mode] - 1);
  }
  
  /**
   * Components are added in reading order. GridBagLayout places each one to the right of the
   * previous one, and gridwidth REMAINDER ends the row, so reordering these blocks changes the
   * grid.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog();
      }
    });
    
    getContentPane().setLayout(new BorderLayout(20, 20));
    
    buttonPanel = new JPanel();
    // Alignment 2 is FlowLayout.RIGHT, so OK and Cancel sit at the right edge of the south strip.
    buttonPanel.setLayout(new FlowLayout(2, 5, 5));
    
    okButton = new JButton();
    okButton.setText("OK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed();
      }
    });
    
    buttonPanel.add(okButton);
    
    cancelButton = new JButton();
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed();
      }
    });
    
    buttonPanel.add(cancelButton);
    
    getContentPane().add(buttonPanel, "South");

    GridBagConstraints gc;
    
    jPanel1 = new JPanel();
    jPanel1.setLayout(new GridBagLayout());
    gc = new GridBagConstraints();
    
    jLabel2 = new JLabel();
    jLabel2.setText("Name of new table: ");
    // This one constraints object is reused for the text field below, so both share the first row.
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.EAST;
    jPanel1.add(jLabel2, gc);
    
    tableNameTextField = new JTextField();
    tableNameTextField.setPreferredSize(new Dimension(200, 20));
    tableNameTextField.setToolTipText("Name of table to be created");
    tableNameTextField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        tableNameTextFieldActionPerformed();
      }
    });
    
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(tableNameTextField, gc);
    
    JSeparator sep = new JSeparator();
    sep.setMinimumSize(new Dimension(1, 1));
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(10, 0, 5, 0);
    // Forces the separator onto grid row 2, below the name row.
    gc.gridy = 2;
    jPanel1.add(sep, gc);
    
    jLabel5 = new JLabel();
    jLabel5.setText("Expert features");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(jLabel5, gc);
    
    gc = new GridBagConstraints();
    // A 40-pixel spacer fills column 0, so the expert controls that follow start one column in.
    jPanel1.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
    
    jLabel7 = new JLabel();
    jLabel7.setText("Fingerprint length: ");
    gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(jLabel7, gc);
    
    numberOfIntsComboBox = new JComboBox<>();
    numberOfIntsComboBox.setPreferredSize(new Dimension(60, 20));
    numberOfIntsComboBox.setName("Length of fingerprint in INTEGER units");
    numberOfIntsComboBox.setToolTipText("Length of fingerprints in INTEGER size units");
    gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(numberOfIntsComboBox, gc);
    
    jLabel3 = new JLabel();
    // The combo values count integers, so this suffix shows the size in bytes: 16 means 64 bytes.
    jLabel3.setText(" X 4 bytes");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill = GridBagConstraints.VERTICAL;
		gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(jLabel3, gc);
    
    jLabel4 = new JLabel();
    jLabel4.setText("Bits to be set for patterns: ");
    gc = new GridBagConstraints();
    // Column 1 lines this row up under the fingerprint length label, past the indent spacer.
    gc.gridx = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.EAST;
    jPanel1.add(jLabel4, gc);
    
    numberOfOnesComboBox = new JComboBox<>();
    numberOfOnesComboBox.setPreferredSize(new Dimension(60, 20));
    numberOfOnesComboBox.setToolTipText("Number of bits set to 1 in the fingerprint of patterns");
    // Items "1" to "19" as strings; the index = value - 1 rule is relied on when defaults are set,
    // and getData parses the text back.
    for(int i=1; i<20; i++)
        numberOfOnesComboBox.addItem(new Integer(i).toString());
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.VERTICAL;
    gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(numberOfOnesComboBox, gc);
    
    jLabel1 = new JLabel();
    jLabel1.setText("Maximum pattern length: ");
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(jLabel1, gc);
    
    numberOfEdgesComboBox = new JComboBox<>();
    numberOfEdgesComboBox.setPreferredSize(new Dimension(60, 20));
    numberOfEdgesComboBox.setToolTipText("Size of the longest patterns used for the creation of fingerprints");
    for(int i=1; i<20; i++)
        numberOfEdgesComboBox.addItem(new Integer(i).toString());
    gc = new GridBagConstraints();
    jPanel1.add(numberOfEdgesComboBox, gc);
    
    jLabel6 = new JLabel();
    jLabel6.setText(" bonds");
    gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel1.add(jLabel6, gc);
    
    // Starts checked, so getData reports absolute stereo unless the user clears it.
    absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag", true);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel1.add(absoluteStereoCheckBox, gc);
    
    structuralKeysCheckBox = new JCheckBox("Structural keys", false);
    // Any exception from choosing or parsing the key file is printed and swallowed, so it does not
    // escape the Swing event handler.
    structuralKeysCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event) {
        try {
          structuralFingerprintCheckBoxActionPerformed();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel1.add(structuralKeysCheckBox, gc);
    
    duplicateFilteringCheckBox = new JCheckBox("Filter out duplicate structures", false);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel1.add(duplicateFilteringCheckBox, gc);
    
    tautomerDuplicateCheckCheckBox = new JCheckBox("Duplicate search uses tautomers", false);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel1.add(tautomerDuplicateCheckCheckBox, gc);
    
    // Reuses the tautomer box's constraints, overriding row 11 and a span of 4 for the
    // standardization panel.
    gc.gridy = 11;
    gc.gridx = 0;
    gc.gridwidth = 4;
    gc.anchor = GridBagConstraints.CENTER;
    stChooser = new StandardizationChooser(this);
    jPanel1.add(stChooser.getPanel(), gc);
    
    // Moves to row 12, so the closing separator sits below the standardization panel.
    gc.gridy++;
    gc.gridx = 0;
    
    sep = new JSeparator();
    sep.setMinimumSize(new Dimension(1, 1));
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(10, 0, 5, 0);
    jPanel1.add(sep, gc);
    
    jLabel8 = new JLabel();
    jLabel8.setText("Table type");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    jPanel1.add(jLabel8, gc);
    
    gc = new GridBagConstraints();
    jPanel1.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
    
    // One button per table type name; the loop index becomes the button's tableType.
    int tableTypeCount = UpdateHandler.TABLE_TYPE_NAMES.length;
    tableModeButtons = new TableModeRadioButton[tableTypeCount];
    ButtonGroup tableModeButtonGroup = new ButtonGroup();
    {
    	for (int x = 0; x < tableTypeCount; x++) {
    		tableModeButtons[x] = new TableModeRadioButton(UpdateHandler.TABLE_TYPE_NAMES[x], x);
    		// DBMS type 4 is MS Access
    		if (getDBMS() == 4 &&
                  TABLE_TYPE_NAMES[x].equals("Markush libraries") ) {
                // The disabled button is kept out of the group and gets no listener, so it cannot
                // be selected or change the fingerprint settings.
                tableModeButtons[x].setToolTipText("This table type is not allowed for MS Access");
                tableModeButtons[x].setEnabled(false);
            } else {
                tableModeButtons[x].setToolTipText(UpdateHandler.TABLE_TYPE_EXPLANATIONS[x]);
                tableModeButtons[x].addActionListener(tableModeListener);
                tableModeButtonGroup.add(tableModeButtons[x]);
            }
    	}
        // setSelected fires no action event, so setFingerprintsForTableMode is called directly to
        // fill the length list for type 0.
        tableModeButtons[0].setSelected(true);
        setFingerprintsForTableMode(0);
    }
    // The first button goes beside the spacer; later ones use column 1 so they line up under it.
    for (int x = 0; x < tableTypeCount; x++) {
      gc = new GridBagConstraints();
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.anchor = GridBagConstraints.WEST;
      if (x > 0) {
        gc.gridx = 1;
      }
      jPanel1.add(tableModeButtons[x], gc);
    }
    
    getContentPane().add(jPanel1, "Center");
    
    // Empty panels on the east, west and north act only as padding around the form.
    panel2 = new Panel();
    panel2.setLayout(new FlowLayout());
    
    getContentPane().add(panel2, "East");
    
    panel1 = new Panel();
    panel1.setLayout(new FlowLayout());
    
    getContentPane().add(panel1, "West");
    
    panel3 = new Panel();
    panel3.setLayout(new FlowLayout());
    
    getContentPane().add(panel3, "North");
    
    // </editor-fold>//GEN-END:initComponents
  }
  
  /**
   * Checking the box opens a chooser, loads the chosen file into a new StrucFPConfig and shows its
   * key and column counts. Cancelling or a read error unchecks the box, and unchecking it discards
   * the config.
   */
  private void structuralFingerprintCheckBoxActionPerformed() {
    if (structuralKeysCheckBox.isSelected() == true) {
      JFileChooser fc = new JFileChooser();
      
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      File file = null;
      fc.setName("FileChooser");
      
      StructureFileFilter filter = new StructureFileFilter(
          new String[] {"sd","sdf","jtf","smi","mol", "rd", "rdf", "rxn", "mrv"},
          "All structure files");
      fc.addChoosableFileFilter(filter);
      // The combined structure filter is the initial default; it is replaced only if a later
      // filter's accept call on the null file returns true.
      StructureFileFilter def = filter;
      filter = new StructureFileFilter(new String[] {"sd", "sdf"}, "MDL SDfiles");
      fc.addChoosableFileFilter(filter);
      filter = new StructureFileFilter(new String[]{"sma","smarts"}, "Daylight SMARTS files");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      filter = new StructureFileFilter("smi", "Daylight SMILES files");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      filter = new StructureFileFilter("mol", "MDL Molfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      filter = new StructureFileFilter(new String[] {"rd", "rdf"}, "MDL RDfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      filter = new StructureFileFilter("mrv", "Marvin document");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file)) {
        def = filter;
      }
      fc.setFileFilter(def);
      fc.addChoosableFileFilter(filter);
      try {
        // Hides the all-files choice so only structure file filters are offered; any exception is
        // ignored.
        fc.setAcceptAllFileFilterUsed(false);
      } catch (Exception e) {
      }
      
      // The return value is ignored; because this is a new chooser, cancelling leaves
      // getSelectedFile null and nothing is loaded.
      fc.showOpenDialog(null);
      
      File structureFile = fc.getSelectedFile();
      
      if (structureFile != null) {
        try {
          String filename = structureFile.getName();
          // Takes the text after the last dot; a name with no dot gives lastIndexOf -1, so the
          // whole name is used.
          String extension = filename.substring(filename.lastIndexOf(".")+1);
          
          StrucFPConfig sc = new StrucFPConfig();
          
          // Both "sma" and "smarts" extensions start with "sma", so "keys.smarts" is read as
          // SMARTS patterns and anything else as molecules.
          boolean structuralKeySmartsMode = extension.startsWith("sma");
          
          // The stream is closed by try-with-resources even when readMolecules throws.
          try (FileInputStream in = new FileInputStream(structureFile)) {
            sc.readMolecules(in, structuralKeySmartsMode);
          }
          
          int count = sc.getNumberOfKeys();
          int integers = sc.getNumberOfIntegersNeeded();
          
          MessageDialog.showMessage(this,
              "Structures : " + count + "\n" +
                "Number of extra fingerpint "+
                "columns to be used : " + integers);
          // Assigned only after a full read and the summary message, so a failed read never leaves
          // a partial config.
          structuralKeyConfig = sc;
        } catch (IOException e) {
          e.printStackTrace();
          MessageDialog.showMessage(this, "Error while reading custom structural key structures from file.");
          structuralKeyConfig = null;
        }
      }
      
      // The box was unchecked before this click, which cleared the config, so null here means the
      // chooser was cancelled or the read failed.
      if (structuralKeyConfig == null)
      {
        structuralKeysCheckBox.setSelected(false);
      }
    } else {
      structuralKeyConfig = null;
    }
  }
  
  /**
   * Empty, so pressing Enter in the name field neither closes the dialog nor checks the name.
   */
  private void tableNameTextFieldActionPerformed() {
    
  }
  
  private void okButtonActionPerformed() {
    doClose(RET_OK);
  }
  
  private void cancelButtonActionPerformed() {
    doClose(RET_CANCEL);
  }
  
  /** Closes the dialog */
  private void closeDialog() {//GEN-FIRST:event_closeDialog
    doClose(RET_CANCEL);
  }//GEN-LAST:event_closeDialog
  
  /**
   * The status is stored before hiding, so code waiting on a modal show sees it at once. The
   * widget fields stay readable after dispose, which getData relies on.
   */
  private void doClose(int retStatus) {
    returnStatus = retStatus;
    setVisible(false);
    dispose();
  }
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JPanel buttonPanel;
  private JPanel jPanel1;
  private Panel panel2;
  private Panel panel1;
  private Panel panel3;
  private JButton okButton;
  private JButton cancelButton;
  private JLabel jLabel2;
  private JTextField tableNameTextField;
  private JLabel jLabel5;
  private JLabel jLabel7;
  private JComboBox numberOfIntsComboBox;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JComboBox numberOfOnesComboBox;
  private JLabel jLabel1;
  private JComboBox numberOfEdgesComboBox;
  private JLabel jLabel6;
  private JLabel jLabel8;
  private JCheckBox structuralKeysCheckBox;
  private JCheckBox absoluteStereoCheckBox;
  private JCheckBox tautomerDuplicateCheckCheckBox;
  private JCheckBox duplicateFilteringCheckBox;
  private StandardizationChooser stChooser;
  private TableModeRadioButton[] tableModeButtons;
  // End of variables declaration//GEN-END:variables
  
  private int returnStatus = RET_CANCEL;
  
  /** Getter for property data.
   * @return Value of property data.
   *
   */
  public StructureTableOptions getData() {
    // Returns null unless the dialog closed through OK.
    StructureTableOptions data = null;
    if (returnStatus == RET_OK) {
      data = new StructureTableOptions();
      data.name = tableNameTextField.getText();
      
      // Takes the first selected type; the group allows only one selected button.
      for (int x = 0; x < tableModeButtons.length; x++) {
        if (tableModeButtons[x].isSelected()) {
          data.tableType = tableModeButtons[x].tableType;
          break;
        }
      }
      // Converts the list position back to integers. Example: type 3 with index 0 gives (0 + 8) *
      // 8 = 64.
      data.fp_numberOfInts = indexToIntCount(data.tableType, numberOfIntsComboBox.getSelectedIndex());
      // The items are strings, so the selected text is parsed back into the 1 to 19 value.
      data.fp_numberOfOnes = Integer.parseInt((String) numberOfOnesComboBox.getSelectedItem());
      data.fp_numberOfEdges = Integer.parseInt((String) numberOfEdgesComboBox.getSelectedItem());

      data.standardizerConfig = stChooser.getConfig();
      
      data.absoluteStereo = (absoluteStereoCheckBox.isSelected());
      // Passes the dialog's config object itself; it is null when no key file was loaded.
      data.structuralKeyConfig = structuralKeyConfig;
      data.tautomerDuplicateChecking = tautomerDuplicateCheckCheckBox.isSelected();
      data.duplicateFiltering = duplicateFilteringCheckBox.isSelected();
    }
    return data;
  }

}
