/*
 * Contract for a database session: it hands out prepared statements, reports user, session and
 * cartridge owner identity, and carries a settable UserInfo. Statements obtained from
 * prepareStatement are released through close(ResultSet, PreparedStatement), and what that does
 * depends on the implementation.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface DbSession extends Debug
{


   public String getRealUser()
            throws SQLException;

    public String getImpersonatedUser()
           throws SQLException;

    public Connection getConnection();

    public void close()
            throws SQLException;

    public String getId()
            throws SQLException;

    public String getJcId()
            throws SQLException;

    public String getCartOwnerSchema()
            throws SQLException;

    public UserInfo getUserInfo() throws SQLException;

    public void setUserInfo(UserInfo userInfo);

    public PreparedStatement prepareStatement(String stmt)
            throws SQLException;

    /**
     * Use this method when you want have to close the statement yourself,
     * and not reuse, cache or whatever it.
     */
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException;

    /**
     * DbSessionBase closes the statement here, while JavaStoredProcSession leaves it open so its
     * cache can hand the same statement out again.
     */
    public void close(ResultSet rs, PreparedStatement ps)
            throws SQLException;

    public void invalidate(String stmt);

}
