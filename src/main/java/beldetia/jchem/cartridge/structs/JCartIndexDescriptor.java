/*
 * Describes a JChem domain index, or a plain JChem table, by working out its index table name, its
 * property table name and its indexed column, and then reading that index's properties through
 * JcMetaDataFunctions or the remote MiscellaniousServer. Instances are created only by the static
 * get methods. Each get builds a fresh descriptor, which reads validityTimestamp from the
 * database, and then hands it to getCachedOrNew. Inside a JavaStoredProcSession, getCachedOrNew
 * returns a cached descriptor from one of two static maps if its timestamp matches. Most other
 * values are loaded lazily and kept in fields until reset clears them.
 */
package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * An object that retrieves properties that belong to indexes. Some of the
 * properties are kept in memory to save SQL accesses to the JChem property tables.
 */
public class JCartIndexDescriptor extends JCartDefaultProperties {

	private static final JCartLogger logger = JCartLogger.getLogger(JCartIndexDescriptor.class);

	/**
	 * Cache keyed by the raw get arguments "jchemTableName.jcptName", with no case folding, so
	 * "t1.null" and "T1.null" are separate entries.
	 */
	private static final Map byTableName = new HashMap();
	/**
	 * Cache keyed by the raw "idxSchema.idxName.idxPartition", for example "SCOTT.MYIDX.null" when
	 * there is no partition.
	 */
	private static final Map byIndexName = new HashMap();

	private JcMetaDataFunctions metaData;
	private RmiDirectory rmiDirectory;

	/**
	 * Null means not fetched yet; getIdxCompatibility fills it once.
	 */
	private Integer idxCompatibility;
	private int idxSubType;
	private Map chemTermsMap;
	/**
	 * Null means not fetched yet; getTableType fills it once.
	 */
	private Integer idxTableType;
	private String baseTableSchema;
	private String baseTableName;
	private String indexSchemaName;

	private String indexName;
	private String indexPartitionName;
	private String idxTableQName;			// idxTableName with schema
	private String idxTableName;			// name of the index table within its schema
	private String colName;

	/** Name of the JChem property table for the index table. */
	private String jcptName;
	private boolean isJChemTable;
	private ChemTermColSupport ctColSupp;

	/**
	 * Describes a JChem table that has no domain index, so the index name fields stay null. Only
	 * the first dot splits the name: with real user SCOTT, "T1" gives schema SCOTT and
	 * idxTableQName "SCOTT.T1", while "A.B" gives schema A and table B. Neither part is
	 * uppercased.
	 */
	private JCartIndexDescriptor(DbSession dbSession, String jchemTableName, String jcptName) throws Exception {
		super(dbSession);
		metaData = new JcMetaDataFunctions(dbSession);
		rmiDirectory = RmiDirectory.instance(dbSession);
		isJChemTable = true;
		// A null or empty property table name falls back to the default table "JChemProperties".
		if (jcptName == null  ||  jcptName.equals ("")) {
			this.jcptName = "JChemProperties";
		} else {
			this.jcptName = jcptName;
		}
		int dotPos = jchemTableName.indexOf('.');
		if (dotPos == -1) {
			baseTableSchema = dbSession.getRealUser();
		} else {
			baseTableSchema = jchemTableName.substring(0, dotPos);
			jchemTableName = jchemTableName.substring(dotPos + 1);
		}
		baseTableName = jchemTableName;
		this.idxTableQName = baseTableSchema + "." + jchemTableName;

		// Read eagerly so that getCachedOrNew can compare this descriptor's timestamp with the
		// cached one's.
		validityTimestamp = metaData.getJChemPropertyForIndex(this.jcptName, idxTableQName, isJChemTable,
							"validityTimestamp");
	}

	/** Wrapper for calling init0. */
	private JCartIndexDescriptor(DbSession dbSession, String idxSchema, String idxName, String idxPartition, String baseTableSchema, String baseTableName, String colName) throws Exception {
		super(dbSession);
		init0(dbSession, idxSchema, idxName, idxPartition, baseTableSchema, baseTableName, colName);
	}

