/*
 * Runs an interactive import of a file into a database table as a Runnable, keeping the parent
 * frame's menu bar disabled until it finishes. The steps run in order. It reads the structure
 * table names, then the user picks the file and table. Next it reads through the file once to
 * collect its format and field names, and links table fields to file fields either through a
 * dialog or automatically. Finally it reads the file a second time, imports it with
 * FileToSQLHandler, and shows a summary. The shared settings Properties supply and store both the
 * dialog choices and the field connections.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FileToSQLHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

public class Importer implements Runnable {

    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;



    public Importer(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }


    /**
     * Pre-connects the fields using the stored settings, then shows the connection dialog with
     * "cd_" fields listed last. If the dialog's getModel returns a model, the connections are
     * saved to settings and the same TableInfo is returned. If it returns null, this returns null
     * and run skips the import.
     */
    private TableInfo connectFieldNames(TableInfo fields, Vector fieldNames) {
        fields.autoConnectFieldsForImport(fieldNames, settings);
        FieldConnectDialog fcd = new FieldConnectDialog(parent);
        FieldConnectTableModel model = new FieldConnectTableModel(fields);
        model.setOrder();
        fcd.setModel(model, fieldNames);
        fcd.setVisible(true);
        if ((model = fcd.getModel()) != null) {
            fields.save(settings);
            return fields;
        }
        return null;
    }


    public void run() {
        ProgressReporterInputStream pris = null;
        Cursor prevCursor;
        parent.getJMenuBar().setEnabled(false);
        try {
        	
            // Kept for the whole run, because the table's duplicate-filtering option is read both
            // before the import and in the summary.
            DatabaseProperties dbProp = new DatabaseProperties(conh);

            prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            Vector tables = null;
            // The cursor is restored in finally, so a failed lookup does not leave the wait cursor
            // showing.
            try {
               tables = new DatabaseProperties(conh).getStructureTableNames();
            }
            finally {
                parent.setCursor(prevCursor);
            }
            
            
            TransferDialogData tdd;
            if ((tdd = selectFileAndTable(tables)) != null) {
               
                File file = new File(tdd.fileName);
                long fileSize = getFileSize(file);
                
                // This first stream is used only to collect file information. Its third argument
                // is true when numberOfRecords is zero or less.
                pris = new ProgressReporterInputStream(parent,
                    "Collecting field names from " +file.getName(), (tdd.numberOfRecords<=0),new FileInputStream(file),fileSize);
                
                ProgressReporter rep = pris.getProgressReporter();

                prevCursor = parent.getCursor();
                parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                TableInfo tableFields;
                FileInfo fileInfo;
                try {
                    tableFields = TableInfo.getTableInfo(conh, settings,tdd.selectedTable);
                    fileInfo = ImportFileHandler.collectFileInfo(pris,rep,tdd.numberOfRecords,tdd.fileName);
                }
                
                finally {
                    parent.setCursor(prevCursor);
                    // The stream is closed here, so the import pass below opens a fresh stream on
                    // the same file.
                    pris.close();
                }
                int format = fileInfo.getFormat();

                ArrayList additionalFields = DatabaseTools.getFieldNames(conh,tdd.selectedTable,null);
                // Removes the "cd_" column names. The i-- makes the loop check again the element
                // that shifted into the removed slot. Example: [cd_id, name] removes index 0, and
                // i goes back to 0, so "name" is checked next.
                for (int i=0;i<additionalFields.size();i++) {
                    if (((String)additionalFields.get(i)).toLowerCase().startsWith("cd_")) {
                         additionalFields.remove(i);
                         i--;
                    }
                }                
                // Formats 2 to 6 open the dialog when the file has field names or the table has
                // non-"cd_" columns. Formats 1, 7 and 8 open it only when the table has such
                // columns. Otherwise fields are connected automatically with an empty Properties,
                // so stored connections are ignored and nothing is saved.
                if (((format == 2 || format == 4 ||
                        format == 5 || format == 6 ||
                        format == 3)
                     && (fileInfo.fieldNames.size() > 0 || additionalFields.size()>0))
                    || ((format == 7 || format == 1
                        || format == 8) && additionalFields.size()>0)) {
                    tableFields = connectFieldNames(tableFields, fileInfo.fieldNames);
                } 
                else {
                    tableFields.autoConnectFieldsForImport(fileInfo.fieldNames, new Properties());
                }

                
                // Null here means the connection dialog returned no model, so nothing is imported.
                if (tableFields != null) {                
                    file = new File(tdd.fileName);
                    pris = new ProgressReporterInputStream(parent,
                        "Importing " +file.getName(), true,new FileInputStream(file),fileSize);
                    rep = pris.getProgressReporter();                        
                        
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                    FileToSQLHandler handler = new FileToSQLHandler(conh, tdd.selectedTable);
                    handler.setInfoStream(System.err);
                    long startTime = System.currentTimeMillis();
                    
                    // The value passed on is the negation of the table's duplicate-filtering
                    // setting.
                    boolean duplicateFilteringOption = !dbProp.isDuplicateFilteringOption(tdd.selectedTable);
                 
                    try {
                        DatabaseOptions dbOptions = 
                            DatabaseOptions.getFromDatabase(conh);
                        handler.importFile(pris, rep, dbOptions, tableFields, format, fileInfo,
                            tdd.isHaltAtError, duplicateFilteringOption,tdd.setChiralFlag, tdd.allowEmptyStructures,
                            false,false,null,false,false,false, tableFields.removeMolNameField());
                    } 
                    finally {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                        parent.toFront();
                        boolean canceled = rep.isCanceled();
                        pris.close();
                        long time = System.currentTimeMillis() - startTime;
                        int imported = handler.getImported();
                        int processed = handler.getProcessed();
                        int duplicates = handler.getDuplicates();
                        int empties = handler.getEmpty();
                        String results = "";
                        if(canceled){
                           results+="File import was canceled\n";
                        }
                        results += "Total number of processed molecules: " + processed + "\n";                        
                        if (dbProp.isDuplicateFilteringOption(tdd.selectedTable)) {
                            results += "Not imported (duplicates): " + duplicates + "\n";
                        }
                        if (!tdd.allowEmptyStructures) {
                            results += "Not imported (empty): " + empties + "\n";
                        }
                        // The error count is derived from the other counts. Example: 100
                        // processed, 5 duplicates, 2 empty and 90 imported give 3 errors.
                        // Duplicates and empties are subtracted even when their lines are not
                        // shown.
                        results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";
                        results += "Successfully imported: " + imported;
                        // Rounds up to whole seconds: 1500 ms shows as 2, and 0 ms shows as 0.
                        String timeString = "" + (int) Math.ceil(time / 1000.0);
                        results += "\nElapsed time: " + timeString + " seconds";

                        MessageDialog.showMessage(parent, results);                        
                        
                    }
                }
            }
        }
        catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        }
        catch(InterruptedIOException ex){
            MessageDialog.showMessage(parent, "File import cancelled");
        } 
        catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        finally {
            // The menu bar is re-enabled on every exit path, including errors and the user backing
            // out of a dialog.
            parent.getJMenuBar().setEnabled(true);
        }
            
    }

    private long getFileSize(File f){
        long size;
        try{
            // If reading the length throws, the size is reported as 0.
            size = f.length();
        }
        catch(Exception e){
            size = 0;
        }
        return size;
    }
    
    /**
     * Fills the dialog with the last choices stored in settings and adds the table list. Non-null
     * results are saved back to settings. A null result makes run skip the import.
     */
    private TransferDialogData selectFileAndTable(Vector tables) {
        TransferDialogData tdd =
            TransferDialogData.getFromSettings(settings, 0);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 0);
        d.setData(tdd);
        d.setVisible(true);
        tdd = d.getData();
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }
}
