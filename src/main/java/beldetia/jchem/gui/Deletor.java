/*
 * Removes a structure table or rows from it: loads the structure table names, lets the user pick a
 * table and operation in the transfer dialog, asks for confirmation, then drops the table or
 * deletes rows matching an optional WHERE condition. The menu bar stays disabled for the whole run
 * and is re-enabled in finally, and errors are reported in message dialogs.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Deletor implements Runnable {
	private JFrame parent;
	/**
	 * Taken from the handler at construction; run itself works through conh.
	 */
	private Connection con;
	private ConnectionHandler conh;
	private Properties settings;

	public Deletor(JFrame parent, ConnectionHandler conh, Properties settings) {
		this.parent = parent;
		this.conh = conh;
		this.con = conh.getConnection();
		this.settings = settings;
	}

	public void run() {
		parent.getJMenuBar().setEnabled(false);
		try {
			Cursor prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			Vector tables = null;
			try {
				DatabaseProperties dbProp =
					new DatabaseProperties(conh);
				tables = dbProp.getStructureTableNames();
			} finally {
				parent.setCursor(prevCursor);
			}

			TransferDialogData tdd;
			if ((tdd = selectTable(tables)) != null) {
				String questionText;
				boolean confirmed;
				// The question names the operation; for row deletion with a condition it also
				// shows the WHERE text.
				if (!tdd.isDrop) {
					questionText = "Are you sure you want to delete rows from table " + tdd.selectedTable + "?";
					if (!tdd.deleteWhereString.equals(""))
						questionText += "\n (WHERE " + tdd.deleteWhereString + ")";
				} else
					questionText = "Are you sure that you want to remove " + tdd.selectedTable + "?";
				confirmed = JOptionPane.showConfirmDialog(parent, questionText, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				if (confirmed) {
					prevCursor = parent.getCursor();
					parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					try {
						if (tdd.isDrop) {
							TableInfo.deleteTable(conh, tdd.selectedTable);
						} else {
							// For example, a condition id > 5 gives " WHERE id > 5"; an empty
							// condition leaves the clause empty, so every row of the table is
							// deleted.
							String where = "";
							if (!tdd.deleteWhereString.equals(""))
								where += " WHERE " + tdd.deleteWhereString;
							UpdateHandler.deleteRows(conh, tdd.selectedTable, where);
						}
					} finally {
						parent.setCursor(prevCursor);
					}
					
				}
			}
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
	}

	/**
	 * Loads earlier choices from settings for dialog mode 2, fills in the current table list and
	 * saves the edited choices back only when the dialog returns data; null means run does nothing
	 * further.
	 */
	private TransferDialogData selectTable(Vector tables) {
		TransferDialogData tdd =
			TransferDialogData.getFromSettings(settings, 2);
		tdd.tables = tables;
		TransferDialog d = new TransferDialog(parent, 2);
		d.setData(tdd);
		d.show();
		tdd = d.getData();
		if (tdd != null) {
			tdd.save(settings);
		}
		return tdd;
	}
}
