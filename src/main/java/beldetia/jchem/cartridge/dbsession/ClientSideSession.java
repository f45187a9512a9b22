/*
 * Wraps a caller-supplied JDBC connection as a session and prepares a fresh statement on every
 * call instead of caching. close() closes the wrapped connection itself, and the id getters return
 * fixed values without querying the database.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSideSession extends DbSessionBase
{

    private static final Logger logger =
         Logger.getLogger(ClientSideSession.class.getName());

    private Connection connection;

    public ClientSideSession(Connection conn)
    {
        this.connection = conn;
    }


    public void close()
        throws SQLException
    {
        connection.close();
    }

    public Connection getConnection()
    {  
        return connection;
    }

    /**
     * Logs the connection and SQL at FINEST level; apart from that it behaves like
     * prepareStatementNoCache, because nothing is cached here.
     */
    public PreparedStatement prepareStatement(String stmt) throws SQLException
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("Connection: " + connection + " preparing " + stmt);
        }
        return connection.prepareStatement(stmt);
    }

    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException
    {
        return connection.prepareStatement(stmt);
    }

    /**
     * Nothing to drop, since this session keeps no statements.
     */
    public void invalidate(String stmt)
    {
    }

    public String getId()
    {
        return "UNKNOWN";
    }

    public String getJcId()
    {
        return null;
    }

}
