/*
 * Imports molecules from an InputProducer into a structure table. A ConcurrentProcessor runs
 * UpdateHandlerAdapter work units, each with its own UpdateHandler, that turn MolRecords into
 * UpdateHandler.RowData, and importFile takes those results one at a time on the calling thread.
 * For each result it copies the record's field values into the TableInfo with setValues, moves the
 * ID and additional column values into one shared UpdateHandler with setUpdateHandler, and
 * executes the insert. It counts processed, imported, duplicate and empty molecules, and can
 * commit in batches and write duplicates or non-duplicates through a MolExporter. Commit interval,
 * result order and timing are set before importFile, and the counters and ID lists are read
 * through getters afterwards.
 */
package beldetia.jchem.db;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.gui.ProgressReporter;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.Cancelable;
import beldetia.util.BeldetiaException;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.AbstractWorkUnit;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParallelStructTableUpdater implements Cancelable {

    public static Log log = LogFactory.getLog(ParallelStructTableUpdater.class);
    private ConnectionHandler conh;
    private String tableName;
    private boolean autoIncImport;
    /**
     * Volatile because cancel() may be called from another thread while the import loop in
     * importFile polls isCanceled().
     */
    private volatile boolean cancelled = false;
    private PrintStream infoStream;
    private ProgressWriter progressWriter;

    /**
     * The processed count is appended to this prefix to form the progress note.
     */
    private static final String notePrefix = "Molecule count: ";
    /**
     * Built together with additionalFields: element i of this list supplies the value for the
     * (i+1)-th name in the comma-separated additionalFields string.
     */
    private ArrayList<FieldInfo> additionalColumns;
    private String additionalFields;
    /**
     * These counters are only incremented, never reset by importFile, so a second import on the
     * same instance adds to the earlier totals.
     */
    private int processed;
    private int duplicates;
    private int empty;
    private int imported;
    private ArrayList<Integer> duplicateIDs;
    private IntArray importedIDs;
    private TableInfo tableInfo;
    private InputProducer molSource;
    /**
     * Holds the processor of the current import, set just before it is started.
     */
    private AtomicReference<ConcurrentProcessor> orderedProcessor =
            new AtomicReference<ConcurrentProcessor>();
    /**
     * Passed to ConcurrentProcessors.create; setResultOrder restricts it to 0 or 1.
     */
    private int resultOrder = 1;
    /**
     * Compared against the imported count to decide when to commit; setCommitInterval rejects
     * values below 1.
     */
    private long commitInterval;
    private boolean timing;
    /**
     * Sum of the milliseconds spent in uh.execute; it is reset at the start of importFile only
     * when timing is on.
     */
    private long totalDbTime;

    /**
     * Work unit run by the processor's threads: each instance owns its own UpdateHandler from
     * createUpdateHandler, so parsing never shares handler state with the handler that importFile
     * uses for the inserts.
     */
    private static class UpdateHandlerAdapter extends AbstractWorkUnit {
        private UpdateHandler uh;

        public UpdateHandlerAdapter(UpdateHandler uh) {
            this.uh = uh;
        }

        public Object process(Object o) throws Exception {
            MolRecord mr = (MolRecord) o;
            byte[] molBytes = mr.getMRecord().getMolBytes();
            // Uses the raw molecule bytes of the MRecord when present and falls back to the
            // molfile string when they are null.
            UpdateHandler.RowData rd = molBytes != null ? uh.createRowData(molBytes) : uh.createRowData(mr.getMolfile());
            // Keeps the source record with the row data so importFile can read its fields and
            // re-export it later.
            rd.molRecord = mr;
            return rd;
        }
    }

    private UpdateHandler createUpdateHandler(boolean isHaltOnError) throws SQLException, PropertyNotSetException {
        UpdateHandler updateHandler;
        // The second constructor argument depends only on whether the ID column is
        // auto-incremented: 1 if it is, 2 otherwise. autoIncImport must already be set from the
        // table, which importFile does first.
        if (autoIncImport) {
            updateHandler = new UpdateHandler(conh, 1,
                    tableName, additionalFields);
        } else {
            updateHandler = new UpdateHandler(conh, 2,
                    tableName, additionalFields);
        }
        // Empty structures pass the handler; importFile drops them itself when
        // allowEmptyStructures is false.
        updateHandler.setEmptyStructuresAllowed(true);
        // Halting on error is inverted here: when the import should continue on errors, Chemical
        // Terms exceptions are ignored.
        updateHandler.setIgnoreChemicalTermsExceptions(!isHaltOnError);
        return updateHandler;
    }

    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }

    /**
     * Sets column values of the TableInfo from a MolRecord. The original
     * MolRecord is preserved.
     *
     * @param	tableInfo Information about the current table and the
     *		connected and not connected fields
     * @param	record Record to be imported from
     */
    private void setValues(TableInfo tableInfo, MolRecord record)
            throws Exception {

        // Clearing first keeps a field that the current record lacks from holding the value of the
        // previous record.
        tableInfo.clearValues();
        FieldInfo fieldInfo;

        for (Enumeration<FieldInfo> eInfo = tableInfo.elements();
                eInfo.hasMoreElements();) {

            fieldInfo = (FieldInfo) (eInfo.nextElement());
            // Skips unconnected and Chemical Terms based fields, and the ID field when the
            // database assigns IDs.
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased() &&
                    !(fieldInfo == tableInfo.getIdField() && autoIncImport)) {
                if (fieldInfo == tableInfo.getStructureField()) {
                    // structure field
                    String mol = record.getMolfile();
                    fieldInfo.setValue(mol, fieldInfo.getType());
                } else {
                    // other field
                    for (int i = 0; i < record.getFieldCount(); i++) {
                        // Linear search by the field's other name; the first match wins, and a
                        // missing field leaves the value cleared.
                        FieldData field = record.getField(i);
                        if (field.getName().equals(fieldInfo.getOtherName())) {
                            fieldInfo.setValue(field.getValue(),
                                    fieldInfo.getType());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares the UpdateHandler instance for insert/update, i.e.
     * sets the ID value for non-auto-incremented import and the values
     * of the additional columns.
     */
    private void setUpdateHandler(UpdateHandler uh, TableInfo tableInfo)
            throws UpdateHandlerException, SQLException,
            MolFormatException {
        // non-auto-increment import: the ID is taken from the ID field
        if (!autoIncImport) {
            // The ID value may be an Integer or another object; a ClassCastException falls back to
            // parsing its text, so a String "42" gives ID 42, and non-numeric text throws
            // NumberFormatException.
            try {
                FieldInfo idField = tableInfo.getIdField();
                Integer id = (Integer)idField.getValue();
                uh.setID(id);
            } catch (ClassCastException e) {
                FieldInfo idField = tableInfo.getIdField();
                uh.setID(Integer.parseInt(idField.getValue().toString()));
            }
        }
        // Column indexes are 1-based and follow the order of additionalColumns, matching the name
        // list given to the UpdateHandler constructor.
        for (int i = 0; i < additionalColumns.size(); i++) {
            FieldInfo fieldInfo = additionalColumns.get(i);
            uh.setValueForAdditionalColumn(
                    i + 1, fieldInfo.getValue(), fieldInfo.getType());
        }
    }

    /**
     * Example: connected, non-reserved fields Name and MW give additionalFields "NAME,MW" and
     * additionalColumns [Name, MW]; reserved names, unconnected fields and Chemical Terms fields
     * are left out.
     */
    private void initAdditionalColumnsAndFields() {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        additionalColumns = new ArrayList<FieldInfo>();
        for (int i = 0; i < tableInfo.size(); i++) {
            FieldInfo fieldInfo = tableInfo.fieldAt(i);
            String fieldName = fieldInfo.getName().toUpperCase();
            if (FieldInfo.isReservedColumnName(fieldName)) {
                continue;
            }
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()) {
                if (first) {
                    first = false;
                } else {
                    (sb).append(",");
                }
                (sb).append(fieldName);
                additionalColumns.add(fieldInfo);
            }
        }
        additionalFields = sb.toString();
    }

    /**
     * Returns the number of molecules inserted. count limits how many results are taken (-1 for no
     * limit). Per-molecule errors either abort the import (isHaltAtError) or are printed and
     * skipped.
     */
    public int importFile(ConnectionHandler conh, String tableName,
                          InputProducer molSource, ProgressWriter pw,
                          TableInfo tableInfo,
                          boolean isHaltAtError,
                          boolean areDuplicateStructuresAllowed,
                          boolean setChiralFlag,
                          boolean allowEmptyStructures,
                          boolean printDuplicates,
                          boolean printNonDuplicates,
                          PrintStream os,
                          FileInfo fileInfo,
                          boolean doNotImport,
                          boolean storeDuplicates,
                          boolean storeImported,
                          String nameField,
                          int count) throws Exception {

        this.conh = conh;
        this.tableName = tableName;
        this.molSource = molSource;
        this.progressWriter = pw;
        this.tableInfo = tableInfo;
        long timingStart = 0, timingStop = 0;
        if (timing) {
            totalDbTime = 0;
        }

        // Must be decided before any UpdateHandler is created, because createUpdateHandler and
        // setValues read it.
        autoIncImport = tableInfo.getIdField().isAutoIncremented();
        progressWriter.setNote(notePrefix);
        // Batching has no effect while autocommit is on, so this only logs a warning and
        // continues.
        if (commitInterval > 1 && conh.getConnection().getAutoCommit()) {
            if (log.isWarnEnabled()) {
                log.warn("commitInterval=" + commitInterval + ", " +
                        "but autocommit is on");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("commitInterval=" + commitInterval + ", autoCommit=" +
                    conh.getConnection().getAutoCommit());
        }
        String outFormat;
        MolExporter exporter = null;
        // The exporter is created only when molecules are to be printed, using the input file's
        // format or "mrv" if none is known.
        if (printDuplicates || printNonDuplicates) {
            outFormat = fileInfo.getFormatString();
            if (outFormat == null) {
                outFormat = "mrv";
            }
            // SMILES output gets ":T" followed by the field names separated by ":"; fields [NAME,
            // MW] with "smiles" give "smiles:TNAME:MW".
            if (outFormat.startsWith("smiles") || outFormat.startsWith("cxsmiles")) {
                outFormat = outFormat + ":T";
                Vector fields = fileInfo.fieldNames;
                for (int x = 0; x < fields.size(); x++) {
                    if (x > 0) {
                        outFormat += ":";
                    }
                    outFormat += fields.get(x);
                }
            }
            exporter = new MolExporter(os, outFormat);
        }
        // Must run before createUpdateHandler, whose constructor takes the additionalFields column
        // list.
        initAdditionalColumnsAndFields();
        // Read once; the commit decision in the loop uses this value, not the current connection
        // state.
        boolean autoCommit = conh.getConnection().getAutoCommit();
        UpdateHandler uh = createUpdateHandler(isHaltAtError);
        try {
            uh.setSetChiralFlag(setChiralFlag);
            // Duplicate filtering is also turned on when printing is requested, because the split
            // between duplicates and non-duplicates depends on it.
            if (!areDuplicateStructuresAllowed || printDuplicates || printNonDuplicates) {
                uh.setDuplicateFiltering(1);
            }
            if (doNotImport) {
                uh.setImportDisabled(true);
            }
            if (nameField != null) {
                uh.setStructureNameField(nameField);
            }
            duplicateIDs = new ArrayList<Integer>();
            importedIDs = new IntArray();
            ConcurrentProcessor wup = createWorkUnitProcessor(isHaltAtError);
            try {
                orderedProcessor.set(wup);
                wup.start();
                while (!isCanceled() && wup.hasNext()) {
                    try {
                        // With count 5 the loop stops once five results have been taken; -1 never
                        // stops it.
                        if (count != -1 && processed >= count) {
                            break;
                        }
                        // Incremented before the result is fetched, so messages name molecules by
                        // their 1-based position, including failed ones.
                        processed++;
                        UpdateHandler.RowData rd = (UpdateHandler.RowData) wup.getNext();
                        // A ProgressReporter does not get numeric progress here; it only receives
                        // the notes.
                        if (!(progressWriter instanceof ProgressReporter)) {
                            progressWriter.setProgress(processed);
                        }
                        // The note is refreshed for molecules 1 to 10 and then every tenth (20,
                        // 30, ...).
                        if (processed <= 10 || processed % 10 == 0) {
                            progressWriter.setNote(notePrefix + processed);
                        }
                        MolRecord record = rd.molRecord;
                        Molecule mol = rd.molecule;
                        if (nameField != null) {
                            rd.molName = mol.getName();
                        }
                        // Empty molecules are counted in empty and skipped before any column
                        // values are set or the database is touched.
                        if (!allowEmptyStructures && mol.getAtomCount() == 0) {
                            if (infoStream != null) {
                                infoStream.println("Structure " + processed +
                                                   " is " +
                                                   "an empty structure, skipped.");
                            }
                            ++empty;
                            continue;
                        }
                        // Order matters: setValues fills the TableInfo, setUpdateHandler reads
                        // from it, and setRowData supplies the parsed structure.
                        setValues(tableInfo, record);
                        setUpdateHandler(uh, tableInfo);
                        uh.setRowData(rd);
                        boolean cannotImport = false;
                        if (timing) {
                            timingStart = System.currentTimeMillis();
                        }
                        // A negative result marks a duplicate and holds the existing row's ID, so
                        // -17 means cd_id 17 already exists; otherwise it is the ID of the new
                        // row.
                        int dupID = uh.execute(storeImported);
                        if (timing) {
                            timingStop = System.currentTimeMillis();
                            totalDbTime += (timingStop - timingStart);
                        }
                        if (dupID < 0) {
                            dupID = -dupID;
                            duplicates++;
                            String errorString = "Structure " + processed +
                                                 " already exists" +
                                                 " (cd_id=" + dupID + ")";
                            if (storeDuplicates) {
                                duplicateIDs.add(new Integer(dupID));
                            }
                            cannotImport = true;
                            if (infoStream != null) {
                                infoStream.println(errorString);
                            }
                        } else {
                            if (storeImported) {
                                importedIDs.add(dupID);
                            }
                            imported++;
                        }
                        // With interval 100 and autocommit off, a commit follows whenever imported
                        // reaches a multiple of 100; the update logs are saved just before.
                        if (!autoCommit && imported % commitInterval == 0) {
                            uh.saveUpdateLogs();
                            conh.getConnection().commit();
                            if (log.isDebugEnabled()) {
                                log.debug("Committed at 'imported'=" + imported);
                            }
                        }
                        if ((printDuplicates && cannotImport) ||
                            (printNonDuplicates && !cannotImport)) {
                            // The molfile is parsed again and the MRecord's properties copied onto
                            // it, so the exported molecule carries the input's field values.
                            Molecule molToPrint = MolImporter.importMol(record.getMolfile());
                            MRecord mrec = record.getMRecord();
                            MPropertyContainer props = mrec.getPropertyContainer();
                            String[] keys = props.getKeys();
                            for (int x = 0; x < keys.length; x++) {
                                String key = keys[x];
                                Object value = props.getObject(key);
                                molToPrint.setPropertyObject(key, value);
                            }
                            exporter.write(molToPrint);
                        }
                    } catch (Throwable e) {
                        System.err.println("Error in molecule " + processed);
                        if (infoStream != null &&
                            infoStream != System.err) {
                            infoStream.println("Error in molecule " + processed);
                        }
                        if (isHaltAtError) {
                            e.printStackTrace();
                            if (infoStream != null &&
                                infoStream != System.err) {
                                e.printStackTrace(infoStream);
                            }
                            throw new TransferException(e.getMessage());
                        }
                        e.printStackTrace();
                    }
                }
                // Stops the worker threads when the loop ended because of cancellation.
                if (isCanceled()) {
                    wup.cancel();
                }
            } catch (Throwable throwable) {
                // Any failure leaving the loop, including the TransferException above, is wrapped
                // in a BeldetiaException.
                throw new BeldetiaException(throwable);
            } finally {
                try {
                    // Cleanup is given the largest possible wait; its failures are rethrown only
                    // in halt-on-error mode.
                    wup.cleanup(Long.MAX_VALUE);
                } catch (Throwable tbl) {
                    if (isHaltAtError) {
                        throw new ExecutionException(tbl);
                    }
                }
            }
        } finally {
            // Runs even after failures, so the exporter, the shared handler and the progress
            // writer are always closed.
            if (exporter != null) {
                exporter.close();
            }
            uh.close();

            progressWriter.close();
            if (log.isDebugEnabled()) {
                log.debug("processed=" + processed +
                        ", duplicates=" + duplicates +
                        ", imported=" + imported);
            }
        }
        return imported;
    }

    private ConcurrentProcessor createWorkUnitProcessor(
            final boolean isHaltOnError) throws Exception {
        // The processor calls this factory for each work unit it needs, and each one gets a fresh
        // UpdateHandler.
        WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
            public WorkUnit createWorkUnit() throws Exception {
                return new UpdateHandlerAdapter(createUpdateHandler(isHaltOnError));
            }
        };
        return ConcurrentProcessors.create(resultOrder, molSource, workUnitFactory);
    }

    public void cancel() {
        if (log.isDebugEnabled()) {
            // The new Exception is logged only to record the stack trace of the caller that
            // cancelled.
            log.debug("canceled at: ", new Exception());
        }
        cancelled = true;
    }

    /**
     * Gets the IDs of the duplicate structures (only collected if
     * storing of duplicates was requested in importFile()).
     * 
     * @return  IDs of duplicate molecules
     */
    public ArrayList<Integer> getDuplicateIDs() {
        // Null until the first importFile; each import replaces it with a new list.
        return duplicateIDs;
    }

    /**
     * Gets the primary keys of the imported structures (only collected if
     * storing of imported IDs was requested in importFile()).
     * 
     * @return  primary keys of imported molecules          
     */
    public IntArray getImportedIDs() {
        // Null until the first importFile; each import replaces it with a new array.
        return importedIDs;
    }

    /**
     * Gets the number of duplicate structures.
     */
    public int getDuplicates() {
        return duplicates;
    }

    /**
     * Gets the number of empty structures.
     */
    public int getEmpty() {
        return empty;
    }

    /**
     * Gets the number of processed molecules.
     */
    public int getProcessed() {
        return processed;
    }

    /**
     * Gets the number of imported molecules.
     */
    public int getImported() {
        return imported;
    }

    /**
     * Returns <I>true</I> if the importfile() function is cancelled,
     * returns <I>false</I> otherwise.
     */
     public boolean isCanceled() {
        // Cancellation can come from the progress writer or from cancel(). It uses progressWriter,
        // which importFile sets, so it needs an import to have begun.
        boolean retval = progressWriter.isCanceled() || cancelled;
        if (log.isDebugEnabled() && retval) {
            log.debug("progressWriter.isCancelled()=" + progressWriter.isCanceled() +
                ", this.cancelled=" + cancelled);
        }
        return retval;
    }

    /**
     * Sets the interval between commits during import.
     *
     * @throws IllegalArgumentException commit interval less than 1.
     */
    public void setCommitInterval(long commitInterval) {
        // Validation comes first, so an invalid value throws and leaves the previous interval in
        // place.
        checkCommitInterval(commitInterval);
        this.commitInterval = commitInterval;
    }

    /**
     * Throws IllegalArgumentException if the given commit interval is not
     * greater than zero.
     *
     * @param commitInterval commit interval
     * @throws IllegalArgumentException commit interval less than 1.
     */
    public static void checkCommitInterval(long commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException(
                    "Commit interval must be greater than zero");
        }
    }

    /**
     * Returns true if timing information collection is turned on.
     */
    public boolean isTiming() {
        return timing;
    }

    /**
     * Enables/disables the collection of timing information.
     */
    public void setTiming(boolean timing) {
        this.timing = timing;
    }

    /**
     * Returns the aggregated time of db operations (ms).
     */
    public long getTotalDbTime() {
        return totalDbTime;
    }

    /**
     * Returns the result order policy for import (0 or 1).
     */
    public int getResultOrder() {
        return resultOrder;
    }

    /**
     * Sets the result order constraint for structure import.
     *
     * @param rowOrderPolicy 0 or 1
     */
    public void setResultOrder(int rowOrderPolicy) {
        // Only 0 and 1 are accepted; any other value throws and keeps the current policy.
        switch (rowOrderPolicy) {
        case 0:
        case 1:
            this.resultOrder = rowOrderPolicy;
            break;
        default:
            throw new IllegalArgumentException(
                    "Row order policy: " + rowOrderPolicy);
        }
    }
}
