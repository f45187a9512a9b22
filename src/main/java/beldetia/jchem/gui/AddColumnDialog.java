/*
 * Modal Swing dialog that collects a column name, a SQL type, an index flag and an optional
 * Chemical Terms expression, then alters the given table. The constructor builds the form once;
 * the OK handler calls addCustomColumn, which reads the widgets back through
 * JChemFrame.getComponentByName, so each setName string in the builder must match its lookup. The
 * type list comes from the connection's local types, widened by SQLDataType into parameterised
 * variants for the detected DBMS. A non-empty expression is compiled and test-evaluated before any
 * table change, then stored as a property of the column and recorded in the static ctColumns map.
 */
package beldetia.jchem.gui;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import org.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;

/**
 * Dialog to add a normal column.
 */
class AddColumnDialog extends JDialog {

    private ConnectionHandler conh;
    private String tableName;
    /**
     * Shared by every dialog instance: maps a table name to the lower-cased names of the columns
     * given a Chemical Terms expression through this dialog. This class only ever adds entries; it
     * never removes them.
     */
    public static HashMap<String, ArrayList<String>> ctColumns = new HashMap<String, ArrayList<String>>();

    /**
     * Constructs a new add column dialog.
     * @param conh the database connection handler
     * @param tableName    the name of the table
     */
    public AddColumnDialog(Frame parent, ConnectionHandler conh, String tableName) throws SQLException {
        // The true flag makes the dialog modal, so the parent frame is blocked until it is
        // disposed.
        super(parent, true);
        setTitle("Add column");
        setResizable(false);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        this.conh = conh;
        this.tableName = tableName;
        displayAddColumnPanel();
        pack();
    }

    /**
     * Turns a bare type name reported by the database into the sized or parameterised forms
     * offered in the type box, using a per-DBMS list and then DEFAULT.
     */
    public static class SQLDataType {

        public final static String[] DEFAULT =
                {"CHAR", "CHAR(10)", "VARCHAR(10)"};

        public final static String[] ORACLE =
                {"NUMBER", "NUMBER(10)", "NUMBER(10,2)", "FLOAT", "FLOAT(5)", "VARCHAR2(255)"};

        public final static String[] MYSQL =
                {"BIGINT", "BIGINT(20)", "DECIMAL", "DECIMAL(10)", "DECIMAL(10,2)", "FLOAT", "FLOAT(3,1)",
                "INTEGER", "INTEGER(10)", "NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)", "SMALLINT", "SMALLINT(5)",
                "TINYINT", "TINYINT(1)", "VARBINARY(255)"};

        public final static String[] POSTGRESQL =
                {"NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)", "TIME", "TIME(5)", "TIMESTAMP","TIMESTAMP(5)"};

        public final static String[] MSSQLSERVER =
                {"BINARY", "BINARY(255)", "DECIMAL", "DECIMAL(10)", "DECIMAL(10,2)", "FLOAT", "FLOAT(5)", "NUMERIC",
        		"NUMERIC(10)", "NUMERIC(10,2)",  "NVARCHAR", "NVARCHAR(255)", "VARBINARY", "VARBINARY(255)"};

        public final static String[] DERBY =
                {"BLOB", "BLOB(255)", "CLOB", "CLOB(255)", "DECIMAL", "DECIMAL(10)", "DECIMAL(10,2)", "FLOAT",
                "FLOAT(5)", "NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)", "CHAR (100) FOR BIT DATA", "VARCHAR (100) FOR BIT DATA"};

