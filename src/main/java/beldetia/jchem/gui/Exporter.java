/*
 * Exports a structure table to a file: after loading the structure table names, transfer dialog
 * mode 1 picks table and file name, the file name sets the format, one dialog picks fields and
 * conditions and another the format's line ending, delimiter and quoting. After an overwrite check
 * it streams rows through SQLToFileHandler under a cancelable progress reporter and reports the
 * count written. The menu bar is disabled for the whole run, and declining any dialog ends it
 * without writing.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SQLToFileHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Exporter implements Runnable {
	private JFrame parent;
	private Connection con;
	private ConnectionHandler conh;
	private Properties settings;

	public Exporter(JFrame parent, ConnectionHandler conh, Properties settings) {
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
			if ((tdd = selectFileAndTable(tables)) == null)
				return;
			TableInfo tableFields = 
				TableInfo.getTableInfo(conh, settings, tdd.selectedTable);
			// Both option dialogs below are built for this format taken from the chosen file name.
			int format = FileInfo.getFormat(tdd.fileName);

			String conditions = "";
			// Fields to export
			ExportOptionsDialog eod = new ExportOptionsDialog(parent,
					"Fields to export", true, tableFields,format);
			eod.setBounds(10, 10, 500, 400);
			eod.setVisible(true);

			if (eod.okPressed()) {
				conditions = eod.getConditions();
				// Copies the chosen fields into tableFields before autoConnectFieldsForExport
				// works on that selection.
				eod.getFields(tableFields);
				tableFields.autoConnectFieldsForExport();

			} else
				return;

			// File-specific options
			FileExportOptionsDialog feod = new FileExportOptionsDialog(parent,
					"Export options", true, format);
			feod.setBounds(10, 10, 310, 400);
			feod.setVisible(true);
			if (feod.okPressed()) {
				String lineSep = feod.getEol();
				String delimiter = feod.getDelimiter();
				String quotation = feod.getQuotation();
				boolean jtfWithStructure = feod.isJTFStructureNeeded();
				
				java.io.File file;
				// The body runs only if table info exists and the file is new or the user agrees
				// to replace it; file is assigned inside the condition before it is opened.
				if ( (tableFields != null) &&
				     ( (! (file = new java.io.File(tdd.fileName)).exists()) ||
				       (JOptionPane.showConfirmDialog(
					      parent,
					      tdd.fileName + " exists. " +
					      "Are you sure that you want to replace it?",
					      "",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				     )
				   ) {
					
					OutputStream os = new FileOutputStream(file);
					// The row count sets the progress maximum; it does not limit how many rows are
					// written.
					int rowCount =
						DBUtil.getRowCount(con, tdd.selectedTable);

					ProgressReporter rep = new ProgressReporter(parent,
							"Exporting...", "Molecule: ", true, 1,
							rowCount);
					SQLToFileHandler handler = null;
					handler =
						new SQLToFileHandler(con, tdd.selectedTable, os, 
								tableFields, format, conditions, 
								lineSep, delimiter, quotation,
								jtfWithStructure, null, null, null, null);
					prevCursor = parent.getCursor();
					parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					parent.setEnabled(false);
					// i numbers the next row to write, so after the loop i - 1 rows were written.
					int i = 1;
					try {
						rep.setMaximum(rowCount);
						String notePrefix = "Molecule count: ";
						while (!rep.isCanceled()) {
							if (handler.writeNext()) {
								// Progress is shown for each of the first ten rows and then every
								// tenth: 25 rows update at 1 to 10 and at 20, and the final
								// message reports 25.
								if (i <= 10 || i % 10 == 0) {
									rep.setProgress(i);
									rep.setNote(notePrefix + i);
								}
								i++;
							} else
								break;
						}
					} finally {
						// Runs on finish, cancel or error: restores the parent and closes
						// reporter, handler and stream.
						parent.setCursor(prevCursor);
						parent.setEnabled(true);
						parent.toFront();

						rep.close();
						handler.close();
						os.close();
					}
					MessageDialog.showMessage(parent,
							"Number of exported molecules: " + (i - 1));
				}
			} // feod.okPressed
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
		} catch (InterruptedIOException ex) {
			// A write interrupted during export surfaces as InterruptedIOException and is reported
			// as a cancelled export.
			MessageDialog.showMessage(parent, "File export cancelled");
        } catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
	}

	private TransferDialogData selectFileAndTable(Vector tables) {
		TransferDialogData tdd =
			TransferDialogData.getFromSettings(settings, 1);
		tdd.tables = tables;
		TransferDialog d = new TransferDialog(parent, 1);
		d.setData(tdd);
		d.setVisible(true);
		tdd = d.getData();
		if (tdd != null) {
			tdd.save(settings);
		}
		return tdd;
	}
}
