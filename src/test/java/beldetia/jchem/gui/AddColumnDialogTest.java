/*
 * Sets up an in-memory Derby database with a property table and a structure table MOLS, then opens
 * an AddColumnDialog on it with no owner window. The dialog's name field and Chemical Terms field
 * are found by component name and filled with NCOUNT and atomCount(). The dialog's addCustomColumn
 * method is then invoked through reflection. Finally the test asks JDBC metadata whether MOLS now
 * has an NCOUNT column.
 */
package beldetia.jchem.gui;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.ResultSet;

import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

/**
 * The database manager's Add column dialog (Modify pane): a Chemical Terms column is checked on a
 * sample molecule before the column is added to the structure table.
 */
public class AddColumnDialogTest {

    @Test
    public void aChemicalTermsColumnOfAMoleculeFunctionIsAdded() throws Exception {
        // Sends Derby's log file to the temporary directory.
        System.setProperty("derby.stream.error.file",
                new File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        conh.setUrl("jdbc:derby:memory:addcolumn;create=true");
        conh.setLoginName("app");
        conh.setPassword("");
        conh.connect();
        // The connection is closed in finally even when an assertion fails.
        try {
            DatabaseProperties.createPropertyTable(conh);
            StructureTableOptions options = new StructureTableOptions();
            options.name = "MOLS";
            UpdateHandler.createStructureTable(conh, options);

            AddColumnDialog dialog = new AddColumnDialog(null, conh, "MOLS");
            ((JTextField) JChemFrame.getComponentByName(dialog, "NameTextField")).setText("NCOUNT");
            ((JTextPane) JChemFrame.getComponentByName(dialog, "CtTextPane")).setText("atomCount()");
            // what the dialog's Ok button runs
            Method add = AddColumnDialog.class.getDeclaredMethod("addCustomColumn");
            // getDeclaredMethod also finds methods that are not public. setAccessible allows such
            // a method to be invoked.
            add.setAccessible(true);
            add.invoke(dialog);
            dialog.dispose();

            // getColumns matches the table and column names as written, in upper case. One row
            // means the column exists.
            ResultSet rs = conh.getConnection().getMetaData().getColumns(null, null, "MOLS", "NCOUNT");
            assertEquals(true, rs.next());
            rs.close();
        } finally {
            conh.close();
        }
    }
}
