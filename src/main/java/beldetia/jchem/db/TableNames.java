/*
 * Checks whether a table exists by running a query on it and treating any failure as absence.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** 
 * This class contains methods with which we can check whether a table exists.
 */
public class TableNames {

    public static boolean isTable(Connection con, String table) throws SQLException {
    	boolean success = true;
    	Statement stmt = con.createStatement();
    	ResultSet rs = null;
    	try {
						// The condition 1=2 is never true, so no rows come back and only whether
						// the table can be queried matters; any exception makes the method return
						// false.
						String sql = "SELECT * FROM " + table + " WHERE 1=2";
                        rs = stmt.executeQuery(sql);
    	} catch (Exception e)  {
    		success = false;
    	} finally {
			if (rs != null) { rs.close(); }
			stmt.close();
		}
    	return success;
    }
    
    
}