        /**
         * Gives all possible type texts you can type in for a specific
         * database type name.
         *
         * @param con Connection
         * @param typeText type name to check
         * @return list of possible type texts
         * @throws java.sql.SQLException
         */
        public static List<String> getNewTexts(Connection con, String typeText) throws SQLException {
            // A DBMS code not handled by the switch leaves newDataTypeList null, so only DEFAULT
            // is searched.
            int dbmsType = DatabaseOptions.getDBMSType(con);
            String[] newDataTypeList = null;
            switch (dbmsType) {
                case 1: // Oracle
                    newDataTypeList = ORACLE;
                    break;
                case 3: // MySQL
                    newDataTypeList = MYSQL;
                    break;
                case 7: // PostgreSQL
                    newDataTypeList = POSTGRESQL;
                    break;
                case 2: // MS SQL Server
                    newDataTypeList = MSSQLSERVER;
                    break;
                case 9: // Derby
                    newDataTypeList = DERBY;
                    break;
            }
            // A DBMS list with no match falls back to DEFAULT. The result can still be empty, and
            // the caller then offers the bare name. Example: on Oracle, "CHAR" matches nothing in
            // ORACLE, and DEFAULT yields CHAR and CHAR(10).
            if (newDataTypeList != null) {
                List<String> newTypes = getNewVariants(typeText, newDataTypeList);
                if (newTypes.size() > 0) {
                    return newTypes;
                }
            }
            return getNewVariants(typeText, DEFAULT);
        }

        private static List<String> getNewVariants(String typeText, String[] newTypeList) {
            // Upper-casing makes the match case-insensitive toward these upper-case lists.
            typeText = typeText.toUpperCase();
            List<String> variants = new ArrayList<String>();
            for (String newType : newTypeList) {
                // A candidate matches in three ways: it equals the text, it starts with the text
                // plus "(", or it equals the text once digits and commas are stripped. Example: on
                // Oracle, "number" becomes NUMBER and matches NUMBER, NUMBER(10) and NUMBER(10,2)
                // but not FLOAT. Stripping turns "FLOAT(3,1)" into "FLOAT()", so only a text such
                // as "FLOAT()" matches through the third test.
                if (newType.equals(typeText) ||
                        newType.startsWith(typeText + "(") ||
                        newType.replaceAll("[0-9,]+", "").equals(typeText)) {
                    variants.add(newType);
                }
            }
            return variants;
        }

    }

