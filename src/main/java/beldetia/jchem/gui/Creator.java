/*
 * Runs the create-table flow: a dialog collects structure table options, the name is trimmed and
 * checked, and if no such table exists the generated CREATE TABLE statement is shown for editing
 * before the table is created. Message dialogs report an empty name, an existing table, success or
 * any error.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.awt.Frame;
import java.sql.SQLException;
import java.sql.Statement;

public class Creator implements Runnable {
	Frame parent;
	ConnectionHandler conh;
	
	public Creator(Frame parent, ConnectionHandler conh) {
		this.parent = parent;
		this.conh = conh;
	}
	
	public void run() {
		try {
			TableCreateDialog tcDialog = new TableCreateDialog(parent, true, conh);
			tcDialog.show();
			StructureTableOptions options = tcDialog.getData();
			if (options == null)
				return;
			options.name = options.name.trim();
			if (options.name.equals("")) {
				MessageDialog.showMessage(parent, "Empty name");
				return;
			}
			// Existence test: a query whose WHERE is always false reads no rows, so it succeeds
			// when the table can be queried; any SQLException is taken to mean the table does not
			// exist.
			boolean exists = true;
			Statement stmt = conh.getConnection().createStatement();
			try {
				stmt.execute("SELECT * FROM " + options.name + " WHERE 1=2");
				stmt.close();
			} catch (SQLException e) {
				exists = false;
			}
			if (!exists) {
				SQLStatementDialog sqlDialog = new SQLStatementDialog(parent);
				DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
				String sqlCreateTable = 
					TableInfo.createCreateTableStatement(conh, options, dbOptions);
				sqlDialog.setData("Create Table SQL", sqlCreateTable);
				sqlDialog.setVisible(true);
				// A null statement from the dialog means nothing is created; the chemical terms
				// column settings are copied into the options either way.
				sqlCreateTable = sqlDialog.getData();
				options.chemTermColsConfig = sqlDialog.getChemTermColsCfg();
				if (sqlCreateTable != null) {
					Cursor prevCursor = parent.getCursor();
					// The wait cursor is restored in finally even when table creation throws.
					parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					try {
						TableInfo.createTable(conh, options, sqlCreateTable);
					} finally {
						parent.setCursor(prevCursor);
					}
					MessageDialog.showMessage(parent, 
							"Table " + options.name + " is created successfully.\n" +
							"If necessary, please grant rights for users " +
							"to access it.\n" + 
							"Note: You can add custom columns and Chemical " +
							"Terms\nexpressions using the Modify pane.");	
				}
			} else {
				MessageDialog.showMessage(parent, 
						"Table already exists in the database");
			}
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
        }
	}
}
