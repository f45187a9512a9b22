/*
 * Keeps an in-memory copy of one structure table's fingerprint columns and (usually compressed)
 * structure strings, packed into fixed-size int blocks, with parallel per-row arrays that record
 * each row's id, block, offset, string length, ring flag and optional Markush bytes. loadIfNeeded
 * is the entry point: it runs periodic registration and cleanup, then calls
 * load(ConnectionHandler), which either reloads everything or applies the change entries that the
 * table's log table holds for this cache. After every successful load the rows are sorted by cd_id
 * so that find can binary search them. getScreened and getScreenedReaction test candidate rows
 * against a query fingerprint and hand the approved (id, index) pairs to a blocking queue. Row
 * slots whose cd_id is -1 are invalid and are skipped by the screening and id-listing methods.
 */
package beldetia.jchem.db;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.SmilesCompressor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Every per-row array is owned by this class, grows together in ensureCapacity and is reordered
 * together in swap, so a row index stays valid across all of them until the next sort or reset.
 */
public final class StructureCache {
    private static final Logger logger = Logger.getLogger(StructureCache.class.getName());

    /**
     * Searcher objects registered against this cache; addSearcher and removeSearcher lock on the
     * list itself.
     */
    volatile ArrayList searchers = new ArrayList();

    /**
     * Number of ints in one block of data. addStructure starts a new block whenever a whole
     * fingerprint would not fit, so a row's fingerprint never crosses a block boundary, although
     * its structure string may.
     */
    private static final int BLOCK_SIZE = 32768;
    /**
     * Starting length of every per-row array after resetCache; ensureCapacity grows them from
     * there.
     */
    int initialCapacity;
    /**
     * Each entry is an int[BLOCK_SIZE]; the outer array is grown by addBlock, and only blocks up
     * to index block are allocated.
     */
    private int[][] data = null; //array to store fingerprints and SMILES strings
    /**
     * A value of -1 marks a slot whose row was deleted or superseded; after load the array is
     * sorted ascending, which find depends on.
     */
    private int[] cd_id; // cd_id of the molecule
    /**
     * True when the row's cd_flags contain 'r' or 'm'; screening then compares against the
     * fp_noRing query and never requires exact equality.
     */
    private boolean[] noRingInfoInFP;
    /**
     * Allocated only for Markush tables; holds the cd_markush bytes as read, which
     * getMarkushStringInBytes gunzips on demand.
     */
    private byte[][] markushColumn;
    private int[] blockIndex; // index of the block in the data array
    /**
     * Fits in a short because addStructure only stores a position for which pos + fpColumnCount is
     * below 32768.
     */
    private short[] positionInBlock; // position of the molecule within a block
    /**
     * Zero means the row has no structure string; addStructure throws rather than store a length
     * above Short.MAX_VALUE.
     */
    private short[] smilesLength; // length of the compressed smiles
    /**
     * Counts invalid slots too, so it is the number of used slots rather than the number of live
     * molecules.
     */
    private int rowCount = 0; // number of rows loaded in this cache

    /**
     * Set to -1 by the constructor and only read back by getUpdateCounter in this class.
     */
    long updateCounter;
    /**
     * Number of int fingerprint columns per row, read as cd_fp1 to cd_fpN; the constructor derives
     * it from table properties when 0 is passed.
     */
    int fpColumnCount;
    /**
     * Ints in the hashed chemical part of the fingerprint; set only when the constructor derives
     * the column count, and used by reaction screening to split the fingerprint.
     */
    int cfpColumnCount;
    String tableName = null;
    String logTableName = null;
    /**
     * Key of this cache in cachePool.cacheHash; loadIfNeeded removes that entry when a load fails.
     */
    String cacheHashKey = null;
    ConnectionHandler conh = null;
    Connection con = null;
    /**
     * Turned off for query tables, whose SMARTS strings are then stored and returned as raw bytes.
     */
    private boolean compressSmiles = true;
    private SmilesCompressor smilesCompressor = null;
    private boolean loaded = false;
    private DatabaseProperties dbProp = null;
    /**
     * Number of slots set to -1 since the last resetCache; load(ConnectionHandler) compares it
     * with rowCount to decide between a full reload and an incremental one.
     */
    private int invalidRows = 0;
    /**
     * DBMS type code from DatabaseOptions, fixed at construction; load(IntVector) branches on
     * codes 3, 7 and 8.
     */
    private int rdbms;
    private CachePool cachePool;
    /**
     * Status values are bit flags that the load methods OR together; callers test them with a
     * mask, as in (status & STATUS_UNSUCCESFUL) > 0.
     */
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_UPDATED = 2;
    public static final int STATUS_UNSUCCESFUL = 4;
    public static final int STATUS_OUT_OF_MEMORY = 8;
    /**
     * Updated to the current time on every loadIfNeeded call.
     */
    long lastSearch = Long.MAX_VALUE;
    String timeStamp = null;
    boolean reactionTable = false;
    boolean markushTable = false;
    boolean queryTable = false;
    public static final int QUERY_TABLE_ENUMERATION_LIMIT = 500;
    /**
     * A one-character string holding character code 30.
     */
    public static final String SMARTS_SEPARATOR = new Character((char) 30).toString();

    /**
     * Log table rows whose cache_id equals this value are changes this cache has not applied yet;
     * isValid reports false while any exist.
     */
    private String cacheID = null;
    private boolean isRegistered = false;
    /**
     * Starts at 0, so the first loadIfNeeded call always runs cache administration; only
     * tryRegistration and updateCacheRegistration advance it.
     */
    private long registrationTime = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; registrations older than this and not protected are
     * removed by deleteExpiredCacheRegistrationsAndLogs.
     */
    private static final long cacheRegistrationTimeout = 24*60*60*1000L; //24 hours
    /**
     * 60 * 60 * 1000 = 3,600,000 ms between administration runs in loadIfNeeded.
     */
    private static final long cacheAdministrationTimeout = 60*60*1000L; //1 hour
    /**
     * Re-read on every loadIfNeeded; when true, no registration is made and no log-based updates
     * are applied.
     */
    private boolean readOnlyDatabase = false;
    /**
     * Always below BLOCK_SIZE after addData returns; addData and addStructure move to a new block
     * when it reaches the limit.
     */
    int pos; // next free position in the current block
    int block; // index of the current block
    private static final boolean ASCENDING = true;

    /**
     * Reads table metadata and fingerprint layout but does not load any rows; the first
     * loadIfNeeded call does that.
     */
    StructureCache(ConnectionHandler conh, String tableName, String cacheHashKey, int columnsToCache, int initialCapacity,
                                            boolean indexTable, CachePool cachePool, String timeStamp) throws SQLException, DatabaseSearchException {
        this.initialCapacity = initialCapacity;
        this.cachePool = cachePool;
        this.timeStamp = timeStamp;
        cacheID = CacheRegistrationUtil.getCacheID();

        // dbProp must exist before setConnection, because setConnection hands the connection
        // handler to it.
        dbProp = new DatabaseProperties(conh, indexTable);
        setConnection(conh);
        if (compressSmiles) {
            smilesCompressor = new SmilesCompressor();
        }
        // Nothing else in this class changes this value.
        updateCounter = -1;
        fpColumnCount = columnsToCache;
        // A column count of 0 asks for the layout to be read from the table's property records:
        // the hashed part comes first, then the structural key columns.
        if (fpColumnCount == 0)  {
            // get fingerprint information from JChemProperties table
            int numberOfBits = 0;
            // if an index table is requested use index table properties
            numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
            // Integer.MIN_VALUE is the value FingerprintHandler returns here when no bit count is
            // recorded for the table.
            if (numberOfBits == Integer.MIN_VALUE) {
		        throw new DatabaseSearchException("No fingerprint information for " + tableName+"\n" +
                       " Run \"jcman -t\" or check the JChemProperties table for structure tables");
            }
            cfpColumnCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
            // cfpColumnCount keeps only the hashed part, which reaction screening needs in order
            // to split the stored fingerprint.
            fpColumnCount = cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);

        }

