/*
 * Builds and runs a modal dialog that gathers settings for one of five table operations, chosen by
 * an integer mode: import from a file, export to a file, delete rows or drop a table, recalculate,
 * or edit table options. The caller fills it through setData, shows it, and once it closes reads
 * the choices back through getData, which returns null unless OK was pressed. Components come from
 * lazy getter methods, and getDialogContentPane lays out only those the mode needs, so components
 * used only by other modes are never created. Button, caret and combo-box item events all lead to
 * textsFilledCheck, which enables OK only while the required table and file inputs are filled. In
 * table-options mode the checkbox listeners write straight into the caller's TableSettings object.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Serves as its own listener for the buttons, the table combo box, the file name field and the
 * whole-file checkbox; initConnections registers it on each of them.
 */
public class TransferDialog extends JDialog implements CaretListener, ChangeListener, ActionListener, ItemListener {
    /**
     * Operation mode: 0 import, 1 export, 2 delete, 3 recalculate, 4 table options, matching the
     * titles set in initialize; layout, tooltips, validation and getData all branch on it.
     */
    private int type;
    private JPanel dialogContentPane = null;
    private JButton cancelButton = null;
    private JButton okButton = null;
    private JComboBox tableComboBox = null;
    private JButton browseButton = null;
    private JTextField fileNameTextField = null;
    private JFileChooser fileChooser = null;
    /**
     * Set true only by okPressed and reset by initialize and setData; while it is false getData
     * returns null.
     */
    boolean isNextPressed = false;
    private WholeNumberField numberOfRecordsField = null;
    private JCheckBox wholeFileCheckBox = null;
    private JCheckBox isHaltAtErrorCheckBox = null;
    private JLabel areDuplicateStructuresAllowed = null;
    private JCheckBox chiralFlagCheckBox = null;
    private JCheckBox allowEmptyStructuresCheckBox = null;
    private JRadioButton dropTableRadioButton = null;
    private JRadioButton deleteRowsRadioButton = null;
    private ButtonGroup deleteButtonGroup = null;
    private JTextField deleteWhereTextField = null;
    private JCheckBox regenerateAllCheckBox = null;
    private JCheckBox regenTableCheckBox = null;
    private JCheckBox regenCTCheckBox = null;
    private JCheckBox regenMDCheckBox = null;

    private JCheckBox absoluteStereoCheckBox = null;
    private JCheckBox tautomerFilteringCheckBox = null;
    private JCheckBox duplicateFilteringCheckBox = null;

    /**
     * Handed as-is to DatabaseProperties in the recalculate and table-options paths; the
     * two-argument constructor leaves it null.
     */
    private ConnectionHandler conh = null;
    /**
     * Same object the caller passed in through setData; in mode 4 the checkbox listeners and
     * okPressed change it in place, and getData hands that object back.
     */
    private TableSettings tableSettings = null;
    /**
     * Passed through from setData to getData unchanged.
     */
    private TableSettings oldTableSettings = null;
    /**
     * Table whose options the mode-4 checkboxes currently edit; tableSelectionChanged sets it
     * after loading that table's values, and it is null until the first selection.
     */
    private String currentTableSelection = null;
    /**
     * Created only for mode 4 in getDialogContentPane, so okPressed uses a non-null value as the
     * sign that it is in table-options mode.
     */
    private StandardizationChooser stChooser = null;
    /**
     * Maps a FileInfo format code to its chooser filter; it stays empty until getFileChooser first
     * builds the chooser.
     */
    private HashMap<Integer, StructureFileFilter> filters = new HashMap<>();

    /**
     * initialize runs at once and reads type, so type must be assigned before it.
     */
    public TransferDialog(Frame owner, int type, ConnectionHandler conh) {
        super(owner);
        this.type = type;
        this.conh = conh;
        initialize();
    }

    /**
     * Leaves the connection handler null, which only the import, export and delete modes can run
     * without.
     */
    public TransferDialog(Frame owner, int type) {
        this(owner, type, null);
    }

    public void actionPerformed(ActionEvent e) {
        // Runs for every action event before dispatch, so OK's enabled state is refreshed even
        // when the source is Cancel or Browse.
        this.textsFilledCheck();
        if (e.getSource() == this.getBrowseButton()) {
            this.connBrowsePressed();
        }

        if (e.getSource() == this.getCancelButton()) {
            this.connCancelPressed();
        }

        if (e.getSource() == this.getOKButton()) {
            this.okPressed();
        }

    }

    /**
     * Each caret update in the file name field re-checks whether OK may be enabled.
     */
    public void caretUpdate(CaretEvent e) {
        if (e.getSource() == this.getFileNameTextField()) {
            this.connFileTextFieldAction();
        }

    }

