package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Registers and unregisters structure caches.
 */
public class CacheRegistrationUtil extends CacheRegistrationBase
{


	public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
	public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
	public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";
	public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";
	
	/**
	 * Generated once when the class loads and shared by every instance in the JVM. A 36-character
	 * UUID minus its 4 hyphens leaves 32 hex characters.
	 */
	protected static String cacheID = generateRandomID();
	protected static boolean permanent = false;
	
	private ConnectionHandler conh = null;
	
	
	/**
	 * The connection and property table come from the handler. The handler is kept to open a
	 * separate connection and to read database properties.
	 */
	public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException
	{
		super(conh.getConnection(), conh.getPropertyTable());
		this.conh = conh;
	}
	
	public void registerCache() throws SQLException
	{
		// Registers the current static ID and flag, using the current time in Timestamp text form.
		registerCache(cacheTable, cacheID, permanent, propertyTable, new Timestamp(
				System.currentTimeMillis()).toString());
	}
	
	/**
	 * Register cache with a permanent id. Format is not checked!!
	 * This registration will last for ever so make sure you unregister!
	 * @param cacheID Permanent cache identifier
	 */
	public void registerPermanentCache(String cacheID) throws SQLException
	{
		// Overwrites the static ID so that a later unRegisterCache() without an argument removes
		// this registration. The static permanent flag is left unchanged.
		CacheRegistrationUtil.cacheID=cacheID;
		registerCache(cacheTable, cacheID, true, propertyTable, new Timestamp(
				System.currentTimeMillis()).toString());
	}
	
	
	void registerCache(String registerTablename, String cacheID,
			boolean isPermanent, String propertyTableName, String timestamp) throws SQLException
	{
		String sql = getCacheRegisterer(registerTablename, cacheID, timestamp, isPermanent);
		Connection c = null;
		// without auto-commit the registration is done on a separate connection
		if(con.getAutoCommit())
		{
			c = con;
		}
		else
		{
			// Opened with the handler's credentials. It is closed in the finally block because it
			// is not the shared connection.
			c = DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
		}
		PreparedStatement stmt = c.prepareStatement(sql);
		try
		{
			stmt.setString(1, cacheID);
			stmt.setString(2, timestamp);
			stmt.execute();
			updateValidityTimestamp(timestamp, c);
		}
		catch (SQLException e)
		{
			// The sensitivity is read only after a failure. A missing property or EXCEPTION
			// rethrows. LOG, NONE or any other value swallows the error, and the registration is
			// then not stored.
			DatabaseProperties dp = new DatabaseProperties(conh);
			String sensitivity = dp
			.getProperty(PROP_CACHE_REGISTRATION_SENSITIVITY);
			if (sensitivity == null
					|| sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_EXCEPTION))
			{
				throw e;
			}
		}
		finally
		{
			stmt.close();
			// Only the extra connection is closed; the shared connection stays open for the
			// caller.
			if (c != con)
			{
				c.close();
			}
		}
	}
	
	public void unRegisterCache() throws SQLException
	{
		unRegisterCache(cacheTable, cacheID, propertyTable);
		
	}
	public void unRegisterCache(String cacheID) throws SQLException
	{
		unRegisterCache(cacheTable, cacheID, propertyTable);
	}
	
	
	
	void unRegisterCache(String registerTablename, String cacheID,
			String propertyTablename) throws SQLException
	{
		// Deleting an ID that is not registered removes no rows and raises no error.
		PreparedStatement stmt = con.prepareStatement(getCacheUnregisterer(registerTablename));
		try
		{
			stmt.setString(1, cacheID);
			stmt.execute();
		}
		finally
		{
			stmt.close();
		}
		// refresh the validity timestamp after unregistration
		updateTimestamp(new Timestamp(System.currentTimeMillis()).toString(), con);
		// removes logs for a specified cache id
		ArrayList<String> del_id = new ArrayList<String>();
		del_id.add(cacheID);
		// Logs are removed twice for the same ID, once with each flag value.
		StructureCache.removeLogsForExpiredCaches
		(conh, del_id, false);
		StructureCache.removeLogsForExpiredCaches
		(conh, del_id, true);
		
	}
	
	
	void updateValidityTimestamp(String timestamp) throws SQLException
	{
		updateValidityTimestamp(timestamp, con);
	}
	
	void updateValidityTimestamp(String timestamp, Connection c) throws SQLException
	{
		// The first call inserts the property row and later calls update it, so only one validity
		// timestamp is kept.
		if (!timestampExists(c))
		{
			addTimestamp(timestamp, c);
		}
		else
		{
			updateTimestamp(timestamp, c);
		}
	}
	
	protected boolean timestampExists(Connection c) throws SQLException
	{
		if (getTimestamp(c) != null)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * @return ArrayList of registered cache IDs.
	 */
	public ArrayList getRegisteredCacheIDs() throws SQLException
	{
		CacheRegistrationInfo[] cri = getCacheRegistrationInfos();
		ArrayList ret = new ArrayList();
		for(int i = 0; i < cri.length; i++)
		{
			ret.add(cri[i].getCacheId());
		}
		return ret;
	}
	
	
	/**
	 * @param cacheID
	 *           cache ID
	 * @return <code>true</code> if the given cache ID is registered;
	 *         <code>false</code> otherwise
	 * @throws SQLException
	 */
	public boolean isCacheIDRegistered(String cacheID) throws SQLException
	{
		// Exact match on cache_id; true if at least one row exists.
		String sql = "SELECT " + "cache_id" + " FROM " + cacheTable + " WHERE "
		+ "cache_id" + " = ?";
		PreparedStatement pstmt = con.prepareStatement(sql);
		pstmt.setString(1, cacheID);
		ResultSet rs = null;
		try
		{
			rs = pstmt.executeQuery();
			return rs.next();
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			pstmt.close();
		}
	}
	
	
	protected String getTimestamp(Connection c) throws SQLException
	{
		String ret = (String) null;
		Statement stmt = c.createStatement();
		ResultSet rs = null;
		try
		{
			// Only the first matching row is read; null means the property row does not exist yet.
			rs = stmt.executeQuery(getTimestampReader());
			if (rs.next())
			{
				ret = rs.getString(1);
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			stmt.close();
		}
		return ret;
	}
	
	protected void addTimestamp(String timestamp, Connection c) throws SQLException
	{
		PreparedStatement stmt = c.prepareStatement(getTimestampInserter(timestamp));
		try
		{
			stmt.setString(1, timestamp);
			stmt.execute();
		}
		finally
		{
			stmt.close();
		}
	}
	
	protected void updateTimestamp(String timestamp, Connection c) throws SQLException
	{
		PreparedStatement stmt = c.prepareStatement(getTimestampUpdater(timestamp));
		try
		{
			stmt.setString(1, timestamp);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
	
	/**
	 * 
	 * @param registerTablename
	 *           name of the cache registration table
	 * @param cacheID
	 *           cache ID
	 * @param timestamp
	 *           registration time
	 * @param isProtected
	 *           whether the registration is protected
	 * @return string of sql command to register, with the cache ID and the
	 *         registration time as parameters
	 */
	protected String getCacheRegisterer(String registerTablename, String cacheID,
			String timestamp, boolean isProtected)
	{
		// The protection flag is written as a literal 1 or 0, so the statement takes only two
		// parameters: ID, then time.
		return "INSERT INTO " + registerTablename + " (" + "cache_id" + ", "
		+ "registration_time" + ", " + "is_protected" + ") " + " VALUES (?, ?, "
		+ (isProtected ? 1 : 0) + ")";
	}
	
	/**
	 * 
	 * @param registerTablename
	 *           name of the cache registration table
	 * @return string of sql command to unregister, with the cache ID as parameter
	 */
	private String getCacheUnregisterer(String registerTablename)
	{
		return "DELETE FROM " + registerTablename + " WHERE " + "cache_id" + "=?";
	}
	
	private String getTimestampReader()
	{
		return "SELECT " + "prop_value" + " FROM " + propertyTable + " WHERE "
		+ "prop_name" + " = '" + "cache.validity_timestamp" + "'";
	}
	
	private String getTimestampInserter(String timestamp)
	{
		String sql = "INSERT INTO " + propertyTable + " (" + "prop_name" + ", "
		+ "prop_value" + ") VALUES (" + "'" + "cache.validity_timestamp"
		+ "', ?)";
		return sql;
	}
	
	private String getTimestampUpdater(String timestamp)
	{
		return "UPDATE " + propertyTable + " SET " + "prop_value" + " = ?"
		+ " WHERE " + "prop_name" + "='"
		+ "cache.validity_timestamp" + "'";
		
	}
	
	/**
	 * @return a string of random characters.
	 */
	static String generateRandomID()
	{
		return UUID.randomUUID().toString().replaceAll("-", "");
		
	}
	
	
	/**
	 * Sets the static ID and marks it permanent for all later registerCache() calls in this JVM.
	 */
	public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException
	{
		// checks the current cache ID
		if (cacheID == null)
		{
			throw new IllegalArgumentException("Cache ID cannot be null!");
		}
		if (cacheID.length() == 0)
		{
			throw new IllegalArgumentException("Cache ID cannot be empty!");
		}
		if (cacheID.length() > 32)
		{
			throw new IllegalArgumentException("Cache ID cannot be longer than 32"
					+ " characters!");
		}
		
		// cache id format is not checked
		CacheRegistrationUtil.cacheID = cacheIdentifier;
		CacheRegistrationUtil.permanent = true;
	}
	
	
	/**
	 * Returns the ID shared by all instances, either generated or set as permanent.
	 */
	public static String getCacheID()
	{
		return cacheID;
	}
	
	
	public static boolean isPermanent()
	{
		return permanent;
	}
	
}
