/*
 * Computes the chemical-term column values of every row of a structure table and writes them back
 * to the database. run() resolves the schema-qualified table name, looks up one expression per
 * requested column, reads the columns' SQL types, loads the row ids into memory, gets one
 * standardizer per worker and prepares one shared reader and one shared writer statement before
 * starting the workers. Each RegenThread pulls the next id through the synchronized
 * getNextMolData/getNextID pair, which advance the shared cursor pos. It then standardizes the
 * structure, evaluates every expression and stores the results through the synchronized updateRow.
 * Meanwhile createRunRegenThreads polls the shared counter for progress. Mode 1 writes into a
 * temporary table and flags the source rows as pre-calculated, while mode 2 only handles rows not
 * yet flagged and then records version properties.
 */
package beldetia.jchem.db;

import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntArray;
import beldetia.util.MolHandler;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Calculates the chemical term column values of a table.
 * 
 */
public class CTColumnRegenerator implements TableTypeConstants {
    private String tableName = null;
    private String origStructTableName;
    private String structColName;
    private boolean indexTable; // true if this is an index table

    /**
     * Resolved in run(); type 3 enables the Markush check in the workers and type 4 switches the
     * standardizers to query settings.
     */
    private int tableType = 0;

    /**
     * ctColumns, expressions and fieldTypes are parallel arrays indexed by column position, and
     * colCount is their common length; the prepared statements use the same order.
     */
    private String[] ctColumns = null;
    private String[] expressions = null;
    private int[] fieldTypes = null;
    private int colCount = 0;

    private ProgressWriter pw = null;
    private ConnectionHandler ch = null;
    private Connection con = null;

    private static final int DEFAULT_THREADS = 2;
    private int threadCount = DEFAULT_THREADS;
    private PreparedStatement readerStmt = null;
    private PreparedStatement updaterStmt = null;
    /**
     * Incremented by the workers under the pw lock and read by the polling loop to report
     * progress.
     */
    private volatile int counter = 0;
    /**
     * The id list is filled once by readIDValues before any worker starts; pos is the shared read
     * cursor and is only advanced inside getNextID.
     */
    private IntArray idList = null;
    private int pos;

    /**
     * 1 sends results into the temporary table and flags rows as pre-calculated, 2 restricts
     * processing to unflagged rows and writes version properties afterwards, any other value
     * updates the table in place.
     */
    private int regenMode = 0;
    
    /** true if there was an error in at least one of the threads */
    public boolean wasError = false;
 

    /**
     * Worker that owns its own standardizer and MolContext; error keeps the throwable that ended
     * the whole loop, canRun can stop it early, and isRunning is polled by createRunRegenThreads
     * and cleared in the finally block.
     */
    private class RegenThread extends Thread {
        public Throwable error = null;
        public volatile boolean canRun = true;
        public volatile boolean isRunning = false;
        public Standardizer standardizer = null;

