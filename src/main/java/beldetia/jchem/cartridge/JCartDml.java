/*
 * Keeps chemical index tables and JChem tables in step with inserted, updated and deleted
 * structures, and writes each change to the update log. Each path fills the shared static
 * requestData, then gets computed properties into the shared static responseData from the remote
 * Dml server or from setFpsEmpty for empty molecules. It can then run a perfect search for
 * duplicates, takes a new cd_id from the table's _SQ sequence, and builds an INSERT or UPDATE
 * whose column list and bind order are derived from the same responseData. LOB columns are written
 * as empty locators first and filled once the row exists; md rows and the storeUpdate log entry
 * follow. Helpers read responseData implicitly, so it must be final before the SQL is built.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.dml.UpdateLogProcessor;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Holds only static members; the private constructor blocks instantiation. Every entry point
 * reuses the same static request and response buffers, so a call overwrites whatever the previous
 * call left in them.
 */
public class JCartDml implements Debug {
    private static JCartLogger logger = JCartLogger.getLogger(JCartDml.class);

    /**
     * Operation codes handed to Indexing.logSuspendedIdxUpdate when index maintenance is
     * suspended: inserts log 0 and updates log 1.
     */
    public static final int DML_TYPE_INSERT = 0;

    public static final int DML_TYPE_UPDATE = 1;

    public static final int DML_TYPE_DELETE = 2;

    /**
     * Maps a qualified index table name, as returned by getIdxTableQName, to the java.sql.Types
     * code of its cd_structure column; entries stay until cleared through the two methods below.
     */
    private static Hashtable cdStructColTypeCache = new Hashtable();

    /**
     * Shared request buffer for molecule property calculation; callers reset it before filling it.
     */
    private static InsertReqData requestData = new InsertReqData();

    /**
     * Request buffer for fingerprint-subtype indexes, where the indexed value is a bit string
     * rather than a molecule.
     */
    private static InsertFpReqData fpRequestData = new InsertFpReqData();

    /**
     * Shared result buffer read by most helpers in this class; getMolProps results and freshly
     * built objects replace it, so it refers to whatever the last step produced.
     */
    static InsertRespData responseData = new InsertRespData();

    /**
     * Receives every change record passed to storeUpdate.
     */
    private static UpdateLogProcessor updateLogProcessor = new UpdateLogProcessor();

    private JCartDml() {
    }

    /**
     * Returns the cached column type, or runs a query on cd_structure to read the type from the
     * result-set metadata and caches it. No row is fetched, so only the column definition matters.
     */
    private static int getCdStructColType(JCartIndexDescriptor idxDescriptor) throws Exception {
        String idxTableQName = idxDescriptor.getIdxTableQName();
        Integer t = (Integer) cdStructColTypeCache.get(idxTableQName);

        if (t == null) {
            // the type is not in cache -> get it and cache it
            ResultSet rset = null;
            PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement("select cd_structure from " + idxTableQName);
            try {
                rset = pstmt.executeQuery();
                // Column 1 is cd_structure because the query selects only that column; the boxed
                // value becomes the cache entry.
                t = new Integer(rset.getMetaData().getColumnType(1));

                // cache it
                cdStructColTypeCache.put(idxTableQName, t);
            } finally {
                // Closed in finally so that a failed metadata read does not leave the statement
                // open, and no cache entry is written on failure.
                JavaStoredProcSession.instance().close(rset, pstmt);
            }
        }
        return t.intValue();
    }

    /**
     * Drops all cached column types, so the next lookup for each table queries the metadata again.
     */
    public static void clearCdStructColTypeCache() {
        cdStructColTypeCache.clear();
    }

    /**
     * The key must match getIdxTableQName exactly; any other spelling removes nothing.
     */
    public static void delCdStructColTypeCacheEntry(String tableName) {
        cdStructColTypeCache.remove(tableName);
    }

