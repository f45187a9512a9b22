package beldetia.clustering;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores result rows in a database: the values of a row are bound to the parameters of the
 * given SQL statement (e.g. "INSERT INTO clusters (id, clid) VALUES (?, ?)") in their order,
 * and the statement is executed at the end of each row. Header text is not stored.
 */
public class ResultSQLStatement extends ResultProcessor {

    private final PreparedStatement statement;
    private int parameter = 0;

    public ResultSQLStatement(Connection con, String sql) throws SQLException {
        statement = con.prepareStatement(sql);
    }

    public void setInt(int value) throws SQLException {
        statement.setInt(++parameter, value);
    }

    public void setFloat(float value) throws SQLException {
        statement.setFloat(++parameter, value);
    }

    public void writeln() throws SQLException {
        if (parameter > 0) {
            statement.executeUpdate();
            statement.clearParameters();
        }
        parameter = 0;
    }

    public void writeHeader(String header) {
    }
}