    /**
     * Returns the chooser's result code, where 0 is JFileChooser.APPROVE_OPTION; it stays 0 if an
     * exception is caught before a dialog returns.
     */
    private int connBrowsePressed() {
        int connBrowsePressedResult = 0;

        try {
            // Import (type 0) shows an open dialog; every other type shows a save dialog.
            connBrowsePressedResult = this.type == 0 ? this.getFileChooser().showOpenDialog(this) : this.getFileChooser().showSaveDialog(this);
            if (connBrowsePressedResult == 0) {
                String fileName = this.getFileChooser().getSelectedFile().getAbsolutePath();
                int format = FileInfo.getFormat(fileName);
                // Only for export: format -1 means FileInfo recognised no structure format in the
                // chosen name, so an extension is appended from the active filter.
                if (this.type == 1 && format == -1) {
                    FileFilter sf = this.fileChooser.getFileFilter();
                    if (sf instanceof StructureFileFilter) {
                        Set<String> extensions = ((StructureFileFilter)sf).getAllExtensions();
                        // Example: the name "results" under the catch-all filter becomes
                        // "results.mrv"; under "MDL SDfiles" it gets one of that filter's
                        // extensions, whichever the set's iterator yields first.
                        if (sf.getDescription().equals("All supported structure files") || extensions.size() <= 0) {
                            fileName = fileName + ".mrv";
                        } else {
                            fileName = fileName + "." + (String)extensions.iterator().next();
                        }
                    } else {
                        fileName = fileName + ".mrv";
                    }

                    // Recomputed so that the filter lookup below uses the format of the completed
                    // name.
                    format = FileInfo.getFormat(fileName);
                }

                this.getFileNameTextField().setText(fileName);
                // Selects the filter registered for the chosen format, so the next Browse opens on
                // the matching file type; an unregistered format keeps the current filter.
                if (this.filters.containsKey(format)) {
                    this.fileChooser.setFileFilter(this.filters.get(format));
                }
            }
        } catch (Throwable exc) {
            this.handleException(exc);
        }

        return connBrowsePressedResult;
    }

