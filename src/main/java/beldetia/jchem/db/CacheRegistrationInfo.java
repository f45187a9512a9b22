package beldetia.jchem.db;

/**
 * Registration information of a structure cache: its cache ID, whether that ID is permanent, and the time when it
 * was registered.
 */
public class CacheRegistrationInfo
{
	
	
	/**
	 * The constructor stores the values as given and nothing changes them afterwards. No field is
	 * validated, so any of them may be null.
	 */
	private String cacheId;
	private boolean permanentCacheId;
	/**
	 * Kept as the caller's text, for example a java.sql.Timestamp string, and never parsed.
	 */
	private String timestamp;
	
	/**
	 * 
	 * @param cacheId cache id
	 * @param permanentCacheId true if this is a permanent cache ID
	 * @param timestamp time stamp of registration
	 */
	public CacheRegistrationInfo(String cacheId, boolean permanentCacheId, String timestamp)
	{
		this.cacheId = cacheId;
		this.permanentCacheId = permanentCacheId;
		this.timestamp = timestamp;
	}
	
	/**
	 * @return Cache id.
	 */
	public String getCacheId()
	{
		return cacheId;
	}
	
	/**
	 * 
	 * @return true if this is a permanent cache ID
	 */
	public boolean isPermanentCacheId()
	{
		return permanentCacheId;
	}

	/**
	 * @return Registration time stamp.
	 */
	public String getTimestamp()
	{
		return timestamp;
	}
	
}
