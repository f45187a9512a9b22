/*
 * Lets the user review and change per-table options of structure tables (absolute stereo,
 * standardizer configuration, duplicate filtering and tautomer duplicate filtering) and writes the
 * changes back to the database. run lists the structure tables and loads their current settings
 * into a TransferDialogData, which holds an untouched baseline copy and an editable copy. It then
 * shows the transfer dialog and compares the two copies with getChanges. After the user confirms,
 * applyChanges writes changed properties and recalculates the tables that need it, with one
 * progress dialog per table. The parent frame's menu bar is disabled for the whole sequence and
 * re-enabled in finally blocks.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The dialog that lets the user modify table options such as duplicate filtering
 * is implemented in this thread.
 */
public class TableOptionsSetter implements Runnable {
	
    /**
     * Owner of the dialogs and target of the wait cursor and menu-bar locking; it must have a menu
     * bar, since run calls getJMenuBar without a null check.
     */
    private JFrame parent;
    private ConnectionHandler conh;
    /**
     * Application settings from which the dialog's earlier choices are loaded and into which
     * confirmed choices are saved.
     */
    private Properties settings;
		
	public TableOptionsSetter(JFrame parent, ConnectionHandler conh, Properties settings) {
		this.parent = parent;
        this.conh = conh;
        this.settings = settings;
	}
	
