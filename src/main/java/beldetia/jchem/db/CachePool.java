/*
 * Holds StructureCache objects in a synchronized Hashtable keyed by table hash key, and computes a
 * cache memory budget in bytes once. Two eviction paths exist. dropOneTableCache removes the idle
 * cache searched least recently, while purgeExpiredTables removes caches of tables that no longer
 * exist under the same property-table id, plus idle caches older than the expiration time. Neither
 * path removes the cache under the caller's own key or a cache whose searchers list is non-empty.
 */
package beldetia.jchem.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool for all structure caches. It stores the caches in a hash table where
 * the tables' hash keys are the keys.
 *
 */
public final class CachePool implements Serializable {
    /**
     * Used only for FINER/FINEST tracing of purges.
     */
    private static Logger logger = Logger.getLogger(CachePool.class.getName());
    //key: hash key of the table, value: StructureCache

    Hashtable cacheHash = new Hashtable();

    /**
     * -1 means not yet computed; setMemSize only acts while it is negative, so only the first call
     * takes effect.
     */
    long maxCacheMemory = -1;

    /**
     * constant to be used to specify that the amount of free memory has to be detected
     * automatically
     */
    public static final int DETECT = -1;

    /**
     * A value <= 0 disables expiry in purgeExpiredTables, so by default caches never expire.
     */
    public static final double DEFAULT_EXPIRATION_TIME = 0;
    private double expirationTime = DEFAULT_EXPIRATION_TIME;

    public synchronized void setMemSize(int maxCacheSizeMB,
                                        int minFreeMemMB) {
        if (maxCacheMemory >= 0) {
            return;
        }

        //from now these parameters are supposed to be in bytes!!!!!
        long maxCacheSize = maxCacheSizeMB;
        long minFreeMem = minFreeMemMB;

        // Values other than DETECT are clamped at 0 and converted from MB to bytes; 200 becomes
        // 209715200.
        if (maxCacheSize != DETECT) {
            if (maxCacheSize < 0) {
                maxCacheSize = 0;
            }
            maxCacheSize *= 1024 * 1024;
        }
        if (minFreeMem != DETECT) {
            if (minFreeMem < 0) {
                minFreeMem = 0;
            }
            minFreeMem *= 1024 * 1024;
        }
        // With no reserve and an explicit size, the size is used directly without measuring the
        // heap.
        if (minFreeMem == 0 && maxCacheSize != DETECT) {
            //no free memory is reserved, the given cache size is used as it is
            maxCacheMemory = maxCacheSize;
        } else {
            Runtime rt = Runtime.getRuntime();

            //maxMemory may be missing on old JVMs, then the cache size is not limited
            long max = 0L;
            // When maxMemory is missing, the budget becomes Long.MAX_VALUE.
            try {
                max = rt.maxMemory();
            } catch (java.lang.NoSuchMethodError nsme) {
                maxCacheMemory = Long.MAX_VALUE;
                return;
            }
            // Garbage is collected first so that freeMemory is not understated by unreachable
            // objects.
            rt.gc();
            long total = rt.totalMemory();
            long free = rt.freeMemory();

            // Heap still obtainable is the maximum heap minus what is allocated, plus the free
            // part of the allocation.
            long available = max - total + free;

            // The reserve is a tenth of the available heap, held between 20 and 100 MB; 500 MB
            // available gives 50 MB, 100 MB gives 20 MB, 2000 MB gives 100 MB.
            if (minFreeMem == DETECT) {
                minFreeMem = available / 10;
                if (minFreeMem < 20 * 1024 * 1024) {
                    minFreeMem = 20 * 1024 * 1024; //at least 20 mb free memory is needed
                }
                if (minFreeMem > 100 * 1024 * 1024) {
                    minFreeMem = 100 * 1024 * 1024; //do not use more than 100 mb as free memory
                }

            }
            // toAllocate may be negative when the reserve exceeds the available heap; the final
            // clamp then yields 0.
            long toAllocate = available - minFreeMem;
            if (maxCacheSize == DETECT) {
                maxCacheSize = available - minFreeMem;
                if (maxCacheSize < 0) {
                    maxCacheSize = 0;
                }
            }

            // Takes the smaller of the two; with both DETECT and 500 MB available, both come to
            // 450 MB and the budget is 450 MB.
            maxCacheMemory = (toAllocate < maxCacheSize) ? toAllocate : maxCacheSize;
        }
        if (maxCacheMemory < 0) {
            maxCacheMemory = 0;
        }
    }

