/*
 * Imports records from an input stream into a database table. It reads records through an
 * ImportFileHandler that accepts only the display names of connected, non-ChemTerms fields. It
 * wraps that handler in FileMolSource, which feeds the records to a ParallelStructTableUpdater
 * together with all the import options. The counters and ID lists are read back from that same
 * updater, and stop cancels it. During the import, auto-commit is switched off when the configured
 * commit interval is above 1, and restored afterwards.
 */
package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.util.ConcurrentIteratorAdapter;

import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * For import file to DBMS.
 */
public class FileToSQLHandler {

    /** Logging */
    private static Log log = LogFactory.getLog(FileToSQLHandler.class);

    ConnectionHandler conh;
    /**
     * Captured once at construction; importFile instead calls conh.getConnection() every time it
     * needs the connection.
     */
    Connection con;
    String tableName;
    String lineSeparator;
    boolean autoIncImport;
    /**
     * Each getter below and stop act on this one updater, so they report on or cancel whatever
     * import it last ran.
     */
    private ParallelStructTableUpdater pstu = new ParallelStructTableUpdater();

    public static final String CD_SMILES_FORMAT = "cxsmiles";

    /**
     * Stays null unless setInfoStream is called; it is handed to the updater at the start of each
     * importFile.
     */
    private PrintStream infoStream = null;

    public FileToSQLHandler(ConnectionHandler conh, String tableName) {
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
    }

    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    private ImportFileHandler createImportFileHandler(InputStream is, TableInfo tableInfo, String fileName)
        throws Exception
    {
        // Only connected fields are imported; Chemterm based fields are not imported
        Vector legalFieldNames = new Vector(10);
        Enumeration e = tableInfo.elements();
        while (e.hasMoreElements()) {
            FieldInfo fieldInfo = (FieldInfo)e.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                // The allowed names are the fields' other names, not their column names.
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }
        return new ImportFileHandler(is, legalFieldNames, fileName);
    }

    /**
     * Imports records from file to table.
     *
     * @param pw ProgressWriter
     */
    public int importFile(InputStream is, ProgressWriter pw,
            DatabaseOptions dbOptions,
            TableInfo tableInfo, int format,
            FileInfo fileInfo, boolean isHaltAtError,
            boolean areDuplicateStructuresAllowed,
            boolean setChiralFlag, boolean allowEmptyStructures,
            boolean printDuplicates, boolean printNonDuplicates,
            PrintStream os, boolean doNotImport,
            boolean storeDuplicates,
            boolean storeImported, String nameField) throws Exception {

        ImportFileHandler ifh = createImportFileHandler(is, tableInfo, fileInfo.getFileName());
        FileMolSource molSource = new FileMolSource(ifh);
        pstu.setInfoStream(infoStream);
        int commitInterval = getCommitInterval();
        // Auto-commit is flipped only if it was on and the interval exceeds 1. With an interval of
        // 1 the connection keeps committing each statement itself.
        boolean flipAutoCommit = conh.getConnection().getAutoCommit() && commitInterval > 1;
        if (flipAutoCommit) conh.getConnection().setAutoCommit(false);
        try {
            pstu.setCommitInterval(commitInterval);
            pstu.importFile(
                conh, tableName, molSource,
                pw, tableInfo, isHaltAtError,
                areDuplicateStructuresAllowed,
                setChiralFlag, allowEmptyStructures,
                printDuplicates, printNonDuplicates,
                os, fileInfo, doNotImport,
                storeDuplicates, storeImported,
                nameField, -1
            );
        } finally {
            // Runs in finally, so work done before an exception is still committed before
            // auto-commit is turned back on.
            if (flipAutoCommit) {
                conh.getConnection().commit();
                conh.getConnection().setAutoCommit(true);
            }
        }
        // The count comes from the updater after the import finishes.
        return pstu.getImported();
    }
    
    private int getCommitInterval() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        return DatabaseOptions.getCommitInterval(dbProps);
    }

    public void stop() {
        pstu.cancel();
    }

    public ArrayList getDuplicateIDs() {
        return pstu.getDuplicateIDs();
    }
    
    public IntArray getImportedIDs() {
        return pstu.getImportedIDs();
    }
    
    public int getDuplicates() {
        return pstu.getDuplicates();
    }

    public int getEmpty() {
        return pstu.getEmpty();
    }

    public int getProcessed() {
        return pstu.getProcessed();
    }
    
    public int getImported() {
        return pstu.getImported();
    }

    private class FileMolSource extends ConcurrentIteratorAdapter implements InputProducer {

        private ImportFileHandler ifh;

        public FileMolSource(ImportFileHandler ifh) {
            this.ifh = ifh;
        }

        protected Object removeNext()
                throws InterruptedException, ExecutionException {
            try {
                Object next = ifh.getRecord();
				// A null record marks the end of the file; it is turned into the adapter's POISON
				// value so consumers know the input is exhausted.
				if (next != null) {
					return next;
				} else {
					return POISON;
				}
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("error", e);
                }
                // The failure is logged, then rethrown unchecked rather than as one of the
                // declared checked exceptions.
                throw new RuntimeException(e);
            }
        }

    }

}
