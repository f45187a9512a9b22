/*
 * Keeps the most recent 10000 change records (a type code plus an ID) in a ring buffer and replays
 * them as log text through a caller's prepared statement. storeUpdate writes each record at
 * cacheIndex and wraps around when the buffer is full. logsForNewCaches turns each record into
 * text with createLogInfo, binding it as parameter 1 and each cache name as parameter 2.
 */
package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class UpdateLogCache {
    private static final int UPDATE_LOG_CACHE_SIZE = 10000;

    public static final String LOG_TEXT_UPDATE = "Update:";
    public static final String LOG_TEXT_UPDATES = "Updates";
    public static final String LOG_TEXT_DELETE = "Deleted:";
    public static final String LOG_TEXT_DELETES = "Deletes";
    public static final String LOG_TEXT_INSERT = "Insert:";
    public static final String LOG_TEXT_INSERTS = "Inserts";
    
    public static final byte CACHE_TYPE_UPDATE  = 0;
    public static final byte CACHE_TYPE_UPDATES = 1;
    public static final byte CACHE_TYPE_DELETE  = 2;
    public static final byte CACHE_TYPE_DELETES = 3;
    public static final byte CACHE_TYPE_INSERT  = 4;
    public static final byte CACHE_TYPE_INSERTS = 5;
    
    private byte[] updateTypeCache = new byte[UPDATE_LOG_CACHE_SIZE];
    private int[] updateIDCache = new int[UPDATE_LOG_CACHE_SIZE];
    private int cacheIndex = 0;
    private int cachedUpdates = 0;
    
    public UpdateLogCache() {
    }
    
    public void storeUpdate(byte type, int id) {
        updateTypeCache[cacheIndex] = type;
        updateIDCache[cacheIndex] = id;
        // Wraps the write position: a store at slot 9999 moves cacheIndex to 0, so later stores
        // overwrite the oldest slots while cachedUpdates stays at 10000.
        cacheIndex = (cacheIndex + 1) % UPDATE_LOG_CACHE_SIZE;
        if (cachedUpdates < UPDATE_LOG_CACHE_SIZE) {
            cachedUpdates++;
        }
    }
    
    public void logsForNewCaches(ArrayList caches, PreparedStatement pstmt) throws SQLException {
		// Reads slots 0 to cachedUpdates-1 in array order.
		for (int i = 0; i < cachedUpdates; i++) {
			// supportDelete is false here, so delete records produce null log text.
			String updateInfo = createLogInfo(updateTypeCache[i], updateIDCache[i], false);
			pstmt.setString(1, updateInfo);
			for (int j = 0; j < caches.size(); j++) {
				// The statement runs once per record per cache name: 3 records and 2 caches give 6
				// executions.
				pstmt.setString(2, (String)caches.get(j));
	            pstmt.execute();				
			}
		}
    }
    
    /**
     * In case of delete, update, insert this method creates the log string.
     * @param updateCode - the kind of change (delete, update, insert)
     * @param cdID - the ID of the value 
     * @param supportDelete - tells whether we use delete support
     * @return "Update:"+cdID, "Insert:"...
     */
    public static String createLogInfo(byte updateCode, int cdID, boolean supportDelete) {
        // The result stays null for unknown codes, and for delete codes when supportDelete is
        // false.
        String ret = null;
        
        switch (updateCode) {
            case CACHE_TYPE_UPDATE:
                // Single-record codes append the ID, e.g. id 42 gives "Update:42"; the plural
                // codes carry no ID.
                ret = LOG_TEXT_UPDATE + cdID;
                break;
            case CACHE_TYPE_UPDATES:
                ret = LOG_TEXT_UPDATES;
                break;
            case CACHE_TYPE_DELETE:
                if (supportDelete) {
                    ret = LOG_TEXT_DELETE + cdID;
                }
                break;
            case CACHE_TYPE_DELETES:
                if (supportDelete) {
                    ret = LOG_TEXT_DELETES;
                }
                break;
            case CACHE_TYPE_INSERT:
                ret = LOG_TEXT_INSERT + cdID;
                break;
            case CACHE_TYPE_INSERTS:
                ret = LOG_TEXT_INSERTS;
                break;
            default:
                break;    
        }
        return ret;
    }
}