        public void run() {
            try {
                MolContext molContext = new MolContext();
                MolData md = null;
                // SET IDENTITY_INSERT ON must be executed
                if (regenMode == 1
                		&& new DatabaseProperties(ch).dbmsType == 2) { //MSSQL
    	            // The INSERT built for mode 1 supplies cd_id explicitly, so on this DBMS type
    	            // the temporary table's identity column has to accept explicit values before
    	            // the first row is written.
    	            Statement stmt = ch.getConnection().createStatement();
    	            String sql = "SET IDENTITY_INSERT " + PreRegeneration.getTempTableName(tableName) + " ON";
    	            stmt.execute(sql);
    	            stmt.close();
	            }
                
                // The loop ends once the shared ids are used up or the progress writer is
                // cancelled, because getNextMolData then returns null.
                while (canRun && (md = getNextMolData()) != null) {
                    try {
                        Object[] values = new Object[colCount];

                        Molecule mol = new MolHandler(md.molString).getMolecule();
                        // Only tables of type 3 are checked for Markush structures; those are
                        // aromatized with MarkushAromata instead of going through the table's
                        // standardizer.
                        boolean isMarkush = tableType == 3 &&
                            Supergraph.isMarkushMolecule(mol);
                        if (isMarkush) {
                            final MarkushAromata ma = new MarkushAromata();
                            ma.aromatize(mol);
                        } else {
                            standardizer.standardize(mol);
                        }
                        molContext.setMolecule(mol);
                        for (int x = 0; x < colCount; x++) {
                            // Each expression has its own handler, so a failing term leaves only
                            // its slot null, which updateRow stores as SQL NULL, while the other
                            // columns of the row are still written.
                            try {
                                String expression = expressions[x];
                                ChemJEP chemJep =
                                    ChemJepCacheMolContext.getCreateChemJep(expression);
                                values[x] = UpdateHandler.checkChemTermColValue(
                                        chemJep.evaluate(molContext));
                                // The evaluator is handed back to the cache only after a
                                // successful evaluation.
                                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                            } catch (Throwable e) {
                                String msg = "Error at molecule with cd_id: " + md.id;
                                pw.log(0, msg, e);
                                wasError = true;
                            }
                        }

                        updateRow(md.id, values);
                    } catch (Throwable e) {
                        String msg = "Error at molecule with cd_id: " + md.id;
                        pw.log(0, msg, e);
                        wasError = true;
                    }
                    // volatile does not make ++ atomic, so every worker increments under the same
                    // monitor; the counter advances even for molecules that failed.
                    synchronized (pw) {
                        counter++;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                this.error = e;
                wasError = true;
            } finally {
                this.canRun = false;
                this.isRunning = false;
            }
        }
    }

    private class MolData {
        public int id = 0;
        public byte[] molString = null;
    }


    /**
     * Synchronized because all workers share one prepared statement. Parameters 1..colCount take
     * the values in ctColumns order, and parameter colCount+1 takes the id. With two columns, for
     * example, slots 1 and 2 are values and slot 3 is cd_id, which matches both the UPDATE and the
     * INSERT form.
     */
    private synchronized void updateRow(int id, Object[] values) throws SQLException {
        for (int x = 0; x < colCount; x++) {
            Object value = values[x];
            if (value == null) {
                // Null values need the column's SQL type read by getCTFieldTypes.
                updaterStmt.setNull(x + 1, fieldTypes[x]);
            } else {
                updaterStmt.setObject(x + 1, value);
            }
        }
        updaterStmt.setInt(colCount + 1, id);

        updaterStmt.execute();
        
        // Marks the source row so that a later mode 2 run skips it.
        if (regenMode == 1) {
            UpdateHandler.setPreCalculated(ch, tableName, id, true);
        }
    }

    /**
     * Synchronized because the reader statement is shared. Ids whose row is gone or whose
     * structure is null are skipped, and null is returned once the list is exhausted or the
     * progress writer is cancelled.
     */
    private synchronized MolData getNextMolData() throws SQLException {
        MolData result = null;
        int id = -1;
        while (!pw.isCanceled() && (id = getNextID()) != -1) {
            byte[] molfile = null;

            // reading data
            readerStmt.setInt(1, id);
            ResultSet rs = readerStmt.executeQuery();
            try {
                if (rs.next()) {
                    molfile = DatabaseTools.readBytes(rs, 1);
                }
            } finally {
                rs.close();
            }
            
            if (molfile != null) {
                result = new MolData();
                result.molString = molfile;
                result.id = id;
                return result;
            }
        }
        return result;
    }


    /**
     * Returns -1 when the cursor has passed the last id; each id is handed out once.
     */
    private synchronized int getNextID() {
        if (pos >= idList.size()) {
            return -1;
        }
        return idList.get(pos++);
    }    
    
    
    /**
     * The thread count starts at the number of available processors, which is replaced by the
     * argument when it is positive. If that lookup throws NoSuchMethodError, the default of 2
     * stays. Tables that still need a structural upgrade are rejected before any state is stored.
     */
    public CTColumnRegenerator(ConnectionHandler ch, String tableName, String[] ctColumns,
                               ProgressWriter pw, int threadCount) throws SQLException,
                                       RecalculationException {
        try {
            this.threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError ex) {

        }
        final Updater upd = new Updater(ch);
        if (upd.isUpdateNeededForTable(tableName)) {
            throw new RecalculationException("Table '"
                    + tableName
                    + "' needs an important structural change in the database. "
                    + "Use 'jcman u' in command line, or JCman GUI to upgrade your JChem.");
        }
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.pw = pw;
        if (threadCount > 0) {
            this.threadCount = threadCount;
        }
        this.ch = ch;
        this.con = ch.getConnection();
    }


    public CTColumnRegenerator(ConnectionHandler ch, String tableName, String[] ctColumns,
    		ProgressWriter pw, int threadCount, int regenerationMode) throws SQLException,
    		RecalculationException {
    	// Delegates all setup, then selects the regeneration mode described at regenMode.
    	this(ch, tableName, ctColumns, pw, threadCount);
    	this.regenMode = regenerationMode;
    }
    
    /**
     * Constructor for index tables.
     *
     * @param origStructTableName the table holding the original structures
     * @param structColName the structure column of that table
     */
    public CTColumnRegenerator(ConnectionHandler ch, String tableName, String[] ctColumns,
                               ProgressWriter pw, int threadCount,
                               String origStructTableName, String structColName)
            throws SQLException, RecalculationException {
        // Marks the table as an index table, so createStatements reads structures from
        // origStructTableName joined on ROWID = rid.
        this(ch, tableName, ctColumns, pw, threadCount);
        this.origStructTableName = origStructTableName;
        this.structColName = structColName;
        this.indexTable = true;
    }

    public void run()
            throws SQLException, PropertyNotSetException {
        final DatabaseProperties dbProps = new DatabaseProperties(ch, indexTable);
        
        if (regenMode == 1) {
            final PreRegeneration pr = new PreRegeneration(ch);
            // remove a leftover temporary table, if any
            try {
                // Failures are ignored because there may be no leftover table to drop.
                pr.removeTempTable(tableName);
            } catch (Exception ignore) { }         
        	// create the temporary table that can hold pre-calculated values
            pr.createTempTable(tableName, 1);
            // reset the cd_pre_calculated fields 
            UpdateHandler.resetPreCalculatedValues(ch, tableName);           
        }

        // Cleared per run so the flag reflects only this pass.
        wasError = false;
        
        final Connection con = ch.getConnection();
        // The schema-qualified name replaces the given one and is used in all later SQL and
        // property keys.
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        tableType = dbProps.getTableType(tableName);
        colCount = ctColumns.length;
        expressions = new String[colCount];
        for (int x = 0; x < colCount; x++) {
            expressions[x] = dbProps.getChemTermForColumn(tableName, ctColumns[x]);
            // Every requested column must have a chemical term configured, otherwise nothing is
            // processed.
            if (expressions[x] == null) {
                throw new IllegalArgumentException("No chemical terms configured for "
                                                   + ctColumns[x]);
            }
        }
        getCTFieldTypes();

        // With a progress writer given, its maximum becomes the table's row count; otherwise a
        // stand-alone writer is created so that later calls need no null checks.
        if (pw != null) {
            int rowCount = DBUtil.getRowCount(con, tableName);
            pw.setMaximum(rowCount);
        } else {
            pw = new ProgressWriter("", 0L, 1L);
        }

        // Ids have to be loaded before the workers start, since getNextID reads idList without
        // checking for null.
        readIDValues();

        Standardizer[] standardizers = null;

        try {
            // One standardizer per thread; createRunRegenThreads indexes this array up to
            // threadCount - 1.
            standardizers = TableInfo.getStandardizers(ch, tableName, indexTable, threadCount);
        } catch (StandardizerException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // For table type 4, each standardizer switches to its "query" group and marks the
        // "removeexplicith" task inactive.
        if (tableType == 4) {
            for (int x=0; x<standardizers.length; x++) {
                standardizers[x].setActiveGroup("query");
                try {
                    standardizers[x].setInactiveTasks("removeexplicith");
                } catch (StandardizerException e) {
                    throw new RuntimeException(e);
                }
            }			
        }
        createStatements();
        // The finally blocks write the mode-specific properties even when the workers failed, and
        // their nesting lets each statement close run even if an earlier step throws.
        try {
        	createRunRegenThreads(standardizers);
        } finally {
            try {
                if (regenMode == 2) {
                    dbProps.setProperty("table." + tableName + ".version", "" +
                            RegenerationChecker.deduceTableVersion(tableName, dbProps));

                    dbProps.setProperty("table." + tableName + ".JChemVersion", "" +
                            VersionInfo.JCHEM_VERSION);
                    TableInfo.resetTableValidityTimestamp(dbProps, tableName, false);

                } else if (regenMode == 1) {
                    dbProps.setProperty("table." +  tableName + "." + "preregen.status", "1");
                }
            } finally {
                try {
                    if (readerStmt != null) {
                        readerStmt.close();
                    }
                } finally {
                    if (updaterStmt != null) {
                        updaterStmt.close();
                    }
                }
        	}
        }
    }

    
    /**
     * Builds SELECT of the chemical-term columns with WHERE cd_id=0; the rows are never read, only
     * the metadata, whose column types fill fieldTypes for setNull.
     */
    private void getCTFieldTypes() throws SQLException {
        Statement stmt = con.createStatement();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int x = 0; x < colCount; x++) {
            if (x > 0) {
                sql.append(",");
            }
            sql.append(ctColumns[x]);
        }
        sql.append(" FROM ");
        sql.append(tableName);
        sql.append(" WHERE cd_id=0");

        ResultSet rs = stmt.executeQuery(sql.toString());
        ResultSetMetaData rmd = rs.getMetaData();
        fieldTypes = new int[colCount];
        for (int i = 0; i < colCount; i++) {
            fieldTypes[i] = rmd.getColumnType(i + 1);
        }
        rs.close();
        stmt.close();
    }


    private void createStatements()
            throws SQLException {
        // The index-table reader joins the original table on ROWID = rid and fetches its structure
        // column for the given cd_id.
        if (indexTable) {
            String sql = "SELECT " + origStructTableName + "." + structColName +
                " FROM " + origStructTableName + ", " + tableName + 
                " where " + origStructTableName + ".ROWID = " + tableName + ".rid AND " + 
                tableName + ".cd_id = ?";
        	this.readerStmt = con.prepareStatement(sql);
        } else {        	
            final String fieldName = "cd_structure";
            String sql = "SELECT " + fieldName + " FROM " + tableName + " where cd_id = ?";
            this.readerStmt = con.prepareStatement(sql);
        }

        // Mode 1 builds INSERT INTO the temp table with the columns in ctColumns order and cd_id
        // last; for columns a, b this gives (a,b,cd_id) VALUES (?,?,?). Otherwise it builds UPDATE
        // ... SET a=?, b=? where cd_id = ?.
        try {
        	String sql = "";
        	if (regenMode == 1) {
        		sql = "INSERT INTO " + PreRegeneration.getTempTableName(tableName) + "(";
        		String values = "";
        		for (String ctCol : this.ctColumns) {
        			sql += ctCol + ",";
        			values += "?,";
        		}
        		sql += "cd_id" + ") VALUES (" + values +
        		"?)"; // the id is everytime present in the temp table!
        	} else {
        		sql = "UPDATE " + tableName + " SET ";
        		for (int x = 0; x < colCount; x++) {
        			if (x > 0) {
        				sql += ", ";
        			}
        			sql += ctColumns[x] + "=?";
        		}
        		sql += " where " + "cd_id" + " = ?";
        	}
            this.updaterStmt = con.prepareStatement(sql);
        } catch (Throwable tbl) {
        	tbl.printStackTrace();
            try {
                readerStmt.close();
                readerStmt = null;
            } finally {
                if (updaterStmt != null) {
                    updaterStmt.close();
                    updaterStmt = null;
                }
            }
            throw new RuntimeException(tbl);
        }
    }

    
    /**
     * @param standardizers can't be null
     */
    private void createRunRegenThreads(Standardizer[] standardizers) {
        // isRunning is set before start() so that the poll loop cannot see a thread that has not
        // yet run as finished.
        RegenThread[] regenThreads = new RegenThread[threadCount];
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x] = new RegenThread();
            regenThreads[x].standardizer = standardizers[x];
        }
        for (int x = 0; x < threadCount; x++) {
            regenThreads[x].isRunning = true;
            regenThreads[x].start();
        }

