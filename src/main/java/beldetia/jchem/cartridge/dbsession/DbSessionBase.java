/*
 * Supplies lazily cached identity lookups (real user, session id, cartridge owner schema) on top
 * of the getConnection and prepareStatement a subclass provides, plus a per-thread current
 * session. Each lookup runs its query once and keeps the value in a field, so later calls return
 * it without touching the database. Operations a subclass does not override throw
 * UnsupportedOperationException.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class for DbSession implementations. Provides an other level of
 * abstraction.
 *
 * realUser and impersonatedUser
 * -----------------------------
 * Suppose user1 wants to proxy connect through user2. He'll have a connection
 * to database as user2. In this case from the JCartridge's perspective user2
 * is the impersonated user and user1 is the real user.
 *
 */
public abstract class DbSessionBase implements DbSession
{

    /**
     * Holds the session set by setCurrent for the calling thread only; getCurrent falls back to
     * the singleton when this thread has set nothing.
     */
    private static final ThreadLocal tl = new ThreadLocal();

    public DbSessionBase()
    {
    }

    private String id;
    private String realUser;
    private String cartOwnerSchema;

    private UserInfo userInfo;

    /**
     * Closes only the statement; a null statement is ignored.
     */
    public void close(ResultSet rs, PreparedStatement ps)
            throws SQLException
    {
        if (ps == null) { return; }
        ps.close();
    }

    public String getRealUser()
            throws SQLException
    {
        // A null field means not yet fetched; after one query the value is kept for the life of
        // the session object.
        if (realUser == null)
        {
            String sql = "select user from dual";
            ResultSet rs = null;
            PreparedStatement ps = prepareStatement(sql);
            try
            {
                rs = ps.executeQuery();
                rs.next();
                realUser = rs.getString(1);
            }
            finally
            {
                close(rs, ps);
            }

        }

        return realUser;
    }

    public String getId()
            throws SQLException
    {
        // The Oracle userenv('SESSIONID') value; JavaStoredProcSession builds its jcId from it.
        if (id == null)
        {
            String sql =
                    "SELECT userenv('SESSIONID') FROM dual";
            PreparedStatement ps = prepareStatement(sql);
            try
            {
                ResultSet rs = ps.executeQuery();
                rs.next();
                this.id = rs.getString(1);
            }
            finally
            {
                ps.close();
            }
            ps = null;
        }
        return id;
    }

    public String getCartOwnerSchema()
            throws SQLException
    {
        if (cartOwnerSchema == null)
        {
            String sql = null;
            // just in an error case
            sql =
                    "select jchem_core_pkg.get_cartowner_schema() from dual";
            try
            {
                PreparedStatement ps = prepareStatement(sql);
                ResultSet rs = ps.executeQuery(sql);
                rs.next();
                this.cartOwnerSchema = rs.getString(1);
                ps.close();
                ps = null;

            }
            catch (SQLException sqlException)
            {
                // On failure, prints the SQL and the current user's role and synonym details for
                // JCHEM_CORE_PKG to stderr, then rethrows the original exception.
                System.err.println("Failing sql: " + sql);
                JavaStoredProcSession.printRoleAttributes(getConnection());
                throw sqlException;
            }

        }
        return cartOwnerSchema;
    }

    public Connection getConnection()
    {
        throw new UnsupportedOperationException();
    }

    public PreparedStatement prepareStatement(String stmt)
            throws SQLException
    {
        return getConnection().prepareStatement(stmt);
    }

    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public void invalidate(String stmt)
    {
        throw new UnsupportedOperationException();
    }

    public String getJcId()
            throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getImpersonatedUser() throws SQLException
    {
        // Read from the connection's JDBC metadata, so it reflects the user the connection is
        // logged in as, whereas getRealUser asks the database with select user.
        return getConnection().getMetaData().getUserName();
    }

    public static void setCurrent(DbSession dbSession)
    {
        tl.set(dbSession);
    }

    public static DbSession getCurrent()
    {
        DbSession session = (DbSession) tl.get();
        // With no session bound to this thread, every caller shares the JavaStoredProcSession
        // singleton.
        if (session == null) { return JavaStoredProcSession.instance(); }
        return session;
    }

    public UserInfo getUserInfo() throws SQLException
    {
        // When nothing was set, a new UserInfo with the real user and a null second argument is
        // built on each call and is not stored.
        if (userInfo == null)
            return new UserInfo(getRealUser(),
                    null);
        else
            return userInfo;
    }

    public void setUserInfo(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

}