    /**
     * Displays the field dialog panel.
     */
    private void displayAddColumnPanel() throws SQLException {
        // A single GridBagConstraints is mutated and reused for every cell. GridBagLayout copies
        // the constraints on each add, so later changes do not move components already placed.
        JPanel addColumnPanel = new JPanel();

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        // The 20-pixel top inset spaces only the first row. Later rows reset it to 5.
        gc.insets = new Insets(20, 5, 5, 5);
        addColumnPanel.setLayout(new GridBagLayout());

        // Name of field
        JLabel nameLabel = new JLabel("Name:");
        addColumnPanel.add(nameLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;
        JTextField nameTextField = new JTextField();
        // addCustomColumn finds this field by this exact name.
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the field");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        addColumnPanel.add(nameTextField, gc);

        // Type of field
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        JLabel typeLabel = new JLabel("Type:");
        addColumnPanel.add(typeLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;
        JComboBox fieldTypeComboBox = new JComboBox();
        fieldTypeComboBox.setName("FieldTypeComboBox");
        fieldTypeComboBox.setToolTipText("Select type");
        fieldTypeComboBox.setPreferredSize(new Dimension(190, 25));
        // An editable box lets the user type a type text not in the list, e.g. a different length.
        // The text is passed as typed to DBUtil.addColumn.
        fieldTypeComboBox.setEditable(true);
        Map<String, Integer> fieldTypeMap = DatabaseOptions.getLocalTypes(conh.getConnection());
        Connection con = conh.getConnection();
        // Each local type name is expanded into its variants. A name with no variants is added as
        // it stands.
        for (String key : fieldTypeMap.keySet()) {
            List<String> newTexts = SQLDataType.getNewTexts(con, key);
            if (newTexts.size() > 0) {
                for (String newText : newTexts) {
                    fieldTypeComboBox.addItem(newText);
                }
            } else {
                fieldTypeComboBox.addItem(key);
            }
        }
        if (fieldTypeMap.size() > 0) {
            // The first key in the map's iteration order is preselected. Because the box is
            // editable, this works even if that key is not itself one of the listed items.
            fieldTypeComboBox.setSelectedItem(fieldTypeMap.keySet().iterator().next());
        }
        addColumnPanel.add(fieldTypeComboBox, gc);

        // IsNullAllowed?
        gc.gridx = 1;
        gc.gridy++;
        gc.gridwidth = 2;
        JCheckBox isNullCheckbox = new JCheckBox();
        isNullCheckbox.setName("IsNullCheckbox");
        isNullCheckbox.setText("Can be NULL");
        isNullCheckbox.setSelected(true);
        isNullCheckbox.setEnabled(false);
        addColumnPanel.add(isNullCheckbox, gc);

        // Create index for column
        gc.gridx = 3;
        gc.gridwidth = 3;
        JCheckBox addIndexCheckbox = new JCheckBox();
        addIndexCheckbox.setName("AddIndexCheckbox");
        addIndexCheckbox.setText("Create index");
        addIndexCheckbox.setSelected(false);
        addColumnPanel.add(addIndexCheckbox, gc);

        // Chemical Terms expression
        JPanel ctPanel = new JPanel();
        ctPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        ctPanel.setLayout(new GridBagLayout());
        // The nested ctPanel has its own grid, so the reused constraints restart at row 0 there.
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 3;
        JLabel ctLabel = new JLabel("Chemical Terms expression");
        ctPanel.add(ctLabel, gc);

        gc.gridx = 1;
        // The text pane sits in row 2, and the code-assist toolbar goes into row 1 directly above
        // it, over the same two columns.
        gc.gridy+=2;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 1, 5);
        JTextPane ctTextPane = CodeAssistFactory.createChemicalTermsTextPane(true);
        ctTextPane.setName("CtTextPane");
        ctTextPane.setToolTipText("Chemical Terms expression (optional)");
        ctTextPane.setPreferredSize(new Dimension(300, 90));
        ctPanel.add(ctTextPane, gc);
        gc.gridy--;
        JToolBar ctToolBar = CodeAssistFactory.getToolBar(ctTextPane);
        ctPanel.add(ctToolBar, gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        // The vertical operator toolbar fills column 0 beside the text pane.
        JToolBar ctOperatorToolBar = CodeAssistFactory.getOperatorToolBar(ctTextPane);
        ctOperatorToolBar.setOrientation(JToolBar.VERTICAL);
        ctPanel.add(ctOperatorToolBar, gc);

        gc.gridx = 0;
        gc.gridy++;
        // This fixed-size spacer holds column 0 in row 3 so the validation label lines up under
        // the text pane.
        JLabel emptyCell = new JLabel("");
        emptyCell.setPreferredSize(new Dimension(20, 20));
        ctPanel.add(emptyCell, gc);

        gc.gridx = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 5, 5);
        // The label is tied to the text pane and shows the expression check result while the user
        // types.
        JLabel ctCheckLabel = CodeAssistFactory.getValidationResultLabel(ctTextPane);
        ctPanel.add(ctCheckLabel, gc);

        gc.gridx = 0;
        // gridy is 4 here, carried over from the inner layout. The expression panel therefore
        // starts at outer row 4 and spans 6 columns and 4 rows.
        gc.gridy++;
        gc.gridwidth = 6;
        gc.gridheight = 4;
        gc.insets = new Insets(5, 5, 5, 5);
        addColumnPanel.add(ctPanel, gc);

        // OK button
        gc.gridx = 4;
        // Row 8 is the first row below the 4-row expression panel.
        gc.gridy+=4;
        gc.gridwidth = 1;
        gc.insets = new Insets(15, 0, 20, 5);
        JButton okButton = new JButton();
        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The dialog closes only on success. A SQLException shows a list of likely causes
                // naming the current DBMS, and an IllegalArgumentException shows the validation
                // message. Anything else goes to the generic error dialog, including a
                // ParseException or MolFormatException from the expression check.
                try {
                    addCustomColumn();
                    MessageDialog.showMessage(getParent(),
                            "Column has been added successfully.");
                    setVisible(false);
                    dispose();
                } catch (SQLException e) {
                	// this could happen because of illegal characters
                	e.printStackTrace();
                	MessageDialog.showMessage(getParent(),
                			"An error occured" +
							"\n\nPossible causes:" +
							"\n1. Illegal characters in column name" +
							"\n2. Length is wrong or not given" +
							"\n3. Chosen type does not exist in " +
							DatabaseOptions.DBMSNAMES[DatabaseOptions.getDBMSType(conh)]);
                	} catch (IllegalArgumentException e) {
                    MessageDialog.showMessage(getParent(), e.getMessage());
                } catch (Exception e) {
                    MessageDialog.showErrorMessage(getParent(), e);
                }
            }
        });
        addColumnPanel.add(okButton, gc);

        // Cancel button
        gc.gridx = 5;
        JButton cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        addColumnPanel.add(cancelButton, gc);

        getContentPane().add(addColumnPanel, BorderLayout.NORTH);
    }

    /**
     * Adds a column.
     * @throws SQLException if a database error has occured
     * @throws org.nfunk.jep.ParseException
     * @throws beldetia.formats.MolFormatException
     */
    private void addCustomColumn() throws SQLException, ParseException, MolFormatException {
        // Only the exact empty string is rejected here; any other text goes to the database as the
        // column name.
        Component comp = JChemFrame.getComponentByName(this, "NameTextField");
        String columnName = ((JTextField) comp).getText();
        if (columnName.equals("")) {
            throw new IllegalArgumentException("Column name is empty");
        }
        // The check is case-insensitive, so "CD_value" is rejected as well.
        if (columnName.toLowerCase().startsWith("cd_")) {
            throw new IllegalArgumentException("Column name may not start with \"cd_\"");
        }
        comp = JChemFrame.getComponentByName(this, "FieldTypeComboBox");
        // Because the box is editable, the selection may be text the user typed.
        String columnType = (String) ((JComboBox) comp).getSelectedItem();

        comp = JChemFrame.getComponentByName(this, "AddIndexCheckbox");
        boolean addIndex = ((JCheckBox) comp).isSelected();

        comp = JChemFrame.getComponentByName(this, "CtTextPane");
        String ctExpression = ((JTextPane) comp).getText();

        // Validate the Chemical Terms expression before changing the table
        if (!ctExpression.equals("")) {
    	    // The expression is compiled for a molecule context and evaluated once against a fixed
    	    // sample molecule. A parse or evaluation failure propagates before addColumn runs, so
    	    // a bad expression leaves the table unchanged.
    	    try {
    	         Evaluator evaluator = new Evaluator();
    	         ChemJEP chemJEP = evaluator.compile(ctExpression, MolContext.class);
    	         MolContext ctMolContext = new MolContext();
    	         ctMolContext.setMolecule(MolImporter.importMol("CCN"));
    	         chemJEP.evaluate(ctMolContext);
    	        } catch (ParseException e) {
    	        	throw e;
    	        }
        }

        // Add column (and index)
        DBUtil.addColumn(conh.getConnection(), tableName, columnName, columnType);
        // The index is created only after the column exists. If the index step fails, the new
        // column remains.
        if (addIndex) {
            DBUtil.addIndex(conh.getConnection(), tableName, columnName);
        }

        if (!ctExpression.equals("")) {
        	// The stored property uses the upper-cased column name, while ctColumns below records
        	// the lower-cased one.
        	new DatabaseProperties(conh).setChemTermForColumn(tableName,
        			columnName.toUpperCase(), ctExpression);
        	ArrayList<String> columns = new ArrayList<String>();
        	// An existing list for the table is extended. Otherwise a new list is created, and the
        	// put stores it.
        	if (ctColumns.containsKey(tableName)) {
        		columns = ctColumns.get(tableName);
        	}
        	columns.add(columnName.toLowerCase());
        	ctColumns.put(tableName, columns);
        }
    }
}
