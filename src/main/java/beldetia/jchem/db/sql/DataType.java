package beldetia.jchem.db.sql;

/**
 * A JDBC data type ({@link java.sql.Types} code and its SQL name) with the name and the create
 * parameters the connected database uses for it.
 */
public class DataType {

    private final int code;
    private final String sqlType;
    private String localType;
    private String createParams;

    /**
     * @param code the java.sql.Types code
     * @param sqlType the SQL type name
     */
    public DataType(int code, String sqlType) {
        this.code = code;
        this.sqlType = sqlType;
    }

    public int getCode() {
        return code;
    }

    public String getSQLType() {
        return sqlType;
    }

    /**
     * Returns the name of the type in the database, or null if the database has none.
     */
    public String getLocalType() {
        return localType;
    }

    public void setLocalTypeAndParams(String localType, String createParams) {
        this.localType = localType;
        this.createParams = createParams;
    }
}
