package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database table, column and index utilities.
 *
 */
public class DBUtil
{


    /**
     * Prefix of default index name
     */
    public static final String INDEX_PREFIX = "idx_";


    /**
     * name prefix for Microsoft SQL Server NULL constraints
     */
    public static final String MSSQL_NULL_CONSTRAINT_PREFIX = "null_";


    /**
     * Returns the number of records in a table.
     * Any table in the database can be specified for stats, use
     * <code>getRowCount(con,"cs_structure")</code> to obtain the number of
     * structures in the database.
     *
     * @param con connection object, must not be null
     * @param tableName name of table, must not be null
     * @return number of records in the table
     * @throws SQLException
     */
    public static int getRowCount(Connection con, String tableName) throws SQLException {
        Statement stmt = con.createStatement();
        String s = "SELECT COUNT(*) FROM " + tableName;
        ResultSet rs = stmt.executeQuery(s);
        try {
            // COUNT(*) always yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        } finally {
            rs.close();
            stmt.close();
        }
    }


    /**
     * <b>Warning!</b><br>
     * This method drops the specified table without any confirmation dialog
     * so use it carefully and make sure you have a backup copy of your data!
     * 
     * @param con
     * @param tableName
     * @throws SQLException
     */
    public static void dropTable(Connection con, String tableName)	
		throws SQLException
    {

    	// Composite databases are rejected before any SQL is built.
    	int dbmsType=DatabaseOptions.getDBMSType(con);
    	if(dbmsType==DatabaseConstants.COMPOSITE){
    		throw new IllegalArgumentException(
    				"JChem does not support table dropping for Composite Databases.");
    	}
    	
		String sql="DROP TABLE " + tableName;
        
        int dbms=DatabaseOptions.getDBMSType(con);
        if(dbms==1){
            sql=sql+" CASCADE CONSTRAINTS";
        }
        
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }


    /**
     * Adds a column to the specified table.
     * @param con a db connection
     * @param tableName name of database table
     * @param columnName name of column
     * @param columnType column data type
     * @throws SQLException
     */
    public static void addColumn(Connection con, String tableName, String columnName, String columnType)	
		throws SQLException
    {
    	
    	int dbms = DatabaseOptions.getDBMSType(con);
    	if(dbms == DatabaseConstants.COMPOSITE){
    		throw new IllegalArgumentException(
    				"JChem does not support altering table for Composite Databases.");
    	}

		// The default form states DEFAULT NULL explicitly.
		String sql = "ALTER TABLE " + tableName 
			+ " ADD " + columnName + " " + columnType + " DEFAULT NULL";
    	
		// Access uses ADD COLUMN and takes no default clause.
		if (dbms==DatabaseConstants.ACCESS){
			sql = "ALTER TABLE " + tableName 
				+ " ADD COLUMN " + columnName + " " + columnType;
		}else if (dbms==DatabaseConstants.MSSQL2005){
			// The default is created as a named constraint so that dropColumn can find and drop it
			// by the same derived name.
			sql = "ALTER TABLE " + tableName 
				+ " ADD " + columnName + " " + columnType + 
				", CONSTRAINT [" + getDefaultMssqlNullConstraintName(tableName,columnName) + 
				"] DEFAULT NULL FOR [" + columnName + "]";
		}
		
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
        	stmt.close();
        }
    }


    /**
     * Removes a column from the specified table.
     * @param con a db connection
     * @param tableName name of database table
     * @param columnName name of column
     * @throws SQLException
     */
    public static void dropColumn(Connection con, String tableName, String columnName) throws SQLException {
    	
    	int dbms = DatabaseOptions.getDBMSType(con);
    	Statement stmt=con.createStatement();
    	if(dbms == DatabaseConstants.COMPOSITE){
    		throw new IllegalArgumentException(
    			"JChem does not support altering table for Composite Databases.");
    	}
    	
    	// A named default constraint must be dropped before its column. The error is ignored when
    	// the column never had one.
    	if(dbms==DatabaseConstants.MSSQL2005){
    		try {
    			String sql = "ALTER TABLE " + tableName 
    				+ " DROP CONSTRAINT " + getDefaultMssqlNullConstraintName(tableName,columnName);
    			stmt.executeUpdate(sql);
            } catch(SQLException ex){
                // suppress exception if that constraint has not been added to this column
            } finally {
                stmt.close();
            }
    		// A new statement is needed because the previous one was closed.
    		stmt=con.createStatement();
    	}

    	// Any default index on the column is dropped before the column. A missing index is
    	// ignored.
    	if((dbms==DatabaseConstants.MSSQL2005) || (dbms==DatabaseConstants.ACCESS)){
            try {
                String sql = "DROP INDEX " + getDefaultIndexName(columnName) + " ON " + tableName;
                stmt.executeUpdate(sql);
            } catch(SQLException ex){
                // suppress exception if that index has not been added to this column
            } finally {
            	stmt.close();
            }
            stmt=con.createStatement();
    	}
    	
        try {
           	// Unlike the earlier steps, errors here propagate to the caller.
           	String sql = "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
            stmt.executeUpdate(sql);
        } finally {
        	stmt.close();
        }
    }


    public static void addIndex(Connection con, String tableName, String columnName, String indexName)
    	throws SQLException
    {
        
    	int dbms=DatabaseOptions.getDBMSType(con);
    	if(dbms == DatabaseConstants.COMPOSITE){
    		throw new IllegalArgumentException(
    			"JChem does not support creating index for Composite Databases.");
    	}

    	Statement stmt = con.createStatement();
    	try {
            // Names are concatenated as given, without quoting.
            String sql = "CREATE INDEX "+indexName+" ON "+tableName+"("+columnName+")";
            stmt.executeUpdate(sql);
        } finally {
        	stmt.close();
        }
    }


    public static void addIndex(Connection con, String tableName, String columnName)
    	throws SQLException {
    	addIndex(con, tableName, columnName, getDefaultIndexName(columnName));
    }


    public static String getDefaultMssqlNullConstraintName(String tableName, String columnName) {
    	// Example: table "dbo.Mol" and column "Cd_Id" give "null_dbo_mol_cd_id". Dots are replaced
    	// so the name stays a single identifier.
    	return MSSQL_NULL_CONSTRAINT_PREFIX + (tableName.replace(".","_") + "_" + columnName).toLowerCase();
    }


    public static String getDefaultIndexName(String columnName) {
        // Example: column "Cd_Id" gives "idx_cd_id".
        return INDEX_PREFIX+columnName.toLowerCase();
    }

}