        Throwable firstError = null;
        String notePrefix = "Molecule count: ";
        while (true) {
            boolean finished = true;
            // A pass stops at the first running thread, so errors are collected in the final pass,
            // when every thread has stopped; the first one in thread order is rethrown.
            for (int x = 0; x < threadCount; x++) {
                if (regenThreads[x].isRunning) {
                    finished = false;
                    break;
                }
                if (regenThreads[x].error != null && firstError == null) {
                    firstError = regenThreads[x].error;
                }
            }
            if (finished) {
                if (firstError != null) {
                    throw new RuntimeException(firstError);
                }
                // After a complete, uncancelled run, the JChem version and ctVersion properties
                // are written and the validity timestamp is reset; SQL failures here are only
                // printed.
                if (!pw.isCanceled()) {
                    try {
                            final DatabaseProperties dbProp = new DatabaseProperties(ch);
                            dbProp.setProperty("table." + tableName +
                                          "." + "JChemVersion",
                                          "" +
                                          VersionInfo.JCHEM_VERSION);

                            dbProp.setProperty("table." + tableName +
                                          "." + "ctVersion",
                                          "" +
                                          RegenerationChecker.deduceTableVersion(tableName,
                                                  dbProp, 1));
                            TableInfo.resetTableValidityTimestamp(dbProp, tableName, false);

                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                    }
                }
                return;
            }
            try {
                // The progress and note are refreshed from counter every 100 ms until every worker
                // stops.
                pw.setProgress(counter);
                pw.setNote(notePrefix + counter);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads all ids into memory in one query; in mode 2 only rows whose cd_pre_calculated is 0 are
     * taken.
     */
    private void readIDValues()
            throws SQLException {
        String sql = "SELECT cd_id FROM " + tableName;
        if (regenMode == 2) {
        	// the molecules will be regenerated from the base table, if not yet regenerated!
            sql += " WHERE cd_pre_calculated = 0";
        }
        ResultSet rs = null;
        Statement stmt = con.createStatement();
        try {
            rs = stmt.executeQuery(sql);
            this.idList = new IntArray();
            while (rs.next()) {
                idList.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
    }

}
