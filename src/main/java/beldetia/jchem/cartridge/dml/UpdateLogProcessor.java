/*
 * Writes one update log row per online structure cache for each changed molecule, and keeps a copy
 * of each update in a per-log-table buffer. addLog drives the flow: it fetches the table's
 * registration cache, takes a snapshot, dumps every buffered update to any newly registered
 * caches, then writes the current change directly. Registration caches and buffers live in static
 * maps that are created on first use and shared by all instances, so buffer contents and snapshot
 * state outlive a single call.
 */
package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.UpdateLogCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Processes cartridge DML operations. Writes the record of a changed molecule
 * to the update log for all active cache IDs. Newly registered cache IDs are
 * handled first: buffered update records are dumped to every newly registered
 * cache before the present update is logged.
 * <p/>
 * The registration caches and update log buffers are held in static maps and
 * shared for all JChem Property Tables.
 */
public class UpdateLogProcessor {

  private static final HashMap cacheRegistrationCachesByJcpt = new HashMap();
  /**
   * Keyed by update log table name; each buffer keeps the sequence name of the descriptor that
   * created it.
   */
  private static final HashMap updateLogBuffersByLogTableName = new HashMap();

  private static final JCartLogger logger = JCartLogger.getLogger(UpdateLogProcessor.class);

  public static final int BUFFER_SIZE = 10000;

  public void addLog(final Connection connection, final JCartIndexDescriptor idxDescriptor, final byte updateType, final int cdId) throws Exception {
    final CacheRegistrationCache cacheRegistrationCache = getCacheRegistrationCache(idxDescriptor);
    final CacheRegistrationSnapshot cacheRegSnapshot = cacheRegistrationCache.getCacheRegistrationSnapshot();

    final ArrayList newlyRegisteredCaches = cacheRegSnapshot.getNewlyRegisteredCaches();
    // Dumping comes before the loop below, so the current change is not yet in any buffer when
    // buffered updates reach the new caches; the new caches still get it through the direct write.
    if(newlyRegisteredCaches.size() > 0) {
      dumpBuffer(connection, newlyRegisteredCaches);
    }

    final String[] allCaches = cacheRegSnapshot.onLineCaches();
    // One insert per online cache ID: three IDs give three rows with the same update info and
    // different cache_id values.
    for(int ix = 0; ix < allCaches.length; ix ++) {
      final String cacheId = allCaches[ix];
      writeBufferNewLogs(connection, idxDescriptor, cacheId, updateType, cdId);
    }
  }

  private CacheRegistrationCache getCacheRegistrationCache(final JCartIndexDescriptor idxDescriptor) throws Exception {
    final String jcptName = idxDescriptor.getJcptName();
    CacheRegistrationCache cacheRegistrationCache = (CacheRegistrationCache) cacheRegistrationCachesByJcpt.get(jcptName);
    // If the constructor throws because an ID is unregistered, nothing is stored, so the next call
    // retries the check.
    if(cacheRegistrationCache == null) {
      cacheRegistrationCache = new CacheRegistrationCache(JavaStoredProcSession.instance(), jcptName);
      cacheRegistrationCachesByJcpt.put(jcptName, cacheRegistrationCache);
    }
    return cacheRegistrationCache;
  }

  private UpdateLogBuffer getUpdateLogBuffer(final JCartIndexDescriptor idxDescriptor) throws Exception {
    final String updateLogTableName = idxDescriptor.getUpdateLogTableName();
    UpdateLogBuffer buffer = (UpdateLogBuffer) updateLogBuffersByLogTableName.get(updateLogTableName);
    if(buffer == null) {
      buffer = new UpdateLogBuffer(idxDescriptor.getUpdateLogSeqName());
      updateLogBuffersByLogTableName.put(updateLogTableName, buffer);
    }
    return buffer;
  }

  private void writeBufferNewLogs(final Connection connection, final JCartIndexDescriptor idxDesc, final String cacheId, final byte updateType, final int cdId) throws Exception {
    // addLog calls this once per online cache, so the buffer receives storeUpdate once per cache
    // ID for the same change.
    writeLog(idxDesc, cacheId, UpdateLogCache.createLogInfo(updateType, cdId, true));
    getUpdateLogBuffer(idxDesc).storeUpdate(updateType, cdId);
  }

