/*
 * Represents the database session of Java code running inside Oracle, using the SQLJ runtime's
 * default connection and keeping one process-wide instance. Prepared statements are cached by SQL
 * text and reused across callers, with a last-use timestamp per text so the least recently used
 * one can be closed when the cache grows; for that reason close() and close(rs, ps) leave
 * everything open. Construction also assigns jcId from the Oracle session id and a sequence value.
 * Callers that close their own statement use prepareStatementNoCache.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.RuntimeContext;

public class JavaStoredProcSession extends DbSessionBase
{

    /**
     * Passed by instance() as the initial capacity of both cache maps; eviction in cacheStatement
     * starts at its own fixed count of 100 entries.
     */
    public final static int DEFAULT_STMT_CACHE_SIZE = 200;

    public final static boolean debug = false;

    public final static boolean debugRoles = false;

    public final static int debugLevel = 1;

    /**
     *  The singleton instance.
     */
    private static JavaStoredProcSession instance;

    /**
     * Must be unique for every session.
     */
    private String jcId;

    /**
     * Maps SQL text to its open PreparedStatement; timeStampMap holds the last-use time for the
     * same keys, so the two maps must stay in step.
     */
    private Map stmtMap;
    private Map timeStampMap;

    private Connection conn;

    private String password;

    public JavaStoredProcSession(int cacheSize)
    {
        // The maps must exist before the queries below, because getRealUser and getCartOwnerSchema
        // call prepareStatement, which this class routes into the cache.
        this.stmtMap = new HashMap(cacheSize);
        stmtMap.values().toArray();
        this.timeStampMap = new HashMap(cacheSize);

        // conn is also needed before the identity queries; a null default connection stops
        // construction at once.
        this.conn =
                RuntimeContext.getRuntime().getDefaultConnection();
        if (conn == null)
        {
            throw new IllegalArgumentException("Oracle runtime returned null for default connection!!!!!!!!!!!!");
        }

        OracleConnection oconn = (OracleConnection)conn;
        String sql = null;
        PreparedStatement ps = null;
        try
        {
            getRealUser();
            // Turns off the Oracle driver's own implicit and explicit statement caching, leaving
            // this class's map as the only cache.
            oconn.setImplicitCachingEnabled(false);
           oconn.setExplicitCachingEnabled(false);

            sql = "SELECT " + 
                  getCartOwnerSchema() +
                  ".jchem_sessionid_sq.nextval FROM dual";
            ps = prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // For example, session id 4711 and sequence value 3 give jcId "4711_3".
            jcId = this.getId() + "_" +  String.valueOf(rs.getInt(1));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // Any SQL failure is rethrown unchecked, with the failing statement text appended to
            // the message.
            throw new RuntimeException(e.getMessage() + " [SQL failed: `" + sql + "`]" );
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }
        }

    }


    public void close()
    {
        // don't close the connection here
        // because now we are using the singleton for the
        // most of the cartridge functions of a session.
    }

    public void close(ResultSet rs, PreparedStatement ps)
            throws SQLException
    {
        // don't close the prepared statement (the connection)
        // more clients might use this connection
    }

    /**
     * Diagnostic dump to stderr used when the cartridge owner lookup fails. It prints the current
     * user, then the first role-privilege row and the first synonym row found for JCHEM_CORE_PKG,
     * or a note when there is none. Each statement is closed in its own finally block.
     */
    public static void printRoleAttributes(Connection conn) throws SQLException
    {

        String sql = "select user from dual";
        Statement stmt = conn.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            System.err.println("user=" + rs.getString(1));
        }
        finally
        {
            stmt.close();
        }

        sql =
        "select role, owner, table_name, privilege from role_tab_privs " +
        "where table_name = 'JCHEM_CORE_PKG'";
        stmt = conn.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next())
            {
                System.err.println("No privilege on any JCHEM_CORE_PKG");
            } else {
                String role       = rs.getString("role");
                String owner      = rs.getString("owner");
                String tableName  = rs.getString("table_name");
                String privilege  = rs.getString("privilege");

                System.err.println("role=" + role + ", " +
                                   "owner=" + owner + ", " +
                                   "table_name=" + tableName + ", " +
                                   "privilege=" + privilege);
            }

        }
        finally
        {
            stmt.close();
        }

        sql =
        "select owner, synonym_name, table_owner, table_name from all_synonyms " +
        "where upper(synonym_name) = 'JCHEM_CORE_PKG'"
        ;
        stmt = conn.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next())
            {
                System.err.println("No synonym for any JCHEM_CORE_PKG");
            } else {
                String owner        = rs.getString("owner");
                String synName   = rs.getString("synonym_name");
                String tableOwner    = rs.getString("table_owner");
                String tableName     = rs.getString("table_name");
                System.err.println("owner=" + owner + ", " +
                                   "synonym_name=" + synName + ", " +
                                   "table_owner=" + tableOwner + ", " +
                                   "table_name=" + tableName
                                   );
            }

        }
        finally
        {
            stmt.close();
        }

    }

    public Connection getConnection()
    {   
        return this.conn;
    }

    public PreparedStatement prepareStatement(String stmt)
            throws SQLException
    {
        return cacheStatement(stmt);
    }

    /**
     * On a hit, refreshes the timestamp and returns the shared instance, so the caller must not
     * close it. On a miss with 100 or more entries, it first evicts the least recently used
     * statement, then prepares and caches a new one.
     */
    private PreparedStatement cacheStatement(String stmt)
            throws SQLException
    {
        PreparedStatement ps = (PreparedStatement) stmtMap.get(stmt);
        if (ps != null)
        {
            timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
            return ps;
        }
        if (stmtMap.size() >= 100)
        {
            removeLRU();
        }
        try
        {
            return newPreparedStatement(stmt);
        }
        catch (SQLException sqlE)
        {
            int errCode = sqlE.getErrorCode();
            // Oracle error code 1000 becomes a message asking to raise open_cursors; every other
            // SQLException is rethrown unchanged.
            if (errCode == 1000)
            {
                throw new RuntimeException(
                        "Please, set the values of the initialization parameter " +
                                "'open_cursors' to at least 250."
                );
            }

            throw sqlE;
        }
    }

    private PreparedStatement newPreparedStatement(String stmt)
            throws SQLException
    {
        PreparedStatement ps;
        ps = conn.prepareStatement(stmt);
        stmtMap.put(stmt, ps);
        timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
        return ps;
    }

    /**
     * Scans all timestamps for the smallest, removes that text from both maps and closes its
     * statement. A key found in timeStampMap but absent from stmtMap raises
     * IllegalArgumentException.
     */
    private void removeLRU()
            throws SQLException
    {
        String lruStmt = "";
        long lruStmtTime = Long.MAX_VALUE;
        StringBuffer stringBuffer = null;
        for (Iterator iterator = timeStampMap.keySet().iterator(); iterator.hasNext();) {
               String stmt = (String) iterator.next();
               long time = ((Long) timeStampMap.get(stmt)).longValue();
               if (time < lruStmtTime) {
                   lruStmtTime = time;
                   lruStmt = stmt;
               }
           }

        timeStampMap.remove(lruStmt);
        PreparedStatement ps = (PreparedStatement) stmtMap.remove(lruStmt);
        if (ps == null)
        {
            throw new IllegalArgumentException("Statement not cached: " + lruStmt);
        }

        ps.close();
    }

    /**
     * Use this method when you want have to close the statement yourself,
     * and not reuse, cache or whatever it.
     */
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException
    {
        return conn.prepareStatement(stmt);
    }

    /**
     * Drops the statement from both maps and closes it. Any error from closing, including the one
     * raised for a text that was never cached, is printed and swallowed.
     */
    public void invalidate(String stmt)
    {
        timeStampMap.remove(stmt);
        PreparedStatement ps = (PreparedStatement) stmtMap.remove(stmt);
        try
        {
            ps.close();
        }
        catch (Throwable tbl)
        {
            tbl.printStackTrace();
        }
    }

    public String getJcId()
    {
        return jcId;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Creates the shared session on the first call; every later call gets the same object and
     * therefore the same statement cache.
     */
    public static JavaStoredProcSession instance()
    {
        if (instance == null)
        {
            instance = new JavaStoredProcSession(DEFAULT_STMT_CACHE_SIZE);
        }
        return instance;
    }

}
