/*
 * Holds the display settings of a molecule table and edits them in a modal dialog: the subset
 * bounds, layout type, row and column sizes, grid limits, which labels and data fields are shown,
 * and their font sizes. Callers set values through the setters and feed documents to initFields
 * and updateFields to collect the property names offered as fields. They then call showDialog,
 * which opens the dialog from a one-shot Swing timer. The dialog's panels are rebuilt on every
 * opening and read back by doIt on OK or on Enter in a number field. A cancelled dialog restores a
 * snapshot, while a confirmed one sends a showMolecules event to every registered listener.
 */
package beldetia.marvin.view.swing;

import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.swing.ActionCheckBox;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TableOptions
{
    /**
     * Layout codes, each equal to the index of its entry in the table type combo box (Automatic,
     * Molecule matrix, Spreadsheet), so the code passes them straight to setSelectedIndex and
     * reads them back from getSelectedIndex.
     */
    public static final int VH_AUTO = 0;
    public static final int VH_GRIDBAG = 1;
    public static final int VH_SPREADSHEET = 2;
    
    /**
     * Bit flags for mainMolFieldness: updateFields ORs in MMF_FIELD or MMF_NOT_FIELD for each
     * document, so a mix of documents yields 3 (both bits), and MMF_UNSET remains only until the
     * first document is scanned.
     */
    public static final int MMF_UNSET = 0;
    public static final int MMF_FIELD = 1;
    public static final int MMF_NOT_FIELD = 2;
        
    /**
     * Receivers of the showMolecules event fired after OK; addActionListener keeps duplicates out.
     */
    private List<ActionListener> actionListeners  = new ArrayList<ActionListener>();
    private Component parentComponent;
    /**
     * Recreated on each showDialog0 call; doIt and the Cancel handler hide it, which ends the
     * modal wait in showDialog0.
     */
    private JDialog dialog;
    /**
     * Set to true before the dialog opens and cleared only by doIt, so closing by Cancel or by the
     * window's close control both count as cancel.
     */
    private boolean canceled;
    
    // molecule subset to display
    private WholeNumberField startAtTextField;
    private WholeNumberField maxSizeTextField;
    /**
     * Read only while the dialog is being built, to enable or disable the subset labels and
     * fields; changing it later does not affect a dialog already open.
     */
    private boolean subsetChangableValue;
    private int startAtValue;
    private int maxSizeValue;
    
    // table type
    private int viewHandlerType;
    private JComboBox viewHandlerCombo;
        
    // visible size
    private int rowHeightValue;
    private int columnWidthValue;
    /**
     * Per-column widths indexed by column number; a 0 entry means the column has no own width, and
     * getColumnWidth(int) then falls back to columnWidthValue.
     */
    private int[] columnWidthValues;
    private WholeNumberField rowHeightTextField;
    private WholeNumberField columnWidthTextField;
    private JComboBox maxColsCombo;
    private JComboBox maxRowsCombo;
    /**
     * Stored as counts from 1: the combos show index value-1, and doIt reads index+1 back.
     */
    private int maxColsValue;
    private int maxRowsValue;
    
    // fields
    private boolean singleCellLabelShown;
    private JCheckBox fieldsShownCheckBox;
    private JCheckBox molNameShownCheckBox;
    private JCheckBox genNameShownCheckBox;
    private JCheckBox smilesShownCheckBox;
    private ToggleButtonAction fieldsShownAction;
    private ToggleButtonAction molNameShownAction;
    private ToggleButtonAction genNameShownAction;
    private ToggleButtonAction smilesShownAction;
    
    private int fieldFontSize, molNameFontSize, genNameFontSize, smilesFontSize;
    
    private JLabel fieldFontSizeLabel, molNameFontSizeLabel;
    private JLabel genNameFontSizeLabel, smilesFontSizeLabel;
    private JComboBox fieldFontSizeCombo, molNameFontSizeCombo;
    private JComboBox genNameFontSizeCombo, smilesFontSizeCombo;
    
    /**
     * Two-list field chooser created by addFieldsPanel; it is null until the dialog has been built
     * once, hence the null check in the fields toggle.
     */
    private TwoLists fieldList;
    /**
     * Every field name collected by updateFields since the last initFields, in first-seen order
     * and with the spelling first seen.
     */
    private String[] sdFields = new String[0];
    private String[] selectedFields = new String[0];
    /**
     * True when selectedFields was filled by updateFields rather than by setSelectedFields or
     * doIt; only in that case does initFields clear the selection.
     */
    private boolean selectedFieldsSetAutomatically = false;
    private int mainMolFieldness = MMF_UNSET;
    /**
     * While true, each new field found by updateFields joins the selection; setSelectedFields
     * clears it and doIt takes it from the chooser.
     */
    private boolean allSelected = true;
    
    /**
     * Keys are lower-cased field names, so names differing only in case share one entry and one
     * cell type.
     */
    private Map<String,CellType> fieldTypeMap;
    private List<String> tmpFieldList; //used by updateFields
    
    private Font listFont = null;
    
    /**
     * FONT_SIZES lists the offered sizes 8 through 32 (25 entries), and FONT_SIZE_INDEXES maps a
     * size back to its position, e.g. 10 -> 2. The reverse table holds -1 for sizes 0..7 and
     * 33..39.
     */
    private static final int[] FONT_SIZES;
    // array indexed by font sizes 8..32, for quick lookup
    private static final int[] FONT_SIZE_INDEXES = new int[40];
    /**
     * Fills the reverse table with -1 first so sizes not offered can be told apart from index 0.
     * It then writes size i+8 at FONT_SIZES[i] and i at FONT_SIZE_INDEXES[i+8].
     */
    static
    {
        for (int i = 0; i < FONT_SIZE_INDEXES.length; i++)
        {
            FONT_SIZE_INDEXES[i] = -1;
        }
        FONT_SIZES = new int[25];
        for (int i = 0; i < FONT_SIZES.length; i++)
        {
            int size = 8 + i;
            FONT_SIZES[i] = size;
            FONT_SIZE_INDEXES[size] = i;
        }
    }
    private static final int DEFAULT_FONT_SIZE = 10;
    
    /**
     * Set by initFields and never cleared, so updateFields calls initFields by itself only before
     * the very first scan.
     */
    private boolean isfieldsinitialized = false;
    
    /**
     * Shared by the show timer, the OK and Cancel buttons and the four number fields. The timer
     * case is handled first and returns, because a Swing Timer's event carries a null command by
     * default and the equals checks below would fail on it.
     */
    private ActionListener myActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent ev)
        {
            Object src = ev.getSource();

            if (src instanceof Timer)
            {
                TableOptions.this.showDialog0();
                return;
            }

            String command = ev.getActionCommand();

            // The number fields have no command set, so they are matched by source; Enter in any
            // of them confirms the dialog just as OK does.
            if (src == startAtTextField
                || src == maxSizeTextField
                || src == rowHeightTextField
                || src == columnWidthTextField)
            {
                doIt();
            }
            else if (command.equals("ok"))
            {
                doIt();
            }
            else if (command.equals("cancel"))
            {
                // Cancel only hides the dialog; canceled stays true, so showDialog0 restores its
                // snapshot.
                dialog.setVisible(false);
            }
        }
    };
    
    /**
     * The parent component is used to find the owner window for the dialog and, in doIt, the
     * ViewPanel that receives the chosen layout.
     */
    TableOptions(Component parentComponent)
    {
        this.parentComponent = parentComponent;
        
        
        init();
    }

    public void setListFont(Font f)
    {
        this.listFont = f;
    }
    
    /**
     * Sets the defaults: rows 64 px high, columns 75 px wide with column 0 at 64, a 4 by 4 matrix,
     * automatic layout and all font sizes 10. It also creates the four toggle actions, whose
     * handlers enable the related font controls only while their toggle is on.
     */
    private void init()
    {
        // molecule subset to display
        subsetChangableValue = false;
        startAtValue = 1;
        maxSizeValue = 0;
        
        viewHandlerType = VH_AUTO;
        
        // table view
        rowHeightValue = 64;
        columnWidthValue = 75;
        columnWidthValues = new int[]{64};
        maxColsValue = 4;
        maxRowsValue = 4;
        
        singleCellLabelShown = false;
        
        // The null checks cover the time before the dialog has created these controls, when the
        // toggle can still change through setFieldsShown.
        fieldsShownAction = new ToggleButtonAction("fieldsShown",
        "'F'Show Fields")
        {
            protected void doAction(ActionEvent ev)
            {
                boolean selected = isSelected();

                if (fieldList != null)
                {
                    fieldList.setEnabled(selected);
                }
                if (fieldFontSizeLabel != null)
                {
                    fieldFontSizeLabel.setEnabled(selected);
                }
                if (fieldFontSizeCombo != null)
                {
                    fieldFontSizeCombo.setEnabled(selected);
                }
            }
        };
        molNameShownAction = new ToggleButtonAction("molNameShown",
        "'M'Show Molecule Name")
        {
            protected void doAction(ActionEvent ev)
            {
                boolean selected = isSelected();
                
                if (molNameFontSizeLabel != null)
                {
                    molNameFontSizeLabel.setEnabled(selected);
                }
                if (molNameFontSizeCombo != null)
                {
                    molNameFontSizeCombo.setEnabled(selected);
                }
            }
        };
        genNameShownAction = new ToggleButtonAction("genNameShown",
        "'g'Show Generated Name")
        {
            protected void doAction(ActionEvent ev)
            {
                // Without a license the toggle is forced back off and the license panel is shown.
                // The enable step below then uses the corrected state, so the font controls stay
                // disabled.
                if (!LicenseHandler.getInstance().isLicensed("Structure to Name Plugin"))
                {
                    setSelected(false);
                    JOptionPane.showMessageDialog(getParentWindow(),
                        LicenseManager.getLicenseExceptionPanel("Structure to Name Plugin"));
                }
                boolean selected = isSelected();
                if (genNameFontSizeLabel != null)
                {
                    genNameFontSizeLabel.setEnabled(selected);
                }
                if (genNameFontSizeCombo != null)
                {
                    genNameFontSizeCombo.setEnabled(selected);
                }
            }
        };
        smilesShownAction = new ToggleButtonAction("smilesShown",
        "'S'Show SMILES")
        {
            protected void doAction(ActionEvent ev)
            {
                boolean selected = isSelected();
                
                if (smilesFontSizeLabel != null)
                {
                    smilesFontSizeLabel.setEnabled(selected);
                }
                if (smilesFontSizeCombo != null)
                {
                    smilesFontSizeCombo.setEnabled(selected);
                }
            }
        };
        fieldFontSize = DEFAULT_FONT_SIZE;
        molNameFontSize = DEFAULT_FONT_SIZE;
        genNameFontSize = DEFAULT_FONT_SIZE;
        smilesFontSize = DEFAULT_FONT_SIZE;
    }
    
    /**
     * Resets the collected field list before documents are scanned
     * with {@link #updateFields}.
     */
    public void initFields()
    {
        // Starts a fresh scan. A selection made through setSelectedFields or the dialog survives,
        // but one filled by updateFields is cleared so the next scan refills it.
        fieldTypeMap = new HashMap<String,CellType>();
        tmpFieldList = new ArrayList<String>();
        sdFields = new String[0];
        if (selectedFieldsSetAutomatically)
        {
            selectedFields = new String[0];
        }
        mainMolFieldness = MMF_UNSET;
        
        isfieldsinitialized = true;
    }

    /**
     * Scans the properties of the document's main molecule to fill the
     * field list. Calls {@link #initFields} first if it was not called yet.
     */
    public void updateFields(MDocument doc)
    {
        if (doc == null)
        {
            return;
        }
        if (!isfieldsinitialized)
        {
            initFields();
        }
        
        boolean listchanged = false;
        Map typemap = fieldTypeMap;
        List fieldlist = tmpFieldList;
        
        
        // Only the properties of the main molecule graph are scanned, and the cast requires that
        // graph to be a Molecule.
        Molecule mol = (Molecule)doc.getMainMoleculeGraph();
        int propCount = mol.getPropertyCount();
        boolean mainMolFound = false;
        MPropertyContainer props = mol.properties();
        for (int j = 0; j < propCount; j++)
        {
            String fieldname = props.getKey(j);
            String fieldLowerCase = fieldname.toLowerCase();
            MProp prop = props.get(fieldname);


            // Detects a new name by comparing the map size before and after put. A name already
            // seen in any case leaves the size unchanged, so 'Name' after 'NAME' keeps the first
            // spelling in the list but takes the newer cell type.
            int typemapsize = typemap.size();
            CellType t = CellType.TEXT;
            if (prop instanceof MMoleculeProp)
            {
                t = CellType.MOLECULE;
            }

            typemap.put(fieldLowerCase, t);

            // The main molecule counts as a field when some property's value is that very molecule
            // object, compared by identity.
            Object propValue =
                    prop != null ? prop.getPropValue() : null;
            if (mol != null && propValue == mol)
            {
                mainMolFound = true;
            }

            if (typemap.size() != typemapsize)
            {
                fieldlist.add(fieldname);
                listchanged = true;
            }
        }
        // Flags accumulate over documents: one document holding its molecule as a field plus one
        // that does not give MMF_FIELD | MMF_NOT_FIELD = 3.
        if (mainMolFound)
        {
            mainMolFieldness |= MMF_FIELD;
        }
        else
        {
            mainMolFieldness |= MMF_NOT_FIELD;
        }
        if (listchanged)
        {
            // Rebuilt from the cumulative list, so sdFields holds every name seen since
            // initFields, not just this document's names.
            sdFields =
                    (String[])fieldlist.toArray(new String[fieldlist.size()]);
            // With all fields selected, the selection follows the list as a separate array and is
            // marked as automatic, so initFields may discard it.
            if (allSelected)
            {
                selectedFields = (String[])fieldlist.toArray(
                        new String[fieldlist.size()]);
                selectedFieldsSetAutomatically = true;
            }
        }

    }
    
    /**
     * Scans each document in order into the same cumulative list, and null entries are skipped by
     * the single-document overload. It does not call initFields, so the caller resets first when
     * it wants a fresh list.
     */
    public void updateFields(MDocument[] docs)
    {
        if (docs == null)
        {
            return;
        }
        
        for (int i = 0; i < docs.length; i++)
        {
            updateFields(docs[i]);
        }
    }
    
    public boolean isSubsetChangable()
    {
        return subsetChangableValue;
    }
    
    public void setSubsetChangable(boolean changable)
    {
        this.subsetChangableValue = changable;
    }
    
    public int getStartAt()
    {
        return startAtValue;
    }
    
    public void setStartAt(int value)
    {
        this.startAtValue = value;
    }
    
    public int getMaxSize()
    {
        return maxSizeValue;
    }
    
    public void setMaxSize(int value)
    {
        this.maxSizeValue = value;
    }
        
    public int getViewHandlerType()
    {
        return viewHandlerType;
    }
    
    /**
     * The combo's index must then be 0..2. Changing it may fire the table type listener, which
     * enables controls by the chosen type alone.
     */
    public void setViewHandlerType(int value)
    {
        viewHandlerType = value;
        if (viewHandlerCombo != null)
        {
            viewHandlerCombo.setSelectedIndex(viewHandlerType);
        }
        // Runs after the combo update and so sets the final state; unlike the listener, it enables
        // both the size fields and the limit combos for VH_AUTO. maxColsCombo serves as the test
        // that all four size controls exist, since addVisibleSizePanel creates them together.
        if (maxColsCombo != null)
        {
            boolean b = viewHandlerType == VH_SPREADSHEET || viewHandlerType == VH_AUTO;
            rowHeightTextField.setEnabled(b);
            columnWidthTextField.setEnabled(b);
            b = viewHandlerType == VH_GRIDBAG || viewHandlerType == VH_AUTO;
            maxRowsCombo.setEnabled(b);
            maxColsCombo.setEnabled(b);
        }
    }
    
    public void setRowHeight(int value)
    {
        rowHeightValue = value;
    }
    
    public int getRowHeight()
    {
        return rowHeightValue;
    }
    
    public void setColumnWidth(int value)
    {
        columnWidthValue = value;
    }
    
    public int getColumnWidth()
    {
        return columnWidthValue;
    }
    
    /**
     * Grows the array to half again the needed length. For example, idx 5 on a length-1 array
     * gives (5+1) + 3 = 9 slots, so nearby indexes need no further copy. New slots are 0, meaning
     * unset.
     */
    public void setColumnWidth(int idx, int value)
    {
        if (columnWidthValues.length <= idx)
        {
            int newlen = idx + 1;
            newlen += (newlen >> 1);
            int[] tmpArr = new int[newlen];
            System.arraycopy(columnWidthValues, 0, tmpArr, 0, columnWidthValues.length);
            columnWidthValues = tmpArr;
        }
        columnWidthValues[idx] = value;
    }
    
    /**
     * Returns the column's own width when set, otherwise the common width. Indexes past the end of
     * the array and 0 entries both fall back.
     */
    public int getColumnWidth(int idx)
    {
        int width = 0;
        if (columnWidthValues != null)
        {
            if (idx < columnWidthValues.length)
            {
                width = columnWidthValues[idx];
            }
        }
        width = width != 0 ? width : getColumnWidth();

        return width;
    }
    
    /**
     * Lists only the set widths as index:width pairs joined by commas, e.g. {64, 0, 80} gives
     * '0:64,2:80'. The result is an empty string when no width is set.
     */
    public String getColumnWidthsString()
    {
        StringBuilder sb = new StringBuilder();
        if (columnWidthValues != null)
        {
            for (int i = 0; i < columnWidthValues.length; i++)
            {
                int width = columnWidthValues[i];
                if (width != 0)
                {
                    if (sb.length() != 0)
                    {
                        sb.append(',');
                    }
                    sb.append(i).append(':').append(width);
                }
            }
        }
        return sb.toString();
    }
    
    public int getMaxCols()
    {
        return maxColsValue;
    }
    
    public void setMaxCols(int value)
    {
        maxColsValue = value;
    }
    
    public int getMaxRows()
    {
        return maxRowsValue;
    }
    
    public void setMaxRows(int value)
    {
        maxRowsValue = value;
    }

    /**
     * The show flags live in the toggle actions, not in fields, so these accessors and the
     * dialog's check boxes share one state.
     */
    public boolean isMolNameShown()
    {
        return molNameShownAction.isSelected();
    }

    public void setMolNameShown(boolean b)
    {
        molNameShownAction.setSelected(b);
    }
    
    /**
     * Returns the action itself, so any control bound to it shares this toggle state.
     */
    ToggleButtonAction getMolNameShownAction()
    {
        return molNameShownAction;
    }
    
    public int getMolNameFontSize()
    {
        return molNameFontSize;
    }
    
    public void setMolNameFontSize(int size)
    {
        molNameFontSize = size;
    }
    
    public boolean isGenNameShown()
    {
        return genNameShownAction.isSelected();
    }
    
    public void setGenNameShown(boolean b)
    {
        genNameShownAction.setSelected(b);
    }
    
    ToggleButtonAction getGenNameShownAction()
    {
        return genNameShownAction;
    }
    
    public int getGenNameFontSize()
    {
        return genNameFontSize;
    }
    
    public void setGenNameFontSize(int size)
    {
        genNameFontSize = size;
    }
    
    public boolean isSMILESShown()
    {
        return smilesShownAction.isSelected();
    }
    
    public void setSMILESShown(boolean b)
    {
        smilesShownAction.setSelected(b);
    }
    
    ToggleButtonAction getSMILESShownAction()
    {
        return smilesShownAction;
    }
    
    public int getSMILESFontSize()
    {
        return smilesFontSize;
    }
    
    public void setSMILESFontSize(int size)
    {
        smilesFontSize = size;
    }
    
    public boolean isSingleCellLabelShown()
    {
        return singleCellLabelShown;
    }
    
    public void setSingleCellLabelShown(boolean b)
    {
        singleCellLabelShown = b;
    }
    
    public boolean getFieldsShown()
    {
        return fieldsShownAction.isSelected();
    }
    
    public void setFieldsShown(boolean b)
    {
        fieldsShownAction.setSelected(b);
    }
    
    ToggleButtonAction getFieldsShownAction()
    {
        return fieldsShownAction;
    }
    
    public int getFieldFontSize()
    {
        return fieldFontSize;
    }
    
    public void setFieldFontSize(int size)
    {
        fieldFontSize = size;
    }
    
    /**
     * Returns the internal array, not a copy.
     */
    public String[] getSelectedFields()
    {
        return selectedFields;
    }

    public int getSelectedFieldCount()
    {
        // A null selection, possible after doIt if the chooser returns null, counts as 0.
        return selectedFields != null ? selectedFields.length : 0;
    }

    /**
     * Looks each selected name up in lower case, matching the keys written by updateFields. An
     * entry is null for a name not seen since the last initFields.
     */
    public CellType[] getSelectedFieldTypes()
    {
        String[] tmp = selectedFields;
        if (tmp != null)
        {
            CellType[] result = new CellType[tmp.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = fieldTypeMap.get(tmp[i].toLowerCase());
            }
            return result;
        }
        return null;
    }
    
    /**
     * One of the MMF constants, or 3 when the scanned documents disagree.
     */
    public int getMainMolFieldness()
    {
        return mainMolFieldness;
    }
    
    /**
     * Copies the given names and marks the selection as user-made. initFields then keeps it, and
     * updateFields no longer adds new fields to it; value must not be null.
     */
    public void setSelectedFields(String[] value)
    {
        selectedFields = new String[value.length];
        selectedFieldsSetAutomatically = false;
        for (int i = 0; i < value.length; i++)
        {
            selectedFields[i] = value[i];
        }
        allSelected = false;
    }
    
    // shows dialog via timer
    public void showDialog()
    {
        // Opening is deferred by a one-shot 20 ms Swing timer. This method returns at once, and
        // myActionListener later builds the modal dialog on the event dispatch thread.
        Timer timer = new Timer(20, myActionListener);
        timer.setRepeats(false);
        timer.start();
    }
    
    public void addActionListener(ActionListener l)
    {
        // A listener already registered is not added again, so it receives each event once.
        if (actionListeners.contains(l))
        {
            return;
        }
        actionListeners.add(l);
    }
    
    public void removeActionListener(ActionListener l)
    {
        actionListeners.remove(l);
    }
    
    private void showDialog0()
    {
        // Builds a new modal dialog owned by the nearest parent window, stacking the four settings
        // panels and the OK/Cancel row in one column. The setVisible(true) call further down
        // blocks until doIt or Cancel hides the dialog.
        Window window = getParentWindow();
        // When no parent window is found, the null window takes the Frame branch, and JDialog
        // accepts a null Frame owner.
        if (window instanceof Dialog)
        {
            dialog = new JDialog((Dialog)window, "Table Options", true);
        }
        else
        {
            dialog = new JDialog((Frame)window, "Table Options", true);
        }
        dialog.setResizable(false);
        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        dialog.getContentPane().setLayout(gridbag);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.left = 10;
        gbc.insets.right = 10;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel panel;
        
        panel = addMoleculeSubsetPanel(dialog);
        gridbag.setConstraints(panel, gbc);
        gbc.gridy++;
        
        panel = addTableTypePanel(dialog);
        gridbag.setConstraints(panel, gbc);
        gbc.gridy++;
        
        panel = addVisibleSizePanel(dialog);
        gridbag.setConstraints(panel, gbc);
        gbc.gridy++;
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel = addFieldsPanel(dialog);
        gridbag.setConstraints(panel, gbc);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.top = 20;
        gbc.gridy++;
        
        // The OK/Cancel row drops the horizontal fill and is centred with a 20 px gap above it.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        panel = addOkCancelPanel(dialog);
        gridbag.setConstraints(panel, gbc);
        
        dialog.pack();
        dialog.setLocationRelativeTo(window);
        
        // for restoring when Cancel is pressed
        canceled = true;
        // Snapshot of the values restored on cancel. The toggles change right away through the
        // check boxes and through the table type listener, so without this a cancelled dialog
        // would keep those changes.
        int orig_startAtValue = startAtValue;
        int orig_maxSizeValue = maxSizeValue;
        int orig_maxRowsValue = maxRowsValue;
        int orig_maxColsValue = maxColsValue;
        boolean orig_MolNameShown = molNameShownAction.isSelected();
        boolean orig_GenNameShown = genNameShownAction.isSelected();
        boolean orig_SmilesShown = smilesShownAction.isSelected();
        boolean orig_FieldsShown = fieldsShownAction.isSelected();
        int orig_MolNameFontSize = molNameFontSize;
        int orig_GenNameFontSize = genNameFontSize;
        int orig_SmilesFontSize = smilesFontSize;
        int orig_FieldFontSize = fieldFontSize;
        
        dialog.setVisible(true);
        
        // Cancel or closing the window leaves canceled true, undoing any toggle changes made while
        // the dialog was open.
        if (canceled)
        {
            startAtValue = orig_startAtValue;
            maxSizeValue = orig_maxSizeValue;
            maxRowsValue = orig_maxRowsValue;
            maxColsValue = orig_maxColsValue;
            molNameShownAction.setSelected(orig_MolNameShown);
            genNameShownAction.setSelected(orig_GenNameShown);
            smilesShownAction.setSelected(orig_SmilesShown);
            fieldsShownAction.setSelected(orig_FieldsShown);
            molNameFontSize = orig_MolNameFontSize;
            genNameFontSize = orig_GenNameFontSize;
            smilesFontSize = orig_SmilesFontSize;
            fieldFontSize = orig_FieldFontSize;
        }
        else
        {
            // On OK a single event with this object as source and the command showMolecules goes
            // to the listeners in registration order.
            ActionEvent ev = new ActionEvent(
                this, 0, "showMolecules");
            for (int i = 0; i < actionListeners.size(); i++)
            {
                actionListeners.get(i).actionPerformed(ev);
            }
        }
    }
    
    /**
     * Both buttons go to myActionListener, which tells them apart by their 'ok' and 'cancel'
     * commands.
     */
    private JPanel addOkCancelPanel(JDialog dialog)
    {
        JPanel panel = new JPanel();
        
        dialog.getContentPane().add(panel);
        
        JButton button;
        panel.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(myActionListener);
        
        panel.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(myActionListener);
        
        return panel;
    }
    
    private JPanel addMoleculeSubsetPanel(JDialog dialog)
    {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        // start panel
        panel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Molecule subset to display"),
                BorderFactory.createEmptyBorder(0,5,5,5)));
        GridBagLayout gridbag;
        panel.setLayout(gridbag = new GridBagLayout());

        JLabel label;        
        panel.add(label = new JLabel("Starting index:"));
        label.setEnabled(subsetChangableValue);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0d;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gridbag.setConstraints(label, gbc);
        
        int cols = 10;
        
        panel.add(startAtTextField = new WholeNumberField(
            startAtValue, cols, 1));
        startAtTextField.setHorizontalAlignment(WholeNumberField.RIGHT);
        startAtTextField.setEnabled(subsetChangableValue);
        startAtTextField.addActionListener(myActionListener);
        gbc.gridx++;
        gridbag.setConstraints(startAtTextField, gbc);
        
        panel.add(label = new JLabel("Number of molecules or 0:"));
        label.setEnabled(subsetChangableValue);
        gbc.gridx = 0;
        gbc.gridy++;
        gridbag.setConstraints(label, gbc);
        
        panel.add(maxSizeTextField = new WholeNumberField(
            maxSizeValue, cols, 3));
        maxSizeTextField.setHorizontalAlignment(WholeNumberField.RIGHT);
        maxSizeTextField.setEnabled(subsetChangableValue);
        maxSizeTextField.addActionListener(myActionListener);
        gbc.gridx++;
        gridbag.setConstraints(maxSizeTextField, gbc);
        
        return panel;
    }
    
    private JPanel addTableTypePanel(JDialog dialog)
    {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        // start panel
        panel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Table type"),
                BorderFactory.createEmptyBorder(0,5,5,5)));
        GridBagLayout gridbag;
        panel.setLayout(gridbag = new GridBagLayout());
                
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0d;
        gbc.insets.right = 10;
        
        String[] res =
        {
            "Automatic", "Molecule matrix", "Spreadsheet"
        };
        panel.add(viewHandlerCombo = new JComboBox(res));
        viewHandlerCombo.setActionCommand("viewHandler");
        // The initial index is set before the listener is added, so building this panel does not
        // touch the size controls, which do not exist yet.
        viewHandlerCombo.setSelectedIndex(viewHandlerType);
        // Choosing Molecule matrix turns the fields toggle off and Spreadsheet turns it on, while
        // Automatic leaves the toggle as it is and disables both the size fields and the limit
        // combos.
        viewHandlerCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ev)
            {
                if (ev.getStateChange() == ItemEvent.SELECTED)
                {
                    JComboBox combo = (JComboBox)ev.getSource();
                    int i = combo.getSelectedIndex();
                    if (i == VH_GRIDBAG || i == VH_SPREADSHEET)
                    {
                        fieldsShownAction.setSelected(i == VH_SPREADSHEET);
                    }
                    maxRowsCombo.setEnabled(i == VH_GRIDBAG);
                    maxColsCombo.setEnabled(i == VH_GRIDBAG);
                    rowHeightTextField.setEnabled(i == VH_SPREADSHEET);
                    columnWidthTextField.setEnabled(i == VH_SPREADSHEET);
                }
            }
        });
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(viewHandlerCombo, gbc);
        
        return panel;
    }
    
    private JPanel addVisibleSizePanel(JDialog dialog)
    {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        // start panel
        panel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Size of visible part"),
                BorderFactory.createEmptyBorder(0,5,5,5)));
        GridBagLayout gridbag;
        panel.setLayout(gridbag = new GridBagLayout());
        
        JLabel label;
        panel.add(label = new JLabel("Row height:", JLabel.LEFT));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0d;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.right = 10;
        gridbag.setConstraints(label, gbc);
        
        panel.add(rowHeightTextField = new WholeNumberField(rowHeightValue, 4, 1));
        rowHeightTextField.setHorizontalAlignment(WholeNumberField.RIGHT);
        rowHeightTextField.setEnabled(viewHandlerType == VH_SPREADSHEET || viewHandlerType == VH_AUTO);
        rowHeightTextField.addActionListener(myActionListener);
        gbc.gridx++;
        gbc.insets.right = 0;
        gridbag.setConstraints(rowHeightTextField, gbc);
        gbc.gridx++;
        gbc.insets.right = 20;
        gbc.weightx = 1.0d;
        gridbag.setConstraints(panel.add(new JLabel("px", JLabel.LEFT)), gbc);
        
        panel.add(label = new JLabel("Column width:", JLabel.LEFT));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0.0d;
        gridbag.setConstraints(label, gbc);
        
        panel.add(columnWidthTextField = new WholeNumberField(columnWidthValue, 4, 3));
        columnWidthTextField.setHorizontalAlignment(WholeNumberField.RIGHT);
        columnWidthTextField.setEnabled(viewHandlerType == VH_SPREADSHEET || viewHandlerType == VH_AUTO);
        columnWidthTextField.addActionListener(myActionListener);
        gbc.gridx++;
        gbc.insets.right = 0;
        gridbag.setConstraints(columnWidthTextField, gbc);
        gbc.gridx++;
        gbc.insets.right = 20;
        gbc.weightx = 1.0d;
        gridbag.setConstraints(panel.add(new JLabel("px", JLabel.LEFT)), gbc);
        
        gbc.gridx++;
        panel.add(label = new JLabel("Max. Rows:", JLabel.LEFT));
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.right = 10;
        gridbag.setConstraints(label, gbc);
        
        // Both limit combos share one item array: '1' through '99', then a final '?' at index 99.
        String[] arr = new String[100];
        for (int i = 0; i < arr.length - 1; i++)
        {
            arr[i] = String.valueOf(i + 1);
        }
        arr[arr.length - 1] = "?";
        panel.add(maxRowsCombo = new JComboBox(arr));
        // A stored value v selects index v-1, and values above 100 select the '?' entry. For
        // example, 4 selects '4' at index 3, and 150 selects '?', which doIt reads back as 100. A
        // value of 0 gives index -1, meaning no selection, which is read back as 0.
        maxRowsCombo.setSelectedIndex(maxRowsValue <= arr.length ? maxRowsValue - 1 : arr.length - 1);
        maxRowsCombo.setEnabled(viewHandlerType == VH_GRIDBAG || viewHandlerType == VH_AUTO);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(maxRowsCombo, gbc);
        
        panel.add(label = new JLabel("Max. Columns:", JLabel.LEFT));
        gbc.gridx = 3;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(label, gbc);
        
        panel.add(maxColsCombo = new JComboBox(arr));
        maxColsCombo.setSelectedIndex(maxColsValue <= arr.length ? maxColsValue - 1 : arr.length - 1);
        maxColsCombo.setEnabled(viewHandlerType == VH_GRIDBAG || viewHandlerType == VH_AUTO);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(maxColsCombo, gbc);
        
        return panel;
    }
    
    private JPanel addFieldsPanel(JDialog dialog)
    {
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        
        // start panel
        panel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Fields"),
                BorderFactory.createEmptyBorder(0,5,5,5)));
        GridBagLayout gridbag;
        panel.setLayout(gridbag = new GridBagLayout());
        
        // Each check box is built on its toggle action, so a click changes the stored show flag
        // immediately, before OK; showDialog0 snapshots the toggles for this reason.
        panel.add(fieldsShownCheckBox = new ActionCheckBox(fieldsShownAction));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gridbag.setConstraints(fieldsShownCheckBox, gbc);
        
        panel.add(fieldFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
        // Font controls start enabled to match their toggle, and the toggle's handler keeps them
        // in step afterwards.
        fieldFontSizeLabel.setEnabled(getFieldsShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(fieldFontSizeLabel, gbc);
        
        // Indexes come from the reverse table. A size outside 8..32 maps to -1, and its combo
        // falls back to index 0 (size 8), which doIt then stores. A stored size must stay below 40
        // for the lookup to succeed.
        Integer[] fontSizes = new Integer[FONT_SIZES.length];
        int fieldFontIndex = FONT_SIZE_INDEXES[fieldFontSize];
        int molNameFontIndex = FONT_SIZE_INDEXES[molNameFontSize];
        int genNameFontIndex = FONT_SIZE_INDEXES[genNameFontSize];
        int smilesFontIndex = FONT_SIZE_INDEXES[smilesFontSize];
        for (int i = 0; i < fontSizes.length; i++)
        {
            fontSizes[i] = FONT_SIZES[i];
        }
        // All four font combos are built from the same array of offered sizes, so a combo position
        // means the same size in each.
        panel.add(fieldFontSizeCombo = new JComboBox(fontSizes));
        fieldFontSizeCombo.setSelectedIndex(fieldFontIndex >= 0 ? fieldFontIndex : 0);
        fieldFontSizeCombo.setEnabled(getFieldsShown());
        fieldFontSizeCombo.setActionCommand("fieldFontSize");
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(fieldFontSizeCombo, gbc);
        
        panel.add(molNameShownCheckBox = new ActionCheckBox(molNameShownAction));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(molNameShownCheckBox, gbc);
        
        panel.add(molNameFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
        molNameFontSizeLabel.setEnabled(isMolNameShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(molNameFontSizeLabel, gbc);
        
        panel.add(molNameFontSizeCombo = new JComboBox(fontSizes));
        molNameFontSizeCombo.setSelectedIndex(molNameFontIndex >= 0 ? molNameFontIndex : 0);
        molNameFontSizeCombo.setEnabled(isMolNameShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(molNameFontSizeCombo, gbc);

        panel.add(genNameShownCheckBox = new ActionCheckBox(genNameShownAction));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(genNameShownCheckBox, gbc);
        
        panel.add(genNameFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
        genNameFontSizeLabel.setEnabled(isGenNameShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(genNameFontSizeLabel, gbc);

        panel.add(genNameFontSizeCombo = new JComboBox(fontSizes));
        genNameFontSizeCombo.setSelectedIndex(genNameFontIndex >= 0 ? genNameFontIndex : 0);
        genNameFontSizeCombo.setEnabled(isGenNameShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(genNameFontSizeCombo, gbc);

        panel.add(smilesShownCheckBox = new ActionCheckBox(smilesShownAction));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(smilesShownCheckBox, gbc);
        
        panel.add(smilesFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
        smilesFontSizeLabel.setEnabled(isSMILESShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(smilesFontSizeLabel, gbc);
        
        panel.add(smilesFontSizeCombo = new JComboBox(fontSizes));
        smilesFontSizeCombo.setSelectedIndex(smilesFontIndex >= 0 ? smilesFontIndex : 0);
        smilesFontSizeCombo.setEnabled(isSMILESShown());
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(smilesFontSizeCombo, gbc);
        
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
    
        // The chooser gets the current names, the selection and the all-selected flag. It spans
        // the three columns and is enabled only while fields are shown.
        panel.add(fieldList = new TwoLists(sdFields, selectedFields, allSelected));
        fieldList.setListFont(this.listFont);
        fieldList.setEnabled(fieldsShownAction.isSelected());
        gridbag.setConstraints(fieldList, gbc);
        
        return panel;
    }
    
    private void doIt()
    {
        // Copies every control back into the settings; this runs for OK and for Enter in a number
        // field.
        startAtValue = startAtTextField.getValue();
        maxSizeValue = maxSizeTextField.getValue();
        
        // Without the combo the type defaults to VH_GRIDBAG.
        viewHandlerType = viewHandlerCombo != null ?
            viewHandlerCombo.getSelectedIndex() : VH_GRIDBAG;
        // Only a ViewPanel parent stores the layout in its user settings; any other parent raises
        // ClassCastException, which is ignored.
        try
        {
            ((ViewPanel) parentComponent).getUserSettings()
                    .setViewLayout(viewHandlerType);
        }
        catch (ClassCastException cce)
        {
            // In this context, the parent doesn't support this
            // feature, so just quietly ignore.
        }
        
        rowHeightValue = rowHeightTextField.getValue();
        columnWidthValue = columnWidthTextField.getValue();
        
        // Combo index i stands for limit i+1, so the '?' entry gives 100.
        maxRowsValue = maxRowsCombo.getSelectedIndex() + 1;
        maxColsValue = maxColsCombo.getSelectedIndex() + 1;
        
        // Combo positions index FONT_SIZES, e.g. position 2 gives size 10.
        fieldFontSize = FONT_SIZES[fieldFontSizeCombo.getSelectedIndex()];
        molNameFontSize = FONT_SIZES[molNameFontSizeCombo.getSelectedIndex()];

        if (genNameFontSizeCombo != null)
        {
            int i = genNameFontSizeCombo.getSelectedIndex();
            genNameFontSize = FONT_SIZES[i];
        }
        smilesFontSize = FONT_SIZES[smilesFontSizeCombo.getSelectedIndex()];
        
        // The chooser's result replaces the selection, which now counts as user-made, so
        // initFields keeps it.
        selectedFields = fieldList.getListData2();
        selectedFieldsSetAutomatically = false;
        allSelected = fieldList.getAllSelected();
        
        // Hiding ends the modal wait. canceled is still cleared in time, because the blocked
        // setVisible call in showDialog0 returns only after this event handler finishes.
        dialog.setVisible(false);
        canceled = false;
    }
    
    /**
     * Walks up the parent chain to the first Window; it returns null when the component is null or
     * is not inside a window.
     */
    private Window getParentWindow()
    {
        // search for parent window
        Component cmp = parentComponent;
        Window window = null;
        while (cmp != null)
        {
            if (cmp instanceof Window)
            {
                window = (Window)cmp;
                break;
            }
            cmp = cmp.getParent();
        }
        
        return window;
    }
}
