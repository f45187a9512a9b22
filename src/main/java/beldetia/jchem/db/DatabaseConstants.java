/*
 * Holds the integer codes that identify each supported database system, a display name for each
 * code, and a JDBC driver class name per system. DBUtil compares the code from
 * DatabaseOptions.getDBMSType against these constants to pick the SQL it builds.
 */
package beldetia.jchem.db;

/**
 * Holds constants for databases (DBMS-dependent constant values, JDBC driver names).
 *
 */
public class DatabaseConstants {

    /**
     * Codes run from 0 to 10 with no gaps. COMPOSITE makes DBUtil's table, column and index
     * changes throw IllegalArgumentException, and MSSQL2005 and ACCESS get their own ALTER TABLE
     * forms.
     */
    public static final int ORACLE = 0;
    public static final int MSSQL = 1;
    public static final int MSSQL2005 = 2;
    public static final int MYSQL = 3;
    public static final int ACCESS = 4;
    public static final int INTERBASE = 5;
    public static final int DB2 = 6;
    public static final int POSTGRESQL = 7;
    public static final int HSQLDB = 8;
    public static final int DERBY = 9;
    public static final int COMPOSITE = 10;
    
    /**
     * Names follow code order, so DBMS_NAMES[MYSQL] (index 3) gives "MYSQL". A new code needs its
     * name at the matching index.
     */
    public static final String[] DBMS_NAMES = {
    									"ORACLE",
    									"MSSQL SERVER (older than 2005)",
    									"MSSQL SERVER (2005 or newer)",
    									"MYSQL",
    									"ACCESS",
    									"INTERBASE",
    									"DB2",
    									"POSTGRESQL",
    									"HSQL",
    									"APACHE DERBY",
    									"COMPOSITE"
									};
    
    public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    
    /**
     * SQL Server has two driver class names, one before MSSQL2005_DRIVER's, matching the separate
     * MSSQL and MSSQL2005 codes.
     */
    public static final String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    
    public static final String MSSQL2005_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    
    public static final String ACCESS_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
    
    public static final String DB2_DRIVER = "COM.ibm.db2.jdbc.net.DB2Driver";

    public static final String HSQLDB_DRIVER = "org.hsqldb.jdbcDriver";

    public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
    
    public static final String POSGRESQL_DRIVER = "org.postgresql.Driver";
    
    public static final String COMPOSITE_DRIVER = "cs.jdbc.driver.CompositeDriver";

}