	/** Wrapper for calling init0. */
	private JCartIndexDescriptor(DbSession dbSession, TableOpInfo tableInfo) throws Exception {
		// Passes a null colName, so init0 looks the indexed column up in the data dictionary.
		this(dbSession, tableInfo.getIndexSchemaName(), tableInfo.getIndexName(), tableInfo.getIndexPartition(),
			tableInfo.getBaseSchemaName(), tableInfo.getBaseTableName(), null);
	}

	/**
	 * Fills every index-related field in order: names, index table, property table, indexed
	 * column, then subtype and timestamp. The index table name must be known before the property
	 * lookups, because each of them is keyed by jcptName and idxTableQName.
	 */
	private void init0(DbSession dbSession, String idxSchema, String idxName, String idxPartition, String baseTableSchema, String baseTableName, String colName) throws Exception {
		this.dbSession = dbSession;
		metaData = new JcMetaDataFunctions(dbSession);
		rmiDirectory = RmiDirectory.instance(dbSession);
		// The index schema and name are uppercased, so a null idxSchema or idxName fails here.
		indexSchemaName = idxSchema.toUpperCase();
		indexName = idxName.toUpperCase();
		indexPartitionName = idxPartition;
		idxTableQName = metaData.getIdxTableQName(indexSchemaName, indexName, idxPartition, false);
		// A null index table name from the metadata means the index sits directly on a JChem
		// table.
		isJChemTable = idxTableQName == null;

		if (isJChemTable) {
			if (baseTableName == null) {
				// Without a base table name, the table name comes from the index metadata. With
				// one, it is built as schema.table, and the schema defaults to the impersonated
				// user.
				idxTableQName = metaData.getIdxTableQNameForJcTable(indexSchemaName, indexName, idxPartition);
			} else {
				String schema = baseTableSchema;
				if (baseTableSchema == null) {
					schema = dbSession.getImpersonatedUser();
				}
				idxTableQName = schema + "." + baseTableName;
			}
		}

		// Uppercased after assembly, so a table name built from caller arguments is normalised
		// too.
		idxTableQName = idxTableQName.toUpperCase();
		int dotPos = idxTableQName.indexOf('.');
		// Takes the part after the first dot: "SCOTT.MYIDX_T" gives "MYIDX_T". With no dot, dotPos
		// is -1 and the whole string is kept.
		idxTableName = idxTableQName.substring(dotPos + 1);

		jcptName = metaData.getPropertyTableName(indexSchemaName, indexName, idxPartition);
		if (jcptName == null) {
			if (logger.isWarningEnabled()) logger.warning("jcptName=null for " + idxSchema + "." + idxName + "." + idxPartition + " (" + idxTableQName + ")");
			// Throws if the index is missing or any of its statuses is not VALID. If all are
			// VALID, initialisation goes on with jcptName still null.
			checkIdxStatus(idxSchema, idxName);
		}
		// Stored as given, possibly null; getBaseTableSchema and getBaseTableName fill them later
		// from the index metadata.
		this.baseTableSchema = baseTableSchema;
		this.baseTableName = baseTableName;
		if (colName == null) { // look the indexed column up in the dictionary
			if (logger.isDebugEnabled()) logger.debug("JCartIndexDescriptor: TODO: column name is not recieved as arugment, obtaining it from the dictionary...\n" + JCartLogger.stackTrace(new Exception()));
			// Only the first returned row is used, and no row at all is an error.
			String sql = "select column_name from all_ind_columns where index_owner = ? and index_name = ?";
			PreparedStatement pstmt = dbSession.prepareStatement(sql);
			ResultSet rs = null;
			try {
				pstmt.setString(1, indexSchemaName);
				pstmt.setString(2, indexName);
				rs = pstmt.executeQuery();
				if (!rs.next()) {
					throw new RuntimeException("Statement returned no result: " + sql +
						" [index_owner=" + indexSchemaName + ", index_name=" + indexName + "]");
				}
				this.colName = rs.getString(1);
			} finally {
				// Closes the result set and statement even when the query or the no-row check
				// throws.
				dbSession.close(rs, pstmt);
			}
		} else {
			// Double quotes become spaces and the ends are trimmed, so "\"MOL\"" becomes "MOL".
			this.colName = colName.replace('"', ' ').trim();
		}
// TODO Is it necessary to retrieve and cache these properties?
		idxSubType = metaData.getIdxSubType(jcptName, idxTableQName, isJChemTable);

		// Read last, after jcptName and idxTableQName are final, because the lookup is keyed by
		// them.
		validityTimestamp = metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable,
							"validityTimestamp");
	}

	/** Throws if the index does not exist or any of its statuses is not VALID. */
	private void checkIdxStatus(String idxSchema, String idxName) throws Exception {
		// The statuses are checked in this order, and the first value that is not VALID is the one
		// reported.
		final String[] stati = { "status", "domidx_status", "domidx_opstatus" };
		StringBuffer buffer = new StringBuffer("select ");
		for (int i = 0;  i < stati.length;  i++) {
			String statusName = stati[i];
			if (i > 0)	buffer.append(", ");
			buffer.append(statusName);
		}
		buffer.append(" from all_indexes ");
		buffer.append("where ityp_owner = ?");
		buffer.append(" and ityp_name = 'JC_IDXTYPE' ");
		buffer.append("and owner = ? and index_name = ?");
		// Matches only indexes of type JC_IDXTYPE owned by the cartridge owner schema. Owner and
		// index name are bound exactly as the caller passed them.
		PreparedStatement pstmt = dbSession.prepareStatement(buffer.toString());
		ResultSet rs = null;
		try {
			int paramIdx = 1;
			pstmt.setString(paramIdx++, dbSession.getCartOwnerSchema());
			pstmt.setString(paramIdx++, idxSchema);
			pstmt.setString(paramIdx++, idxName);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("No such index: " + idxSchema + "." + idxName);
			}
			for (int i = 0;  i < stati.length;  i++) {
				String statusName = stati[i];
				String statusValue = checkStatus(rs, statusName);
				if (statusValue != null) {
					throw new RuntimeException(statusName + " is " + statusValue + " for " + idxSchema + "." + idxName);
				}
			}
// TODO	Print warnings when other inconsistencies are detected, like STATUS != FAILED but DOMIDX_STATUS = INDEXING
			rs.getString("status");
			rs.getString("domidx_status");
			rs.getString("domidx_opstatus");
		} finally {
			dbSession.close(rs, pstmt);
		}
	}

	/** Retrieves the schema and the name of the base table from the index. */
	private void setBaseTableSchemaAndName() {
		// Works only on descriptors built from an index, because it needs indexSchemaName and
		// indexName. The IllegalStateException passes through unchanged; other failures are logged
		// and rethrown as RuntimeException carrying only the message.
		try {
			if (indexSchemaName == null  ||  indexName == null) {
				throw new IllegalStateException("baseTableSchema and indexSchemaName and indexName are all null");
			}
			String[] baseTableSchemaAndName = metaData.getBaseTableSchemaAndName(indexSchemaName, indexName);
			baseTableSchema = baseTableSchemaAndName[0];
			baseTableName = baseTableSchemaAndName[1];
		} catch (IllegalStateException ise) {
			throw ise;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) logger.error(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Returns null if the given status column is VALID, otherwise the status value.
	 */
	private String checkStatus(ResultSet rs, String statusName) throws SQLException {
		// The compare is case-sensitive, and the column value must not be null.
		String status = rs.getString(statusName);
		if (status.equals("VALID")) {
			return null;
		} else {
			return status;
		}
	}

	/**
	 * Returns the cached properties to their uninitialised state so that later calls reload them.
	 * idxTableQName, idxTableName, idxSubType and metaData are kept. Index names become null, so a
	 * later getBaseTableSchema throws IllegalStateException.
	 */
	public void reset() {
		absoluteStereo = null;
		standardizerConfig = JcCartContstants.UNINITIALIZED_STRING;
		mdMetaData = UNINITIALIZED_MDDATA;
		fingerPrintProps = null;
		validityTimestamp = null;
		jcptName = null;
		isJChemTable = false;
		baseTableSchema = null;
		baseTableName = null;
		indexSchemaName = null;
		indexName = null;
		indexPartitionName = null;
		colName = null;
		idxTableType = null;
		idxCompatibility = null;
		if (chemTermsMap != null) {
			chemTermsMap.clear();
			chemTermsMap = null;
		}
	}

	public String getBaseTableSchema() {
		// Lazy: the first call with a null value asks the metadata for both schema and name at
		// once.
		if (baseTableSchema == null) setBaseTableSchemaAndName();
		return baseTableSchema;
	}

	public String getBaseTableName() {
		if (baseTableName == null) setBaseTableSchemaAndName();
		return baseTableName;
	}

	public String getIndexSchemaName() {
		return indexSchemaName;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getIndexPartitionName() {
		return indexPartitionName;
	}

	public String getIdxTableQName() {
		return idxTableQName;
	}

	public String getIdxTableName() {
		return idxTableName;
	}

	public String getColName() {
		return colName;
	}

	public String getJcptName() {
		return jcptName;
	}

	public int getIdxSubType() {
		return idxSubType;
	}

	public boolean isJChemTable() {
		return isJChemTable;
	}

	public int getTableType() throws Exception {
		// Looked up once per descriptor; later calls return the cached Integer, unboxed.
		if (idxTableType == null) idxTableType = new Integer(metaData.getTableType(jcptName, idxTableQName, isJChemTable));
		return idxTableType;
	}

	public int getIdxCompatibility() throws Exception {
		if (idxCompatibility == null) {
			// The remote server is found by name through RmiDirectory; its answer is cached, so
			// only the first call goes remote.
			Miscellanious misc = (Miscellanious)rmiDirectory.getServer("MiscellaniousServer");
			idxCompatibility = new Integer(misc.idxCompatibility(createTableOpInfo(), isJChemTable));
		}
		return idxCompatibility;
	}

	protected String initStandardizerConfig() throws Exception {
		String propertyName = "standardizerConfig";
		return metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, "standardizerConfig");
	}

	protected String initJChemProperty(String name) throws Exception {
		return metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, name);
	}

	protected Boolean initProtectTautomerChirality() throws Exception {
		// A missing property means true. Otherwise only the exact string "true" gives true, so
		// "TRUE" gives false.
		boolean b = true;
		String propertyName = "genericTautomerProtectsChirality";
		String s = metaData.getJChemPropertyForIndex(jcptName, idxTableQName,
							isJChemTable, propertyName);
		if (s != null) {
			b = s.equals("true");
		}
		return new Boolean(b);
	}

	public Boolean initTautomerDuplicateFiltering() throws Exception {
		// Table types 4 and 3 always give false, without reading or caching the property. Other
		// types read it once and keep it in the inherited field.
		int tableType = getTableType();
		if (tableType == 4  ||  tableType == 3) {
			return new Boolean(false);
		} else {
			if (tautomerDuplicateFiltering == null) {
				boolean b = true;
				String propertyName = "tautomerDuplicateFiltering";
				String s = metaData.getJChemPropertyForIndex(jcptName, idxTableQName,
									isJChemTable, propertyName);
				if (s != null) {
					b = s.equals("true");
				}
				tautomerDuplicateFiltering = new Boolean(b);
			}
			return tautomerDuplicateFiltering;
		}
	}

	public boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception {
		// Resolved once: a missing property gives the default true, and otherwise Boolean(String)
		// is used, which ignores case.
		if (absoluteStereo == null) {
			String v = initAbsoluteStereo();
			if (v == null) {
				absoluteStereo = ABSOLUTE_STEREO_DEFAULT;
			} else {
				absoluteStereo = new Boolean(v);
			}
		}
		// Only an absoluteStereo option whose value starts with 't' or 'T' rereads the property as
		// a boolean, with the cached value as its default. Any other option, or none, is left to
		// the superclass.
		if (cxOptions != null  &&  cxOptions.getStringValue(BASEKEY_ABSOLUTE_STEREO) != null) {
			char opt = cxOptions.getValue(BASEKEY_ABSOLUTE_STEREO)[0];
			switch (opt) {
			case 't':
			case 'T':
				return metaData.getJChemPropertyAsBoolean(jcptName, idxTableQName,
							isJChemTable, BASEKEY_ABSOLUTE_STEREO, absoluteStereo);
			default:
				return super.isAbsoluteStereo(cxOptions);
			}
		} else {
			return super.isAbsoluteStereo(cxOptions);
		}
	}

	protected String initAbsoluteStereo() throws Exception {
		return metaData.getJChemPropertyForIndex(jcptName, idxTableQName,
			isJChemTable, BASEKEY_ABSOLUTE_STEREO);
	}

	/**
	 * Returns {numberOfBits, numberOfOnes, numberOfEdges} in that order, for example {512, 2, 6}.
	 * A missing property reaches Integer.parseInt as null, which throws NumberFormatException; for
	 * numberOfBits a message goes to standard error first.
	 */
	protected int[] initFingerPrintProps() throws Exception {
		String tmpStr = null;
		int[] r = new int[3];
		tmpStr = metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, "fingerprint.numberOfBits");
		if (tmpStr == null) {
			System.err.println("No property 'fingerprint.numberOfBits' in table " + jcptName + " for index table " + idxTableQName);
		}
		r[0] = Integer.parseInt(tmpStr);
		tmpStr = metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, "fingerprint.numberOfOnes");
		r[1] = Integer.parseInt(tmpStr);
		tmpStr = metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, "fingerprint.numberOfEdges");
		r[2] = Integer.parseInt(tmpStr);
		return r;
	}
	protected Integer initStructuralFpColCount() throws Exception {
		// Parsed by the Integer(String) constructor, so a missing or non-numeric property throws
		// NumberFormatException.
		return new Integer(metaData.getJChemPropertyForIndex(jcptName, idxTableQName, isJChemTable, "fingerprint.numberOfStrucFPCols"));
	}

	protected MdMetaData[] initMdMetaData() throws Exception {
		// The metadata comes from the remote MiscellaniousServer; at debug level, only the names
		// of the returned entries are logged.
		Miscellanious misc = (Miscellanious)rmiDirectory.getServer("MiscellaniousServer");
		MdMetaData[] mmd = misc.getMdMetaData(createTableOpInfo(), isJChemTable);
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0;  i < mmd.length;  i++) {
				if (i > 0) sb.append(", ");
				MdMetaData mdMetaData = mmd[i];
				sb.append(mdMetaData.name); 
			}
			logger.debug("initMdMetaData: returning " + sb + " for " + idxTableQName);
		}
		return mmd;
	}

	public TableOpInfo createTableOpInfo() throws SQLException {
		// Wraps this descriptor together with the session's user info, for the remote calls in
		// getIdxCompatibility and initMdMetaData.
		return new TableOpInfo(this, dbSession.getUserInfo(), 0);
	}


	/**
	 * On the first call, builds a map from each automatically calculated chemical term to its
	 * column. Lookups use the exact expression string, and an unknown expression returns null. The
	 * map is kept until reset.
	 */
	public String getChemTermColumn(String expression) throws Exception {
		if (chemTermsMap == null) {
			if (ctColSupp == null) ctColSupp = new ChemTermColSupport(dbSession);
			String[] cts = ctColSupp.getAutoCalcCts(jcptName, idxTableQName, isJChemTable);
			// maps each automatically calculated chemical term to its column
			chemTermsMap = new HashMap();
			for (int i = 0;  i < cts.length; i++) {
				String ct = cts[i];
				// Uppercased here because the JChem-table constructor leaves idxTableQName in the
				// caller's case.
				String colName = ctColSupp.getChemTermColumn(jcptName, idxTableQName.toUpperCase(), isJChemTable, ct);
				chemTermsMap.put(ct, colName);
			}
		}
		return (String)chemTermsMap.get(expression);
	}


	/**
	 * Used by the debug messages in getCachedOrNew to show both the cached and the new descriptor.
	 */
	public String toString() {
		return new StringBuilder()
			.append(getClass().getName())
			.append("[super = ")
			.append(super.toString())
			.append(", jcptName = ")
			.append(jcptName)
			.append(", isJChemTable = ")
			.append(isJChemTable)
			.append(", tableSchemaName = ")
			.append(baseTableSchema)
			.append(", tableName = ")
			.append(baseTableName)
			.append(", indexSchemaName = ")
			.append(indexSchemaName)
			.append(", indexName = ")
			.append(indexName)
			.append(", ")
			.append("indexPartitionName = ")
			.append(indexPartitionName)
			.append(", colName = ")
			.append(colName)
			.append(", idxTableType = ")
			.append(idxTableType)
			.append(", chemTermsMap=")
			.append(chemTermsMap)
			.append(", idxSubType=")
			.append(idxSubType)
			.append(", validityTimestamp=")
			.append(validityTimestamp)
			.append("]")
			.toString();
	}


