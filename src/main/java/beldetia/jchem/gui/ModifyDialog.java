/*
 * Modal dialog for editing the structure tables of the database connected through conh. The user
 * picks a table and can add or drop its custom columns. The user can also add or remove molecular
 * descriptors and their configurations. The table list and the top panel are built once in the
 * constructor. The lower panel, named "modifyCustomPanel", is rebuilt by refreshPane whenever the
 * table changes or columns are added or deleted. The last selected table is kept in the shared
 * settings under "modify.selectedTable". Pressing Done may start recalculation, on a separate
 * thread, of the Chemical Terms columns recorded in AddColumnDialog.ctColumns, grouped by table.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDUtilities;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modify dialog.
 */
@SuppressWarnings("serial")
class ModifyDialog extends JDialog {

    /**
     * Shared connection used for all metadata reads, column drops and descriptor changes made from
     * this dialog and the dialogs it opens.
     */
    private ConnectionHandler conh;
    /**
     * Built from conh in the constructor and used for table, descriptor, configuration and
     * Chemical Terms metadata.
     */
    private DatabaseProperties dbProps;
    /**
     * Structure table names, loaded once in the constructor; they fill the combo box and are never
     * reloaded while the dialog is open.
     */
    private Vector<String> tables;
    /**
     * Caller's settings object, changed in place so the chosen table is remembered for the next
     * time the dialog opens.
     */
    private Properties settings;
    /**
     * Owner frame for the child dialogs, confirmation boxes and messages, including those shown
     * after this dialog is disposed.
     */
    private Frame parent;

    /**
     * Prefix of level-1 tree labels; removing it with substring(MD_PREFIX.length()) gives back the
     * descriptor name, so "Descriptor: d1" becomes "d1".
     */
    public static final String MD_PREFIX = "Descriptor: ";
    /**
     * Prefix of level-2 tree labels, removed in the same way to get back the configuration name.
     */
    public static final String MDCONFIG_PREFIX = "Configuration: ";

