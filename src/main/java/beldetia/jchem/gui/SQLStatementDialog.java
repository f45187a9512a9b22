/*
 * A modal Swing dialog that lets the user edit SQL statement text and then accept or cancel it. A
 * caller fills it with setData and shows it. Once the modal call returns, the caller reads
 * getReturnStatus and getData, which yields the text only after OK. Construction runs through the
 * inner CenterPanel, whose own initComponents creates the widgets and stores them in the dialog's
 * fields, so the dialog's setup code can touch them only after that panel exists. OK, Cancel and
 * the window's close box all end in doClose, which records the status before hiding the dialog.
 * The file also defines a table that starts editing whenever the selected cell changes, a model
 * that keeps a blank trailing row, and getChemTermColsCfg, which reads the table's rows into a
 * map.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Modal dialog box to edit SQL statement text
 *
 */
public class SQLStatementDialog extends javax.swing.JDialog {
    
    /** Return status: user pressed cancel button */
    public static final int RET_CANCEL = 0;
    
    /** Return status: user pressed OK button */
    public static final int RET_OK = 1;
    
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel centerPanel;
    private MyTable ctColCfgTable;
    private javax.swing.JPanel ctColsCfgPanel;
    private javax.swing.JScrollPane ctColsConfScrollPane;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel sqlLabel;
    private javax.swing.JPanel sqlPanel;
    private javax.swing.JTextArea sqlText;
    private javax.swing.JScrollPane sqlTextScrollPane;
    
    
    /** 
     * Creates a modal dialog; caller must call getReturnStatus() to determine
     * user choice.
     * @param parent The parent of the new dialog.
     */    
    public SQLStatementDialog(java.awt.Frame parent) {
        // Passing true makes the dialog modal, so showing it blocks the caller until doClose hides
        // it.
        super(parent, true);
        initComponents();
        pack();     
    }
    
    
    /**
     * Gets the return status of the dialog.
     * @return Returns one of RET_OK or RET_CANCEL.
     */    
    public int getReturnStatus() {
        return returnStatus;
    }
    
    
    private void initComponents() {
        // The CenterPanel creates the dialog's components, including the buttons
        getContentPane().setLayout(new BorderLayout());
        // Must come first: the CenterPanel constructor creates sqlText, okButton, cancelButton and
        // the other widgets and assigns them to this dialog's fields, so the font check and
        // listener wiring below would hit null fields if run earlier. This line also replaces the
        // plain panel that construction stored in centerPanel with the CenterPanel itself.
        centerPanel = new CenterPanel();
        
        // Raises a smaller default font to 12 points, keeping its name and style; a font of 12
        // points or more is left unchanged.
        int mintFontSize = 12;
        Font font = sqlText.getFont();
        if(font.getSize() < mintFontSize){
            // Create a new font with more reasonable size
            Font newFont = new Font(font.getName(), font.getStyle(), mintFontSize);
            sqlText.setFont(newFont);
        }
        
        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        
        // Routes the close box through the same path as Cancel, so closing the window yields
        // RET_CANCEL.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        
        // The CenterPanel already holds the OK and Cancel row in its south region, so only it is
        // added to the content pane.
        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
    }

    
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // An edit in progress lives only in the editor component; stopping it writes the typed
        // value into the table model, so getChemTermColsCfg sees it after the dialog closes.
        if (ctColCfgTable.isEditing()) {
            ctColCfgTable.getDefaultEditor(String.class).stopCellEditing();
        }
        doClose(RET_OK);
    }

    
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }
    
    /**
     * Stores the status before hiding, so it is in place when the caller's blocked show returns
     * and reads it; dispose then frees the window's native resources.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Starts as cancel, so getData returns null if it is read before the dialog is closed with OK.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * Opens an empty dialog over a throwaway Frame, for trying the layout by hand.
     */
    public static void main(String args[]) {
        new SQLStatementDialog(new java.awt.Frame()).show();
    }
    
    /**
     * Call before showing; the SQL replaces the text area's whole contents.
     */
    public void setData(String title, String sql){
        setTitle(title);
        sqlText.setText(sql);
    }
    
    
    /**
     * Returns null unless the dialog closed with OK, which lets callers tell a cancel from an
     * empty statement.
     */
    public String getData(){
        String sql = null;
        if(returnStatus == RET_OK){
            sql = sqlText.getText();
        }
        return sql;
    }
    
    /**
     * The last model row is treated as the blank entry row and skipped, so 3 rows yield 2 pairs,
     * and 0 or 1 rows yield null rather than an empty map. Column 0 is the key and column 1 the
     * value; a repeated column name keeps the expression from the later row.
     */
    public Map getChemTermColsCfg(){
        TableModel ctColsCfgModel = ctColCfgTable.getModel();
        int ctColCount = ctColsCfgModel.getRowCount() - 1;
        if(ctColCount > 0){
            Map ctColsCfg = new HashMap();
            for(int ix = 0; ix < ctColCount; ix++){
                Object tableName = ctColsCfgModel.getValueAt(ix, 0);
                Object ctExpr = ctColsCfgModel.getValueAt(ix, 1);
                ctColsCfg.put(tableName, ctExpr);
            }
            return ctColsCfg;
        }
        return null;
    }
    
    
    /**
     * The center panel (inner class) of the Create Table dialog.
     */
    public class CenterPanel extends javax.swing.JPanel {
        /** Creates a new instance of CenterPanel */
        public CenterPanel() {
            // Widget creation runs first because the tweaks below act on the table it makes.
            initComponents();
            if(ctColCfgTable.getRowHeight() < 20){
                ctColCfgTable.setRowHeight(20);
            }
            
            // JTable registers no editor for String, so the lookup falls back to the Object
            // editor, a DefaultCellEditor; one click then starts editing instead of the default
            // two.
            DefaultCellEditor cellEditor =
                (DefaultCellEditor) ctColCfgTable.getDefaultEditor(String.class);
            cellEditor.setClickCountToStart(1);
            // Black on white makes a selected cell look like an unselected one.
            ctColCfgTable.setSelectionForeground(Color.BLACK);
            ctColCfgTable.setSelectionBackground(java.awt.Color.WHITE);

            setPreferredSize(new Dimension(550, 600));
        }
        
        
        /**
         * A model that changes shape with edits: a fully cleared row is removed, and a new blank
         * row is appended once the last row has both cells filled.
         */
        private class MyTableModel extends DefaultTableModel {
            /** Starts with one empty row. */
            public MyTableModel() {
                super(new Object [][] {{null, null}},
                new String [] {"Column Name", "Chemical Terms Expression"});
            }
            
            /**
             * Example: from the initial blank row, setting (0,0) to "A" adds nothing, because
             * column 1 is still empty. Setting (0,1) to "x" then fills the last row and appends
             * blank row 1. Clearing both cells of row 0 later removes that row, leaving only the
             * blank row. The row > 0 || getRowCount() > 1 test never removes the final row, which
             * keeps rowCount - 1 a valid index below.
             */
            public void setValueAt(Object aValue, int row, int column){
                super.setValueAt(aValue, row, column);
                if(isCellEmpty(row, 0) && isCellEmpty(row, 1) && (row > 0 || getRowCount() > 1)){
                    removeRow(row);
                }
                int rowCount = getRowCount();
                if(!isCellEmpty(rowCount - 1, 0) && !isCellEmpty(rowCount - 1, 1)){
                    addRow(new Object[]{null, null});
                }
            }
            
            
            /**
             * Returns true if the contents of the specified cell are empty
             * (i.e., null or whitespace only)
             */
            private boolean isCellEmpty(int row, int column){
                // Anything whose string form trims to nothing counts as empty, so "  " is treated
                // like null.
                Object aValue = getValueAt(row, column);
                if((aValue != null) && (String.valueOf(aValue).trim().length() != 0)){
                    return false;
                }
                return true;
            }
        }

        /**
         * Builds the widgets into the enclosing dialog's fields. The SQL label and text area go
         * into a grid-bag panel in the centre, and OK and Cancel go into a right-aligned row at
         * the bottom.
         */
        private void initComponents() {
            centerPanel = new javax.swing.JPanel();
            sqlPanel = new javax.swing.JPanel();
            sqlLabel = new javax.swing.JLabel();
            sqlTextScrollPane = new javax.swing.JScrollPane();
            sqlText = new javax.swing.JTextArea();
            ctColsCfgPanel = new javax.swing.JPanel();
            jLabel1 = new javax.swing.JLabel();
            ctColsConfScrollPane = new javax.swing.JScrollPane();
            ctColCfgTable = new MyTable();
            buttonPanel = new javax.swing.JPanel();
            okButton = new javax.swing.JButton();
            cancelButton = new javax.swing.JButton();

            setLayout(new java.awt.BorderLayout());

            centerPanel.setLayout(new java.awt.GridBagLayout());

            sqlPanel.setLayout(new java.awt.BorderLayout(5, 5));

            sqlLabel.setText("Create Table SQL Statement:");
            sqlPanel.add(sqlLabel, java.awt.BorderLayout.NORTH);

            // With 300 rows the text area is far taller than its view, so the scroll pane does the
            // scrolling; word wrapping keeps SQL words whole.
            sqlText.setColumns(80);
            sqlText.setLineWrap(true);
            sqlText.setRows(300);
            sqlText.setToolTipText("SQL statement for table creation. Add new columns if needed");
            sqlText.setWrapStyleWord(true);
            sqlTextScrollPane.setViewportView(sqlText);

            sqlPanel.add(sqlTextScrollPane, java.awt.BorderLayout.CENTER);

            java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
            // REMAINDER makes the SQL panel the last cell in its grid row; fill BOTH with nonzero
            // weights lets it take up extra space when the dialog is resized.
            gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.weighty = 0.8;
            gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
            centerPanel.add(sqlPanel, gridBagConstraints1);

            add(centerPanel, java.awt.BorderLayout.CENTER);

            buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

            okButton.setText("Ok");
            okButton.setToolTipText("Accept SQL statement");
            buttonPanel.add(okButton);

            cancelButton.setText("Cancel");
            buttonPanel.add(cancelButton);

            add(buttonPanel, java.awt.BorderLayout.SOUTH);

        }
        
    }

    
    /**
     * A JTable that starts editing a cell as soon as it is selected and puts keyboard focus in its
     * editor.
     */
    public static class MyTable extends JTable {

        /**
         * The cell where editing was last started; -1 means none yet.
         */
        int prevCol = -1, prevRow = -1;

        /**
         * {@inheritDoc}
         */        
        public void columnSelectionChanged(ListSelectionEvent event) {
            // Column selection changes and row selection changes (valueChanged) both end in
            // cellSelectionChanged.
            cellSelectionChanged();
        }


        /**
         * {@inheritDoc}
         */        
        public void valueChanged(ListSelectionEvent event) {
            cellSelectionChanged();
        }
        

        /**
         * getSelectedRow and getSelectedColumn return the first selected indices, and nothing
         * happens when either is -1. A click changes both row and column selection, so the repeat
         * check keeps the second event from restarting the same edit. The previous cell is not
         * cleared when the selection empties, so selecting that same cell again does not restart
         * editing.
         */
        public void cellSelectionChanged() {
            int row = getSelectedRow();
            int col = getSelectedColumn();
            if ((row >= 0) && (col >= 0)) {
                if((row == prevRow) && (col == prevCol)){
                    return;     // Nothing changed
                }
                prevRow = row;
                prevCol = col;
                editCellAt(row, col);
            } else {
                return;
            }
        }

    
        /**
         * {@inheritDoc}
         */        
        public boolean editCellAt(int row, int column, java.util.EventObject e) {
            // super returns true only when it has installed an editor, and editorComp then holds
            // that editor's component; focusing it sends keystrokes straight into the cell.
            boolean retVal = super.editCellAt(row, column, e);
            if (retVal) {
                editorComp.requestFocus();
            }
            return retVal;
        }
    }
}