// *** Constructor Replacement Methods ***


	public static JCartIndexDescriptor get(DbSession dbSession, String jchemTableName, String jcptName) throws Exception {
		// The descriptor, and its database read of validityTimestamp, is built before the cache is
		// consulted, so every call reaches the database.
		JCartIndexDescriptor newDesc = new JCartIndexDescriptor(dbSession, jchemTableName, jcptName);
		String key = jchemTableName + "." + jcptName;
		return getCachedOrNew(dbSession, byTableName, key, newDesc);
	}

	/** Returns the cached descriptor if its validityTimestamp equals the new one's, otherwise caches the new one. */
	private static JCartIndexDescriptor getCachedOrNew(DbSession dbSession, Map cache, String key, JCartIndexDescriptor newDesc) throws Exception {
		// Caching applies only in a JavaStoredProcSession; any other session gets the fresh
		// descriptor, and the caches are left unchanged.
		if (!(dbSession instanceof JavaStoredProcSession)) {
			return newDesc;
		}
		JCartIndexDescriptor cached = (JCartIndexDescriptor)cache.get(key);
		if (cached != null) {
			// A cached entry is reused only when it has a non-null timestamp equal to the new
			// one's; otherwise the new descriptor replaces it under the same key.
			if (cached.validityTimestamp == null  ||  !cached.validityTimestamp.equals(newDesc.validityTimestamp)) {
				if (logger.isDebugEnabled()) logger.debug("getCachedOrNew: different validity timestamp: cached descriptor=" + cached + ", new descriptor=" + newDesc);
			} else {
				return cached;
			}
		} else {
			if (logger.isDebugEnabled()) logger.debug("getCachedOrNew: descriptor is not cached in " + cache + ": " + newDesc);
		}
		cache.put(key, newDesc);
		return newDesc;
	}

	public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema, String idxName, String idxPartition) throws Exception {
		// With no base table or column given, init0 resolves the table from the index metadata and
		// the column from the data dictionary.
		return get(dbSession, idxSchema, idxName, idxPartition, null, null, null);
	}

	public static JCartIndexDescriptor get(DbSession dbSession, String idxQName) throws Exception {
		// "MYIDX" uses the session's real user as schema, and "S.MYIDX" splits at the first dot;
		// both pass a null partition, giving keys like "S.MYIDX.null".
		int dotPos = idxQName.indexOf('.');
		if (dotPos == -1) {
			return get(dbSession, dbSession.getRealUser(), idxQName, null);
		} else {
			String idxSchema = idxQName.substring(0, dotPos);
			String idxName = idxQName.substring(dotPos + 1);
			return get(dbSession, idxSchema, idxName, null);
		}
	}

	public static JCartIndexDescriptor get(DbSession dbSession, String idxSchema, String idxName, String idxPartition, String baseTableSchema, String baseTableName, String colName) throws Exception {
		JCartIndexDescriptor newDesc = new JCartIndexDescriptor(dbSession, idxSchema, idxName, idxPartition, baseTableSchema, baseTableName, colName);
		// Base table and column are not part of the key, so a cache hit returns the descriptor
		// first stored for that index, whatever colName this call passed.
		String key = idxSchema + "." + idxName + "." + idxPartition;
		return getCachedOrNew(dbSession, byIndexName, key, newDesc);
	}

	public static JCartIndexDescriptor get(DbSession dbSession, TableOpInfo tableInfo) throws Exception {
		// Equivalent to the four-argument index get, so it goes through the cache.
		return get(dbSession, tableInfo.getIndexSchemaName(), tableInfo.getIndexName(), tableInfo.getIndexPartition(), null, null, null);
	}

	/** Empties both descriptor caches. */
	public static void clearCache() {
		// Every following get in a stored-procedure session then builds and stores a new
		// descriptor.
		byTableName.clear();
		byIndexName.clear();
	}


	public String getUpdateLogTableName() {
		// Both names are derived from idxTableQName alone by Indexing, so they follow the resolved
		// index table.
		return Indexing.generateUpdateLogTableName(idxTableQName);
	}

	public String getUpdateLogSeqName() {
		return Indexing.generateUpdateLogSeqName(idxTableQName);
	}


// *** Accessors for Metadata Functions ***


	public JcMetaDataFunctions getMetaDataFunctions() {
		return metaData;
	}
}