    /**
     * Disposes without setting isNextPressed, so a later getData returns null.
     */
    private void connCancelPressed() {
        try {
            this.setVisible(false);
            this.dispose();
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    /**
     * Routes the whole-file checkbox change through the handler that enables or disables the
     * record count field.
     */
    private void connEtoC1() {
        try {
            this.wholeFileCheckBox_StateChanged(null);
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    private void connFileTextFieldAction() {
        try {
            this.textsFilledCheck();
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    /**
     * Hides the dialog without disposing it, which releases the caller's modal setVisible call
     * while keeping the components readable for getData.
     */
    private void okPressed() {
        // Only mode 4 has a standardization chooser; its configuration is stored under the table
        // currently displayed, and only when OK is pressed.
        if (this.stChooser != null) {
            this.tableSettings.setStandardization(this.currentTableSelection, this.stChooser.getConfig());
        }

        // Set before hiding, so the caller finds it already true when its modal call returns.
        this.isNextPressed = true;

        try {
            this.setVisible(false);
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    private void connTableComboBoxAction() {
        try {
            this.textsFilledCheck();
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    /**
     * Like the other lazy getters, builds the component on the first call and returns the same
     * instance afterwards; exceptions go to handleException.
     */
    private JButton getBrowseButton() {
        if (this.browseButton == null) {
            try {
                this.browseButton = new JButton();
                this.browseButton.setName("BrowseButton");
                this.browseButton.setText("Browse");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.browseButton;
    }

    private JButton getCancelButton() {
        if (this.cancelButton == null) {
            try {
                this.cancelButton = new JButton();
                this.cancelButton.setName("CancelButton");
                this.cancelButton.setText("Cancel");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.cancelButton;
    }

    private JRadioButton getDropTableRadioButton() {
        if (this.dropTableRadioButton == null) {
            try {
                this.dropTableRadioButton = new JRadioButton();
                this.dropTableRadioButton.setName("DropTableRadioButton");
                this.dropTableRadioButton.setText("Drop table");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.dropTableRadioButton;
    }

    private JRadioButton getDeleteRowsRadioButton() {
        if (this.deleteRowsRadioButton == null) {
            try {
                this.deleteRowsRadioButton = new JRadioButton();
                this.deleteRowsRadioButton.setName("DeleteRowsRadioButton");
                this.deleteRowsRadioButton.setText("Delete rows WHERE");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.deleteRowsRadioButton;
    }

    /**
     * Groups the drop and delete-rows radio buttons so that selecting one clears the other.
     */
    private ButtonGroup getDeleteButtonGroup() {
        if (this.deleteButtonGroup == null) {
            try {
                this.deleteButtonGroup = new ButtonGroup();
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.deleteButtonGroup;
    }

    /**
     * The text is passed unchecked to getData as deleteWhereString; the tooltip shows the expected
     * SQL condition form.
     */
    private JTextField getDeleteWhereTextField() {
        if (this.deleteWhereTextField == null) {
            try {
                this.deleteWhereTextField = new JTextField();
                this.deleteWhereTextField.setName("DeleteWhereTextField");
                this.deleteWhereTextField.setToolTipText("SQL WHERE statement (e.g: \"CD_ID<1000 OR CD_MOLWEIGHT<200\")");
                this.deleteWhereTextField.setText("");
                this.deleteWhereTextField.setPreferredSize(new Dimension(300, 20));
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.deleteWhereTextField;
    }

    private JCheckBox getRegenerateAllCheckBox() {
        if (this.regenerateAllCheckBox == null) {
            try {
                this.regenerateAllCheckBox = new JCheckBox();
                this.regenerateAllCheckBox.setName("RegenerateAllCheckBox");
                this.regenerateAllCheckBox.setText("Recalculate all tables");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.regenerateAllCheckBox;
    }

    /**
     * Replaces all three regeneration checkbox fields on every call; getDialogContentPane calls it
     * once, for mode 3 only.
     */
    private void getRegenerateOptionsCheckBoxes() {
        try {
            this.regenTableCheckBox = new JCheckBox();
            this.regenTableCheckBox.setText("JChem table (without Chemical Terms and Molecular Descriptors)");
            // The table box starts selected; the Chemical Terms and Molecular Descriptors boxes
            // get their enabled and selected state from enableRegenButtonsCheck.
            this.regenTableCheckBox.setSelected(true);
            this.regenCTCheckBox = new JCheckBox();
            this.regenCTCheckBox.setText("Chemical Terms");
            this.regenMDCheckBox = new JCheckBox();
            this.regenMDCheckBox.setText("Molecular Descriptors");
        } catch (Throwable exc) {
            this.handleException(exc);
        }

    }

    /**
     * Builds a fresh TransferDialogData with only the fields that belong to the current mode; the
     * component fields read here exist only for their mode.
     */
    public TransferDialogData getData() {
        if (this.isNextPressed) {
            TransferDialogData tdd = new TransferDialogData(this.type);


            // Copies every combo item, not only the selected one, so the result can be handed back
            // to setData to rebuild the same list.
            for(int i = 0; i < this.tableComboBox.getItemCount(); ++i) {
                tdd.tables.addElement(this.tableComboBox.getItemAt(i));
            }

            tdd.selectedTable = (String)this.tableComboBox.getSelectedItem();

            if (this.type == 1 || this.type == 0) {
                tdd.fileName = this.fileNameTextField.getText();
            }

            if (this.type == 0) {
                // Zero stands for the whole file. An empty file name also yields 0; otherwise a
                // typed 0 becomes 1, so 0 keeps its meaning. Example: box unchecked, field 0, file
                // "a.sdf" gives 1.
                if (this.wholeFileCheckBox.isSelected() || this.fileNameTextField.getText().equals("")) {
                    tdd.numberOfRecords = 0;
                } else {
                    tdd.numberOfRecords = this.numberOfRecordsField.getValue();
                    if (tdd.numberOfRecords == 0) {
                        tdd.numberOfRecords = 1;
                    }
                }

                tdd.isHaltAtError = this.isHaltAtErrorCheckBox.isSelected();
                tdd.setChiralFlag = this.chiralFlagCheckBox.isSelected();
                tdd.allowEmptyStructures = this.allowEmptyStructuresCheckBox.isSelected();
            }

            // The WHERE text is copied even when drop is selected; isDrop tells which one applies.
            if (this.type == 2) {
                tdd.isDrop = this.dropTableRadioButton.isSelected();
                tdd.deleteWhereString = this.deleteWhereTextField.getText();
            }

            // Each flag is true only when its box is both enabled and selected, so a box that
            // enableRegenButtonsCheck disabled reports false; keys 2, 1 and 3 belong to the table,
            // Chemical Terms and Molecular Descriptors boxes.
            if (this.type == 3) {
                tdd.regenerateAll = this.regenerateAllCheckBox.isSelected();
                tdd.regenerationOptions = new HashMap<>();
                tdd.regenerationOptions.put(2, this.regenTableCheckBox.isEnabled() && this.regenTableCheckBox.isSelected());
                tdd.regenerationOptions.put(1, this.regenCTCheckBox.isEnabled() && this.regenCTCheckBox.isSelected());
                tdd.regenerationOptions.put(3, this.regenMDCheckBox.isEnabled() && this.regenMDCheckBox.isSelected());
            }

            // tableSettings is the same object the checkbox listeners and okPressed changed;
            // oldTableSettings is the object setData received.
            if (this.type == 4) {
                tdd.tableSettings = this.tableSettings;
                tdd.oldTableSettings = this.oldTableSettings;
            }

            return tdd;
        } else {
            return null;
        }
    }

    private JFileChooser getFileChooser() {
        return this.getFileChooser(null);
    }

    /**
     * Builds the chooser and its filters once; fileName picks the default filter only on that
     * first call, but it preselects the file on every call.
     */
    private JFileChooser getFileChooser(String fileName) {
        if (this.fileChooser == null) {
            try {
                this.fileChooser = new JFileChooser();
                File file = null;
                if (fileName != null) {
                    file = new File(fileName);
                }

                // 0 is JFileChooser.FILES_ONLY, so directories cannot be chosen.
                this.fileChooser.setFileSelectionMode(0);
                this.fileChooser.setName("FileChooser");
                // Catch-all filter, registered first and used as the default unless a later filter
                // accepts the given file; its extension list is left out of the description.
                StructureFileFilter filter = new StructureFileFilter(new String[]{"sd", "sdf", "jtf", "smi", "mol",
                        "mol2", "inchi", "rd", "rdf", "rxn", "vmn", "mrv"}, "All supported structure files");
                filter.setExtensionListInDescription(false);
                this.fileChooser.addChoosableFileFilter(filter);
                StructureFileFilter def = filter;
                filter = new StructureFileFilter(new String[]{"sd", "sdf"}, "MDL SDfiles");
                // The key is the FileInfo format code for this file type; connBrowsePressed looks
                // filters up by that code.
                this.filters.put(2, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                filter = new StructureFileFilter("jtf", "JChem Table Format");
                this.filters.put(4, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                // Each filter that accepts the file replaces the default, so the last accepting
                // filter in this sequence wins.
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("smi", "Daylight SMILES files");
                this.filters.put(3, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mol", "MDL Molfiles");
                this.filters.put(1, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mol2", "Tripos Mol2 files");
                this.filters.put(8, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("inchi", "IUPAC InChI files");
                this.filters.put(9, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter(new String[]{"rdf", "rd"}, "MDL RDfiles");
                this.filters.put(5, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
                this.filters.put(7, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("vmn", "Markush DARC format");
                this.filters.put(10, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mrv", "Marvin document");
                this.filters.put(6, filter);
                this.fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                // Applies the default found above, or the catch-all filter when no specific filter
                // accepted the file.
                this.fileChooser.setFileFilter(def);
                // Import gets an import title; every other type is labelled as export.
                if (this.type == 0) {
                    this.fileChooser.setDialogTitle("Choose File to Import");
                } else {
                    this.fileChooser.setDialogTitle("Choose File to Export");
                }
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        // Runs even when the chooser already existed, so a later non-empty name still preselects
        // that file.
        if (fileName != null && !fileName.equals("")) {
            File file = new File(fileName);
            this.fileChooser.setSelectedFile(file);
        }

        return this.fileChooser;
    }

    /**
     * Starts disabled, so the path can only come from Browse or setData; the tooltip wording
     * depends on the mode.
     */
    private JTextField getFileNameTextField() {
        if (this.fileNameTextField == null) {
            try {
                this.fileNameTextField = new JTextField();
                this.fileNameTextField.setName("FileNameTextField");
                this.fileNameTextField.setToolTipText("Path of " + (this.type == 0 ? "input" : "output") + " file");
                this.fileNameTextField.setText("");
                this.fileNameTextField.setPreferredSize(new Dimension(300, 20));
                this.fileNameTextField.setEnabled(false);
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.fileNameTextField;
    }

    /**
     * Adds a component with a snapshot of the current constraints; the caller changes the shared
     * constraints object between calls to shape each row.
     */
    private void addToGrid(JPanel pane, Component comp, GridBagLayout g, GridBagConstraints c) {
        g.setConstraints(comp, c);
        pane.add(comp);
    }

    private JCheckBox getAbsoluteStereoCheckBox() {
         if (this.absoluteStereoCheckBox == null) {
              this.absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag");
         }

         // Writes the flag under currentTableSelection on user clicks; the setSelected calls in
         // tableSelectionChanged fire no action event, so loading a table's values does not write
         // them back.
         this.absoluteStereoCheckBox.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  TransferDialog.this.tableSettings.setAbsoluteStereoFlag(TransferDialog.this.currentTableSelection, TransferDialog.this.absoluteStereoCheckBox.isSelected());
              }
         });
         return this.absoluteStereoCheckBox;
    }

    /**
     * Clicks store the tautomer duplicate-search flag for currentTableSelection in the shared
     * tableSettings.
     */
    private JCheckBox getTautomerFilteringCheckBox() {
         if (this.tautomerFilteringCheckBox == null) {
              this.tautomerFilteringCheckBox = new JCheckBox("Duplicate search uses tautomers");
              this.tautomerFilteringCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TransferDialog.this.tableSettings.setTautomerDuplicateFiltering(TransferDialog.this.currentTableSelection, TransferDialog.this.tautomerFilteringCheckBox.isSelected());
                }
              });
         }

         return this.tautomerFilteringCheckBox;
    }

    /**
     * Clicks store the duplicate-filtering flag for currentTableSelection in the shared
     * tableSettings.
     */
    private JCheckBox getDuplicateFilteringCheckBox() {
         if (this.duplicateFilteringCheckBox == null) {
              this.duplicateFilteringCheckBox = new JCheckBox("Filter out duplicate structures");
              this.duplicateFilteringCheckBox.addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                       TransferDialog.this.tableSettings.setDuplicateFiltering(TransferDialog.this.currentTableSelection, TransferDialog.this.duplicateFilteringCheckBox.isSelected());
                   }
              });
         }

         return this.duplicateFilteringCheckBox;
    }

    /**
     * Lays out the table chooser row, then only the rows the mode needs, with OK and Cancel along
     * the bottom; it is built once and called from initialize.
     */
    private JPanel getDialogContentPane() {
         if (this.dialogContentPane == null) {
              try {
                   this.dialogContentPane = new JPanel();
                   this.dialogContentPane.setName("JDialogContentPane");
                   this.dialogContentPane.setLayout(new BorderLayout(10, 10));
                   JPanel textPane = new JPanel();
                   GridBagLayout g = new GridBagLayout();
                   textPane.setLayout(g);
                   GridBagConstraints c = new GridBagConstraints();
                   // Fill 1 is GridBagConstraints.BOTH; a gridwidth of 0 below is REMAINDER, which
                   // ends the current row.
                   c.fill = 1;
                   c.insets = new Insets(5, 5, 5, 5);
                   c.gridwidth = 1;
                   this.addToGrid(textPane, new JLabel("Database table: "), g, c);
                   c.gridwidth = 3;
                   this.addToGrid(textPane, this.getTableComboBox(), g, c);
                   c.gridwidth = 0;
                   this.addToGrid(textPane, Box.createRigidArea(new Dimension(10, 10)), g, c);
                   if (this.type == 4) {
                        // The chooser and the three option checkboxes are created only in mode 4,
                        // which tableSelectionChanged and okPressed depend on.
                        this.stChooser = new StandardizationChooser(this);
                        this.addToGrid(textPane, this.getDuplicateFilteringCheckBox(), g, c);
                        this.addToGrid(textPane, this.getTautomerFilteringCheckBox(), g, c);
                        this.addToGrid(textPane, this.getAbsoluteStereoCheckBox(), g, c);
                        this.addToGrid(textPane, this.stChooser.getPanel(), g, c);
                   }

                   if (this.type == 3) {
                        this.getRegenerateAllCheckBox();
                        this.addToGrid(textPane, this.regenerateAllCheckBox, g, c);
                        JLabel regenMode = new JLabel("Recalculation Options:");
                        this.addToGrid(textPane, regenMode, g, c);
                        this.getRegenerateOptionsCheckBoxes();
                        // Narrower vertical insets pack the three option boxes together under
                        // their heading.
                        c.insets = new Insets(0, 5, 0, 5);
                        this.addToGrid(textPane, this.regenTableCheckBox, g, c);
                        this.addToGrid(textPane, this.regenCTCheckBox, g, c);
                        this.addToGrid(textPane, this.regenMDCheckBox, g, c);
                        ActionListener listener = new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                                  // Recalculating all tables makes the single-table choice
                                  // irrelevant, so the combo box is disabled while the box is
                                  // checked.
                                  TransferDialog.this.tableComboBox.setEnabled(!TransferDialog.this.regenerateAllCheckBox.isSelected());

                                  try {
                                       TransferDialog.this.enableRegenButtonsCheck();
                                  } catch (SQLException sqlEx) {
                                       sqlEx.printStackTrace();
                                  }

                                  TransferDialog.this.textsFilledCheck();
                             }
                        };
                        this.regenerateAllCheckBox.addActionListener(listener);
                   }

                   if (this.type == 2) {
                        this.getDropTableRadioButton();
                        this.getDeleteRowsRadioButton();
                        this.getDeleteButtonGroup();
                        this.getDeleteWhereTextField();
                        this.deleteButtonGroup.add(this.deleteRowsRadioButton);
                        this.deleteButtonGroup.add(this.dropTableRadioButton);
                        // Delete rows is the default, so the WHERE field, enabled when created,
                        // already matches the selection.
                        this.deleteRowsRadioButton.setSelected(true);
                        ActionListener listener = new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                                  // The WHERE field is editable and white only while delete rows
                                  // is chosen, and grey when drop table is chosen.
                                  TransferDialog.this.deleteWhereTextField.setEnabled(TransferDialog.this.deleteRowsRadioButton.isSelected());
                                  if (TransferDialog.this.deleteRowsRadioButton.isSelected()) {
                                       TransferDialog.this.deleteWhereTextField.setBackground(Color.white);
                                  } else {
                                       TransferDialog.this.deleteWhereTextField.setBackground(Color.lightGray);
                                  }

                             }
                        };
                        this.deleteRowsRadioButton.addActionListener(listener);
                        this.dropTableRadioButton.addActionListener(listener);
                        // Puts the delete-rows radio button and the WHERE field on one row, and
                        // drop table on the next.
                        c.gridwidth = 1;
                        this.addToGrid(textPane, this.deleteRowsRadioButton, g, c);
                        c.gridwidth = 0;
                        this.addToGrid(textPane, this.deleteWhereTextField, g, c);
                        this.addToGrid(textPane, this.dropTableRadioButton, g, c);
                   }

                   // Import and export share the file row: label, path field spanning three
                   // columns, then Browse ending the row.
                   if (this.type == 0 || this.type == 1) {
                        c.gridwidth = 1;
                        this.addToGrid(textPane, new JLabel((this.type == 0 ? "Input" : "Output") + " file: "), g, c);
                        c.gridwidth = 3;
                        this.addToGrid(textPane, this.getFileNameTextField(), g, c);
                        c.gridwidth = 0;
                        this.addToGrid(textPane, this.getBrowseButton(), g, c);
                   }

                   if (this.type == 0) {
                        c.gridwidth = 0;
                        // The record-count panel fills a whole row of its own.
                        this.addToGrid(textPane, this.getLinesToCheckPanel(), g, c);
                        c.gridwidth = 2;
                        this.addToGrid(textPane, this.getHaltAtErrorCheckBox(), g, c);
                        this.addToGrid(textPane, this.getAreDuplicateStructuresAllowedInfo(this.currentTableSelection), g, c);
                        c.gridwidth = 0;
                        // An empty label with REMAINDER closes the row that holds the two
                        // half-width items above it.
                        this.addToGrid(textPane, new JLabel(""), g, c);
                        c.gridwidth = 2;
                        this.addToGrid(textPane, this.getChiralFlagCheckBox(), g, c);
                        this.addToGrid(textPane, this.getAllowEmptyStructuresCheckBox(), g, c);
                        c.gridwidth = 0;
                        this.addToGrid(textPane, new JLabel(""), g, c);
                   }

                   JPanel buttonPane = new JPanel();
                   // Axis 0 is BoxLayout.X_AXIS; the leading glue pushes OK and Cancel to the
                   // right edge.
                   buttonPane.setLayout(new BoxLayout(buttonPane, 0));
                   buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
                   buttonPane.add(Box.createHorizontalGlue());
                   buttonPane.add(this.getOKButton());
                   buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
                   buttonPane.add(this.getCancelButton());
                   this.dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), "North");
                   this.dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), "East");
                   this.dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), "West");
                   this.dialogContentPane.add(textPane, "Center");
                   this.dialogContentPane.add(buttonPane, "South");
              } catch (Throwable exc) {
                   this.handleException(exc);
              }
         }

         return this.dialogContentPane;
    }

    /**
     * Returns a new bordered panel on each call, with the whole-file checkbox across two columns
     * above the count label and field.
     */
    private JPanel getLinesToCheckPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new BevelBorder(0));
        GridBagLayout g = new GridBagLayout();
        panel.setLayout(g);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        c.gridx = 0;
        c.gridy = 0;
        // Anchor 17 is WEST; the second row below switches to 13, EAST, so the label sits against
        // the field.
        c.anchor = 17;
        c.gridwidth = 2;
        panel.add(this.getWholeFileCheckBox(), c);
        ++c.gridy;
        c.gridwidth = 1;
        c.anchor = 13;
        panel.add(new JLabel("Number of records to check: "), c);
        ++c.gridx;
        c.weightx = 0.0D;
        panel.add(this.getNumberOfRecordsField(), c);
        return panel;
    }

    /**
     * Starts disabled; textsFilledCheck turns it on once the mode's required inputs are present.
     */
    private JButton getOKButton() {
        if (this.okButton == null) {
            try {
                this.okButton = new JButton();
                this.okButton.setName("OKButton");
                this.okButton.setText("Ok");
                this.okButton.setEnabled(false);
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.okButton;
    }

    /**
     * Starts disabled to match the whole-file checkbox, which starts selected;
     * wholeFileCheckBox_StateChanged keeps the two in step.
     */
    private WholeNumberField getNumberOfRecordsField() {
        if (this.numberOfRecordsField == null) {
            try {
                this.numberOfRecordsField = new WholeNumberField();
                this.numberOfRecordsField.setName("NumberOfRecordsField");
                this.numberOfRecordsField.setToolTipText("Number of records to check for type and field names in file");
                this.numberOfRecordsField.setPreferredSize(new Dimension(50, 20));
                this.numberOfRecordsField.setEnabled(false);
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.numberOfRecordsField;
    }

    /**
     * A selection change reaches two handlers: this action listener calls tableSelectionChanged,
     * and the item listener added in initConnections re-checks OK.
     */
    private JComboBox getTableComboBox() {
        if (this.tableComboBox == null) {
            try {
                this.tableComboBox = new JComboBox<>();
                this.tableComboBox.setName("TableComboBox");
                String toolTip = "Table name";
                if (this.type == 0) {
                    toolTip = "Name of table where the file will be imported into";
                } else if (this.type == 1) {
                    toolTip = "Name of table to export from";
                } else if (this.type == 3) {
                    toolTip = "Name of table to recalculate";
                }

                this.tableComboBox.setToolTipText(toolTip);
                this.tableComboBox.setPreferredSize(new Dimension(200, 25));
                // Not editable, so only the table names supplied through setData can be chosen.
                this.tableComboBox.setEditable(false);
                this.tableComboBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        TransferDialog.this.tableSelectionChanged();
                    }
                });
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.tableComboBox;
    }

    private JCheckBox getWholeFileCheckBox() {
        if (this.wholeFileCheckBox == null) {
            try {
                this.wholeFileCheckBox = new JCheckBox();
                this.wholeFileCheckBox.setName("WholeFileCheckBox");
                this.wholeFileCheckBox.setSelected(true);
                this.wholeFileCheckBox.setText("Check whole file for field names in selected file");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.wholeFileCheckBox;
    }

    private JCheckBox getHaltAtErrorCheckBox() {
        if (this.isHaltAtErrorCheckBox == null) {
            try {
                this.isHaltAtErrorCheckBox = new JCheckBox();
                this.isHaltAtErrorCheckBox.setName("IsHaltAtErrorCheckBox");
                this.isHaltAtErrorCheckBox.setSelected(true);
                this.isHaltAtErrorCheckBox.setText("Halt if an error occurs");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.isHaltAtErrorCheckBox;
    }

    /**
     * Creates a new label on each call and stores it in areDuplicateStructuresAllowed, replacing
     * any earlier instance.
     */
    private JLabel getAreDuplicateStructuresAllowedInfo(String tableName) {
        try {
            String text = null;
            boolean duplicateFilteringOptionValue = true;
            if (duplicateFilteringOptionValue) {
                text = "is on";
            } else {
                text = "is off";
            }

            this.areDuplicateStructuresAllowed = new JLabel();
            this.areDuplicateStructuresAllowed.setText("Duplicate filtering has been a table option since version 5.4.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.areDuplicateStructuresAllowed;
    }

    private JCheckBox getChiralFlagCheckBox() {
        if (this.chiralFlagCheckBox == null) {
            try {
                this.chiralFlagCheckBox = new JCheckBox();
                this.chiralFlagCheckBox.setName("ChiralFlagCheckBox");
                this.chiralFlagCheckBox.setSelected(false);
                this.chiralFlagCheckBox.setText("Set chiral flag for MDL formats");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.chiralFlagCheckBox;
    }

    private JCheckBox getAllowEmptyStructuresCheckBox() {
        if (this.allowEmptyStructuresCheckBox == null) {
            try {
                this.allowEmptyStructuresCheckBox = new JCheckBox();
                this.allowEmptyStructuresCheckBox.setName("AllowEmptyStructuresCheckBox");
                this.allowEmptyStructuresCheckBox.setSelected(true);
                this.allowEmptyStructuresCheckBox.setText("Allow empty structures");
            } catch (Throwable exc) {
                this.handleException(exc);
            }
        }

        return this.allowEmptyStructuresCheckBox;
    }

    private void handleException(Throwable exception) {
    }

    /**
     * Must run after the content pane is built, so each getter returns the component already
     * placed in the layout instead of creating a new one.
     */
    private void initConnections() {
        this.getBrowseButton().addActionListener(this);
        this.getCancelButton().addActionListener(this);
        this.getOKButton().addActionListener(this);
        this.getTableComboBox().addItemListener(this);
        if (this.type == 0 || this.type == 1) {
            this.getFileNameTextField().addCaretListener(this);
        }

        if (this.type == 0) {
            this.getWholeFileCheckBox().addChangeListener(this);
        }

    }

    /**
     * Sets the title from type, builds the layout, wires the listeners and then sizes the window,
     * in that order.
     */
    private void initialize() {
        switch(this.type) {
            case 0:
                this.setTitle("Import");
                break;
            case 1:
                this.setTitle("Export");
                break;
            case 2:
                this.setTitle("Delete");
                break;
            case 3:
                this.setTitle("Recalculate");
                break;
            case 4:
                this.setTitle("Table Options");
                break;
            default:
                break;
        }

        this.setName("TransferDialog");
        // 2 is DISPOSE_ON_CLOSE; closing the window leaves isNextPressed false, the same outcome
        // as Cancel.
        this.setDefaultCloseOperation(2);
        // Modal, so the caller's setVisible(true) blocks until OK hides the dialog or Cancel or
        // the window close disposes it.
        this.setModal(true);
        this.setResizable(true);
        JPanel dialogContentPane = this.getDialogContentPane();
        this.setContentPane(dialogContentPane);
        this.initConnections();
        this.pack();
        this.setResizable(false);
        this.isNextPressed = false;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == this.getTableComboBox()) {
            this.connTableComboBoxAction();
        }

    }

    /**
     * Mode 4 loads the newly selected table's options into the checkboxes and standardization
     * chooser; mode 3 refreshes which recalculation options apply.
     */
    private void tableSelectionChanged() {
        try {
            if (this.type == 4) {
                String tableName = (String)this.tableComboBox.getSelectedItem();
                // The boxes are filled before currentTableSelection moves to the new table;
                // programmatic setSelected fires no action event, so nothing is written back.
                this.absoluteStereoCheckBox.setSelected(this.tableSettings.getAbsoluteStereoFlag(tableName));
                this.tautomerFilteringCheckBox.setSelected(this.tableSettings.getTautomerDuplicateFiltering(tableName));
                this.duplicateFilteringCheckBox.setSelected(this.tableSettings.getDuplicateFiltering(tableName));
                this.currentTableSelection = tableName;
                // Table type 4 selects the "query" category and 1 selects "reaction"; any other
                // type stays "molecule".
                int tableType = (new DatabaseProperties(this.conh)).getTableType(tableName);
                String category = "molecule";
                if (tableType == 4) {
                    category = "query";
                } else if (tableType == 1) {
                    category = "reaction";
                }

                this.stChooser.setCategory(category);
            } else if (this.type == 3) {
                this.enableRegenButtonsCheck();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills the dialog from caller data; it must run before the dialog is shown, because the table
     * list and mode 4's settings come only from here.
     */
    public void setData(TransferDialogData tdd) {
        Enumeration e = tdd.tables.elements();
        // Assigned before items are added, because selection changes call tableSelectionChanged,
        // which reads tableSettings in mode 4.
        this.tableSettings = tdd.tableSettings;
        this.oldTableSettings = tdd.oldTableSettings;
        // In mode 4 with no table named, the first table is used, so the options panel always
        // opens on a table.
        if (this.type == 4 && tdd.selectedTable == null) {
            tdd.selectedTable = (String)tdd.tables.firstElement();
        }

        while(e.hasMoreElements()) {
            this.getTableComboBox().addItem(e.nextElement());
        }

        // An uneditable JComboBox ignores a name that is not in its list, which leaves the current
        // selection unchanged.
        this.getTableComboBox().setSelectedItem(tdd.selectedTable);
        if (this.type == 0 || this.type == 1) {
            this.getFileNameTextField().setText(tdd.fileName);
            // Builds the chooser if Browse has not been pressed yet, so the default filter follows
            // this file name.
            this.getFileChooser(tdd.fileName);
        }

        if (this.type == 0) {
            // The inverse of getData: a count of 0 means the whole file, so the checkbox is
            // selected only for 0.
            this.getWholeFileCheckBox().setSelected(tdd.numberOfRecords == 0);
            this.getNumberOfRecordsField().setValue(tdd.numberOfRecords);
            this.getHaltAtErrorCheckBox().setSelected(tdd.isHaltAtError);
            this.getChiralFlagCheckBox().setSelected(tdd.setChiralFlag);
            this.getAllowEmptyStructuresCheckBox().setSelected(tdd.allowEmptyStructures);
        }

        this.textsFilledCheck();
        // Reloading data cancels any earlier OK, so getData returns null until OK is pressed
        // again.
        this.isNextPressed = false;
    }

    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == this.getWholeFileCheckBox()) {
            this.connEtoC1();
        }

    }

    /**
     * Enables and selects the Chemical Terms and Molecular Descriptors boxes only where matching
     * columns exist, database-wide when all tables are recalculated and for the selected table
     * otherwise.
     */
    public void enableRegenButtonsCheck() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(this.conh);
        boolean isMD;
        // Example: with recalculate-all checked and descriptors defined but no chemical terms
        // column, the MD box is enabled and checked while the CT box is disabled and cleared.
        if (this.regenerateAllCheckBox.isSelected()) {
            isMD = dbProps.isMolecularDescriptorDefined();
            boolean isCT = dbProps.isChemTermColumnDefined();
            this.regenMDCheckBox.setEnabled(isMD);
            this.regenMDCheckBox.setSelected(isMD);
            this.regenCTCheckBox.setEnabled(isCT);
            this.regenCTCheckBox.setSelected(isCT);
        } else {
            // Per-table check: a table with at least one descriptor or chemical terms column
            // enables the matching box; an empty array disables it.
            String tableName = (String)this.tableComboBox.getSelectedItem();
            isMD = dbProps.getMolecularDescriptors(tableName).length > 0;
            boolean isCT = dbProps.getChemTermColumns(tableName).length > 0;
            this.regenMDCheckBox.setEnabled(isMD);
            this.regenMDCheckBox.setSelected(isMD);
            this.regenCTCheckBox.setEnabled(isCT);
            this.regenCTCheckBox.setSelected(isCT);
        }

    }

    /**
     * Import and export need a non-empty table name and file path; delete, recalculate and table
     * options need only a table name, and recalculate-all enables OK on its own.
     */
    public void textsFilledCheck() {
        boolean enabled = false;
        // Any type other than 2, 3 and 4 falls into the file-based branch, which creates the file
        // name field if needed.
        if (this.type != 2 && this.type != 3 && this.type != 4) {
            String s1 = (String)this.getTableComboBox().getSelectedItem();
            String s2 = this.getFileNameTextField().getText();
            enabled = s1 != null && !s1.equals("") && (s2 != null && !s2.equals(""));
        } else {
            String s1 = (String)this.getTableComboBox().getSelectedItem();
            enabled = s1 != null && !s1.equals("");
            // regenerateAllCheckBox exists only in mode 3, hence the null check before it
            // overrides the table requirement.
            if (this.regenerateAllCheckBox != null && this.regenerateAllCheckBox.isSelected()) {
                enabled = true;
            }
        }

        this.getOKButton().setEnabled(enabled);
    }

    /**
     * The event is unused, which lets connEtoC1 pass null.
     */
    public void wholeFileCheckBox_StateChanged(ChangeEvent stateChangeEvent) {
        this.getNumberOfRecordsField().setEnabled(!this.getWholeFileCheckBox().isSelected());
    }
}