	/**
	 * The menu bar is disabled first so no other menu action starts meanwhile; every exit path,
	 * including the early returns, passes through the outer finally that re-enables it.
	 */
	public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            Cursor prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            Vector tables;
            try {
                tables = new DatabaseProperties(conh).
                                getStructureTableNames();
            } finally {
                // Restored in finally so that a failed table lookup does not leave the wait cursor
                // showing.
                parent.setCursor(prevCursor);
            }
            // With no structure tables there is nothing to configure, so the user is told and the
            // method returns.
            if ( tables.size() == 0 ) {
                MessageDialog.showMessage(parent, "There are no structure tables in the database.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }
            TransferDialogData tdd;
            tdd = selectTableAndOptions(tables);
            // A null result means the dialog produced no data, and nothing is changed.
            if ( tdd == null ) {
                return;
            }
            ArrayList changedTables = new ArrayList();
            ArrayList tablesToRegenerate = new ArrayList();
            // changedTables receives each table with at least one differing option;
            // tablesToRegenerate receives the tables whose change requires recalculating stored
            // data.
            getChanges(tdd, changedTables, tablesToRegenerate);
            if ( changedTables.size() == 0 ) {
                return;
            }
            // For example, three changed tables of which one needs recalculation give "Number of
            // tables affected: 3", then "Tables need recalculation: 1" and the time warning.
            String msg = "Number of tables affected: " + changedTables.size();
            if ( tablesToRegenerate.size() > 0 ) {
                msg += "\n\nTables need recalculation: " + tablesToRegenerate.size();
                msg += "\nRecalculation can take considerable amount of time depending on the size of the tables.";
            }
            msg += "\n\n Continue ?";
            // Only a NO_OPTION result aborts here; any other return value goes on to applyChanges.
            if ( JOptionPane.showConfirmDialog(parent, msg, "", JOptionPane.YES_NO_OPTION) ==
                    JOptionPane.NO_OPTION ) {
                return;
            }

            applyChanges(conh, tdd, parent, changedTables, tablesToRegenerate);
        }catch ( SQLException ex ) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
		} finally{
            parent.getJMenuBar().setEnabled(true);
        }
	}

    /**
     * Compares the baseline and edited settings table by table and fills the two caller-supplied
     * lists; a table whose four options all match is added to neither list.
     */
    private void getChanges(TransferDialogData tdd, ArrayList changedList, ArrayList regenerateList) {
        Vector tables = tdd.tables;
        TableSettings oldSettings = tdd.oldTableSettings;
        TableSettings newSettings = tdd.tableSettings;

        for ( int x=0;x<tables.size();x++ ) {
            String table = (String)tables.get(x);
            boolean changed = false;
            boolean needsRegeneration = false;
            if ( oldSettings.getAbsoluteStereoFlag(table) != newSettings.getAbsoluteStereoFlag(table) ) {
                changed = true;
            }
            if ( !equals( oldSettings.getStandardization(table), newSettings.getStandardization(table) ) ) {
                changed = true;
                needsRegeneration = true;
            }
            if ( oldSettings.getDuplicateFiltering(table) != newSettings.getDuplicateFiltering(table) ) {
                changed = true;
                needsRegeneration = false;
            }
            if ( oldSettings.getTautomerDuplicateFiltering(table) !=
                    newSettings.getTautomerDuplicateFiltering(table) ) {
                changed = true;
                needsRegeneration = true;
            }
            if ( changed ) {
                changedList.add(table);
            }
            if ( needsRegeneration ) {
                regenerateList.add(table);
            }
        }
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and null against non-null is unequal, so
     * a table with no standardizer config on either side counts as unchanged.
     */
    private static boolean equals(String a, String b) {
        if ( a == null ) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Static, so it runs without a TableOptionsSetter instance; parent may be null, in which case
     * the cursor, enabling and menu-bar steps are skipped. Tables are processed in list order,
     * each with its own progress dialog.
     */
    public static void applyChanges(ConnectionHandler conh, TransferDialogData tdd,
                                     JFrame parent, ArrayList changedTables, ArrayList tablesToRegenerate) {
        try {
            TableSettings oldSettings = tdd.oldTableSettings;
            TableSettings newSettings = tdd.tableSettings;

            DatabaseProperties dbProp = new DatabaseProperties(conh);
            for ( int x=0;x<changedTables.size();x++ ) {
                String tableName = (String)changedTables.get(x);
                boolean oldAbsStereo = oldSettings.getAbsoluteStereoFlag(tableName);
                boolean newAbsStereo = newSettings.getAbsoluteStereoFlag(tableName);
                if ( oldAbsStereo != newAbsStereo ) {
                    // Absolute stereo is stored as the property string "true" or "false" under
                    // table.<name>.absoluteStereo and takes no part in recalculation.
                    dbProp.setProperty("table."+tableName+".absoluteStereo", ""+newAbsStereo);
                }
                // Null stands for unchanged; only a differing flag is wrapped in a Boolean, so the
                // later steps can tell a change from a current value.
                Boolean duplicateFiltering = null;
                boolean oldDuplicateFiltering = oldSettings.getDuplicateFiltering(tableName);
                boolean newDuplicateFiltering = newSettings.getDuplicateFiltering(tableName);
                if ( oldDuplicateFiltering != newDuplicateFiltering ) {
                    duplicateFiltering = Boolean.valueOf(newDuplicateFiltering);
                }
                // Same null-means-unchanged convention; this value is passed to recalculateTable
                // as it is, null included.
                Boolean tautomerFiltering = null;
                boolean oldTautomerFiltering = oldSettings.getTautomerDuplicateFiltering(tableName);
                boolean newTautomerFiltering = newSettings.getTautomerDuplicateFiltering(tableName);
                if ( oldTautomerFiltering != newTautomerFiltering ) {
                    tautomerFiltering = Boolean.valueOf(newTautomerFiltering);
                }
                boolean changeStandardization = false;
                String oldStdConfig = oldSettings.getStandardization(tableName);
                String newStdConfig = newSettings.getStandardization(tableName);
                if ( !equals( oldStdConfig, newStdConfig ) ) {
                    changeStandardization = true;
                }

                ProgressReporter progress;
                progress = new ProgressReporter(parent,
                                "Recalculating "+tableName+" ...", "Molecule: ", true, 1L, 1L);
                Cursor prevCursor = null;
                if ( parent != null ) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // Disabling the frame blocks interaction with it during a possibly long
                    // recalculation; the finally re-enables it even if recalculation throws.
                    parent.setEnabled(false);
                }
                boolean canceled = false;
                try {
                    // Recalculation runs before the duplicate filtering property is written, and
                    // only for tables that getChanges listed for regeneration.
                    if ( tablesToRegenerate.contains(tableName) ) {
                        UpdateHandler.recalculateTable(conh, tableName,
                                changeStandardization, newStdConfig, null, tautomerFiltering, progress);
                    }
                    if ( duplicateFiltering != null ) {
                        dbProp.
                         setProperty("table." +
                                        tableName + "." + "duplicateFiltering",
                                        duplicateFiltering.toString());
                    }
                    // Cancellation is checked only after both steps, so the current table's
                    // duplicate filtering property is still written when its recalculation was
                    // canceled.
                    if (progress.isCanceled()) {
                        canceled = true;
                    }
                }finally{
                    if ( parent != null ) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    progress.close();
                }
                // Returning here leaves later tables in changedTables untouched, while earlier
                // tables keep the changes already applied.
                if ( canceled ) {
                    MessageDialog.showMessage(parent, "Recalculation cancelled");
                    return;
                }
            }
        }catch ( SQLException ex ) {
           MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
		} finally{
            // The menu bar is re-enabled here too, because this method can be called without going
            // through run's own finally.
            if ( parent != null ) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    /**
     * Reads each table's current options from the database, with a new DatabaseProperties per
     * table; any SQLException aborts the whole load and reaches run's handler.
     */
    private TableSettings getTableSettings(Vector tables) throws SQLException {
        TableSettings tableSettings = new TableSettings();
        for ( int x=0;x<tables.size();x++ ) {
            String tableName = (String)tables.get(x);
            TableSetting ts = new TableSetting();
            ts.absoluteStereo = TableInfo.isAbsoluteStereo(conh, tableName);
            
            DatabaseProperties dbProp = new DatabaseProperties(conh);
            ts.tautomerDuplicateFiltering = dbProp.isTautomerDuplicateFilteringEnabled(tableName);
            boolean dfOption = false;
            if ( dfOption = dbProp.isDuplicateFilteringOption(tableName) ) {
                 ts.duplicateFiltering = dfOption;
            }else{
                 ts.duplicateFiltering = false;
            }
            ts.stdConfig = TableInfo.getStandardizerConfig(conh, tableName);
            tableSettings.addTable(tableName, ts);
        }
        return tableSettings;
    }

    private TransferDialogData selectTableAndOptions(Vector tables) throws SQLException {

        //Selection of tables (4 is the table options mode of the transfer dialog)
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 4);
        tdd.tables = tables;
        tdd.tableSettings = getTableSettings(tables);
        // The deep copy keeps the loaded values as the baseline that getChanges compares against
        // once the dialog has returned.
        tdd.oldTableSettings = (TableSettings)tdd.tableSettings.clone();
        TransferDialog d = new TransferDialog(parent, 4, conh);
        d.setData(tdd);
        d.show();
        tdd = d.getData();
        // Settings are saved only when the dialog returned data; a null result leaves the stored
        // choices as they were.
        if ( tdd != null ) {
            tdd.save(settings);
        }
        return tdd;
    }

}