    public synchronized StructureCache getCache(String hashKey) {
        // Returns null when no cache is stored under the key.
        StructureCache cache = (StructureCache) cacheHash.get(hashKey);
        return cache;
    }

    public synchronized void clear() {
        // Drops every cache at once by replacing the table.
        cacheHash = new Hashtable();
    }

    public long getTotalCacheSize() {
        long result = 0;

        // Sums each cache's estimated size.
        for (Enumeration e = cacheHash.elements(); e.hasMoreElements(); ) {
            result += ( (StructureCache) e.
                                   nextElement()).getEstimatedMemorySize();
        }
        return result;
    }


    public synchronized void put(String structureTableHashKey, StructureCache cache) {
        cacheHash.put(structureTableHashKey, cache);
    }



    /**
     * drops the least recently searched cache that is not in use, except the one
     * stored under the given hash key
     *
     */
    public synchronized boolean dropOneTableCache(String hashKey) {
        // A null key is compared as the empty string. Among the other caches with no searchers,
        // the one with the smallest lastSearch is removed; on a tie, the first one enumerated is
        // kept as the candidate. The method returns false when every other cache is in use.
        Enumeration e = cacheHash.keys();
        if (hashKey == null) {
            hashKey = "";
        }

        long oldestSearch = Long.MAX_VALUE;
        String cacheToRemove = null;
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key.equals(hashKey)) {
                continue;
            }

            StructureCache cache = (StructureCache) cacheHash.get(key);


            int searcherCount = 0;
            // The searchers list is read under its own lock because searches add and remove
            // themselves there.
            synchronized (cache.searchers) {
                searcherCount = cache.searchers.size();
            }

