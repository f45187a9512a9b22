/*
 * Gathers or deletes Oracle optimizer statistics for the table that backs a JChem index. It
 * resolves the index's qualified table name through JcMetaDataFunctions and passes the schema and
 * base name to dbms_stats in an anonymous PL/SQL block. A group of private helpers times a
 * jc_contains count query and stores the hit count with its elapsed milliseconds in a per-index
 * statistics table. That table is created on demand, and the row for a hit count is updated when
 * one is present. All work runs on the session from JavaStoredProcSession.instance().
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Collects and deletes optimizer statistics of JChem index tables.
 */
public class JcOptCollectDeleteStats {
	private final static JCartLogger logger = JCartLogger.getLogger(JcOptCollectDeleteStats.class);
	
	/**
	 * No instances; every member is static.
	 */
	private JcOptCollectDeleteStats() {}
	
 	/**
	 * Calls Oracle's "dbms_stats.gather_table_stats" procedure to perform
	 * statistics collection of the JChem index table.
	 */
	public static int collectIdxStats(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, String colName,
			String tblPartition) throws Exception {
		gatherTableStats(idxSchema, idxName, idxPartition);

		// Returns 0 once the gather step finishes, including when no index table was found;
		// failures surface as exceptions.
		return 0;
	}

	/**
	 * Invokes Oracle's "dbms_stats.gather_table_stats"
	 * procedure, using given JChem idx name and schema
	 * to pick the index table name.
	 * @throws Exception
	 */
	private static void gatherTableStats(String idxSchema, String idxName, String idxPartition) throws Exception {
		if(logger.isDebugEnabled()) {
			logger.debug("gatherTableStats: idxSchema=" + idxSchema + ", idxName="
				+ idxName + ", idxPartition=" + idxPartition);
		}
		String idxTblQName = 
			JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition, false);
		if(logger.isDebugEnabled()) {
			logger.debug("gatherTableStats: idxTblQName=" + idxTblQName);
		}
		// A missing index table name ends the call quietly, without gathering.
		if(idxTblQName == null) {
			return;
		}
		// The base name is whatever follows the first dot, so SCOTT.IDX_T gives IDX_T; with no
		// dot, indexOf returns -1 and the whole name is kept.
		int dotPos = idxTblQName.indexOf('.');
		String idxTblBaseName = idxTblQName.substring(dotPos+1);
		if(logger.isDebugEnabled()) {
			logger.debug("gatherTableStats: idxSchema=" +
				idxSchema + "." + idxTblBaseName);
		}
		String sql = "BEGIN dbms_stats.gather_table_stats(?, ?); END;";
		DbSession s = JavaStoredProcSession.instance();
		PreparedStatement ps = s.prepareStatement(sql);
		try {
			// The owner given to dbms_stats is idxSchema; the schema prefix of the qualified name
			// is discarded.
			ps.setString(1, idxSchema);
			ps.setString(2, idxTblBaseName);
			ps.execute();
		} finally {
			s.close(null, ps);
		}
	}

	private static String getIdxStatTblName(String idxSchema, String idxName, String idxPartition) {
		String qIdxStatTblName = idxSchema + "." + idxName;
		if (idxPartition != null) {
			qIdxStatTblName += "_" + idxPartition;
		}
		qIdxStatTblName += "_jcs";
		return qIdxStatTblName;
	}

	
	private static void searchRecordStats(String qTblName, String colName, String tblPartition, String query, String qIdxStatTblName) throws Exception {
		String sql = "SELECT count(*) FROM " + qTblName + " where jc_contains(" + colName + ", ?) = 1";
		DbSession s = JavaStoredProcSession.instance();
		PreparedStatement ps = s.getConnection().prepareStatement(sql);
		
		try {
			ps.setString(1, query);
			// Only executeQuery is timed, so fetching the count row falls outside the measured
			// span.
			long start = System.currentTimeMillis();
			ResultSet rs = ps.executeQuery();
			long end = System.currentTimeMillis();
			rs.next();
			int hitCount = rs.getInt(1);
			recordStats(hitCount, (end-start), qIdxStatTblName);
		} finally {
			ps.close();
		}
	}

	private static void recordStats(int hitCount, long time, String qIdxStatTblName) throws Exception {
		// The table must exist before insertOrUpdateHitStat runs, since its count query would
		// otherwise fail.
		checkCreateStatTable(qIdxStatTblName);
		insertOrUpdateHitStat(hitCount, time, qIdxStatTblName);
	}

	private static void checkCreateStatTable(String qIdxStatTblName) throws Exception {
		DbSession dbSession = JavaStoredProcSession.instance();
		if (!JcMetaDataFunctions.getJspInstance().tableExists(
				qIdxStatTblName)) {
			String sql = "CREATE TABLE " + qIdxStatTblName
			+ " (hitcount NUMERIC(18,0), time NUMERIC(18,0))";
			PreparedStatement ps = dbSession.prepareStatementNoCache(sql);
			try {
				ps.execute();
			} finally {
				ps.close();
			}
		}
	}


	/**
	 * An existing row for this hit count has its time overwritten with the latest measurement. The
	 * INSERT lists time before hitcount, so both statements take time as parameter 1 and hitCount
	 * as parameter 2.
	 */
	private static void insertOrUpdateHitStat(int hitCount, long time, String qIdxTblName) throws Exception {
		boolean hasStat = hasHitStat(hitCount, qIdxTblName);
		String sql = null;
		if (hasStat) {
			sql = "UPDATE " + qIdxTblName + " SET time = ? WHERE hitcount = ?";
		} else {
			sql = "INSERT INTO " + qIdxTblName
			+ " (time, hitcount) VALUES(?,?)";
		}
		DbSession dbSession = JavaStoredProcSession.instance();
		PreparedStatement ps = dbSession.prepareStatement(sql);
		try {
			ps.setLong(1, time);
			ps.setInt(2, hitCount);
			ps.execute();
		} finally {
			dbSession.close(null, ps);
		}
	}

	private static boolean hasHitStat(int hitCount, String qIdxTblName) throws Exception {
		String sql = "SELECT count(*) FROM " + qIdxTblName
		+ " WHERE hitcount = ?";
		DbSession dbSession = JavaStoredProcSession.instance();
		ResultSet rs = null;
		PreparedStatement ps = dbSession.prepareStatement(sql);
		try {
			ps.setInt(1, hitCount);
			rs = ps.executeQuery();
			rs.next();
			int count = rs.getInt(1);
			return (count > 0);
		} finally {
			dbSession.close(rs, ps);
		}
	}
	
	
	/**
	 * Invokes Oracle's "dbms_stats.delete_table_stats"
	 * procedure, using given JChem idx name and schema
	 * to pick the index table name.
	 * @throws Exception
	 */
	public static void deleteTableStats(String idxSchema, String idxName, 
		String idxPartition) throws Exception {
		String idxTblQName = 
			JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition, true);
		// Unlike gatherTableStats, a null name is not checked here and ends in a
		// NullPointerException from indexOf.
		int dotPos = idxTblQName.indexOf('.');
		String idxTblBaseName = idxTblQName.substring(dotPos+1);
		String sql = "BEGIN dbms_stats.delete_table_stats(?, ?); END;";
		DbSession s = JavaStoredProcSession.instance();
		PreparedStatement ps = s.prepareStatement(sql);
		try {
			ps.setString(1, idxSchema);
			ps.setString(2, idxTblBaseName);
			ps.execute();
		} finally {
			s.close(null, ps);
		}
	}
}
