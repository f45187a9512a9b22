package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Reponsible for performing all cache existence relevant database queries
 */

public class CacheRegistrationBase {

    /** cache_id field name in cache registration table */
    public final static String CACHE_ID_FIELD_NAME  = "cache_id";
    /**
     * This field contains the time when cache registration is inserted into the cache registration table
     */
    public final static String CACHE_TIME_FIELD_NAME  = "registration_time";
    /**
     * This field contains information about whether a certain cache should not be deleted under any circumstances, or it is allowed to do so!
     */
    public final static String CACHE_PROTECTED_FIELD_NAME = "is_protected";
    /**
     * Indicates the length of cache ID's. It will serve as the length of
     * cache registration table primary key.
     */
    public final static int CACHE_ID_LENGTH = 32;

    public final static String CACHE_UPDATE_ID_FIELD_NAME = "update_id";
    public final static String CACHE_UPDATE_INFO_FIELD_NAME = "update_info";


    // -- CACHE REGISTRATION -- //

    /**
     * This property is for indicating the existence of the cache
     * registration table. Its name derives from the property table name
     * the following way:
     *
     * &lt;CacheRegistrationTableName&gt;:=&lt;value-of-chemCartridgePropertyTable&gt;_CR
     */
    public final static String PROP_CACHE_REGISTRATION_TABLE_NAME = "cache.registration_table";

    public final static String PROP_CACHE_VALIDITY_TIMESTAMP = "cache.validity_timestamp";


    protected Connection con;

    protected String propertyTable;

    protected String cacheTable;


    /**
     * @param con Database connection
     * @param propertyTable Chemcartridge property table name
     */
    public CacheRegistrationBase(Connection con, String propertyTable) throws SQLException {
        this.con = con;
        this.propertyTable = propertyTable;
        // The registration table name is always the property table name plus "_CR".
        this.cacheTable = propertyTable + "_CR";
    }


    // -- API for CACHE REGISTRATION TABLE -- //
    /**
     * Retrieving the existing caches' information from the cache registration table
     *
     * @return An array containing the caches' information
     * @throws SQLException If cache registration information can not be read from the database
     *
     */
    public CacheRegistrationInfo[] getCacheRegistrationInfos() throws SQLException {
        // Returns one entry per registration row, and an empty array for an empty table. A nonzero
        // is_protected becomes true, and the registration time is read as a string.
        Statement stmt = con.createStatement();
        String sqlCaches = "SELECT " +
                           CACHE_ID_FIELD_NAME + ", " +
                           CACHE_PROTECTED_FIELD_NAME + ", " +
                           CACHE_TIME_FIELD_NAME +
                           " FROM " + cacheTable;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(sqlCaches);
            ArrayList ret = new ArrayList();
            while (rs.next()) {
                ret.add(new CacheRegistrationInfo(
                        rs.getString(1),
                        rs.getInt(2)!=0,
                        rs.getString(3)
                ));
            }

            CacheRegistrationInfo [] cri = new CacheRegistrationInfo[ret.size()];
            ret.toArray(cri);
            return cri;
        }
        finally {
            // A null rs means the query failed. The statement is then closed, and this
            // SQLException replaces whatever the query threw.
            if (rs != null) {
                rs.close();
            } else {
                stmt.close();
                throw new SQLException("Could not retrieve information from cache registration table.");
            }
            stmt.close();
        }
    }

}