    /**
     * Does a perfect search for the duplicate of the structure in the index, using
     * the content of JCartDml.responseData.
     * 
     * @param idxDescriptor The index to search in.
     * @return <code>cd_id</code> of the duplicate of the structure, or -1 if there is none.
     * @throws Exception if an error happens during perfect search.
     */
    private static int perfectSearchForDuplicates(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("requestData.structure=" + requestData.structure);
            logger.debug("responseData.structure=" + responseData.structure);
            logger.debug("responseData.smilesOrSmarts=" + responseData.smilesOrSmarts);
        }
        // Without a structure in the response there is nothing to match, so no duplicate is
        // reported.
        if (responseData.structure == null) {
            return -1;
        }
        int[] res = null;
        // The search uses the response's structure, SMILES/SMARTS text, tautomer setting and hash
        // code, so getMolProps or a batch step must already have filled responseData.
        TableScan perfectScanResult = new LocalPerfectSearchResult(idxDescriptor,
            responseData.structure, responseData.smilesOrSmarts, 1, responseData.genericTautomer,
            null, responseData.hashCode);
        try {
            res = perfectScanResult.getNextHits();
        } finally {
            // Disposed in finally so that the scan releases its resources even when getNextHits
            // throws.
            perfectScanResult.dispose();
        }
        if ((res == null) || (res.length == 0)) {
            return -1;
        }
        // only the first hit is used
        return res[0];
    }

    /**
     * Returns "?" when the structure text is bound as a normal parameter, or "empty_blob()" when
     * it must be written afterwards through updateInternalStructBlob. For example, a query index
     * with a 5000-character SMARTS gets "empty_blob()", and callers then skip that bind and do not
     * advance paramIdx. For plain indexes it also rewrites responseData.smilesOrSmarts through
     * checkSmiles, so it must run after responseData is final and before any bind.
     */
    private static String getInternalStructPlaceHolder(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        String internalStructPlaceHolder = "?";
        
        if (responseData == null) {
            return internalStructPlaceHolder;
        }
        if (isQueryIndex(idxDescriptor)) {
            // Only SMARTS longer than 4000 characters go through a BLOB locator; shorter ones stay
            // as an inline parameter.
            if (responseData.smilesOrSmarts != null && responseData.smilesOrSmarts.length() > 4000) {
                internalStructPlaceHolder = "empty_blob()";
            }
        } else if (isMarkushIndex(idxDescriptor)) {
            if (logger.isDebugEnabled()) {
                logger.debug("responseData.markushData(.length)=" + (responseData.markushData == null ? "null" : String.valueOf(responseData.markushData.length)));
            }

            // A Markush index with any Markush data always uses the locator path, whatever the
            // data length.
            if (responseData.markushData != null) {
                internalStructPlaceHolder = "empty_blob()";
            }
        } else {
            // For SMILES the text may be replaced with null when it is longer than the cd_smiles
            // column, so an over-long SMILES is stored as NULL.
            responseData.smilesOrSmarts = checkSmiles(responseData.smilesOrSmarts, idxDescriptor.getIdxTableQName());
        }
        return internalStructPlaceHolder;
    }

    /**
     * Picks the internal structure column from the table type: 4 gives cd_smarts, 3 gives
     * cd_markush, and any other type gives cd_smiles.
     */
    private static String getInternalStructColName(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        String internalStructColName = "cd_smiles";
        
        if (isQueryIndex(idxDescriptor)) {
            internalStructColName = "cd_smarts";
        } else if (isMarkushIndex(idxDescriptor)) {
            internalStructColName = "cd_markush";
        }
        return internalStructColName;
    }

    /**
     * Binds the internal structure at paramIdx with the same type split as
     * getInternalStructColName: encoded bytes for SMARTS, raw bytes for Markush, and a string for
     * SMILES. Callers use it only when the placeholder is "?".
     */
    private static void setInternalStructValue(JCartIndexDescriptor idxDescriptor, PreparedStatement ps, int paramIdx) throws Exception {
	if (isQueryIndex(idxDescriptor)) {
	    ps.setBytes(paramIdx, JFunctions.encodeDbString(responseData.smilesOrSmarts));
	} else if (isMarkushIndex(idxDescriptor)) {
	    ps.setBytes(paramIdx, responseData.markushData);
	} else {
	    ps.setString(paramIdx, responseData.smilesOrSmarts);
	}
    }
    
    /**
     * Inserts the structure of a newly inserted row into the index table
     * of the index.
     * @param str the inserted structure.
     * @param idxSchema the schema of the index.
     * @param idxName the name of the index on the table or table column.
     * @param idxPartition the index partition.
     * @param tblSchema the schema of the table containing the column on which the index
     * was created, or the schema of the table partition on which the index was created.
     * @param tblName the name of the table on which the index was created, or the name
     * of the table partition on which the index was created.
     * @param colName the name of the column on which the index was created, or NULL.
     * @param rid the ROWID from the table on which the index was created, that allows to
     * find the inserted record in the table.
     * @return null on success, the handled error otherwise.
     */
    public static String insertMolIntoIndexTable(String  str,
                                                 String  idxSchema,
                                                 String  idxName,
                                                 String  idxPartition,
                                                 String  tblSchema,
                                                 String  tblName,
                                                 String  colName,
                                                 String  rid
                                                ) throws Exception {
        // Errors do not propagate here; handleTopLevelError turns them into the returned string,
        // and null means success.
        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema,
                                   idxName, idxPartition, tblSchema, tblName,
                                   colName);
	    // Descriptors of JChem tables get no index-table row, and the call still reports success.
	    if (idesc.isJChemTable()) {
		return null;
	    }
            insertMolIntoIndexTable(str, idesc, rid);
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    /**
     * 
     * @param structure the inserted structure
     * @param idesc The index descriptor
     * @param theRid the ROWID of the inserted record
     * 
     * @throws Exception if the index table doesn't exist or the index doesn't have an
     * index table.
     */
    static void insertMolIntoIndexTable(String  structure,
				       JCartIndexDescriptor   idesc,
                                       String  theRid
				       ) throws Exception {
	// Profiling points are taken only when profiling is on and mark the phases of this insert.
	if (JFunctions.isProfiling()) {
	    JFunctions.newProfilePoint();
	}
	// Repeats the JChem-table guard for package callers that reach this overload directly.
	if (idesc.isJChemTable()) {
	    return;
	}
        // Clears the result of the previous call before either branch fills it.
        responseData.reset();
        // Subtype 1 indexes store fingerprints supplied as bit strings. A null value gets a new
        // response with an all-zero fingerprint array of numOfBits / 32 ints; for example, 512
        // bits give 16 columns, cd_fp1 to cd_fp16.
        if (idesc.getIdxSubType() == 1) {
            if (structure == null) {
                responseData = new InsertRespData();
                int numOfBits = idesc.getFingerPrintProps()[0];
                responseData.fps = new int[numOfBits / 32];
            } else {
                // A non-null bit string is converted by the remote Dml server into the response
                // used for the insert.
                fpRequestData.fpAsBitString = structure;
                responseData = getDml().createInsertData(fpRequestData);
            }
        } else {
            requestData.reset();
            requestData.structure = structure;
            // Bad structure formats always abort this insert, because haltOnBadFormat is forced
            // on.
            requestData.haltOnBadFormat = true;
            fillInCommonRequestData(idesc, requestData);

            // Only the molecule branch checks suspension. A suspended index records the ROWID with
            // DML_TYPE_INSERT and skips the server call, the sequence and the insert.
            if (Indexing.isIdxUpdateSuspended(idesc.getIndexSchemaName(), idesc.getIndexName(),
                    idesc.getIndexPartitionName())) {
                // log the insert and skip the method
                Indexing.logSuspendedIdxUpdate(idesc.getIndexSchemaName(), idesc.getIndexName(),
                        idesc.getIndexPartitionName(), theRid, DML_TYPE_INSERT);
                return;
            }

	if (JFunctions.isProfiling()) {
	    JFunctions.newProfilePoint();
	}
	
            // Empty molecules get empty fingerprints locally, without a server round trip.
            if (JFunctions.isEmptyMol(structure)) {
                responseData.setFpsEmpty(requestData);
            } else {
                responseData = getMolProps(idesc, requestData);
            }
	if (JFunctions.isProfiling()) {
	    JFunctions.newProfilePoint();
	}
	    
            // May throw DuplicateStructureException before any cd_id is drawn from the sequence,
            // so a rejected duplicate writes nothing.
            duplicateFilteringMaybe(idesc);
        }
        // The new cd_id comes from the sequence named after the index table with an _SQ suffix.
        int cdId = -1;
        StringBuffer buffer = new StringBuffer("SELECT ");

        buffer.append(idesc.getIdxTableQName()).append(
                "_SQ.nextval FROM dual");

        String sql = buffer.toString();
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
        ResultSet rset = null;

        try {
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
        
        // Must follow every change to responseData, because it may null an over-long SMILES that
        // the binds below then use.
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idesc);
        String internalStructColName = getInternalStructColName(idesc);
        StringBuffer colList = new StringBuffer();

        // The column order here fixes the bind order below: cd_id, rid, internal structure,
        // cd_formula, cd_sortable_formula, cd_molweight, cd_hash, cd_flags, the fingerprints, then
        // the ct columns.
        colList.append("cd_id, rid, ")
            .append(internalStructColName)
            .append(", cd_formula, cd_sortable_formula, cd_molweight, ")
            .append("cd_hash, cd_flags");
        for (int i = 0; i < responseData.fps.length; i++) {
            colList.append(", cd_fp").append(Integer.toString(i + 1));
        }
        addColumnsToColumnList(responseData.ctColNamesAndValues, colList);
        StringBuffer stmt_buf = new StringBuffer();

        stmt_buf.append("INSERT INTO ").append(idesc.getIdxTableQName())
                .append(" (").append(colList.toString()).append(")")
                .append(" VALUES(?,");

        // Counts the placeholders after the leading cd_id one: seven fixed columns plus one per
        // fingerprint. With 2 fingerprints the loop writes 9 slots, giving 10 in total, and slot i
        // == 1 is the internal structure.
        int molPropCount = 7 + responseData.fps.length;

        for (int i = 0; i < molPropCount; i++) {
            if (i > 0) {
                stmt_buf.append(",");
            }
            if (i == 1) {
                stmt_buf.append(internalStructPlaceHolder);
            } else {
                stmt_buf.append(" ?");
            }
        }
        // Appends one "?" per ct column, matching addColumnsToColumnList above.
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, stmt_buf);
        stmt_buf.append(")");
        ps = JavaStoredProcSession.instance().prepareStatement(stmt_buf.toString());
        try {
            int paramIdx = 1;

            ps.setInt(paramIdx, cdId);
            paramIdx++;
            ps.setString(paramIdx, theRid);
            paramIdx++;
            // When the placeholder is empty_blob(), the SQL has no parameter for the structure, so
            // paramIdx must not advance.
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idesc, ps, paramIdx);
                paramIdx++;
            }
            ps.setString(paramIdx, responseData.formula);
            paramIdx++;
            // cd_sortable_formula is always bound as SQL NULL.
            ps.setString(paramIdx, null);
            paramIdx++;
            // A missing mass is stored as NULL rather than 0.
            if (responseData.mass == null) {
                ps.setNull(paramIdx, Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            paramIdx++;
            ps.setInt(paramIdx, responseData.hashCode);
            paramIdx++;
            {
                String flags = responseData.flags;

                ps.setString(paramIdx, flags);
                paramIdx++;
            }
            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx, responseData.fps[ix]);
                paramIdx++;
            }
	    if (JFunctions.isProfiling()) {
		JFunctions.newProfilePoint();
	    }

            // The ct values take the last parameter indexes, in the same order as their column
            // names.
            paramIdx = setValuesOnPstmt(idesc, responseData.ctColNamesAndValues, ps, paramIdx);
            ps.executeUpdate();
            // The BLOB content can only be written after executeUpdate has created the row that
            // the cd_id lookup finds.
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idesc, cdId);
            }
        } finally {
            // Nulling ps after closing leaves no reference to the closed statement.
            JavaStoredProcSession.instance().close(null, ps);
            ps = null;
        }
        // md rows reuse the cd_id of the new index row and are written only after that row exists.
        insertMds(idesc, cdId);

	if (JFunctions.isProfiling()) {
	    JFunctions.newProfilePoint();
	}
	
        // Logged with update type 4 and the new cd_id, the same code insertMolUc uses for a
        // single-row insert.
        storeUpdate(idesc, (byte) 4, cdId);
	if (JFunctions.isProfiling()) {
	    JFunctions.newProfilePoint();
	}
    }

    /**
     * Fills the locator left by empty_blob(), finding the row by cd_id. SMARTS text is written as
     * US-ASCII bytes into cd_smarts and Markush data into cd_markush; other table types write
     * nothing.
     */
    private static void updateInternalStructBlob(JCartIndexDescriptor idesc, int cdId) throws UnsupportedEncodingException, Exception {
	if (isQueryIndex(idesc)) {
	    JCFunctionsBlob.loadBlobContent(idesc.getIdxTableQName(),
		    "cd_smarts", responseData.smilesOrSmarts
		    .getBytes("US-ASCII"), cdId);
	} else if (isMarkushIndex(idesc)) {
	    JCFunctionsBlob.loadBlobContent(idesc.getIdxTableQName(),
		    "cd_markush", responseData.markushData, cdId);
	}
    }

    /**
     * Same as the cd_id overload, but finds the index-table row by its stored rid.
     */
    private static void updateInternalStructBlob(JCartIndexDescriptor idesc, String rowid) throws UnsupportedEncodingException, Exception {
	if (isQueryIndex(idesc)) {
	    JCFunctionsBlob.loadBlobContent(idesc.getIdxTableQName(),
		    "cd_smarts", responseData.smilesOrSmarts
		    .getBytes("US-ASCII"), rowid);
	} else if (isMarkushIndex(idesc)) {
	    JCFunctionsBlob.loadBlobContent(idesc.getIdxTableQName(),
		    "cd_markush", responseData.markushData, rowid);
	}
    }



    /**
     * Turns a duplicate cd_id into the ROWID of the indexed row it belongs to and throws with that
     * ROWID; when there is no duplicate it returns normally.
     */
    private static void perfectSearchForIdxTable(JCartIndexDescriptor idxDescriptor) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("perfectSearchForIdxTable(...): BEGIN");
        }
        int dupId = perfectSearchForDuplicates(idxDescriptor);
        if (dupId > -1) {
            String firstRowid = getRowidForCdId(idxDescriptor, dupId);
            throw createDupStructExceptionRowid(firstRowid);
        }
    }

    /**
     * Builds a DuplicateStructureException whose message ends with "ROWID " followed by the given
     * value.
     */
    public static Exception createDupStructExceptionRowid(String firstRowid) {
        return new DuplicateStructureException(MessageFormat.format(
					"Structure is a duplicate of structure with {0}",
					new Object[]{
					    "ROWID " + firstRowid
					}));
    }

    /**
     * Reads the rid column, which holds the ROWID of the indexed base-table row, for the
     * index-table row with the given cd_id.
     */
    private static String getRowidForCdId(JCartIndexDescriptor idxDescriptor, int cdId) throws Exception {
        // return rowid of row with cdId as cd_id in the index table
        String sql = "select rid from " + idxDescriptor.getIdxTableQName() + " where cd_id = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);

        try {
            pstmt.setInt(1, cdId);
            rs = pstmt.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    /**
     * Table type 4 marks a query index here, which stores SMARTS.
     */
    private static boolean isQueryIndex(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        return (idxDescriptor.getTableType() == 4);
    }

    /**
     * Table type 3 marks a Markush index here.
     */
    private static boolean isMarkushIndex(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        return (idxDescriptor.getTableType() == 3);
    }

    /**
     * Inserts a molecule or more molecules into a JChem table.
     * 
     * @param str
     *            The structure, or select statement.
     * @param tableName
     *            The table's name
     * @param jcptName
     *            The table with the JChem properties
     * @param dupChk
     *            "TRUE" to check for duplicates
     * @param hod
     *            halt on duplicate
     * @param options
     *            insert options
     * @return array of ids of inserted records, or null if an error was handled
     * @throws Exception
     *             If an error occurs during DB table lookups or the cartridge
     *             specific statements.
     */
    public static ARRAY insertMol(String str, String tableName, String jcptName, String dupChk, String hod, String options) throws Exception {
	// Errors are reported through handleTopLevelError and give null instead of propagating to the
	// SQL caller.
	try {
	    return insertMolUc(str, tableName, jcptName, dupChk, hod, options);
	} catch (Exception e) {
	    JavaStoredProcExceptionHandler.handleTopLevelError(e);
	    return null;
	}
    }


    /**
     * Inserts a molecule or more molecules into a JChem table.
     *
     * @param structure The structure, or select statement.
     * @param tableName The table's name
     * @param jcptName The table with the JChem properties
     * @return array of <code>cd_id</code> values of the inserted records
     * (negated id of the existing structure for skipped duplicates)
     * @throws Exception If an error occurs during DB table lookups or the cartridge
     * specific statements.
     */
    private static ARRAY insertMolUc(String structure, String tableName, String jcptName, String dupChk, String hod, String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("insertMol: str=" + structure + ", tableName=" + tableName + ", jcptName=" + jcptName + ", dupChk=" + dupChk + ", hod=" + hod + ", options=" + options);
        }
	// The descriptor is found from the JChem table name and its property table.
	JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), tableName, jcptName);

        requestData.reset();
        requestData.structure = structure;
        responseData.reset();
        // Fails early with a clear message when the JChem table is absent, before the version
        // check or any option parsing.
        if (!JcMetaDataFunctions.getJspInstance().tableExists(idxDescriptor.getIdxTableQName())) {
            throw new IllegalArgumentException("Table '" + idxDescriptor.getIdxTableQName() + "' does not exists");
        }
	JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName());
	String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
	Connection conn = JavaStoredProcSession.instance().getConnection();
	// The returned ids are wrapped in the CD_ID_ARRAY collection type of the cartridge owner
	// schema.
	ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(installSchema + ".CD_ID_ARRAY", conn);
	int[] cdIdArray = null;

	// CxOptions accepts only these three names; haltOnBadFormat defaults to true when it is not
	// given.
	String[] allowedOptions = {"flags", "haltOnBadFormat", "userDefColMap"};
	CxOptions jcOptions = new CxOptions(allowedOptions, options);

        String flags = jcOptions.getStringValue("flags");  
        boolean haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat", true);
	String userDefColMapString = jcOptions.getStringValue("userDefColMap");
        
        // Fills in the fingerprint settings before the per-call fields, so structure is set again
        // afterwards.
        fillInCommonRequestData(idxDescriptor, requestData);
        
        requestData.structure = structure;
        requestData.haltOnBadFormat = haltOnBadFormat;
	requestData.userDefinedColMap = userDefColMapString;
        requestData.flags = flags;

        // Duplicate filtering is on if the dupChk argument equals "TRUE" in any case, or if the
        // table's duplicateFiltering property is set.
        boolean duplicateFiltering = ((dupChk != null && dupChk.equalsIgnoreCase("TRUE")) || idxDescriptor.getBooleanJChemProperty("duplicateFiltering"));

        if (logger.isDebugEnabled()) {
            logger.debug("duplicateFiltering=" + duplicateFiltering);
        }
	// Input that starts with SELECT, in any case, is run as a query whose first column supplies
	// the structures; any other input is one structure text.
	if (structure != null && structure.toUpperCase().startsWith("SELECT")) {
	    int ARRAY_SIZE = 4096;
	    ArrayList arrayList = null;
	    int[] intArray = null;
	    int arrayIx = 0;
	    PreparedStatement ps = null;
	    ResultSet rset = null;

	    try {
		ps = JavaStoredProcSession.instance().prepareStatement(
				   structure);
		// Only the duplicate-filtering path inserts row by row here; without filtering the batch
		// path below handles the query.
		if (duplicateFiltering) {
		    rset = ps.executeQuery();
		    try {
			ResultSetMetaData rsmd = rset.getMetaData();

			// Extra columns are rejected, because only column 1 is read as the structure.
			if (rsmd.getColumnCount() > 1) {
			    throw new RuntimeException("The select statement defined at "
			                    + "the first parameter of the "
			                    + "insert_mol procedure should "
			                    + "contain only the structure column.");
			}
			// Ids are gathered in chunks of 4096 ints. For example, 5000 rows leave one full chunk
			// in the list and 904 ids in intArray, and the final array holds 4096 + 904 = 5000.
			arrayList = new ArrayList();
			intArray = new int[ARRAY_SIZE];
			arrayIx = 0;
			while (rset.next()) {
			    byte[] bytes = JFunctions.readBytes(rset, 1);
			    String rowStructure = null;

			    // A NULL column leaves rowStructure null, and isEmptyMol then decides whether the
			    // row counts as empty.
			    if (bytes != null) {
				rowStructure = new String(bytes, "ASCII");
			    }
			    boolean isEmptyMol = JFunctions.isEmptyMol(rowStructure);

			    try {
				responseData.reset();
				if (isEmptyMol) {
				            responseData.setFpsEmpty(requestData);
				        } else {
				            //PROPERTY CALCULATION
				            requestData.structure = rowStructure;
				            responseData = getMolProps(idxDescriptor, requestData);
					}
			    } catch (Exception e) {
				// Format errors anywhere in the cause chain skip the row when haltOnBadFormat is
				// false; any other error aborts the whole insert.
				if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e, StructureFormatException.class) != null) {
				            if (haltOnBadFormat) {
							throw e;
				            }
				            // going to the next record
				            continue;
				} else {
					throw e;
				}
			    }
			    // Empty molecules skip the duplicate search. A skipped duplicate comes back as a
			    // negative id and is still stored in the result.
			    int cdId = insertSingleMol(
						 idxDescriptor,
						 duplicateFiltering && !isEmptyMol,
						 hod);

			    // The chunk is moved to the list before the write, so intArray always has room for
			    // the next id.
			    if (arrayIx == ARRAY_SIZE) {
				arrayList.add(intArray);
				intArray = new int[ARRAY_SIZE];
				arrayIx = 0;
			    }
			    intArray[arrayIx++] = cdId;
			}
		    } finally {
			// The statement is closed here and the variables are nulled, so the outer finally
			// closes nothing a second time.
			JavaStoredProcSession.instance().close(rset, ps);
			rset = null;
			ps = null;
		    }
		    int fullArrayCount = arrayList.size();
		    cdIdArray = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
		    for (int ix = 0; ix < fullArrayCount; ix ++) {
			int[] source = (int[])arrayList.get(ix);

			System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE, ARRAY_SIZE);
		    }
		    System.arraycopy(intArray, 0, cdIdArray, fullArrayCount * ARRAY_SIZE, arrayIx);
		} else {
		    // The batch path inserts every row without any duplicate check, whatever dupChk says.
		    cdIdArray = insertMolPropsInBatch(idxDescriptor, ps, flags);
		}
	    } finally {
		JavaStoredProcSession.instance().close(rset, ps);
	    }
	} else {

            // The one-structure path must halt on bad formats; passing haltOnBadFormat=false is an
            // error here.
            if (!haltOnBadFormat) {
                throw new IllegalArgumentException("Will always abort on badly formatted structures when inserted one-by-one.");
            }

            // One input text may yield several records, so even this path returns an array.
            cdIdArray = insertMolMulti(idxDescriptor, structure, idxDescriptor.getJcptName(),
                                       duplicateFiltering, hod);
	}

        // Exactly one id is logged as type 4 with that id; any other count, including zero, is
        // logged as type 5 with cd_id 0.
        if (cdIdArray.length == 1) {
            storeUpdate(idxDescriptor, (byte) 4, cdIdArray[0]);
        } else {
            storeUpdate(idxDescriptor, (byte) 5, 0);
        }

        ARRAY arrayResult = new ARRAY(arraydesc, conn, cdIdArray);

        return arrayResult;
    }
    
    /**
     * Reads the static requestData, so the caller must have filled it. Empty input is inserted
     * once with duplicate filtering off; otherwise the server may split the input into several
     * molecules, and each response is made current in turn and inserted.
     */
    public static int[] insertMolMulti(JCartIndexDescriptor idxDescriptor,
                                       String structure,
                                       String jcptName,
                                       boolean duplicateFiltering,
                                       String hod
                                       ) throws Exception {
        int[] cdIdArray = null;
        
        responseData.reset();
        boolean isEmptyMol = JFunctions.isEmptyMol(structure);
        if (isEmptyMol) {
            duplicateFiltering = false;
            responseData.setFpsEmpty(requestData);
            return new int[]{insertSingleMol(idxDescriptor, duplicateFiltering, hod)};
        }
        // A one-slot holder lets getMolProps hand back the array of per-molecule results.
        InsertRespData[][] holder = new InsertRespData[1][];
        getMolProps(idxDescriptor, requestData, holder);
        InsertRespData[] resp = holder[0];
        cdIdArray = new int[resp.length];
        for (int i = 0; i < resp.length; i++) {
            // insertSingleMol reads responseData, so each molecule must become the current
            // response before its insert.
            responseData = resp[i];
            cdIdArray[i] = insertSingleMol(idxDescriptor, duplicateFiltering, hod);
        }
        return cdIdArray;
    }

    /**
     * Inserts the current responseData as one JChem table row and returns its cd_id. On a
     * duplicate, hod equal to "TRUE" in any case throws; otherwise the match is traced and its id
     * is returned negated, so a duplicate of cd_id 17 returns -17.
     */
    public static int insertSingleMol(JCartIndexDescriptor idxDescriptor, boolean duplicateFiltering, String hod) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("insertSingleMol: smiles=" + responseData.smilesOrSmarts+ ", duplicateFiltering=" + duplicateFiltering + ", hod=" + hod);
        }
        if (duplicateFiltering) {
            int dupId = perfectSearchForDuplicates(idxDescriptor);

            if (dupId > -1) {
                String message = MessageFormat.format("Structure is a duplicate of structure with {0}", new Object[] {"cd_id " + dupId});
                if (hod != null && hod.compareToIgnoreCase("TRUE") == 0) {
                    throw new DuplicateStructureException(message);
                } else {
                    JFunctions.trace(message);
                    return -1 * dupId;
                }
            }
        }

        int i = insertMolIntoJCTable(idxDescriptor);
        return i;
    }


    /**
     * Writes responseData as a new JChem table row and returns the cd_id drawn from the table's
     * _SQ sequence. cd_structure is bound by its cached column type: CLOB and BLOB columns get
     * empty locators that are filled after the insert, CHAR and VARCHAR get a string, and other
     * types get bytes.
     */
    public static int insertMolIntoJCTable(JCartIndexDescriptor  idxDescriptor) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // cached value
        int cdStructColType = getCdStructColType(idxDescriptor);

        if (logger.isDebugEnabled()) {
            StringBuffer logBuffer = new StringBuffer("insertMolIntoJCTable(...): ");
            logBuffer.append("qualifTblName=");
            logBuffer.append(idxDescriptor.getIdxTableQName());
            logBuffer.append(", flags=").append(responseData.flags);

            logger.debug(logBuffer.toString());
        }
        int cdId = -1;
        byte[] cdStructureBytes = null;

        if (responseData.structure != null) {
            // The structure returned by the server, not the caller's text, is what gets stored.
            cdStructureBytes = responseData.structure.getBytes("ASCII");
        }

        String stmt = "SELECT " + idxDescriptor.getIdxTableQName() + "_SQ.nextval FROM dual";

        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            rs = ps.executeQuery();
            rs.next();
            cdId = rs.getInt(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }

        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
        StringBuffer colList = new StringBuffer();
        
        // Column order: cd_id, cd_structure, internal structure, cd_formula, cd_molweight,
        // cd_hash, cd_flags, cd_timestamp, fingerprints, x columns, then ct columns; the binds
        // below follow the same order.
        colList.append("cd_id, cd_structure, " + internalStructColName + ", ")
            .append("cd_formula, cd_molweight, cd_hash, ")
            .append("cd_flags, cd_timestamp");
        for (int i = 0; i < responseData.fps.length; i++) {
            colList.append(", cd_fp").append(Integer.toString(i + 1));
        }
        addColumnsToColumnList(responseData.xColNamesAndValues, colList);
        addColumnsToColumnList(responseData.ctColNamesAndValues, colList);

        String qTableName = idxDescriptor.getIdxTableQName();
        StringBuffer sbuf = new StringBuffer("INSERT INTO ");

        sbuf.append(qTableName).append(" (").append(colList.toString())
            .append(") ");
        // A LOB locator is used only when there are structure bytes; otherwise cd_structure is an
        // ordinary parameter.
        if (cdStructColType == Types.CLOB && cdStructureBytes != null) {
            sbuf.append(" VALUES(?, empty_clob(), ");
        } else if (cdStructColType == Types.BLOB && cdStructureBytes != null) {
            sbuf.append(" VALUES(?, empty_blob(), ");
        } else {
            sbuf.append(" VALUES(?, ?, ");
        }
        sbuf.append(internalStructPlaceHolder);
        // cd_timestamp takes SYSDATE inside the SQL and uses no bind index.
        sbuf.append(", ?, ?, ?, ?, SYSDATE");
        for (int i = 0; i < responseData.fps.length; i++) {
            sbuf.append(", ?");
        }
        // The x and ct placeholders are appended in the same order as their columns in colList.
        addPlaceHoldersToValueList(responseData.xColNamesAndValues, sbuf);
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, sbuf);
        sbuf.append(")");

        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());

        try {
            int paramIdx = 1;
            ps.setInt(paramIdx, cdId);

            paramIdx++;
            if (cdStructureBytes == null) {
                ps.setBytes(paramIdx++, JcCartContstants.EMPTY_STRUCTURE_AS_BYTES);
            } else {
                switch (cdStructColType) {
                    case Types.CHAR:
                    case Types.VARCHAR: {
                        ps.setString(paramIdx++, responseData.structure);
                        break;
                    }
                    default: {
                        // CLOB and BLOB columns already have empty_clob() or empty_blob() in the
                        // SQL, so nothing is bound and paramIdx stays put.
                        if (cdStructColType != Types.CLOB &&
                            cdStructColType != Types.BLOB) {
                            // Values longer than 2000 bytes are streamed; a 3000-byte structure
                            // goes through setBinaryStream, and a 1500-byte one through setBytes.
                            if (cdStructureBytes.length > 2000) {
                                ByteArrayInputStream bais = new ByteArrayInputStream(cdStructureBytes);
                                ps.setBinaryStream(paramIdx++, bais, cdStructureBytes.length);
                            } else {
                                ps.setBytes(paramIdx++, cdStructureBytes);
                            }
                        }
                    }
                }
                if (internalStructPlaceHolder.equals("?")) {
                    setInternalStructValue(idxDescriptor, ps, paramIdx);
                    paramIdx++;
                }
                String cdFormula;

                cdFormula = responseData.formula;
                ps.setString(paramIdx, cdFormula);

                paramIdx++;
                if (responseData.mass == null) {
                    ps.setNull(paramIdx, Types.FLOAT);
                } else {
                    ps.setFloat(paramIdx, responseData.mass.floatValue());
                }
                paramIdx++;
                ps.setInt(paramIdx, responseData.hashCode);
                paramIdx++;
                ps.setString(paramIdx, responseData.flags);
                paramIdx++;
                for (int ix = 0; ix < responseData.fps.length; ix++) {
                    ps.setInt(paramIdx++, responseData.fps[ix]);
                }
                paramIdx = setValuesOnPstmt(idxDescriptor, responseData.xColNamesAndValues, ps, paramIdx);
                paramIdx = setValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
                
                ps.executeUpdate();
                // The LOB content is written after the insert, finding the new row by its cd_id.
                if (cdStructureBytes != null) {
                    switch (cdStructColType) {
                        case Types.BLOB: {
                            JCFunctionsBlob.loadBlobContent(qTableName, "cd_structure", cdStructureBytes, cdId);
                            break;
                        }
                        case Types.CLOB: {
                            JCFunctionsClob.insert(qTableName, "cd_structure", responseData.structure, cdId);
                            break;
                        }
                    }
                }
                if (!internalStructPlaceHolder.equals("?")) {
                    updateInternalStructBlob(idxDescriptor, cdId);
                }
                insertMds(idxDescriptor, cdId);
            }
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            if (tbl instanceof SQLException) {
                JavaStoredProcSession.instance().invalidate(sbuf.toString());
            }
            throw new SQLException(tbl.getMessage() + " for " + responseData.structure + " [Failed statement: `" + sbuf.toString() + "`]");
        } finally {
            // Errors while closing are printed and swallowed, so they cannot hide the result or
            // the original exception.
            try {
                JavaStoredProcSession.instance().close(null, ps);
            } catch (Throwable tbl) {
                tbl.printStackTrace();
            }
        }
        return cdId;
    }

    /**
     * Binds each [name, value] pair through ColumnTypeHandler at consecutive indexes and returns
     * the next free index. For example, starting at 12 with 3 pairs it binds 12, 13 and 14 and
     * returns 15; a null array returns paramIdx unchanged.
     */
    private static int setValuesOnPstmt(JCartIndexDescriptor idxDescriptor, String[][] colNamesAndValues, PreparedStatement ps, int paramIdx) throws Exception {
        if (colNamesAndValues != null) {
            String[][] xColNamesAndValues = colNamesAndValues;
            for (int ix = 0; ix < xColNamesAndValues.length; ix++) {
                String colName = xColNamesAndValues[ix][0];
                String stringValue = xColNamesAndValues[ix][1];
                ColumnTypeHandler.setValue(idxDescriptor.getDbSession(), idxDescriptor.getIdxTableQName(), idxDescriptor.getJcptName(), idxDescriptor.isJChemTable(), colName, stringValue, ps, paramIdx++);
            }
        }
	return paramIdx;
    }


    /**
     * Appends one ", ?" per pair, matching the names that addColumnsToColumnList adds.
     */
    private static void addPlaceHoldersToValueList(
            String[][] colNamesAndValues, StringBuffer sbuf) {
        if (colNamesAndValues != null) {
            for (int i = 0; i < colNamesAndValues.length; i++) {
                sbuf.append(", ?");
            }
        }
    }

    /**
     * Element 0 of each pair is the column name; the value in element 1 is bound later.
     */
    private static void addColumnsToColumnList(String[][] colNamesAndValues,
            StringBuffer colList) {
        if (colNamesAndValues != null) {
            for (int ix = 0; ix < colNamesAndValues.length; ix++) {
                colList.append(", " + colNamesAndValues[ix][0]);
            }
        }
    }

    /**
     * mdFps[i] belongs to the descriptor's i-th md metadata entry; each entry's table gets one row
     * keyed by the new cd_id. With no mdFps nothing is written.
     */
    private static void insertMds(JCartIndexDescriptor idxDescriptor, int cdId) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("insertMds(" + idxDescriptor + ", " + cdId + ")");
        }
        if (responseData.mdFps == null) {
            return;
        }
        MdMetaData[] mdmda = idxDescriptor.getMdMetaData();

        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getMdMetaData(), mdName);
            String sql = new StringBuilder()
                    .append("INSERT INTO ").append(mdTable).append(" ( CD_ID, MD_DATA ) VALUES")
                    .append(" ( ?, ? )")
                    .toString();

            if (logger.isDebugEnabled()) {
                logger.debug("insertMds: sql=" + sql);
            }
            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
            
            try {
                ps.setInt(1, cdId);
                ps.setObject(2, mdData);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }

    /**
     * Rewrites md_data in each md table for the index-table row found by rid through a subselect;
     * with no mdFps nothing is changed.
     */
    private static void updateMds(JCartIndexDescriptor idxDescriptor, String rid) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("updateMds: responseData=" + responseData);
        }
        if (responseData.mdFps == null) {
            return;
        }
        // Shared by every md table update; rid fills its single parameter.
        String subSelect = "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?";
        MdMetaData[] mdmda = idxDescriptor.getMdMetaData();

        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                idxDescriptor.getMdMetaData(), mdName);
            String sql = "UPDATE " + mdTable + " SET md_data = ? WHERE cd_id = (" + subSelect + ")";

            if (logger.isDebugEnabled()) {
                logger.debug("updateMds: sql=" + sql + ", mdData=" + mdData + ", rid=" + rid);
            }
            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);

            try {
                ps.setObject(1, mdData);
                ps.setString(2, rid);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }

    /**
     * Copies the descriptor's fingerprint settings and structural fingerprint column count into
     * the request.
     */
    public static void fillInCommonRequestData(JCartIndexDescriptor idxDescriptor, InsertReqData requestData) throws Exception {
        requestData.fingerPrintProps = idxDescriptor.getFingerPrintProps();
        requestData.structuralFpColCount = idxDescriptor.getStructuralFpColCount();
    }
    
    /**
     * Single-molecule form; it always returns a response.
     */
    static InsertRespData getMolProps(JCartIndexDescriptor idesc, InsertReqData reqData) 
    throws Exception {
        return getMolProps(idesc, reqData, null);
    }
 
    /**
     * 
     * @param idesc the index descriptor
     * @param reqData the request data
     * @param multiMolHolder receives the results of a multi-molecule request, or null
     * @return if multiMolHolder == null then the result of one record, otherwise null
     * @throws Exception
     */
    public static InsertRespData getMolProps(JCartIndexDescriptor idesc, InsertReqData reqData, InsertRespData[][] multiMolHolder)
            throws Exception {
        // Adds session and table context to the request before the remote call. The table
        // timestamp and md metadata come from the descriptor.
        reqData.userInfo = JavaStoredProcSession.instance().getUserInfo();
        reqData.tableName = idesc.getIdxTableQName();
        reqData.isJChemTable = idesc.isJChemTable();
        reqData.propTableName = idesc.getJcptName();
        reqData.tableTimeStamp = idesc.getValidityTimestamp();
        reqData.mdMetaData = idesc.getMdMetaData();
        // Without a holder the server computes one record and it is returned directly.
        if (multiMolHolder == null) {
            InsertRespData respData = getDml().createInsertData(reqData);

            if (logger.isDebugEnabled()) {
                logger.debug("reqData.structure=" + reqData.structure);
                logger.debug("respData.structure=" + respData.structure);
                logger.debug("respData.smilesOrSmarts=" + respData.smilesOrSmarts);
                logger.debug("respData.mdFps=" + respData.mdFps);
            }
            return respData;
        } 
        InsertRespData[] r = getDml().createMultiInsertData(reqData);
        if (logger.isDebugEnabled()) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < r.length; i++) {
                InsertRespData data = r[i];

                b.append("smiles[").append(i).append("]=").append(data.smilesOrSmarts).append(";");
                logger.debug(b.toString());
            }
        }
        // Multi-molecule results go through slot 0 of the holder, and the method returns null.
        multiMolHolder[0] =  r;
        return null;
    }
    
    /**
     * Runs the given query, computes properties for column 1 of each row and inserts each row
     * without a duplicate check. Format errors skip the row only when requestData.haltOnBadFormat
     * is false, as the caller set it. The array starts at 2 slots and grows by 4096 through add,
     * then is trimmed; 3 rows grow it to 4098 and the trim leaves 3.
     */
    private static int[] insertMolPropsInBatch(JCartIndexDescriptor idxDescriptor, PreparedStatement pstmt, String flags) throws Exception{
        int count = 0;
        int[] ia = new int[2];
        ResultSet rs = pstmt.executeQuery();

        while (rs.next()) {
            responseData.reset();
            byte[] struct = JFunctions.readBytes(rs, 1);
            if (JFunctions.isEmptyMol(struct)) {    
                responseData.setFpsEmpty(requestData);
            } else {
                try {
                    requestData.structure = new String(struct, "US-ASCII");
                    responseData = getMolProps(idxDescriptor, requestData);
                } catch (Exception e) {
                    if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e, StructureFormatException.class) != null) {
                        if (requestData.haltOnBadFormat) {
                            throw e;
                        }
                        continue;
                    } else {
                        throw e;
                    }
                }
            }
            int i = insertSingleMol(idxDescriptor, false, "false");

            ia = add(ia, count++, i);
        }
        if (ia.length != count) {
            int[] nia = new int[count];

            System.arraycopy(ia, 0, nia, 0, count);
            ia = nia;
        }
        return ia;
    }
    
    /**
     * Grows the array by 4096 slots when count has reached its length, keeping the first count
     * values, then stores i at count.
     */
    private static int[] add(int[] ia, int count, int i) {
	if (ia.length == count) {
	    int[] nia = new int[ia.length + 4096];
	    System.arraycopy(ia, 0, nia, 0, count);
	    ia = nia;
	}
	ia[count] = i;
	return ia;
    }


    /**
     * WHERE 1 = 2 returns no rows, so only the declared display size of cd_smiles is read; any
     * SQLException yields 1000.
     */
    private static int getSmilesColLength(String qualifTblName) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuffer buffer = new StringBuffer(
                "SELECT cd_smiles FROM ");
        buffer.append(qualifTblName).append(" WHERE 1 = 2");
        String sql = buffer.toString();

        pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();

            return rsmd.getColumnDisplaySize(1);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 904) {
                // ORA-00904: the column doesn't exist
                return 1000;
            }
            return 1000;
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    /**
     * Updates the index table after a row of the indexed table was updated.
     * @param oldValue the old value of the indexed column, or NULL
     * @param newValue the new value of the indexed column, or NULL
     * @param idxSchema the schema of the index.
     * @param idxName the name of the index on the table or table column.
     * @param idxPartition the index partition.
     * @param tblSchema the schema of the table containing the column on which the index
     * was created, or the schema of the table partition on which the index was created.
     * @param tblName the name of the table on which the index was created, or the name
     * of the table partition on which the index was created.
     * @param colName the name of the column on which the index was created, or NULL.
     * @param rid the ROWID from the table on which the index was created, that allows to
     * find the updated record in the table.
     * @return null on success, the handled error otherwise.
     */
    public static String updateMolIndexTable(String oldValue,
                                           String newValue,
                                           String idxSchema,
                                           String idxName,
                                           String idxPartition,
                                           String tblSchema,
                                           String tblName,
                                           String colName,
                                           String rid) throws Exception {
        // A NULL-to-NULL change needs no index work.
        if (oldValue == null && newValue == null) {
            return null;
        }
        // Equal old and new text leaves the index row unchanged; for example, "C" replaced by "C"
        // returns at once.
        if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
            return null;
        }
        try {
            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition,
                            tblSchema, tblName, colName);

            // Only the new value is needed, because the row is found by rid.
            updateMolIndexTable(newValue, idesc, rid);
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
        return null;
    }
    
    /**
     * Updates the index table row of the given ROWID, unless the index update
     * was suspended.
     * @param newValue the new value of the indexed column, or NULL
     * @param idxDescriptor the index descriptor
     * @param rid the ROWID from the table on which the index was created, that allows to
     * find the updated record in the table.
     * @throws Exception if the index table doesn't exist or the index doesn't have an
     * index table.
     */
    public static void updateMolIndexTable(String newValue, 
                                           JCartIndexDescriptor idxDescriptor,
                                           String rid) throws Exception {
        // Updates the index-table row for rid from newValue and logs the change with type 0.
        // Suspended indexes only record the ROWID with DML_TYPE_UPDATE.
        if (idxDescriptor.isJChemTable()) {
            return;
        }
        if (Indexing.isIdxUpdateSuspended(idxDescriptor.getIndexSchemaName(), 
                idxDescriptor.getIndexName(), idxDescriptor.getIndexPartitionName())) {
            // log the update and exit
            Indexing.logSuspendedIdxUpdate(idxDescriptor.getIndexSchemaName(), 
                    idxDescriptor.getIndexName(), idxDescriptor.getIndexPartitionName(), rid, 
                    DML_TYPE_UPDATE);
            return;
        }

        responseData.reset();
        // Subtype 1 sends the new bit string to the server, with no duplicate filtering.
        if (idxDescriptor.getIdxSubType() == 1) {
            fpRequestData.fpAsBitString = newValue;
            responseData = getDml().createInsertData(fpRequestData);
        } else {
            requestData.reset();
            requestData.structure = newValue;
            fillInCommonRequestData(idxDescriptor, requestData);

            if (JFunctions.isEmptyMol(newValue)) {

                responseData.setFpsEmpty(requestData);
            } else {
                responseData = getMolProps(idxDescriptor, requestData);
            }

            // May throw on a duplicate before the UPDATE runs.
            duplicateFilteringMaybe(idxDescriptor);
        }

        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
        StringBuffer stmt_buf = new StringBuffer();
        
        // SET order: internal structure, cd_formula, cd_molweight, cd_hash, cd_flags,
        // fingerprints, ct columns; rid is the last parameter, in the WHERE clause.
        stmt_buf.append("UPDATE " + idxDescriptor.getIdxTableQName() + " SET " + 
                internalStructColName + " = " + internalStructPlaceHolder + ", " + 
                "cd_formula = ?, cd_molweight = ?, ")
                .append("cd_hash = ?, cd_flags = ?");
        for (int i = 0; i < responseData.fps.length; i++) {
            stmt_buf.append(", cd_fp").append(Integer.toString(i + 1)).append(" = ?");
        }
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, stmt_buf);
        stmt_buf.append(" WHERE rid = ?");
        PreparedStatement ps = null;

        ps = JavaStoredProcSession.instance().prepareStatement(stmt_buf.toString());
        try {
            int paramIdx = 1;

            // Skipped for empty_blob(), so the formula then takes index 1.
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
            ps.setString(paramIdx, responseData.formula);
            paramIdx++;
            if (responseData.mass == null) {
                ps.setNull(paramIdx, Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            paramIdx++;
            ps.setInt(paramIdx, responseData.hashCode);
            paramIdx++;
            String flags = responseData.flags;
            ps.setString(paramIdx, flags);
            paramIdx++;
            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx++, responseData.fps[ix]);
            }
            paramIdx = setValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);

            // The rid bind must come after every SET value, because the WHERE clause ends the
            // statement.
            ps.setString(paramIdx++, rid);
            ps.execute();
            // The BLOB is filled after the UPDATE has put an empty locator in place, finding the
            // row by rid.
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, rid);
            }
            updateMds(idxDescriptor, rid);
        } catch (Exception exc) {
            // The failing SQL is traced and the original exception is rethrown unchanged.
            JFunctions.trace("Statement " + stmt_buf + " failed.");
            throw exc;
        } finally {
            try {
                JavaStoredProcSession.instance().close(null, ps);
            } catch (Exception e) {
            }
        }
        int cdId = -1;
        ResultSet rset = null;

        // The cd_id is read back only so that the update log can name the changed row.
        ps = JavaStoredProcSession.instance().prepareStatementNoCache("SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?");
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            ps.close();
        }
        storeUpdate(idxDescriptor, (byte) 0, cdId);
    }

    /**
     * Searches for duplicates only when the index's duplicateFiltering property is "true". With
     * exclusiveDuplicateFiltering also "true", the property-row lock is taken first, so concurrent
     * sessions with the same setting run their checks one after another until the locking
     * transaction ends.
     */
    private static void duplicateFilteringMaybe(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        // structure search in the db
        boolean dupFilt = JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(), false,
                "duplicateFiltering").equalsIgnoreCase("true");

        if (dupFilt) {
            boolean exclusiveDupFilter = JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(), false,
                    "exclusiveDuplicateFiltering").equalsIgnoreCase("true");

            if (exclusiveDupFilter) {
                dupFilterLock(idxDescriptor);
            }
            perfectSearchForIdxTable(idxDescriptor);
        }
    }

    private static void dupFilterLock(JCartIndexDescriptor idxDescriptor) throws Exception {
        // locks the index's idxTable property row in the master index table
        String sql = "select prop_value from " + JcMetaDataFunctions.getJspInstance().getMasterIdxTableName(idxDescriptor.getIndexSchemaName()) + " where prop_name = ? for update";
        String param = null;
        ResultSet rset = null;
        PreparedStatement pstmt =JavaStoredProcSession.instance().prepareStatement(sql);

        try {
            // The locked row's property name is schema.index.idxTable.
            param = idxDescriptor.getIndexSchemaName() + "." + idxDescriptor.getIndexName() + "." + "idxTable";
            pstmt.setString(1, param);
            rset = pstmt.executeQuery(); // locks it
        } catch (SQLException sqlException) {
            JFunctions.trace("Failing statement: `" + sql + "` ?1 =" + param);
            throw sqlException;
        } finally {
            JavaStoredProcSession.instance().close(rset, pstmt);
        }
    }

    /**
     * Appends ", name = ?" per ct column for UPDATE statements, in array order.
     */
    private static void addPlaceHoldersToSetList(String[][] ctColNamesAndValues, StringBuffer stmt_buf) {
        if (ctColNamesAndValues != null) {
            for (int i = 0; i < ctColNamesAndValues.length; i++) {
                String[] nv = ctColNamesAndValues[i];

                stmt_buf.append(", ").append(nv[0]).append(" = ?");
            }
        }
    }

    /**
     * Same as the six-argument form with blob set to false.
     */
    public static int updateMol(String newStr,
                                String      tblName,
                                int         id,
                                String      JCPName,
                                String      options
				) throws Exception {
        return updateMol(newStr, tblName, id, JCPName, options, false);

    }


    public static int updateMol(String newStr,
                                String tableName,
                                int id,
                                String jcpName,
                                String options,
				boolean blob
				) throws Exception {
	// Updates the JChem table row with the given cd_id. Returns 0 on success, 1 when a LOB write
	// reports failure, or the negated duplicate id when hod lets a duplicate pass.
	JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), tableName, jcpName);
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName().toUpperCase());

        requestData.reset();
        requestData.structure = newStr;

        fillInCommonRequestData(idxDescriptor, requestData);

	// Only "flags" is listed as an allowed option name.
	String[] allowedOptions = {"flags"};
	CxOptions jcOptions = new CxOptions(allowedOptions, options);

        String flags = jcOptions.getStringValue("flags");
        String hod = jcOptions.getStringValue("haltOnDuplicate");
        responseData.reset();
        if (JFunctions.isEmptyMol(newStr)) {
            responseData.setFpsEmpty(requestData);
        } else { 
            responseData = getMolProps(idxDescriptor, requestData);
        }

        boolean duplicateFiltering = idxDescriptor.getBooleanJChemProperty("duplicateFiltering");

        if (duplicateFiltering) {
            int dupId = perfectSearchForDuplicates(idxDescriptor);

            if (dupId > -1) {
		String message = MessageFormat.format("Structure is a duplicate of structure with {0}", new Object[]{"cd_id " + dupId} );
		// A null hod counts as halting, so a duplicate throws unless haltOnDuplicate is something
		// other than TRUE.
		if (hod == null || hod.compareToIgnoreCase("TRUE") == 0) {
		    throw new DuplicateStructureException(message);
		} else {
		    JFunctions.trace(message);
		    return -1 * dupId;
		}
            }
        }
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
        StringBuffer sbuf = new StringBuffer("UPDATE ");
        
        // cd_timestamp is refreshed on every update, without a bind.
        sbuf.append(idxDescriptor.getIdxTableQName())
            .append(" SET cd_timestamp = SYSDATE, ")
            .append(internalStructColName + " = " + internalStructPlaceHolder + ", ");

        // cached value
        int cdStructColType = getCdStructColType(idxDescriptor);

        // A LOB cd_structure is reset to an empty locator here and filled after executeUpdate.
        if (cdStructColType == Types.CLOB) {
            sbuf.append(" cd_structure = empty_clob(), ");
        } else if (cdStructColType == Types.BLOB) {
            sbuf.append(" cd_structure = empty_blob(), ");
        } else {
            sbuf.append(" cd_structure = ?, ");
        }
        sbuf.append("cd_formula = ?, cd_molweight = ?, ");
        sbuf.append("cd_hash = ?, ");
        sbuf.append("cd_flags = ?");
	int fpCount = responseData.fps.length;
        for (int i = 0; i < fpCount; i++) {
            sbuf.append(", cd_fp").append(Integer.toString(i + 1)).append(" = ?");
        }
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, sbuf);
        sbuf.append(" WHERE cd_id = ?");

        PreparedStatement ps = null;

        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {
            int paramIdx = 1;
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
            String cdFormula;

            // The server's structure replaces the caller's text when present, so the stored value
            // matches the computed properties.
            String comprStructure = responseData.structure;

            if (comprStructure != null) {
                newStr = comprStructure;
            }

            byte[] newStructBytes = newStr.getBytes("ASCII");

            // Binds cd_structure right after the optional internal structure, as the SET order
            // requires; LOB columns bind nothing.
            switch (cdStructColType) {
                case Types.CHAR:
                case Types.VARCHAR: {
                    ps.setString(paramIdx++, newStr);
                    break;
                }
                default:
                    if (cdStructColType != Types.CLOB &&
                            cdStructColType != Types.BLOB) {
                        // Over 2000 bytes the structure is streamed rather than passed as one byte
                        // array.
                        if (newStructBytes.length > 2000) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(newStructBytes);

                            ps.setBinaryStream(paramIdx++, bais, newStructBytes.length);
                        } else {
                            ps.setBytes(paramIdx++, newStructBytes);
                        }
                    }
            }

            cdFormula = responseData.formula;
            ps.setString(paramIdx, cdFormula);

            paramIdx++;
            if (responseData.mass == null) {
                ps.setNull(paramIdx, Types.FLOAT);
            } else {
                ps.setFloat(paramIdx, responseData.mass.floatValue());
            }
            paramIdx++;
            ps.setInt(paramIdx, responseData.hashCode);
            paramIdx++;

            flags = responseData.flags;
            ps.setString(paramIdx, flags);
            paramIdx++;

            for (int ix = 0; ix < responseData.fps.length; ix++) {
                ps.setInt(paramIdx++, responseData.fps[ix]);
            }
            paramIdx = setValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
            ps.setInt(paramIdx++, id);
            ps.executeUpdate();
            // If a LOB write reports failure the method returns 1, before the internal structure
            // BLOB and before the update log.
            switch (cdStructColType) {
		case Types.BLOB: {
		    if (!JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(),
						    "cd_structure", newStructBytes, id)) {
			return 1;
		    }
		    break;
		}
		case Types.CLOB: {
		    if (!JCFunctionsClob.update(idxDescriptor.getIdxTableQName(),
						    "cd_structure", newStr, id)) {
			return 1;
		    }
		    break;
		}
            }
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, id);
            }
        } catch (Exception e) {
            JFunctions.trace("Statement " + sbuf + " failed: newStr=" + newStr
                    + ", tblName=" + idxDescriptor.getIdxTableQName() + ", id="
                    + id + ", JCPName=" + idxDescriptor.getJcptName());
            // A failed SQL statement is removed from the session cache before the exception is
            // rethrown.
            if (e instanceof SQLException) {
                JavaStoredProcSession.instance().invalidate(sbuf.toString());
            }
            throw e;
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
        // Logged with update type 0, the code the index-table update path also uses.
        storeUpdate(idxDescriptor, (byte) 0, id);
        return 0;
    }

    /**
     * Deletes the index-table row and md rows for rid, then logs type 2 with the row's cd_id. A
     * rid with no index row returns without deleting or logging.
     */
    public static void deleteMolFromIndexTable(String idxSchema,
                                               String idxName,
                                               String idxPartition,
                                               String tblSchema,
                                               String tblName,
                                               String rid) throws Exception {
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema,
                                   idxName, idxPartition, tblSchema, tblName,
                                   null);
	if (idxDescriptor.isJChemTable()) {
	    return;
	}
	int cdId = -1;
	PreparedStatement ps = null;
	ResultSet rset = null;
	
	// The cd_id must be read before the delete, because the log entry needs it afterwards.
	ps = JavaStoredProcSession.instance().prepareStatementNoCache("SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?");
	try {
	    ps.setString(1, rid);
	    rset = ps.executeQuery();
	    if (rset.next() == false) {
		return;
	    }
	    cdId = rset.getInt(1);
	} finally {
	    ps.close();
	}
	// md rows are found through the index table row, so they go first
	deleteMds(idxDescriptor, rid);
	ps = JavaStoredProcSession.instance().prepareStatementNoCache("DELETE FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?");
	try {
	    ps.setString(1, rid);
	    ps.execute();
	} finally {
	    try {
		ps.close();
	    } catch (Exception e){}
	}
	storeUpdate(idxDescriptor, (byte) 2, cdId);
    }
    
    /**
     * Deletes from each md table the rows whose cd_id belongs to rid, found through a subselect.
     * Whether anything runs depends on responseData.mdFps, the shared buffer as the last property
     * calculation left it.
     */
    private static void deleteMds(JCartIndexDescriptor idesc, String rid) throws Exception  {
        if (responseData.mdFps == null) {
            return;
        }
        String subSelect = "SELECT cd_id FROM " + idesc.getIdxTableQName() + " WHERE rid = ?";
        MdMetaData[] mdmda = idesc.getMdMetaData();

        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
	    byte[] mdData = responseData.mdFps[i];
            String mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                               idesc.getMdMetaData(), mdName);
            String sql = "DELETE FROM " + mdTable + " WHERE cd_id = ("
                                        + subSelect + ")";
            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);

            try {
                ps.setString(1, rid);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }


    /**
     * Deletes the row(s) of a JChem table. A WHERE condition should be given
     * to restrict the statement, else all rows will be deleted.
     * 
     * @param tblName The name of the JChem table
     * @param condition the optional conditions of the statement in 'WHERE ...'
     * format
     * @param JCPName The table with the JChem properties
     * @return 0 in case of success
     * @throws Exception
     */
    public static int deleteMol(String tblName, String condition, String JCPName) throws Exception {
	// Deletes JChem table rows chosen by the condition and logs type 3 with cd_id -1, because the
	// rows affected are not known here.
	JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), tblName, JCPName);
        JFunctions.checkTableVersion(JavaStoredProcSession.instance(), idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName().toUpperCase());

        // The condition is appended verbatim after the table name; for example, "WHERE cd_id = 5"
        // deletes one row, and an empty condition deletes every row.
        StringBuffer sbuf = new StringBuffer("DELETE "
                        + idxDescriptor.getIdxTableQName() + " " + condition);
        PreparedStatement ps = null;

        ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
        try {
            ps.execute();
        } catch (SQLException sqlE) {
            // Like the other failure paths, the failing statement text is dropped from the session
            // cache before rethrowing.
            JavaStoredProcSession.instance().invalidate(sbuf.toString());
            if (logger.isErrorEnabled()) {
                logger.error("Failing statement: " + sbuf.toString());
            }
            throw sqlE;
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
        storeUpdate(idxDescriptor, (byte) 3, -1);

        return 0;
    }
    
    /**
     * Passes the session connection, descriptor, type code and cd_id to the update log processor.
     * Codes used in this class: 0 update, 2 index-row delete, 3 conditional delete, 4 single
     * insert, 5 multi-row insert.
     */
    static void storeUpdate(JCartIndexDescriptor idesc, byte updateType, int cdId) throws Exception {
        updateLogProcessor.addLog(JavaStoredProcSession.instance().getConnection(), idesc, updateType, cdId);
    }

    /**
     * Returns null for a SMILES longer than the cd_smiles display size and the text unchanged
     * otherwise; with a 1000-character column, a 1200-character SMILES becomes null.
     */
    private static String checkSmiles(String smiles, String qTableName) throws Exception {
        if (smiles != null &&
            smiles.length() > getSmilesColLength(qTableName)) {
            return null;
        }
        return smiles;
    }

    /**
     * Looks up the remote Dml server under the name "DmlServer" on each call.
     */
    private static Dml getDml() throws Exception {
        return (Dml) RmiDirectory.instance().getServer("DmlServer");
    }

    public static void main(String[] args) throws ParseException {
	// The pattern has no {0} element, so format returns the pattern text and ignores the argument.
	String message = MessageFormat.format("Structure is a duplicate of structure with", new Object[]{"cd_id adf"} );
	MessageFormat mf = new MessageFormat("Structure is a duplicate of structure with");
	System.out.println(mf.parse("asdfasd " + message)[0]);
    }
}