            if (searcherCount == 0) {
                if (cache.lastSearch < oldestSearch) {
                    oldestSearch = cache.lastSearch;
                    cacheToRemove = (String) key;
                }
            }
        }

        if (cacheToRemove != null) {
            final String cacheRemoved = cacheToRemove;

                    // Keys with the PT_ID_ prefix are reported by their part after the first dot.
                    System.err.println(
                            "WARNING: Due to lack of memory the following table had to be dropped from the cache: " +
                            (cacheRemoved.startsWith("PT_ID_") ?
                             cacheRemoved.substring(cacheRemoved.indexOf(".") + 1) :
                             cacheRemoved));

            cacheHash.remove(cacheToRemove);
            return true;
        }

        return false;
    }

    /**
     * Takes the property-table id from the part of hashKey before its first dot; "PT_ID_7.T" gives
     * "PT_ID_7". Every cached key containing that id, other than hashKey, is removed when its
     * table name (the part after the dot) is missing from existingTables. Then, when expiry is on,
     * caches idle longer than expirationTime hours with no searchers are removed, again skipping
     * hashKey.
     */
    public synchronized void purgeExpiredTables(final String tableToExclude, String hashKey,
                                                Vector existingTables) {
        if (hashKey.startsWith("PT_ID_")) {
            String ptid = hashKey.substring(0, hashKey.indexOf("."));

            String tableName = tableToExclude;
            if (tableToExclude == null) {
                tableName = "";
            }

            if (logger.isLoggable(Level.FINEST)) {
                StringBuffer logMsg = new StringBuffer(
                        "\n");
                logMsg.append(" Property table ID: " + ptid + "\n");
                logMsg.append(" Table to exclude: " + tableName + "\n");
                logMsg.append(" Hash key: " + hashKey + "\n");
                logMsg.append(" Existing tables\n");
                String key = "";
                for (Enumeration exists = existingTables.elements();
                                exists.hasMoreElements(); ) {
                    key = (String) exists.nextElement();
                    logMsg.append(  "** " + key + "\n");
                }
                logMsg.append("\n");
                logMsg.append(" Table(s) found\n");
                logger.log(Level.FINEST, logMsg.toString());
            }
            //removing caches belonging to the same property table previously
            //deleted ('table may not exists in the vector any more)
            Vector cachesToDelete = new Vector();
            StringBuffer logMsg = new StringBuffer(
                                                " Table(s) found\n");
            for (Enumeration k = cacheHash.keys(); k.hasMoreElements(); ) {
                String key = (String) k.nextElement();

                if (key.contains(ptid)) {
                    String tblName = key.startsWith("PT_ID_") ?
                                     key.substring(key.indexOf(".") + 1) : key;

                      if (logger.isLoggable(Level.FINEST)) {
                        logMsg.append("** Hash key: " + key + "\n");
                        logMsg.append("**** Tablename: " + tblName + "\n");
                    }
                    if (!key.equals(hashKey) &&
                        !existingTables.contains(
                                tblName)) {
                        cachesToDelete.add(key);
                    }
                }
            }
            logger.log(Level.FINEST, logMsg.toString());

            logMsg = new StringBuffer(
                    " Table(s) deleted from cachepool:\n");

            for (Enumeration d = cachesToDelete.elements(); d.hasMoreElements(); ) {
                String table = (String) d.nextElement();
                cacheHash.remove(table);

                logMsg.append("** " + table + "\n");

            }
            logMsg.append("\n");
            logger.log(Level.FINER, logMsg.toString());
        } else {
            logger.log(Level.FINER,
                       " No appropriate property table identifier exists!\n\n");
        }

        // Expiry-based removal is skipped unless the expiration time is positive.
        if (expirationTime <= 0) {
            //a value <=0 reperesents to never drop cached tasbles
            return;
        }

        StringBuffer logMsg = new StringBuffer(
                    " Cashes removed due to expiration:\n");
        for (Enumeration e = cacheHash.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (key.equals(hashKey)) {
                continue;
            }

            StructureCache cache = (StructureCache) cacheHash.get(key);
            // Elapsed milliseconds since the last search are turned into hours; 7200000 ms gives
            // 2.0.
            double elapsedHours = System.currentTimeMillis() -
                    cache.lastSearch;
            elapsedHours /= 1000 * 60 * 60;


            int searcherCount = 0;
            synchronized (cache.searchers) {
                searcherCount = cache.searchers.size();
            }

            // Caches still in use by a searcher survive even when expired.
            if (elapsedHours > expirationTime && searcherCount == 0) {
                cacheHash.remove(key);

                logMsg.append("** " + key + "\n");
            }
        }
        logMsg.append("\n");
        logger.log(Level.FINER, logMsg.toString());
    }

    /**
     * sets the time in hours after which an unused cached table is dropped.
     * If set to a value <=0 the timer will be disabled.
     *
     * @param expirationTime double
     */
    public synchronized void setExpirationTime(double expirationTime) {
        // The value is in hours and is compared against elapsed hours since each cache's last
        // search.
        this.expirationTime = expirationTime;
    }

    public synchronized Hashtable getCachedTables() {
        // Returns a new table mapping each key to its estimated memory size, so callers do not
        // hold the pool's own table.
        Hashtable result = new Hashtable();

        ArrayList keys = new ArrayList();
        for (Enumeration e = cacheHash.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            keys.add(key);
        }
        Collections.sort(keys);
        int size = keys.size();
        for (int x = 0; x < size; x++) {
            String key = (String) keys.get(x);
            StructureCache cache = (StructureCache) cacheHash.get(key);
            long memSize = cache.getEstimatedMemorySize();
            result.put(key, new Long(memSize));
        }
        return result;
    }

}
