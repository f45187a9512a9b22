/*
 * Drives the connect sequence: asks for connection details, connects while a wait window is shown,
 * then either walks through pending updates of the existing property table or offers to create
 * one. go returns the ConnectionHandler, or null when the dialog returns no data, the connection
 * is not established or property table creation is declined. Settings receive the dialog's values
 * whenever it returns a handler.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Connector {
	Properties settings;
	JFrame parent;
	String propertyTableName;
	
	public Connector(JFrame parent, Properties settings) {
		this.settings = settings;
		this.parent = parent;
	}
	
	/**
	 * Seeds the dialog from settings and writes the edited values back only when the dialog
	 * returns a non-null handler, so settings are untouched otherwise.
	 */
	private ConnectionHandler getConnectionData() {
		ConnectionHandler conh = new ConnectionHandler();
		conh.loadValuesFromProperties(settings);
		ConnectionDialog cd = new ConnectionDialog(parent);
		cd.setData(conh);
		cd.show();
		conh = cd.getData();
		if (conh != null)
			conh.storeValuesToProperties(settings);
		return conh;
	}
	
	public ConnectionHandler go() {
		ConnectionHandler conh = null;
		try {
			conh = getConnectionData();
			if (conh == null)
				return null;
			JFrame frame = MessageDialog.showWaitMessage("Connecting to database. Please wait.");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The finally disposes the wait window and raises the parent even when connect throws.
			try {
				conh.connect();
			} finally {
				frame.dispose();
				if (parent != null)
					parent.toFront();
			}
			if (conh.getConnection() == null)
				return null;
			
			if (DatabaseProperties.propertyTableExists(conh)) {
				Updater ud = new Updater(conh);
				Updater.UpdateInfo ui = null;
				// Each update is offered in turn: an accepted one is performed, a declined
				// optional one is skipped, and a declined required one ends go at once, returning
				// the connection without offering later updates.
				while ( (ui = (ud.getNextUpdateInfo())) != null) {
					if (displayMessage(ui))
						performUpdate(ud);
					else if (ui.isOperationRequired) {
						return conh;
					}
				}
			} else {
				if (JOptionPane.showConfirmDialog(
						parent,
						"Are you sure that you want to create property table "
								+ conh.getPropertyTable() + " ?\n"
								+ "This means creating a new JChem environment.",
						"", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return null;
				DatabaseProperties.createPropertyTable(conh);
				MessageDialog
						.showMessage(parent, "Table " + conh.getPropertyTable()
								+ " has been created.\n"
								+ "It will store information on tables containing structures.\n"
								+ "If necessary, please grant read/write access rights on\n"
								+ "this table to users\n");
			}
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
		} catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
		}
		// Exceptions above are reported and the handler is still returned, so the caller may
		// receive one whose connect or update steps failed.
		return conh;
	}
	
	private void performUpdate(Updater ud) {
		// The parent is disabled under a wait cursor while the update runs; the finally restores
		// both and closes the progress reporter, including when an SQLException returns early.
		Cursor prevCursor = null;
		if (parent != null) {
			prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			parent.setEnabled(false);
		} 
		// Pauses two seconds before the update starts; an interrupt is only printed and the update
		// still runs.
		try {
		    Thread.sleep(2000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		ProgressReporter pr = new ProgressReporter(parent, "", "", 
				true, 1, 1);
		try {
			String message = ud.performCurrentUpdate(pr);
			if (message != null)
				MessageDialog.showMessage(parent, message);
		} catch (SQLException e) {
			MessageDialog.showSQLMessage(parent, e);
			return;
		} finally {
			if (parent != null) {
				parent.setCursor(prevCursor);
				parent.setEnabled(true);
			}
			pr.close();
		}
	}
	
	/**
	 * Displays the given message and a list of entity names with Yes and No buttons. 
	 * @return true if the Yes button is pressed, false otherwise
	 */
	boolean displayMessage(Updater.UpdateInfo ui) throws SQLException {
		String[] oldTables = ui.entityList;
		String names = "";
		if (oldTables != null && oldTables.length > 0) {
			// At most twenty names are listed: at index 19 a marker line is appended and the loop
			// stops, so 25 entities show 20 names plus the marker. With no names only the message
			// is shown.
			for (int x = 0; x < oldTables.length; x++) {
				names += oldTables[x];
				names += "\n";
				if (x == 19) {
					names += "... too many objects to display ...\n";
					break;
				}
			}
		}
		String text = null;
		if (names.length() > 0)
			text = ui.message + "\nObject list:\n\n" + names;
		else
			text = ui.message;
		int choice = JOptionPane.showConfirmDialog(parent, text, 
				"", JOptionPane.YES_NO_OPTION);
		return choice == JOptionPane.YES_OPTION;
	}
}
