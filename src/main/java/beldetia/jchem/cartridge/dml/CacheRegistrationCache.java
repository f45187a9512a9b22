/*
 * Tracks which structure cache IDs are registered for one JChem Property Table and which have
 * appeared since the last look. Construction fails unless every cache ID the AdminServer reports
 * is registered for the table. Each getCacheRegistrationSnapshot call compares the table's
 * cache.validity_timestamp property with the last value seen. It reloads the registration rows
 * only when that value differs, then diffs them against the previous snapshot, so one instance
 * must be reused across calls for changes to show.
 */
package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CacheRegistrationBase;
import beldetia.jchem.db.CacheRegistrationInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Caches the cache ID registration status of a JChem Property Table.
 */
public class CacheRegistrationCache {

  private static final JCartLogger logger = JCartLogger.getLogger(CacheRegistrationCache.class);

  private String jchemPropertiesTableName;
  private CacheRegistrationBase cacheRegistrationUtil;

  private String timeStamp;
  /**
   * Replaced on each reload and reused otherwise; isNewCache diffs against it, so it must still
   * hold the previous state while processNewInfos runs.
   */
  private CacheRegistrationSnapshot snapshot = null;

  public CacheRegistrationCache(final DbSession dbSession, final String jchemPropertiesTableName) throws Exception {
    super();
    this.jchemPropertiesTableName = jchemPropertiesTableName;
    cacheRegistrationUtil = new CacheRegistrationBase(
      dbSession.getConnection(),
      jchemPropertiesTableName
    );
    // Runs inside the constructor, so an unregistered cartridge cache ID prevents the instance
    // from existing.
    checkMyCacheIdIsRegistrered(dbSession);
  }

  private void checkMyCacheIdIsRegistrered(final DbSession dbSession) throws SQLException, Exception {
    final StringBuffer notFoundList = new StringBuffer();
    final Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
    final String[] cacheIds = admin.getAllJccCacheIds(dbSession.getUserInfo());
    // A null list fails at once; an empty list passes, since the loop below then finds nothing
    // missing.
    if(cacheIds == null) {
      throw new IllegalStateException("No cache id registered internally to JChem Cartridge. (Failed upgrade?)");
    } else {
      final CacheRegistrationInfo[] infos = cacheRegistrationUtil.getCacheRegistrationInfos();
      // Nested linear search: e.g. cartridge IDs {A, B, C} against registered {A, C} leaves
      // notFoundList as "B", and two misses would read "B, D".
      for(int ix = 0; ix < cacheIds.length; ix ++) {
        final String cacheId = cacheIds[ix];
        boolean found = false;
        for(int i = 0; i < infos.length; i ++) {
          final CacheRegistrationInfo cacheRegistrationInfo = infos[i];
          if(cacheRegistrationInfo.getCacheId().equals(cacheId)) {
            found = true;
            break;
          }
        } // next i
        if(!found) {
          if(notFoundList.length() > 0) {
            notFoundList.append(", ");
          }
          notFoundList.append(cacheId);
        }
      } // next ix
    }
    if(notFoundList.length() > 0) {
      throw new IllegalStateException("The following cache ids are not registered for " + jchemPropertiesTableName + ": " + notFoundList.toString());
    }
  }

  public CacheRegistrationSnapshot getCacheRegistrationSnapshot() throws Exception {
    // On the first call timeStamp is null, so a snapshot always exists once this method has
    // returned.
    if(cacheIsDirty(cacheRegistrationUtil)) {
      // refresh cache
      final CacheRegistrationInfo[] infos = cacheRegistrationUtil.getCacheRegistrationInfos();

      final String[] onLineCaches = new String[infos.length];

      final ArrayList newlyRegisteredCaches = processNewInfos(jchemPropertiesTableName, infos, onLineCaches);
      snapshot = new CacheRegistrationSnapshot(onLineCaches, newlyRegisteredCaches);
    } else {
      // Registration unchanged: the reused snapshot's new-cache list is emptied in place, so a
      // newly registered ID shows up in only one returned snapshot, and any caller still holding
      // the list sees it cleared.
      if(snapshot.getNewlyRegisteredCaches().size() > 0) {
        snapshot.getNewlyRegisteredCaches().clear();
        snapshot.getNewlyRegisteredCaches().trimToSize();
      }
    }
    return snapshot;
  }

  private boolean cacheIsDirty(final CacheRegistrationBase cacheRegistrationUtil) throws Exception {
    boolean dirty = false;
    final String vTimeStamp = JcMetaDataFunctions.getJspInstance().getProperty(jchemPropertiesTableName, "cache.validity_timestamp");
    // While the property is null the stored value stays null, so every call counts as dirty and
    // reloads.
    if(timeStamp == null || !timeStamp.equals(vTimeStamp)) {
      dirty = true;
      timeStamp = vTimeStamp;
    }
    return dirty;
  }

  private ArrayList processNewInfos(final String jchemPropertiesTableName, final CacheRegistrationInfo[] infos, final String[] onLineCaches) {
    final ArrayList newCacheList = new ArrayList();
    // collect each cache id, noting the ones not seen before
    for(int ix = 0; ix < infos.length; ix ++) {
      final CacheRegistrationInfo info = infos[ix];
      final String cacheId = info.getCacheId();
      onLineCaches[ix] = cacheId;
      if(isNewCache(cacheId)) {
        newCacheList.add(cacheId);
      }
    }
    if(newCacheList.size() > 0 && logger.isInfoEnabled()) {
      logger.info("The following structure caches have recently come on line: " + newCacheList);
    }
    return newCacheList;
  }

  /**
   * An ID is new only when a previous snapshot exists and lacks it; with no snapshot every ID
   * counts as known, so the first snapshot never reports new caches. E.g. previous {A, B} and
   * current {A, B, C} yield [C].
   */
  private boolean isNewCache(final String cacheId) {
    boolean isNew = true;
    if(snapshot != null) {
      final String[] prevCaches = snapshot.onLineCaches();
      for(int i = 0; i < prevCaches.length; i ++) {
        if(cacheId.equals(prevCaches[i])) {
          isNew = false;
          break;
        }
      }
    } else {
      isNew = false;
    }

    if(logger.isDebugEnabled()) {
      logger.debug("isNewCache: snapshot=" + snapshot + ", previous onLineCaches=" + (snapshot == null ? "none" : Arrays.asList(snapshot.onLineCaches()).toString()) + ", cacheId=" + cacheId);
    }
    return isNew;
  }
}