  private void dumpBuffer(final Connection connection, final ArrayList newlyRegisteredCaches) throws SQLException {
    // Walks every known log table, not only the one of the current descriptor, using each buffer's
    // own sequence name.
    final Iterator logTableNames = updateLogBuffersByLogTableName.keySet().iterator();
    while(logTableNames.hasNext()) {
      final String logTableName = (String) logTableNames.next();
      final UpdateLogBuffer buffer = (UpdateLogBuffer) updateLogBuffersByLogTableName.get(logTableName);
      final String updateLogSeqName = buffer.getUpdateLogSeqName();
      dumpBufferForLogTable(connection, buffer, logTableName, updateLogSeqName, newlyRegisteredCaches);
    }
  }

  private void dumpBufferForLogTable(final Connection connection, final UpdateLogBuffer buffer, final String logTableName, final String updateLogSeqName, final ArrayList newlyRegisteredCaches) throws SQLException {
    if(logger.isInfoEnabled()) {
      logger.info("Dumping buffered update logs to log table '" + logTableName + "' for " + newlyRegisteredCaches.size() + " structure caches having recently come on line...");
    }

    // The prepared insert is handed to the buffer together with the new cache IDs.
    final PreparedStatement pstmt = prepareWriteLog(logTableName, updateLogSeqName);
    try {
      buffer.logsForNewCaches(newlyRegisteredCaches, pstmt);
    } catch(SQLException sqlE) {
      // writing one of the buffered logs failed. Invalidate this insert statement in the session and re-throw exception.
      JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
      throw sqlE;
    } finally {
      // Runs after success or failure, so the statement is closed even when the exception is
      // re-thrown.
      JavaStoredProcSession.instance().close(null, pstmt);
    }
  }

  /**
   * E.g. table T and sequence S give INSERT INTO T (update_id,update_info,cache_id)
   * values(S.NEXTVAL, ?, ?), the id coming from the sequence and the two placeholders bound by
   * writeLog.
   */
  private static String createInsertSql(final String updateLogTableName, final String updateLogSeqName) {
    return "INSERT INTO " + updateLogTableName +
      " (" +
      "update_id" +
      "," +
      "update_info" +
      "," +
      "cache_id" +
      ") values(" +
      updateLogSeqName +
      ".NEXTVAL, ?, ?)";
  }

  private static PreparedStatement prepareWriteLog(final String logTableName, final String updateLogSeqName) throws SQLException {
    final String sql = createInsertSql(logTableName, updateLogSeqName);
    return JavaStoredProcSession.instance().prepareStatement(sql);
  }

  private void writeLog(final JCartIndexDescriptor idxDesc, final String cacheId, final String updateInfo) throws SQLException {
    final String logTableName = idxDesc.getUpdateLogTableName();
    // Table and sequence names come from the descriptor itself, unlike dumping, which uses the
    // names stored in the buffers.
    final String updateLogSeqName = idxDesc.getUpdateLogSeqName();
    final PreparedStatement pstmt = prepareWriteLog(logTableName, updateLogSeqName);
    try {
      writeLog(pstmt, updateInfo, cacheId);
    } catch(SQLException sqlE) {
      // the write failed. Invalidate this insert statement in the session and re-throw exception.
      JavaStoredProcSession.instance().invalidate(createInsertSql(logTableName, updateLogSeqName));
      throw sqlE;
    } finally {
      JavaStoredProcSession.instance().close(null, pstmt);
    }
  }

  /**
   * Placeholder 1 takes the update info and placeholder 2 the cache ID, matching the column order
   * in createInsertSql.
   */
  private void writeLog(PreparedStatement pstmt, final String updateInfo, final String cacheId) throws SQLException {
    pstmt.setString(1, updateInfo);
    pstmt.setString(2, cacheId);
    pstmt.execute();
  }

}
