package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Precalculation of a structure table: the recalculated rows are written into a temporary table
 * beside the live table while the live table stays in use, and are copied into it later
 * ({@link #applyRegeneratedData}); the rows recalculated this way are marked in the
 * cd_pre_calculated column of the structure table.
 * <p>
 * The state is kept in the property table under "table.&lt;name&gt;.preregen.*": the
 * regeneration type, the table version and the validity timestamp the precalculation started
 * from, and its status ("1" when finished).
 */
public class PreRegeneration {

    private static final String TEMP_TABLE_SUFFIX = "_PR";

    private final ConnectionHandler conh;
    private final DatabaseProperties dbProps;

    public PreRegeneration(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        this.dbProps = new DatabaseProperties(conh);
    }

    /**
     * Returns the name of the temporary table of a structure table.
     */
    public static String getTempTableName(String tableName) {
        return tableName + TEMP_TABLE_SUFFIX;
    }

    private static String key(String tableName, String name) {
        return "table." + tableName + ".preregen." + name;
    }

    /**
     * Returns the property table access used by this object.
     */
    public DatabaseProperties getDbProperties() {
        return dbProps;
    }

    /**
     * Creates the temporary table with the columns of the structure table and records the start
     * of a precalculation of the given regeneration type (see {@link RegenerationChecker}).
     */
    public void createTempTable(String tableName, int regenerationType) throws SQLException {
        String tempTable = getTempTableName(tableName);
        String sql;
        switch (DatabaseOptions.getDBMSType(conh.getConnection())) {
            case 2: // SQL Server: SELECT INTO keeps the identity column
                sql = "SELECT * INTO " + tempTable + " FROM " + tableName + " WHERE 1=0";
                break;
            case 6: // DB2
                sql = "CREATE TABLE " + tempTable + " LIKE " + tableName;
                break;
            case 8: // HSQLDB
            case 9: // Derby
                sql = "CREATE TABLE " + tempTable + " AS SELECT * FROM " + tableName
                      + " WITH NO DATA";
                break;
            default:
                sql = "CREATE TABLE " + tempTable + " AS SELECT * FROM " + tableName
                      + " WHERE 1=0";
                break;
        }
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        dbProps.setProperty(key(tableName, "type"), String.valueOf(regenerationType));
        dbProps.setProperty(key(tableName, "version"),
                            dbProps.getProperty("table." + tableName + ".version"));
        dbProps.setProperty(key(tableName, "validityTimestamp"),
                            TableInfo.getTableValidityTimestamp(dbProps, tableName, false));
        dbProps.setProperty(key(tableName, "status"), "0");
    }

    /**
     * Drops the temporary table of a structure table, if it exists, and forgets the
     * precalculation.
     */
    public void removeTempTable(String tableName) throws SQLException {
        String tempTable = getTempTableName(tableName);
        if (TableInfo.isTableExists(conh, tempTable)) {
            Statement stmt = conh.getConnection().createStatement();
            try {
                stmt.executeUpdate("DROP TABLE " + tempTable);
            } finally {
                stmt.close();
            }
        }
        dbProps.deleteProperty(key(tableName, "type"));
        dbProps.deleteProperty(key(tableName, "version"));
        dbProps.deleteProperty(key(tableName, "validityTimestamp"));
        dbProps.deleteProperty(key(tableName, "status"));
    }

    /**
     * Returns the table version the precalculation started from, or null if the table has no
     * precalculated data.
     */
    public String getVersion(String tableName) throws SQLException {
        return dbProps.getProperty(key(tableName, "version"));
    }

    /**
     * Returns the status of the precalculation: "1" finished, "0" started, null none.
     */
    public String getStatus(String tableName) throws SQLException {
        return dbProps.getProperty(key(tableName, "status"));
    }

    /**
     * Returns the regeneration type of the precalculation, or -1 if none is recorded.
     */
    public int getPreRegenerationType(String tableName) throws SQLException {
        String type = dbProps.getProperty(key(tableName, "type"));
        if (type == null) {
            return -1;
        }
        try {
            return Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns true if the structure table has not been changed as a whole (recalculated,
     * restandardized) since the precalculation started.
     */
    public boolean isValid(String tableName) throws SQLException {
        String stamp = dbProps.getProperty(key(tableName, "validityTimestamp"));
        return TableInfo.checkTimeStamp(stamp,
                TableInfo.getTableValidityTimestamp(dbProps, tableName, false));
    }

    /**
     * Returns true if finished and still valid precalculated data exists for the table.
     */
    public boolean preRegeneratedDataExist(String tableName) throws SQLException {
        return "1".equals(getStatus(tableName)) && isValid(tableName)
               && TableInfo.isTableExists(conh, getTempTableName(tableName));
    }

    /**
     * Copies the precalculated values from the temporary table into the rows of the structure
     * table that are marked as precalculated. Every column of the temporary table but cd_id and
     * cd_pre_calculated is copied.
     */
    public void applyRegeneratedData(String tableName) throws SQLException {
        String tempTable = getTempTableName(tableName);
        Connection con = conh.getConnection();
        List<String> columns = new ArrayList<String>();
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tempTable + " WHERE 1=0");
            try {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = md.getColumnName(i);
                    if (!name.equalsIgnoreCase("cd_id")
                        && !name.equalsIgnoreCase(FieldInfo.preCalculatedFieldName)) {
                        columns.add(name);
                    }
                }
            } finally {
                rs.close();
            }
            if (columns.isEmpty()) {
                return;
            }
            StringBuffer sql = new StringBuffer("UPDATE " + tableName + " SET ");
            for (int i = 0; i < columns.size(); i++) {
                String c = columns.get(i);
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(c + " = (SELECT " + tempTable + "." + c + " FROM " + tempTable
                           + " WHERE " + tempTable + ".cd_id = " + tableName + ".cd_id)");
            }
            sql.append(" WHERE " + FieldInfo.preCalculatedFieldName + " = 1 AND cd_id IN"
                       + " (SELECT cd_id FROM " + tempTable + ")");
            stmt.executeUpdate(sql.toString());
        } finally {
            stmt.close();
        }
    }
}