    /**
     * Any exception thrown while loading tables or building panels is shown as an error message
     * instead of being passed on. The dialog is still packed, so it may open partly built.
     */
    public ModifyDialog(Frame parent, ConnectionHandler conh, Properties settings) throws SQLException {
        super(parent, true);
        setTitle("Modify");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                ModifyDialog.this.setVisible(false);
                ModifyDialog.this.dispose();
            }    
        });

        this.parent = parent;
        this.conh = conh;
        // dbProps must exist before the try block, because both panel builders read from it.
        dbProps = new DatabaseProperties(conh);
        this.settings = settings;
        try {
            tables = dbProps.getStructureTableNames();
            String tableName = settings.getProperty("modify.selectedTable");

            // With no structure tables, the dialog shows only an explanatory label and has no Done
            // button, so it is closed from the window frame.
            if (tables.size() == 0) {
                JLabel label = new JLabel("There are no JChem tables in the database.");
                GridBagConstraints gc = new GridBagConstraints();
                setLayout(new GridBagLayout());
                gc.insets = new Insets(50, 20, 50, 20);
                add(label, gc);
            } else {
                // A saved table that no longer exists, or no saved table at all, falls back to the
                // first table in the list.
                if (tableName == null || !tables.contains(tableName)) {
                    tableName = (String) tables.get(0);
                }
                // The static panel goes in the NORTH region and the dynamic one in SOUTH, so
                // refreshPane can replace the lower part without touching the combo box.
                displayStaticComponents(tableName);
                displayDynamicComponents(tableName);
            }
        } catch (Exception e) {
            MessageDialog.showErrorMessage(this, e);
        }

        pack();
    }

    /**
     * Builds the top row: a "Database table:" label spanning two cells, then the table combo box
     * in column 0 and the "Add column" button in column 1 of the next row.
     */
    private void displayStaticComponents(String tableName) throws SQLException {

        JPanel staticPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        staticPanel.setLayout(new GridBagLayout());

        // Create drop-down list
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 2;
        gc.insets = new Insets(10, 10, 5, 10);
        JLabel label = new JLabel("Database table:");
        staticPanel.add(label, gc);

        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets = new Insets(0, 10, 0, 10);
        final JComboBox tableComboBox = new JComboBox();
        tableComboBox.setName("TableComboBox");
        tableComboBox.setToolTipText("Select table");
        tableComboBox.setPreferredSize(new Dimension(200, 25));
        // Items are added before setSelectedItem and before the listener is attached, so filling
        // and preselecting the box does not trigger a refresh.
        tableComboBox.setEditable(false);

        Iterator<String> iterator = tables.iterator();
        while (iterator.hasNext()) {
            tableComboBox.addItem(iterator.next());
        }

        tableComboBox.setSelectedItem(tableName);

        tableComboBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              String selectedTable = (String) ((JComboBox) evt.getSource()).getSelectedItem();
              // The selection is saved before the rebuild, so it is kept even if refreshPane
              // fails.
              settings.put("modify.selectedTable", selectedTable);
              refreshPane(selectedTable);
           }
        });

        staticPanel.add(tableComboBox, gc);

        // Create "Add column" button
        gc.insets = new Insets(0, 0, 0, 10);
        gc.gridx = 1;
        JButton addButton = new JButton();
        addButton.setText("Add column");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The table is read from the combo box at click time, not from the constructor
                // argument, so the button follows later selection changes.
                String tableName = (String) tableComboBox.getSelectedItem();
                try {
                    (new AddColumnDialog(parent, conh, tableName)).setVisible(true);
                } catch (SQLException e) {
                    // A failure to open the column dialog is only printed to the console; the
                    // lower panel is still refreshed.
                    e.printStackTrace();
                }
                
                // Rebuilds the custom-field list so a column added in the dialog shows up here.
                refreshPane(tableName);
        
            }
        });
        
        staticPanel.add(addButton, gc);
        
        getContentPane().add(staticPanel, BorderLayout.NORTH);

    }
    
    /**
     * Builds the lower panel for one table. It holds a bevelled box listing the non-"cd_" columns
     * with their local type names and a delete button. Below that come the descriptor tree panel
     * and the Done button. The panel is named so refreshPane can find and replace it.
     */
    private void displayDynamicComponents(String tableName) throws SQLException {

        JPanel mainPanel = new JPanel();
        mainPanel.setName("modifyCustomPanel");
        GridBagConstraints gc = new GridBagConstraints();
        mainPanel.setLayout(new GridBagLayout());
        gc.insets = new Insets(20, 10, 10, 10);
        
        JPanel customPanel = new JPanel();
        customPanel.setBorder(new BevelBorder (BevelBorder.RAISED));
        customPanel.setLayout(new GridBagLayout());

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        // The wide right inset keeps the custom-field box from shrinking to the width of its short
        // title.
        gc.insets = new Insets(5, 5, 5, 165);
        JLabel label = new JLabel("Custom fields in the table");
        customPanel.add(label, gc);

        // Field names and type codes are read separately and paired by index, so both calls must
        // list the columns in the same order.
        ArrayList<String> fieldNames = DatabaseTools.getFieldNames(conh, tableName, null);
        int[] fieldTypes = DatabaseTools.getFieldTypes(conh, tableName);
        TypeConverter typeConverter = new TypeConverter(conh.getConnection());
        final ArrayList<String> fn = new ArrayList<String>();
        final ArrayList<String> ft = new ArrayList<String>();
        String value;
        
        // Columns whose names start with "cd_" in any letter case are hidden. For example, columns
        // cd_id, CD_SMILES, name and mass give the rows name and mass, each with its type
        // converted from the JDBC code.
        for (int i = 0; i < fieldNames.size(); ++i) {
            value = (String)fieldNames.get(i);
            if (!(value.toLowerCase().startsWith("cd_"))) {
                fn.add(value);
                ft.add(typeConverter.getLocalTypeByCode(fieldTypes[i]));
            }
        }
        
        // Read-only two-column model that reads fn and ft directly, so row r of the table is
        // always column fn.get(r).
        TableModel dataModel = new AbstractTableModel() {

            public String getColumnName(int col) {
                return col == 0 ? "Field Name" : "Field Type";
            }

            public int getColumnCount() {
                return 2;
            }
            
            public int getRowCount() {
                return fn.size();
            }

            public Object getValueAt(int row, int col) {
                if (col == 0) {
                    return fn.get(row);
                } else {
                    return ft.get(row);
                }
            }
            
        };

        gc.gridy++;
        final JTable table = new JTable(dataModel);
        // The header is added as its own grid cell because a JTable shows its header automatically
        // only inside a JScrollPane, and this table is placed directly in the panel.
        if (fn.size() > 0) {
            TableColumn column = table.getColumnModel().getColumn(0);
            column.setPreferredWidth(140);
            column = table.getColumnModel().getColumn(1);
            column.setPreferredWidth(140);
    
            gc.insets = new Insets(1, 10, 0, 1);
            customPanel.add(table.getTableHeader(), gc);
            gc.gridy++;
            gc.insets = new Insets(0, 10, 10, 1);
            customPanel.add(table, gc);
        } else {
            gc.insets = new Insets(1, 10, 15, 10);
            gc.anchor = GridBagConstraints.CENTER;
            JLabel none1Label = new JLabel("- None -");
            customPanel.add(none1Label, gc);
        }
        
        gc.gridy++;
        if (fn.size() > 0) {
            gc.gridwidth = 2;
            gc.gridx = 0;
            gc.gridy++;
            gc.anchor = GridBagConstraints.CENTER;
            JButton deleteButton = new JButton();
            deleteButton.setText("Delete selected columns");
            customPanel.add(deleteButton, gc);
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {

                    // Selected row indexes map straight to fn, because the model has no sorting or
                    // filtering.
                    int[] selected = table.getSelectedRows();
                    if (selected.length > 0) {
                        
                        ArrayList<String> markedForRemoval = new ArrayList<String>();
                        for (int i = 0; i < selected.length; i++) {
                            markedForRemoval.add((String) fn.get(selected[i]));
                        }
                        
                        try {
                            // If this throws, the columns handled before the failure stay dropped.
                            // The panel is refreshed in either case to show the actual state.
                            deleteCustomColumns(tableName, markedForRemoval);
                            MessageDialog.showMessage(ModifyDialog.this.getParent(), "Columns have been removed successfully.");
                        } catch(Exception e) {
                            MessageDialog.showErrorMessage(ModifyDialog.this.getParent(), e);
                        }

                        refreshPane(tableName);
                    }
                }
            });
            gc.gridx = 1;
        }

        // gc is reused for mainPanel, so position, span and insets are reset. The custom box goes
        // in row 0, the descriptor panel in row 1 and the Done button in row 2.
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20, 10, 10, 10);
        mainPanel.add(customPanel, gc);

        JPanel mdPanel = new JPanel();
        mdPanel.setBorder(new BevelBorder (BevelBorder.RAISED));
        mdPanel.setLayout(new GridBagLayout());
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.WEST;
        JLabel label2 = new JLabel("Molecular descriptors");
        // mdPanel takes gc's current values, which put the title in row 0 and the tree in row 1.
        mdPanel.add(label2, gc);
        gc.gridy++;
        mdPanel.add(getTree(tableName), gc);

        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(10, 10, 10, 10);
        gc.anchor = GridBagConstraints.CENTER;
        mainPanel.add(mdPanel, gc);

        gc.gridy++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(20, 10, 10, 10);
        JButton doneButton = new JButton();
        doneButton.setText("Done");
        doneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doneAction();
            }
        });
        mainPanel.add(doneButton, gc);

        getContentPane().add(mainPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Returns a panel holding a scrolling tree with one level per item kind. Level 0 is the root,
     * level 1 holds descriptors and level 2 holds each descriptor's configurations. Add and Remove
     * buttons act on the selected node and change the database and the tree model together.
     */
    private JPanel getTree(String tableName) throws SQLException {

        String[] mds = dbProps.getMolecularDescriptors(tableName);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Molecular Descriptors");
        DefaultMutableTreeNode desc = null;
        DefaultMutableTreeNode conf = null;
        final DefaultTreeModel treeModel = new DefaultTreeModel(root);
        
        for (String mdName: mds) {
            desc = new DefaultMutableTreeNode(MD_PREFIX + mdName);
            for (String configName: dbProps.getMDConfigs(tableName, mdName)) {
                conf = new DefaultMutableTreeNode(MDCONFIG_PREFIX + configName);
                // Configuration nodes are leaves; only the root and descriptor nodes accept
                // children from the Add button.
                conf.setAllowsChildren(false);
                desc.add(conf);
            }
            root.add(desc);
        }
        final JTree tree = new JTree(treeModel);
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // getRowCount is read again on each pass, so rows shown by expanding a node are also
        // expanded. The whole tree therefore opens fully.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);

        final JScrollPane treeView = new JScrollPane(tree);
        treeView.setPreferredSize(new Dimension(280, 100));
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(treeView, BorderLayout.NORTH);

        JButton addButton = new JButton("Add");
        // The owner is cast to Frame for the child dialogs; the constructor always passes a Frame
        // as owner.
        final Frame frame = (Frame) ModifyDialog.this.getParent();
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DefaultMutableTreeNode parent = null;
                TreePath parentPath = tree.getSelectionPath();
                // With nothing selected, Add works on the root, which means adding a descriptor.
                if (parentPath == null) {
                    parent = root;
                } else {
                    parent = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
                }
                String newNodeName = null;
                try {
                    // The level picks the dialog. Level 0 adds a descriptor and level 1 adds a
                    // configuration to the selected descriptor, named by its label minus the
                    // prefix. Level 2 matches no case, so nothing is added under a configuration.
                    if (parent.getLevel() == 0) {
                        AddDescriptorDialog add = new AddDescriptorDialog(frame, conh, tableName);
                        add.setVisible(true);
                        newNodeName = add.getDescriptorName();
                        // A null name, presumably from cancelling, leaves the tree unchanged.
                        if (newNodeName != null) {
                            newNodeName = MD_PREFIX + newNodeName;
                        }
                    } else if (parent.getLevel() == 1) {
                        AddMDConfigDialog edd = new AddMDConfigDialog(frame, conh, tableName, parent.toString().substring(MD_PREFIX.length()));
                        edd.setVisible(true);
                        newNodeName = edd.getConfigurationName();
                        if (newNodeName != null) {
                            newNodeName = MDCONFIG_PREFIX + newNodeName;
                        }
                    }
                } catch (Exception e) {
                    // Errors from the add dialogs are only printed, and newNodeName stays null, so
                    // no node is inserted.
                    e.printStackTrace();
                }
                if (newNodeName != null) {
                    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(newNodeName);
                    // Inserting through the model, not the node, notifies the JTree so the new
                    // child is drawn at once at the end of the parent's children.
                    treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
                    //Make sure the user can see the lovely new node.
                    tree.scrollPathToVisible(new TreePath(childNode.getPath()));
                }
            }
        });
        
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MutableTreeNode parent;
                TreePath currentSelection = tree.getSelectionPath();
                if (currentSelection != null) {
                    DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
                    try {
                        MDUtilities mdu = new MDUtilities(conh, tableName);
                        // Level 1 removes a whole descriptor. Level 2 removes one configuration,
                        // with the descriptor name taken from its parent node's label.
                        if (currentNode.getLevel() == 1) {
                            mdu.removeDescriptor(currentNode.toString().substring(MD_PREFIX.length()));
                        } else if (currentNode.getLevel() == 2) {
                            mdu.removeConfiguration(((DefaultMutableTreeNode)currentNode.getParent()).toString().substring(MD_PREFIX.length()), 
                                    currentNode.toString().substring(MDCONFIG_PREFIX.length()));
                        }
                    } catch(MDGeneratorException e) {
                        e.printStackTrace();
                        MessageDialog.showMessage(ModifyDialog.this.getParent(), e.getMessage());
                    } catch(SQLException e) {
                        e.printStackTrace();
                        MessageDialog.showMessage(ModifyDialog.this.getParent(), e.getMessage());
                    }
                    // The node is removed from the tree model after the catch blocks have run. The
                    // root has no parent, so selecting it leaves everything unchanged.
                    parent = (MutableTreeNode) (currentNode.getParent());
                    if (parent != null) {
                        treeModel.removeNodeFromParent(currentNode);
                        return;
                    }
                }
                // Do nothing if the root has been selected.
            }
        });
        
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(addButton);
        panel.add(removeButton);
        treePanel.add(panel, BorderLayout.SOUTH);
        return treePanel;
    }

    /**
     * For each column, in list order, any Chemical Terms mapping is deleted first, then the column
     * is dropped. After that its lowercase name is taken off the pending recalculation list for
     * that table, and a table whose list becomes empty is removed from ctColumns. The first
     * SQLException stops the loop and is passed to the caller.
     */
    private void deleteCustomColumns(String tableName, ArrayList<String> columns) throws SQLException {
        if (columns.size() > 0) {
            Iterator<String> iterator = columns.iterator();
            String columnName;
            while (iterator.hasNext()) {
                columnName = (String)iterator.next();
                if (dbProps.getChemTermForColumn(tableName, columnName) != null) {
                    dbProps.deleteChemTermForColumn(tableName, columnName);
                }
                DBUtil.dropColumn(conh.getConnection(), tableName, columnName);
                // Names in ctColumns are compared in lower case, so deleting "LogP" removes the
                // pending entry "logp".
                if (AddColumnDialog.ctColumns.containsKey(tableName) && AddColumnDialog.ctColumns.get(tableName).contains(columnName.toLowerCase())) {
                    ArrayList<String> newColumns = AddColumnDialog.ctColumns.get(tableName);
                    newColumns.remove(columnName.toLowerCase());
                    if (newColumns.size() < 1) {
                        AddColumnDialog.ctColumns.remove(tableName);
                    }
                }
            }
        }
    }
    
    /**
     * Replaces the lower panel with a new one for selectedTable. Errors while rebuilding are shown
     * and the old panel is not put back. pack resizes the dialog to the new content.
     */
    private void refreshPane(String selectedTable) {
    
        getContentPane().remove(JChemFrame.getComponentByName(ModifyDialog.this, "modifyCustomPanel"));

        try {
            displayDynamicComponents(selectedTable);
        } catch (Exception e) {
            MessageDialog.showErrorMessage(ModifyDialog.this, e);
        }

        pack();
        repaint();
    }

    /**
     * Runs on a new thread. If any Chemical Terms columns are pending, it lists them, asks whether
     * to generate them and closes the dialog. On Yes it recalculates one table at a time, with
     * progress shown. A table is removed from ctColumns only after its pass ends without
     * cancellation, so cancelled or unprocessed tables stay pending. With nothing pending, it just
     * closes the dialog.
     */
    private void doneAction() {
        
        new Thread(){
            
            public void run() {
                if (AddColumnDialog.ctColumns.size() > 0) {
                    
                    String text = "The following Chemical Terms columns have \n" +
                                  "been created and need to be generated \n" +
                                  "to contain the appropriate values.\n" +
                                  "Do you want to generate them?\n\n";
                    String tableName;
                    Iterator<String> tables = AddColumnDialog.ctColumns.keySet().iterator();
                    Iterator<String> columns;
                    while (tables.hasNext()) {
                        
                        tableName = (String) tables.next();
                        // The message groups columns under the upper-cased table name, with each
                        // column indented four spaces on its own line.
                        text += tableName.toUpperCase() + ":\n";
                        
                        columns = AddColumnDialog.ctColumns.get(tableName).iterator();
                        while (columns.hasNext()) {
                            text += "    " + columns.next() + "\n";
                        }
                    }    
                    
                    int choice = JOptionPane.showConfirmDialog(parent, text, "", JOptionPane.YES_NO_OPTION);
                    ModifyDialog.this.setVisible(false);
                    ModifyDialog.this.dispose();
                    
                    if (choice == JOptionPane.YES_OPTION) {

                        // Recalculation runs at minimum thread priority to limit its effect on the
                        // rest of the application.
                        this.setPriority(Thread.MIN_PRIORITY);
                        ProgressReporter pr = new ProgressReporter(parent, "", "", true, 1, 1);
                        boolean success = true;
                        try {
                            @SuppressWarnings("unchecked")
                            HashMap<String, ArrayList<String>> set = (HashMap<String, ArrayList<String>>) AddColumnDialog.ctColumns.clone();
                            Iterator<String> pendingTables = set.keySet().iterator();
                            while (pendingTables.hasNext()) {
                                tableName = (String) pendingTables.next();
                                pr.reset();
                                pr.setText("Counting new Chemical Terms of " + tableName + "...\n");
                                // A false result marks the run as failed but does not stop the
                                // other tables.
                                if(!UpdateHandler.recalculateCTColumns(conh, tableName, AddColumnDialog.ctColumns.get(tableName).toArray(new String[AddColumnDialog.ctColumns.get(tableName).size()]), pr)) {
                                    success = false;
                                }
                                if(pr != null && pr.isCanceled()) {
                                    if (success)
                                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled");
                                    else
                                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled. Please, check the console output because errors have occured during recalculation");
                                    // Returning on cancel still runs the finally block that closes
                                    // the progress reporter, but skips the overall result message.
                                    return;
                                }
                                AddColumnDialog.ctColumns.remove(tableName);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            success = false;
                        } finally {
                            // Closes the progress reporter on every path out of the try, including
                            // cancellation and exceptions.
                            pr.close();
                        }
                        if (success)
                            MessageDialog.showMessage(parent, "Chemical Terms columns have been recalculated successfully");
                        else
                            MessageDialog.showMessage(parent, "Errors have occurred during Chermical Terms recalculation, please, check the console output for details");
                        return;
                    }
                }
                // Reached when nothing was pending or the user chose No; on No the pending columns
                // remain in ctColumns.
                ModifyDialog.this.setVisible(false);
                ModifyDialog.this.dispose();
            }
                
        }.start();
    }

}