        this.tableName = tableName;
        this.cacheHashKey = cacheHashKey;
        logTableName = TableInfo.getLogTableName(this.tableName);

        // Uses the connection set up by setConnection above.
        rdbms = DatabaseOptions.getDBMSType(con);

        // Code 1 makes this a reaction table, 3 a Markush table and 4 a query table; any other
        // code leaves all three flags false.
        int tableType = dbProp.getTableType(tableName);
        reactionTable = (tableType == 1);
        markushTable = (tableType == 3);
        queryTable = (tableType == 4);
        // Query tables keep SMARTS in cd_smarts, and those strings are stored without compression.
        if (queryTable) {
            compressSmiles = false;
        }
    }

    public void addSearcher(Object searcher) {
        synchronized (searchers) {
            searchers.add(searcher);
        }
    }

    public void removeSearcher(Object searcher) {
        synchronized (searchers) {
            searchers.remove(searcher);
        }
    }

    /**
     * Builds SELECT [cd_id,]cd_fp1..cd_fpN,cd_smiles or cd_smarts,cd_flags[,cd_markush] FROM the
     * table. For example, with two fingerprint columns, an id and no Markush column it gives
     * SELECT cd_id,cd_fp1,cd_fp2,cd_smiles,cd_flags FROM T. With the id, the string is column N+2,
     * the flags N+3 and the Markush bytes N+4; without the id every position drops by one, which
     * loadHSQLDBList relies on.
     */
    private String getQueryString(boolean idNeeded) {
        StringBuffer sb = new StringBuffer("SELECT ");
        if (idNeeded) {
            sb.append("cd_id");
            sb.append(",");
        }
        for (int i = 0; i < fpColumnCount; i++) {
            sb.append("cd_fp");
            sb.append(i + 1);
            sb.append(",");
        }
        if (queryTable) {
            sb.append("cd_smarts");
        } else {
            sb.append("cd_smiles");
        }
        sb.append(",");
        sb.append("cd_flags");
        if (markushTable) {
            sb.append(",");
            sb.append("cd_markush");
        }
        sb.append(" FROM ");
        sb.append(tableName);
        return sb.toString();
    }

    /**
     * Decides between a full reload and an incremental update from the log table, applies it, then
     * sorts rows by cd_id. Returns OR'ed STATUS_* flags. On failure it returns early without
     * sorting and leaves loaded unchanged.
     */
    private synchronized int load(ConnectionHandler conh) throws SQLException {
        int status = 0;
        setConnection(conh);

        // A full load is needed on first use, or on a writable database where this cache is not
        // registered, because then the log table cannot be trusted to hold all its changes.
        if (!loaded  || (!isRegistered && !readOnlyDatabase)) { //needs full load
            ArrayList<String> al = new ArrayList<String>();
            al.add(cacheID);
            Vector<String> table = new Vector<String>(1,0);
            table.add(tableName);
            // Removes this cache's pending log entries for this table, since the full reload
            // replaces everything they describe.
            removeLogsForExpiredCaches(conh, al, table);

            status |= STATUS_LOADED;
            status |= load((IntVector) null);
        } else if(!readOnlyDatabase) { // needs information from log table
            status |= STATUS_UPDATED;
            IntVector updates = new IntVector();
            IntVector inserts = new IntVector();
            IntVector deletes = new IntVector();

            boolean loadByComparingIDList = false;
            boolean loadAll = false;

            // Log rows are first retagged with a fresh random marker. Only the rows tagged now are
            // read and later deleted, and entries written afterwards keep cacheID and are handled
            // by the next load.
            String cacheMarker = CacheRegistrationUtil.generateRandomID();
            markLogRecords(logTableName, cacheID, cacheMarker, conh);

            String sql = "SELECT update_info FROM " + logTableName +
                         " WHERE " + "cache_id" + "='" + cacheMarker + "'";

            PreparedStatement pstmt = con.prepareStatement(sql);
            ResultSet rs = null;
            rs = pstmt.executeQuery();
            // Log entries are either null or "Updates" (reload everything, stop reading),
            // "Update:<id>", "Insert:<id>;<id>;...", "Deleted:<id>", or "Inserts" / "Deletes"
            // (compare the id lists). For example, "Insert:12;15" queues ids 12 and 15. Any other
            // text is ignored, and a malformed number throws NumberFormatException.
            while (rs.next()) {
                String change = rs.getString(1);
                if (change == null || change.equals("Updates")) {
                    loadAll = true;
                    break;
                } else if (change.startsWith("Update:")) {
                    String num = change.substring("Update:".length());
                    updates.addElement(Integer.parseInt(num));
                    continue;
                } else if (change.startsWith("Insert:")) {
                    String ids = change.substring("Insert:".length());
                    String nums[] = ids.split(";");
                    for (int i = 0; i < nums.length; i++) {
                        inserts.addElement(Integer.parseInt(nums[i]));
                    }
                    continue;
                } else if (change.startsWith("Deleted:")) {
                    String num = change.substring("Deleted:".length());
                    deletes.addElement(Integer.parseInt(num));
                    continue;
                } else if (change.equals("Inserts") || change.equals("Deletes")) {
                    loadByComparingIDList = true;
                    continue;
                }
            }
            rs.close();
            pstmt.close();
            // load(null) resets the arrays, so a full reload also clears invalidRows.
            if (loadAll) {
                status |= load((IntVector) null);
                status |= STATUS_LOADED;
            } else {
                IntVector idList;
                // Updated ids are excluded from the missing-id list because they are loaded
                // separately below.
                if (loadByComparingIDList) {
                    idList = getMissingIDsAndMarkDeleted(updates);
                    status |= load(idList);
                } else {
                    // In the plain log case, deleted ids are invalidated and the listed inserts
                    // are appended as new rows.
                    markAsInvalid(deletes);
                    status |= load(inserts);
                }
                // Stops before touching updates or deleting the marked log rows when appending ran
                // out of memory.
                if ((status & STATUS_UNSUCCESFUL) > 0) {
                    return status;
                }
                // An updated row is handled as an invalidation of its old slot followed by
                // appending a fresh copy.
                markAsInvalid(updates);
                // Reloads everything once more than 10% of the slots are dead. For example, 5,000
                // invalid rows out of 40,000 gives 0.125 and a full reload, while 3,000 out of
                // 40,000 gives 0.075 and the updates are appended. If rowCount is 0, 0/0 is NaN,
                // which compares false.
                if (((double) invalidRows) / rowCount > 0.1) {
                    status |= load((IntVector) null);
                    status |= STATUS_LOADED;
                } else {
                    status |= load(updates);
                }
            }
            // The marked log rows are deleted only after their changes have been applied.
            deleteMarkedLogRecords(logTableName, cacheMarker, conh);
        }

        if ((status & STATUS_UNSUCCESFUL) > 0) {
            return status;
        }
        // Appended rows sit at the end in arbitrary order; sorting restores the ascending cd_id
        // order that find needs.
        qsort();
        loaded = true;
        return status;
    }

    /**
     * Sets the slot of each listed id that find locates to -1 and counts it; ids not in the cache
     * are ignored.
     */
    private void markAsInvalid(IntVector idList) {
        for (int x = 0; x < idList.size(); x++) {
            int idx = find(idList.elementAt(x));
            if (idx != -1) {
                cd_id[idx] = -1;
                invalidRows++;
            }
        }
    }

    /**
     * Called at the start of load and isValid, so con and dbProp always use the handler passed to
     * the latest call.
     */
    private void setConnection(ConnectionHandler conh) {
        this.conh = conh;
        con = this.conh.getConnection();
        dbProp.setConnectionHandler(conh);
    }

    /**
     * Reads every cd_id in the table. Ids the cache lacks, and that are not in exclude, are
     * returned for loading; every cached slot whose id is no longer in the table is set to -1.
     * exclude is sorted in place so indexOfWithBinarySearch can use it.
     */
    private IntVector getMissingIDsAndMarkDeleted(IntVector exclude) throws SQLException {
        IntVector newList = new IntVector();
        // Sized to the array capacity, but only the first rowCount entries are checked.
        boolean found[] = new boolean[cd_id.length];
        Statement stmt = con.createStatement();
        DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
        exclude.sort();
        String sql = "SELECT cd_id FROM " + tableName;
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            int id = rs.getInt(1);
            int idx = find(id);
            if (idx == -1) {
                if (exclude.indexOfWithBinarySearch(id) == -1) {
                    newList.addElement(id);
                }
            } else {
                found[idx] = true;
            }
        }
        rs.close();
        stmt.close();
        // mark deleted rows
        for (int x = 0; x < rowCount; x++) {
            if (!found[x]) {
                cd_id[x] = -1;
                invalidRows++;
            }
        }
        return newList;
    }

    /**
     * A null list resets the cache and loads the whole table; an empty list returns status 0 at
     * once. Otherwise only the listed ids are read and appended. The result is OR'ed STATUS_*
     * flags.
     */
    private synchronized int load(IntVector idList) throws SQLException {
        int status = 0;
        if (idList == null) {
            resetCache();
        } else {
            // nothing to load
            if (idList.size() == 0) {
                return status;
            }
        }

        // Type code 8 uses paged queries, and type code 3 uses range-paged queries but only for a
        // full load; every other case, and every id list on type 3, uses the generic path below.
        if (DatabaseOptions.getDBMSType(con) == 8) {
            if (idList == null) {
                return loadHSQLDB();
            } else {
                return loadHSQLDBList(idList);
            }
        } else if (DatabaseOptions.getDBMSType(con) == 3 && idList == null) {
            String qstring = getQueryString(true);
            return loadMySQL(qstring);
        } else {
            boolean prevAutoCommit = false;
            // On type code 7 the read runs with autocommit off, and the original setting is
            // restored after a normal finish.
            if (rdbms == 7) {
                // remember the original autocommit setting and set it false temporarily
                prevAutoCommit = con.getAutoCommit();
                if (prevAutoCommit) {
                    con.setAutoCommit(false);
                }
            }
            boolean moreBatchToRead = false;
            int bpos = 0;
            // A null idList leaves moreBatchToRead false, so the whole table is read in one pass.
            // Otherwise ids go into IN clauses of at most 1000 each.
            do {
                StringBuffer sb;
                String qstring = getQueryString(true);
                if (idList != null) {
                    sb = new StringBuffer(" WHERE cd_id IN (");
                    int endPos = bpos + 1000;
                    // Marks the last batch. For 2,500 ids the batches are 0-999, 1000-1999 and
                    // 2000-2499; for exactly 1,000 ids, endPos 1000 is above 999, so one batch is
                    // enough.
                    if (endPos > (idList.size() - 1)) {
                        endPos = idList.size();
                        moreBatchToRead = false;
                    } else {
                        moreBatchToRead = true;
                    }
                    for (int x = bpos; x < endPos; x++) {
                        int cd_id = idList.elementAt(x);
                        if (x != bpos) {
                            sb.append(",");
                        }
                        sb.append(cd_id);
                    }
                    sb.append(")");
                    qstring = qstring + sb;
                    bpos = endPos;
                }
                Statement stmt = con.createStatement();
                DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
                ResultSet rs = stmt.executeQuery(qstring);
                // One buffer is reused for every row, which works because addData copies its
                // values into the blocks.
                int intFP[] = new int[fpColumnCount];
                while (true) {
                    if (!rs.next()) {
                        break;
                    }
                    int cd_id = rs.getInt(1);
                    for (int i = 0; i < fpColumnCount; i++) {
                        intFP[i] = rs.getInt(i + 2);
                    }

                    // Column positions follow getQueryString(true): id 1, fingerprints 2..N+1,
                    // string N+2, flags N+3, Markush N+4.
                    String smiles = DatabaseTools.readString(rs, fpColumnCount + 2);

                    String flags = rs.getString(fpColumnCount + 3);

                    byte[] markush = null;
                    if (markushTable) {
                        markush = DatabaseTools.readBytes(rs, fpColumnCount + 4);
                    }

                    boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);

                    // addStructure returns false only when the pool could not free memory; the
                    // query is closed and the failure is reported at once.
                    if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                        status |= STATUS_OUT_OF_MEMORY;
                        status |= STATUS_UNSUCCESFUL;
                        rs.close();
                        stmt.close();
                        return status;
                    }
                }
                rs.close();
                stmt.close();
            } while (moreBatchToRead);
            if ((rdbms == 7) && prevAutoCommit) {
                con.setAutoCommit(true);
            }
            return status;
        }
    }

    /**
     * Reads the table in pages of at most 1024 rows whose cd_id is above the largest id seen so
     * far, repeating until a page comes back empty or a row cannot be stored.
     */
    private synchronized int loadHSQLDB() throws SQLException {
        int status = 0;
        int blockSize = 1024;
        PreparedStatement pstmt = con.prepareStatement(getQueryString(true) + " WHERE cd_id>?");
        DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
        pstmt.setMaxRows(blockSize);
        int intFP[] = new int[fpColumnCount];
        int cd_id;
        int maxId = 0;
        boolean success;
        do {
            cd_id = 0;
            pstmt.setInt(1, maxId);
            ResultSet rs = pstmt.executeQuery();
            success = false;
            while (rs.next()) {
                success = true;
                cd_id = rs.getInt(1);
                if (cd_id > maxId) {
                    maxId = cd_id;
                }
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 2);
                }

                String smiles = DatabaseTools.readString(rs, fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);

                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount + 4);
                }

                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    // Clearing success ends the outer paging loop after the current result set is
                    // closed.
                    success = false;
                    break;
                }
            }
            rs.close();
        } while (success);
        pstmt.close();
        return status;
    }

    /**
     * Runs one query per id with the id bound as a parameter; ids with no row in the table are
     * skipped. The select omits cd_id, so every column position is one lower than in the other
     * loaders.
     */
    private synchronized int loadHSQLDBList(IntVector idList) throws SQLException {
        int status = 0;
        PreparedStatement pstmt = con.prepareStatement((getQueryString(false)) + " WHERE cd_id=?");
        int intFP[] = new int[fpColumnCount];
        int cd_id;
        for (int x = 0; x < idList.size(); x++) {
            cd_id = 0;
            cd_id = idList.elementAt(x);
            pstmt.setInt(1, cd_id);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 1);
                }

                String smiles = DatabaseTools.readString(rs, fpColumnCount + 1);
                String flags = rs.getString(fpColumnCount + 2);
                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount + 3);
                }
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                rs.close();

                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    break;
                }
            }
        }
        pstmt.close();
        return status;
    }

    /**
     * Appends one row. Its fingerprint ints are written first and then its string bytes packed
     * four per int, while the per-row arrays record where they start. Returns false only when the
     * memory check fails, in which case nothing is written.
     */
    private boolean addStructure(int id, String smiles, int[] intFP, boolean noRingsInFP, byte[] markush) {
        if (!checkMemorySizeAndFreeIfNecessary()) {
            return false;
        }
        ensureCapacity(rowCount + 1);
        cd_id[rowCount] = id;
        noRingInfoInFP[rowCount] = noRingsInFP;
        if (markushTable) {
            markushColumn[rowCount] = markush;
        }

        // Starts a new block when the fingerprint would reach the block end. For example, with 16
        // columns and pos 32752, 32752 + 16 = 32768, so the row moves to the next block. This
        // keeps every fingerprint in one block, which the screening methods rely on because they
        // read it without wrapping.
        if (pos + fpColumnCount >= BLOCK_SIZE) {
            pos = 0;
            addBlock();
        }

        blockIndex[rowCount] = block;
        positionInBlock[rowCount] = (short) pos;
        // The string bytes follow directly, and may run on into further blocks.
        addData(intFP);


        int length = 0;
        try {
            byte bytes[] = null;
            // A null string leaves length 0, which getStructureStringInBytes treats as "no
            // structure".
            if (smiles != null) {
                bytes = smiles.getBytes("ASCII");
                if (compressSmiles) {
                    bytes = smilesCompressor.compress(bytes);
                }
                addData(bytes);
                length = bytes.length;
            }
        } catch (UnsupportedEncodingException uee) {
        }
        // The stored length is the compressed byte count, which must fit in the short array.
        if (length > Short.MAX_VALUE) {
            throw new RuntimeException("ERROR: compressed smiles exceeded maximum length");
        }

        smilesLength[rowCount] = (short) length;

        // Incremented last, so a row only becomes visible once all its data is stored.
        rowCount++;
        return true;

    }

    /**
     * Packs the bytes into ints, first byte most significant, zero-padding the last int, using the
     * int count FingerprintHandler gives for 8 bits per byte.
     */
    private void addData(byte[] bytes) {
        int size = FingerprintHandler.translateBitCountToIntCount(8 * bytes.length);
        int[] ints = new int[size];
        for (int x = 0; x < size; x++) {
            ints[x] = getBytesInInt(bytes, x);
        }
        addData(ints);
    }

    /**
     * Combines bytes 4*position to 4*position+3 into one int, earliest byte highest; bytes past
     * the end count as 0. For example, bytes 1, 2, 3 at position 0 give 0x01020300. The three
     * lower bytes are made unsigned by adding 256, while the top byte stays signed, so -1,0,0,0
     * gives -16777216, which is 0xFF000000.
     */
    private static int getBytesInInt(byte[] bytes, int position) {
        int part = 0;
        int m = 1;
        int size = bytes.length;
        for (int j = 3; j >= 0; j--) {
            int p = (4 * position) + j;
            byte b = 0;
            if (p < size) {
                b = bytes[p];
            }
            int i = ((b < 0) && (j > 0)) ? (b + 256) : b;
            part += (i * m);
            m *= 256;
        }
        return part;
    }

    /**
     * Drops all cached rows and starts again with one empty block and per-row arrays of
     * initialCapacity.
     */
    private void resetCache() {
        rowCount = 0;
        invalidRows = 0;
        data = new int[1][];
        data[0] = new int[BLOCK_SIZE];
        cd_id = new int[initialCapacity];
        noRingInfoInFP = new boolean[initialCapacity];
        if (markushTable) {
            markushColumn = new byte[initialCapacity][];
        }
        blockIndex = new int[initialCapacity];
        positionInBlock = new short[initialCapacity];
        smilesLength = new short[initialCapacity];

        pos = 0;
        block = 0;

    }

    /**
     * Copies ints at the current write position and moves to a fresh block whenever pos reaches
     * BLOCK_SIZE.
     */
    private void addData(int[] ints) {
        int size = ints.length;
        for (int x = 0; x < size; x++) {
            if (pos >= BLOCK_SIZE) {
                pos = 0;
                addBlock();
            }
            data[block][pos++] = ints[x];
        }
    }

    /**
     * The outer array grows to length * 3 / 2 + 1, so 1 becomes 2, 2 becomes 4 and 4 becomes 7,
     * while each block keeps its fixed size.
     */
    private void addBlock() {
        block++;
        if (block >= data.length) {
            int[][] newData = new int[(data.length * 3 / 2) + 1][];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        data[block] = new int[BLOCK_SIZE];
    }

    /**
     * Finds the smallest and largest cd_id, then reads the id ranges [id, id+1000) from the
     * smallest up to the largest. Gaps in the ids only produce empty ranges.
     */
    private synchronized int loadMySQL(String statement) throws SQLException {
        int status = 0;
        int blockSize = 1000;

        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM " + tableName);
        int minid, maxid;
        // On an empty table MIN and MAX are SQL NULL, which getInt returns as 0, so a single empty
        // range is queried.
        if (rs.next()) {
            minid = rs.getInt(1);
        } else {
            throw new SQLException("Can't get lowest CD_ID");
        }
        rs.close();
        rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM " + tableName);
        if (rs.next()) {
            maxid = rs.getInt(1);
        } else {
            throw new SQLException("Can't get highest CD_ID");
        }
        rs.close();
        stmt.close();

        int current_id = minid;
        statement += " WHERE CD_ID>=? AND CD_ID<?";
        PreparedStatement pstmt = con.prepareStatement(statement);
        DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);
        int cd_id;
        int intFP[] = new int[fpColumnCount];
        String smiles;
        String flags;
        while (current_id <= maxid) {
            pstmt.setInt(1, current_id);
            pstmt.setInt(2, current_id + blockSize);
            rs = pstmt.executeQuery();
            while (true) {
                if (!rs.next()) {
                    break;
                }
                cd_id = rs.getInt(1);
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 2);
                }
                smiles = DatabaseTools.readString(rs, fpColumnCount + 2);
                flags = rs.getString(fpColumnCount + 3);

                byte[] markush = null;
                if (markushTable) {
                    markush = DatabaseTools.readBytes(rs, fpColumnCount + 4);
                }

                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP, markush)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    rs.close();
                    pstmt.close();
                    return status;
                }
            }
            rs.close();
            current_id += blockSize;
        }
        pstmt.close();
        return status;
    }

    /**
     * Checks pool memory only when rowCount is a multiple of 1000, including 0, to keep the
     * per-row cost low. When the pool's total is over its limit, dropOneTableCache is asked to
     * free space, and false is returned if it could not.
     */
    private boolean checkMemorySizeAndFreeIfNecessary() {
        if ((rowCount % 1000) != 0) {
            return true;
        }
        if (cachePool == null) {
            return true;
        }
        long totalSize = cachePool.getTotalCacheSize();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("current size:" + getEstimatedMemorySize() +
                               "\ntotal size:" + totalSize + "\nmax size:" + cachePool.maxCacheMemory);
        }
        if (totalSize > cachePool.maxCacheMemory) {
            if (!cachePool.dropOneTableCache(cacheHashKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the arrays are shorter than i, every per-row array grows to old * 5 / 4 + 100, for
     * example 1000 to 1350. Since callers ask for rowCount + 1, one growth step is always enough.
     */
    private void ensureCapacity(int i) {
        if (cd_id.length < i) {
            int oldSize = cd_id.length;
            int newSize = ((oldSize * 5) / 4) + 100;
            int[] newArray = new int[newSize];
            System.arraycopy(cd_id, 0, newArray, 0, oldSize);
            cd_id = newArray;

            int newBlockIndex[] = new int[newSize];
            System.arraycopy(blockIndex, 0, newBlockIndex, 0, oldSize);
            blockIndex = newBlockIndex;

            short newPositionInBlock[] = new short[newSize];
            System.arraycopy(positionInBlock, 0, newPositionInBlock, 0, oldSize);
            positionInBlock = newPositionInBlock;

            short newSmilesLength[] = new short[newSize];
            System.arraycopy(smilesLength, 0, newSmilesLength, 0, oldSize);
            smilesLength = newSmilesLength;

            boolean newNoRingInfoInFP[] = new boolean[newSize];
            System.arraycopy(noRingInfoInFP, 0, newNoRingInfoInFP, 0, oldSize);
            noRingInfoInFP = newNoRingInfoInFP;

            if (markushTable) {
                byte[][] newMarkushColumn = new byte[newSize][];
                System.arraycopy(markushColumn, 0, newMarkushColumn, 0, oldSize);
                markushColumn = newMarkushColumn;
            }

        }
    }

    /**
     * Entry point before a search. At most once an hour it purges the pool's cached tables against
     * the current table list and, on a writable database with registerCache set, renews the
     * registration. It then loads whenever the log holds pending changes for this cache or the
     * cache is not registered. Returns OR'ed STATUS_* flags.
     */
    public synchronized int loadIfNeeded(ConnectionHandler conh, boolean registerCache) throws SQLException {
        int status = 0;
        lastSearch = System.currentTimeMillis();

        // True on the first call, because registrationTime starts at 0, and afterwards once an
        // hour has passed since the last registration.
        boolean cacheAdministration = (System.currentTimeMillis() - cacheAdministrationTimeout) > registrationTime;

        if (cacheAdministration) {
            Vector existingTables = getExistingTables(conh);
            cachePool.purgeExpiredTables(tableName, cacheHashKey, existingTables);
        }
        //Determine if the database is readonly
        DatabaseProperties dp = new DatabaseProperties(conh);
        readOnlyDatabase = dp.isDatabaseReadonly();

        // isRegistered is cleared first, so if the cleanup or registration throws it stays false
        // and the next call does a full load.
        if (!readOnlyDatabase && registerCache && cacheAdministration) {
            boolean permanentCache = CacheRegistrationUtil.isPermanent();
            isRegistered = false;
            deleteExpiredCacheRegistrationsAndLogs(cacheID, conh);
            manageRegistration(cacheID,  permanentCache,  conh);
            isRegistered = true;
        }

        // isValid also refreshes the connection used by the load.
        if (!isValid(conh) || !isRegistered) {
            Object o = cachePool;
            if (o == null) {
                o = new Object();
            }
            // Locking on the pool means loads of different caches in the same pool run one at a
            // time.
            synchronized (o) {
                // A pool limit of zero is reported as out of memory without attempting a load.
                if (cachePool.maxCacheMemory == 0) {
                    status |= STATUS_UNSUCCESFUL;
                    status |= STATUS_OUT_OF_MEMORY;
                } else {
                    status |= load(conh);
                }
                // A failed cache is removed from the pool, so the next request builds a new one.
                if ((status & STATUS_UNSUCCESFUL) > 0) {
                    cachePool.cacheHash.remove(cacheHashKey);
                }
            }
        }
        return status;
    }

    long getUpdateCounter() {
        return updateCounter;
    }

    public int getColumnCount() {
        return fpColumnCount;
    }

    /**
     * Returns -1 for an invalidated slot.
     */
    public final int getId(int index) {
        int cd_id = this.cd_id[index];
        return cd_id;
    }

    /**
     * Copies fpColumnCount ints into fp, which must be at least that long. The wrap to the next
     * block never triggers for rows stored by addStructure.
     */
    public final void getFingerprint(int index, int[] fp) {
        int size = fpColumnCount;
        int block = blockIndex[index];
        int p = positionInBlock[index];
        for (int x = 0; x < size; x++) {
            fp[x] = data[block][p];
            if(++p >= BLOCK_SIZE) {
                p = 0;
                block ++;
            }
        }
    }

    /**
     * Tests each candidate's stored fingerprint against the query and queues the hits as id/index
     * pairs; reaction tables go to getScreenedReaction. Candidates are row indices or cd_ids, and
     * ids of -1 or ids not found are skipped. When hitsForZeroMatchCount is non-null, a
     * mismatching row is recorded there but still counted and queued as a hit. Returns the number
     * of hits.
     */
    final int getScreened(int[] fp, int[] fp_noRing, IntVector candidates, ArrayBlockingQueue<int[]> approved,
                                                int batchSize, boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount,
                                                boolean candidatesContainsIndices) throws InterruptedException {
        if (reactionTable) {
            return getScreenedReaction(fp,fp_noRing,candidates,approved,batchSize,forSuperstructure,forFullSearch,hitsForZeroMatchCount,
                                                           candidatesContainsIndices);
        }

        int hitNo = 0;
        int packLimit = 2 * batchSize;
        int screenedPack[] = new int[packLimit];
        int screenedCounter = 0;
        boolean firstPhase = true;
        boolean notScreenedIsNeeded = (hitsForZeroMatchCount != null);
        for (int i=0; i<candidates.size(); i++) {
            int id;
            int index;
            if (candidatesContainsIndices) {
                index = candidates.elementAt(i);
                id = cd_id[index];
                if (id == -1) {
                    continue;
                }
            } else {
                id = candidates.elementAt(i);
                if (id == -1) {
                    continue;
                }
                index = find(id);
                if (index == -1) {
                    // molecule deleted
                    continue;
                }
            }
            boolean noRingInfo = noRingInfoInFP[index];
            int p;
            int block = blockIndex[index];
            p = positionInBlock[index];
            // The fingerprint is read straight from one block, relying on addStructure never
            // splitting it.
            int d[] = data[block];
            boolean screenedOut = false;
            for (int x = 0; x < fpColumnCount; x++) {
                boolean match = false;
                int query = noRingInfo?fp_noRing[x]:fp[x];
                // Full search needs exact equality, superstructure needs the stored bits to be a
                // subset of the query, and otherwise the query bits must be a subset of the stored
                // ones. For example, with query 0110 and stored 1110, the subset test passes (1110
                // & 0110 = 0110), but the superstructure test fails (0110 differs from 1110). Rows
                // flagged noRingInfo skip the equality test.
                if (forFullSearch && !noRingInfo) {
                    match = (query == d[p]);
                } else if (forSuperstructure) {
                    match = (((d[p]) & query) == d[p]);
                } else {
                    match = (((d[p]) & query) == query);
                }
                if (!match) {
                    // when not screened molecules are collected, the molecule is recorded and still passed on
                    if (notScreenedIsNeeded) {
                        hitsForZeroMatchCount.addElement(id);
                    } else {
                        screenedOut = true;
                    }
                    break;
                }
                ++p;
            }
            if (screenedOut) {
                continue;
            }
            hitNo++;
            // With a positive batchSize the check passes on the first hit, so only the first hit
            // is queued on its own. Later hits are packed as pairs into arrays of 2 * batchSize
            // ints. put blocks while the queue is full.
            if (firstPhase) {
                approved.put(new int[] {id, index});
                if (screenedCounter++ < batchSize) {
                    firstPhase = false;
                    screenedCounter = 0;
                }
            } else {
                screenedPack[screenedCounter++] = id;
                screenedPack[screenedCounter++] = index;
                if (screenedCounter == packLimit) {
                    approved.put(screenedPack);
                    screenedPack = new int[packLimit];
                    screenedCounter = 0;
                }
            }
        }
        // The remaining pairs, possibly none, are always queued as a final array sized to exactly
        // what is left.
        int last[] = new int[screenedCounter];
        System.arraycopy(screenedPack, 0, last, 0, screenedCounter);
        approved.put(last);
        return hitNo;
    }

    /**
     * Works like getScreened, except that each candidate's fingerprint is first rebuilt. The
     * hashed chemical part is converted by ReactionFingerprint.getChemicalHashedFingerprint, and
     * the structural key columns are appended after it. The query arrays must therefore have the
     * rebuilt length, r_fp.length plus the key columns, rather than fpColumnCount.
     */
    final int getScreenedReaction(int[] fp, int[] fp_noRing, IntVector candidates,
                                                  ArrayBlockingQueue<int[]> approved,
                                                  int batchSize, boolean forSuperstructure, boolean forFullSearch, IntVector hitsForZeroMatchCount,
                                                  boolean candidatesContainsIndices) throws InterruptedException {
        int hitNo = 0;
        int packLimit = 2 * batchSize;
        int screenedPack[] = new int[packLimit];
        int screenedCounter = 0;
        boolean firstPhase = true;
        boolean notScreenedIsNeeded = (hitsForZeroMatchCount != null);
        for (int i = 0; i < candidates.size(); i++) {
            int index;
            int id;
            if (candidatesContainsIndices) {
                index = candidates.elementAt(i);
                id = cd_id[index];
                if (id == -1) {
                    continue;
                }
            } else {
                id = candidates.elementAt(i);
                if (id == -1) {
                    continue;
                }
                index = find(id);
                if (index == -1) {
                    // molecule deleted
                    continue;
                }
            }
            boolean noRingInfo = noRingInfoInFP[index];

            int block = blockIndex[index];
            int d[] = data[block];
            int[] t_fp = new int[fpColumnCount];
            int p = positionInBlock[index];
            // A single arraycopy from one block works because a fingerprint never crosses a block
            // boundary.
            System.arraycopy(d, p, t_fp, 0, fpColumnCount);
            int totalCols = fpColumnCount;
            if (reactionTable) {
                int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
                int structuralKeyColumns = (fpColumnCount - cfpColumnCount);
                totalCols = r_fp.length + structuralKeyColumns;
                int[] fp_new = new int[totalCols];
                System.arraycopy(r_fp, 0, fp_new , 0, r_fp.length);
                // The structural key columns start right after the cfpColumnCount hashed ints in
                // the stored row.
                System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
                t_fp = fp_new;
            }
            boolean screenedOut = false;
            for (int x = 0; x < totalCols; x++) {
                boolean match = false;
                int query = noRingInfo ? fp_noRing[x] : fp[x];
                int target = t_fp[x];
                if (forFullSearch && !noRingInfo) {
                    match = (query == target);
                } else if (forSuperstructure) {
                    match = (((target) & query) == target);
                } else {
                    match = (((target) & query) == query);
                }
                if (!match) {
                    // when not screened molecules are collected, the molecule is recorded and still passed on
                    if (notScreenedIsNeeded) {
                        hitsForZeroMatchCount.addElement(id);
                    } else {
                        screenedOut = true;
                    }
                    break;
                }
            }
            if (screenedOut) {
                continue;
            }
            hitNo++;
            // The batching here matches getScreened: the first hit is queued alone when batchSize
            // is positive, and later hits go in packs of batchSize pairs.
            if (firstPhase) {
                approved.put(new int[] {id, index});
                if (screenedCounter++ < batchSize) {
                    firstPhase = false;
                    screenedCounter = 0;
                }
            } else {
                screenedPack[screenedCounter++] = id;
                screenedPack[screenedCounter++] = index;
                if (screenedCounter == packLimit) {
                    approved.put(screenedPack);
                    screenedPack = new int[packLimit];
                    screenedCounter = 0;
                }
            }
        }
        int last[] = new int[screenedCounter];
        System.arraycopy(screenedPack, 0, last, 0, screenedCounter);
        approved.put(last);
        return hitNo;
    }

    /**
     * Gets a fingerprint as byte array.
     * @param index molecule record index in cache
     * @param fp byte array for storing the fingerprint values
     */
    final void getFingerprintInBytes(int index, byte[] fp) {
        int size = fpColumnCount;
        int block = blockIndex[index];
        int p = positionInBlock[index];
        int[] d = data[block];
        int j = 0;
        int i;
        // Writes each int as four bytes, most significant first, so fp must hold at least 4 *
        // fpColumnCount bytes.
        for (int x = 0; x < size; x++) {
            i = d[p];
            fp[j++] = (byte) ((i >>> 24) & 0xFF);
            fp[j++] = (byte) ((i >>> 16) & 0xFF);
            fp[j++] = (byte) ((i >>> 8) & 0xFF);
            fp[j++] = (byte) ((i) & 0xFF);
            if (++p >= BLOCK_SIZE) {
                p = 0;
                block ++;
                d = data[block];
            }
        }
    }

    /**
     * The string starts right after the row's fingerprint ints and may continue into later blocks.
     * Bytes are unpacked most significant first, matching getBytesInInt, and reading stops after
     * smilesLength bytes so the zero padding is dropped. For example, a length of 6 uses all of
     * the first int and the top two bytes of the second.
     */
    public final byte[] getStructureStringInBytes(int index) {
        int length = smilesLength[index];
        if (length == 0) {
            // no structure
            return null;
        }
        byte result[] = new byte[length];
        int block = blockIndex[index];
        int p = positionInBlock[index] + fpColumnCount;
        int x = 0;
        int i;
        loop:
        while (true) {
            // Checked before each read, so a string that starts at or after the end of a block
            // continues at the start of the next one.
            if(p >= BLOCK_SIZE) {
                p = 0;
                block ++;
            }
            i = data[block][p];
            for (int y = 0; y < 4; y++) {
                result[x] = (byte) getByte(i, 3 - y);
                if (++x == length) {
                    break loop;
                }
            }
            p ++;
        }
        // Query tables are stored uncompressed, so their bytes are returned as read.
        if (compressSmiles) {
            result = smilesCompressor.decompress(result);
        }
        return result;
    }

    /**
     * Decodes the stored bytes as ASCII; returns null when the row has no string.
     */
    public final String getStructureString(int index) {
        byte[] bytes = getStructureStringInBytes(index);
        if (bytes == null) {
            return null;
        } else {
            try {
                return new String(bytes, "ASCII");
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Parses the row's decompressed structure string through MolHandler.
     */
    public final Molecule getMolecule(int index) throws MolFormatException {
        byte[] bytes = getStructureStringInBytes(index);
        MolHandler mh = new MolHandler(bytes);
        Molecule mol = mh.getMolecule();
        return mol;
    }

    /**
     * Only Markush tables allocate markushColumn.
     */
    public final byte[] getMarkushStringInBytes(int index) {
        return decompressMarkush(markushColumn[index]);
    }


    /**
     * Gunzips the whole input into a new array, one byte at a time through a buffered stream; an
     * IOException is logged and turned into a RuntimeException.
     */
    public static final byte[] decompressMarkush(byte[] compressed) {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream gis;
        BufferedInputStream bis;
        ByteArrayOutputStream baos;
        try {
            gis = new GZIPInputStream(bais);
            bis = new BufferedInputStream(gis);
            baos = new ByteArrayOutputStream();
            int b = 0;
            while ((b = bis.read()) != -1) {
                baos.write(b);
            }
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException("Error: could not decompress Markush structure.");
        }
    }

    /**
     * Index 3 selects the most significant byte and 0 the least.
     */
    private byte getByte(int i, int index) {
        return (byte) ((i >>> (index * 8)) & 0xFF);
    }

    /**
     * Includes invalidated slots.
     */
    public int getMoleculeCount() {
        return rowCount;
    }

    /**
     * A loaded cache is valid only while the log table holds no row tagged with this cache's id,
     * that is, no change it has not applied.
     */
    public boolean isValid(ConnectionHandler conh) throws SQLException {
        setConnection(conh);
        if (!loaded) {
            return false;
        }
        Statement stmt = con.createStatement();
        String sql = "SELECT " + "cache_id" + " FROM " + logTableName +
                     " WHERE " + "cache_id" + "='" + cacheID + "'";

        ResultSet rs = null;
	boolean ret = false;
        try {
            rs = stmt.executeQuery(sql);
            ret = !rs.next();
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }

	return ret;
    }

    /**
     * Returns the ids of live rows in slot order, which is ascending after a load.
     */
    public IntVector getAllIDs() {
        IntVector result = new IntVector(rowCount);
        for (int x = 0; x < rowCount; x++) {
            int id = cd_id[x];
            if (id != -1) {
                result.addElement(id);
            }
        }
        return result;
    }

    /**
     * Returns the slot index of every live row.
     */
    public IntVector getAllIndices() {
        IntVector result = new IntVector(rowCount);
        for (int x = 0; x < rowCount; x++) {
            if (cd_id[x] != -1) {
                result.add(x);
            }
        }
        return result;
    }

    /**
     * Replaces each index with its id in place; indices of invalidated slots become -1.
     */
    public void convertIndicesToID(IntVector list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, cd_id[list.get(i)]);
        }
    }

    /**
     * Replaces ids with slot indices in place, dropping ids not found and shrinking the list. For
     * example, [5, 99, 7] with 99 absent becomes the indices of 5 and 7, and the size becomes 2.
     */
    public void convertIDsToIndices(IntVector list) {
        int j = 0;
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            index = find(list.get(i));
            if (index != -1) {
                list.set(j, index);
                j ++;
            }
        }
        list.setSize(j);
    }

    /**
     * Refreshes the registration timestamp if this cache already has a registration row; otherwise
     * registers it, protected when the cache is permanent.
     */
    private void manageRegistration(String cacheID, boolean isProtected, ConnectionHandler conh) throws SQLException {
        if (isRegistered(cacheID, conh)){
            updateCacheRegistration(cacheID, conh);
        } else {
            tryRegistration(cacheID, isProtected, conh);
        }
    }

    /**
     * True when the registration table has a row for the given cache id.
     */
    private boolean isRegistered(String cacheID, ConnectionHandler conh) throws SQLException {
        boolean ret = false;
        Connection con = conh.getConnection();

        Statement stmt = con.createStatement();
        String sql = "SELECT " + "cache_id" + " FROM " + getCacheRegistrationTableName(conh) +
                     " WHERE " + "cache_id" + "='" + cacheID + "'";
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sql);
            if (rs.next()){
                ret = true;
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }
        return ret;
    }

    /**
     * registrationTime is set before the registration call, so the next administration run is an
     * hour from now even if the call throws.
     */
    private void tryRegistration(String cacheID, boolean isProtected, ConnectionHandler conh) throws SQLException {
        String cacheRegisterTableName = getCacheRegistrationTableName(conh) ;
        String propertyTableName = conh.getPropertyTable();
        registrationTime = System.currentTimeMillis();
        CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
        cru.registerCache(cacheRegisterTableName, cacheID, isProtected, propertyTableName, (new Timestamp(registrationTime)).toString());
    }

    private static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        String cacheRegisterTableName = dp.getCacheRegistrationTableName();
        return cacheRegisterTableName;
    }


    /**
     * Moves every log row tagged with cacheID to markID, so load can work on a fixed set of rows.
     */
    private static void markLogRecords(String logTableName, String cacheID, String markID, ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        String sql = "UPDATE " + logTableName +
                     " SET " + "cache_id" + "='" + markID + "'" +
                     " WHERE " + "cache_id" + "='" + cacheID + "'";
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Removes the log rows that load tagged with markID once their changes are applied.
     */
    private static void deleteMarkedLogRecords(String logTableName, String markID, ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        String sql = "DELETE FROM " + logTableName +
                     " WHERE " + "cache_id" + "='" + markID + "'";
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Writes the current time as registration_time for this cache and updates registrationTime to
     * match.
     */
    private void updateCacheRegistration(String cacheID, ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        registrationTime = System.currentTimeMillis();
        String timestamp = (new Timestamp(registrationTime)).toString();
        String sql = "UPDATE " + getCacheRegistrationTableName(conh) +
                     " SET " + "registration_time" + "='" + timestamp + "'" +
                     " WHERE " + "cache_id" + "='" + cacheID + "'";
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Finds caches whose registration is over 24 hours old, not protected and not excludedCacheID.
     * For those caches it deletes their log rows in both regular and index structure tables,
     * deletes their registrations and records a new validity timestamp. The timestamps are
     * compared as Timestamp.toString() literals, and nothing is changed when no expired cache is
     * found.
     */
    private void deleteExpiredCacheRegistrationsAndLogs(String excludedCacheID, ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        String timestampInPast = (new Timestamp(System.currentTimeMillis() - cacheRegistrationTimeout)).toString();
        String sql_postfix =    " FROM " + getCacheRegistrationTableName(conh) + " WHERE (" +
                                        "registration_time" + "<'" +  timestampInPast + "')" +
                                    " AND (" + "is_protected" + "=0)" +
                                    " AND " + "cache_id" + "<>'" + excludedCacheID + "'";
        String sql_retrive = "SELECT " + "cache_id" + sql_postfix
                                 + " GROUP BY " + "cache_id";
        ArrayList<String> temp_caches = new ArrayList<String>();
        Statement stmt = con.createStatement();
        ResultSet rs =null;
        try {
            rs = stmt.executeQuery(sql_retrive);
            while (rs.next()) {
                temp_caches.add(rs.getString(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }
        if (temp_caches.size() > 0) {
            removeLogsForExpiredCaches(conh, temp_caches, true);
            removeLogsForExpiredCaches(conh, temp_caches, false);
            String sql_delete ="DELETE " + sql_postfix;
            stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql_delete);
            } finally {
                stmt.close();
            }
            String timestamp = (new Timestamp(System.currentTimeMillis())).toString();
            CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
            cru.updateValidityTimestamp(timestamp);
        }
    }

    /**
     * indexTable selects whether the structure table list is taken from regular or from index
     * tables.
     */
    static void removeLogsForExpiredCaches(ConnectionHandler conh, ArrayList<String> expiredCacheIds, boolean indexTable) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, indexTable);
        removeLogsForExpiredCaches(conh, expiredCacheIds, dbProps.getStructureTableNames());
    }


    /**
     * Deletes, for every listed table, the log rows of each expired cache id. A SQL error on one
     * table stops the deletions for that table only, and the loop moves on to the next.
     */
    private static void removeLogsForExpiredCaches(ConnectionHandler conh, ArrayList<String> expiredCacheIds, Vector<String> tableNames) throws SQLException {

        for (int i=0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            String logTableToPurge = TableInfo.getLogTableName(tableName);
            String sql_deletelog = "DELETE FROM " + logTableToPurge + " WHERE " + "cache_id" + "=?";
            PreparedStatement pstmt = conh.getConnection().prepareStatement(sql_deletelog);
            try {
                for (int j=0; j < expiredCacheIds.size(); j++) {
                    pstmt.setString(1, (String) expiredCacheIds.get(j));
                    try {
                        pstmt.execute();
                    }
                    catch(SQLException e) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("Could not purge expired cache-records from table " + logTableToPurge + ".");
                        }
                        // The finally block closes the statement again, which JDBC treats as a
                        // no-op on a closed statement.
                        pstmt.close();
                        // Postponed deletion, the log table will be purged later
                        break;
                    }
                }
            } finally {
                pstmt.close();
            }
        }
    }

    /**
     * Returns the current structure table names as a raw Vector for CachePool.purgeExpiredTables.
     */
    private Vector getExistingTables(ConnectionHandler ch) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, false);
        Vector<String> names = dbProps.getStructureTableNames();
        Vector tablesToDelete = new Vector();
        Enumeration<String> e = names.elements();
        while (e.hasMoreElements()) {
            tablesToDelete.add(e.nextElement());
        }
        return tablesToDelete;
    }

    /**
     * Sorts slots 0..rowCount-1 by cd_id; invalid slots hold -1 and so end up first.
     */
    private void qsort() {
        sort1(0, rowCount);
    }

    /**
     * True when slot i1 holds a larger id than slot i2, so the insertion sort swaps them.
     */
    private boolean compare(int i1, int i2) {
        return cd_id[i1] > cd_id[i2];
    }

    /**
     * Every per-row array must be swapped here; a new per-row array also needs handling here and
     * in ensureCapacity, or rows would lose their data.
     */
    private void swap(int i1, int i2) {
        int tmp = cd_id[i1];
        cd_id[i1] = cd_id[i2];
        cd_id[i2] = tmp;

        int tmpBlockIndex = blockIndex[i1];
        blockIndex[i1] = blockIndex[i2];
        blockIndex[i2] = tmpBlockIndex;

        short tmpPositionInBlock = positionInBlock[i1];
        positionInBlock[i1] = positionInBlock[i2];
        positionInBlock[i2] = tmpPositionInBlock;

        short tmpSmilesLength = smilesLength[i1];
        smilesLength[i1] = smilesLength[i2];
        smilesLength[i2] = tmpSmilesLength;

        boolean tmpNoRingInfoInFP;
        tmpNoRingInfoInFP = noRingInfoInFP[i1];
        noRingInfoInFP[i1] = noRingInfoInFP[i2];
        noRingInfoInFP[i2] = tmpNoRingInfoInFP;
        if (markushTable) {
            byte[] tmpMarkush = markushColumn[i1];
            markushColumn[i1] = markushColumn[i2];
            markushColumn[i2] = tmpMarkush;
        }

    }

    /**
     * Requires cd_id sorted ascending; returns the slot index or -1. With rowCount 0 the search
     * range is empty and it returns -1 at once.
     */
    public int find(int key) {
        return bsearch(key, 0, rowCount - 1);
    }

    /**
     * Recursive binary search over slots beg_i..end_i. For ids [3, 8, 12, 20] and key 12, it
     * checks slot 1 (8, too small), then range 2..3, and finds 12 at slot 2.
     */
    private int bsearch(int key, int beg_i, int end_i) {
        if (beg_i > end_i) {
            return -1;
        } else {
            // Writing the midpoint as beg + (end - beg) / 2 keeps the sum from overflowing.
            int cur_i = beg_i + (end_i - beg_i) / 2;
            int curId = cd_id[cur_i];
            if (curId == key) {
                return cur_i;
            } else {
                if (beg_i > end_i) {
                    return -1;
                } else {
                    if (curId < key) {
                        return bsearch(key, cur_i + 1, end_i);
                    } else {
                        return bsearch(key, beg_i, cur_i - 1);
                    }
                }
            }
        }
    }

    /**
     * Three-way quicksort on the len slots starting at off. Keys equal to the pivot are gathered
     * at both ends and then swapped to the middle, so runs of equal ids are not sorted again.
     * Slices shorter than 7 use insertion sort.
     */
    private void sort1(int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && compare(j-1,j); j--)
                    swap(j, j-1);
            return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element
        // Slices of 8 to 40 slots take the median of the first, middle and last ids. Larger slices
        // take medians of three spread triples first; for len 50, s is 6.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
            int s = len/8;
            l = med3(l, l+s, l+2*s);
            m = med3(m-s,   m, m+s);
            n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }
        // Only the pivot's value is kept, because the slot it came from moves during partitioning.
        int v = cd_id[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && cd_id[b] <= v) {
            if (cd_id[b] == v)
                swap(a++, b);
            b++;
            }
            while (c >= b && cd_id[c] >= v) {
            if (cd_id[c] == v)
                swap(c, d--);
            c--;
            }
            if (b > c)
            break;
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        // Moves the equal-key runs from both ends into the middle, between the smaller and larger
        // keys.
        s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort1(off, s);
        if ((s = d-c) > 1)
            sort1( n-s, s);
        }

    /**
     * Returns the index of the median of the three indexed integers.
     */
    private int med3(int a, int b, int c) {
        // Compares the three slots' ids and returns the index whose id lies between the other two.
        int av = cd_id[a], bv = cd_id[b], cv = cd_id[c];
        return ((av < bv)
                ? ( (bv < cv) ? b : (av < cv) ? c : a )
                : ((bv > cv) ? b :  (av > cv) ? c : a ));
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private void vecswap(int a, int b, int n) {
        // Swaps the ranges one slot at a time through swap, so every per-row array moves along.
        for (int i=0; i<n; i++, a++, b++) {
            swap(a, b);
        }
    }

    /**
     * Rough byte estimate: 4 bytes per int in block * BLOCK_SIZE ints, plus each per-row array at
     * its element size, booleans 1, shorts 2, ints and references 4, with 16 bytes of header per
     * array. For example, block 2 gives 4 * 2 * 32768 + 16 = 262,160 bytes for the blocks. Used
     * only for logging in checkMemorySizeAndFreeIfNecessary.
     */
    long getEstimatedMemorySize() {
        /*
          sizeof(int[][] data) = 4 * block * BLOCK_SIZE + 16 (array + array header)
          sizeof(array int[] cd_id) = 4 * cd_id.length + 16 (array + array header)
        */
        long result = 4L * block * BLOCK_SIZE + 16;
        if (data != null) {
            result += data.length * 4L + 16L;
        }
        if (cd_id != null) {
            result += cd_id.length * 4L + 16L;
        }
        if (noRingInfoInFP != null) {
            result += noRingInfoInFP.length + 16L;
        }
        if (blockIndex != null) {
            result += blockIndex.length * 4L + 16L;
        }
        if (positionInBlock != null) {
            result += positionInBlock.length * 2L + 16L;
        }
        if (smilesLength != null) {
            result += smilesLength.length * 2L + 16L;
        }
        if (markushTable) {
            result += markushColumn.length * 4L + 16L;
            for (int x = 0; x < markushColumn.length; x++) {
                byte[] markush = markushColumn[x];
                if (markush != null) {
                    result += (markush.length + 16);
                }
            }
        }
        return result;
    }

    /**
     * True when the flags contain 'r' or 'm' anywhere, for example "rx"; null flags give false.
     */
    private boolean flagsIndicateNoRingInfoInFP(String flags) {
        return (flags != null) && ((flags.indexOf('r') != -1) || (flags.indexOf('m') != -1));
    }
}
