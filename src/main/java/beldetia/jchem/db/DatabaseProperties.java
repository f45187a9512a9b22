package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is designed to manage a JChemProperties table (which is a simple NAME,VALUE pairs table) within the RDBMS.
 * This table can be used to make easier the management of the previously defined structure tables and to store other user data.
 */
public class DatabaseProperties implements TableTypeConstants {
	private static transient final Logger logger = Logger.getLogger(DatabaseProperties.class.getName());
    /**
     * The default name of the properties table
     */
    public static String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    /**
     * The column name used to upload the name property
     */
    public final static String NAME_COLUMN = "prop_name";
    /**
     * The column name used to upload the value of the property
     */
    public final static String VALUE_COLUMN = "prop_value";
    public final static String VALUE_COLUMN_EXT = "prop_value_ext";

    public static final String PROP_READONLY_DATABASE_NAME = "database.isreadonly";

    Connection con;
    boolean upperExists=false;

    private String propertyTableName = null;

    int dbmsType;

    private PreparedStatement readerPreparedStatement;

    /**
     * Specifies if the driver use prepared statement to read the data.
     */
    private boolean usePreparedStatement;

    boolean indexTable;

    /**
     * Creates a DatabaseProperties object associated with the default property table.
     */
    public DatabaseProperties(Connection con) throws SQLException {
        propertyTableName = DEFAULT_PROPERTY_TABLE;
        this.con = con;
        DatabaseMetaData dbmd = con.getMetaData();
        String functions = dbmd.getStringFunctions();

        dbmsType = DatabaseOptions.getDBMSType(con);

        // upperExists decides whether every name comparison below is wrapped in UPPER(...), making
        // property lookup case-insensitive when the DBMS supports it.
        if (functions!=null) {
            // indexOf(...) > 0 rather than >= 0, so an UPPER that is the very first entry of the
            // function list is not detected and names are then compared case-sensitively.
            upperExists = ((functions.indexOf("UPPER")>0)||(functions.indexOf("upper")>0));
        }
    }

    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }

    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        this.con = conh.getConnection();
        propertyTableName = conh.getPropertyTable();
        DatabaseMetaData dbmd = con.getMetaData();
        String functions = dbmd.getStringFunctions();

        dbmsType = DatabaseOptions.getDBMSType(con);
        if (functions!=null) {
            upperExists = ((functions.indexOf("UPPER")>0)||(functions.indexOf("upper")>0));
        }
        // When indexTable is true, idxprefix() prepends "idx" to the per-table property names, so
        // a property written as "table.X.foo" is read as "idxtable.X.foo".
        this.indexTable = indexTable;
    }

    /**
     * Only the connection and table name are replaced; a reader prepared statement cached from the
     * old connection is kept and reused by getProperty.
     */
    void setConnectionHandler(ConnectionHandler ch) {
        con = ch.getConnection();
        propertyTableName = ch.getPropertyTable();
    }

    /**
     * Wraps s in UPPER(...) only when the DBMS reports that function, e.g. "prop_name" becomes
     * "UPPER(prop_name)"; otherwise s is returned unchanged.
     */
    String addUpper(String s) {
        return (upperExists?"UPPER(":"")+s+(upperExists?")":"");
    }

    /**
     * Returns the given text as an SQL string literal with embedded quotes escaped.
     */
    private static String quoted(String s) {
        // Doubling embedded quotes keeps the name inside the literal: O'Hara becomes 'O''Hara'. A
        // null argument produces the literal text 'null'.
        return "'" + (s == null ? null : s.replace("'", "''")) + "'";
    }

    /**
     * The statement is built and prepared lazily once, then reused for every read until close();
     * the table name is captured at that moment.
     */
    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (readerPreparedStatement == null) {
            String sql = "SELECT "
                + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT
                + " FROM " + propertyTableName
                + " WHERE " + addUpper(NAME_COLUMN) + " = " + addUpper("?");
            readerPreparedStatement = con.prepareStatement(sql);
        }

        return readerPreparedStatement;
    }

    private String getReaderSQL(String name) {
        String sql = "SELECT "
            + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT
            + " FROM " + propertyTableName
            + " WHERE " + addUpper(NAME_COLUMN) + " = " + addUpper(quoted(name));
        return sql;
    }

    /**
     * Returns the property value of the specified property name
     */
    public String getProperty(String name) throws SQLException {
        return getProperty(name, new boolean[1]);
    }

    private boolean propertyExists(String name) throws SQLException {
        boolean[] exists = new boolean[1];
        getProperty(name, exists);
        return exists[0];
    }

    /**
     * exists[0] is set true whenever a row matches, even if the stored value is null, so callers
     * can tell an absent row from a row without a value.
     */
    private String getProperty(String name, boolean[] exists) throws SQLException {
        String value = null;
        ResultSet rs = null;
        Statement stmt = null;
        // The shared prepared statement is not closed here because it is cached; only a per-call
        // Statement is closed in the finally block.
        if (usePreparedStatement) {
            PreparedStatement pstmt = getReaderPreparedStatement();
            stmt = pstmt;
            pstmt.setString(1, name);
            rs = pstmt.executeQuery();
        }
        else {
            stmt = con.createStatement();
            rs = stmt.executeQuery(getReaderSQL(name));
        }

        try {
            exists[0] = false;
            if (rs.next()) {
                exists[0] = true;
                value = rs.getString(1);
                // Values longer than 200 characters are written with a null prop_value and the
                // text in prop_value_ext, so a null short value triggers a second read of the
                // extended column.
                if (value == null) {
                    value = getExtendedProperty(name);
                }
            }
        } finally {
            rs.close();
            if (!usePreparedStatement) {
            	stmt.close();
            }
        }
        if(logger.isLoggable(Level.FINEST)){
        	logger.finest("["+name+"]: returning "+ value);
        }

        return value;
    }


    /**
     * The binary extended column is decoded as ASCII, matching how updateProperty and, for one
     * DBMS type, addProperty encode it; an unsupported encoding leaves the result null.
     */
    private String getExtendedProperty(String name) throws SQLException {
        String value = null;
        String sql = "SELECT " + VALUE_COLUMN_EXT
            + " FROM " + propertyTableName
            + " WHERE " + addUpper(NAME_COLUMN) + " = " + addUpper(quoted(name));
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        try {
            if (rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs,1);
                if (data != null) {
                    try {
                        value = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException ex) {
                    }
                }
            }
        } finally {
            rs.close();
            stmt.close();
        }

        return value;
    }
    /**
     * Returns the integer value of the specified property name
     */
    public int getIntProperty(String name) throws SQLException {
        String s = this.getProperty(name);
        if (s!=null) {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                // The parse failure is rethrown with the property name; the original exception is
                // not chained.
                throw new NumberFormatException("ERROR: Cannot parse integer property \""+name+"\" in property table ");
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Adds a property value to the table
     * If the property already exists or there is no table with JChemProperties name, the method throws a SQLException
     */
    public void addProperty (String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        // 200 matches the VARCHAR(200) width of prop_value in the CREATE TABLE statement; anything
        // longer goes to prop_value_ext.
        if (value.length() > 200) {
            extended = true;
        }
        String sql = "INSERT INTO " + propertyTableName + " (" + NAME_COLUMN + ", " + VALUE_COLUMN;
        if (extended) {
            sql += ", " + VALUE_COLUMN_EXT + ") VALUES (?,?,?)";
        } else {
            sql += " ) VALUES (?,?)";
        }
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1,name);
        if (extended) {
            pstmt.setNull(2,java.sql.Types.VARCHAR);
            try {
                // For DBMS type 7 the text is bound as ASCII bytes; for all others as a stream of
                // the platform-default encoding whose length is given in characters, which agrees
                // only when each character encodes to one byte.
                if (dbmsType == 7) {
                    pstmt.setBytes(3,value.getBytes("ASCII"));
                } else {
                    pstmt.setBinaryStream(3,new ByteArrayInputStream(value.getBytes()),value.length());
                }
            } catch (UnsupportedEncodingException ex) {}
        } else {
            pstmt.setString(2,value);
        }
        try {
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Updates a property value in the table
     */
    public void updateProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        if (value.length() > 200) {
            extended = true;
        }
        String sql = "UPDATE " + propertyTableName + " SET " + VALUE_COLUMN + "=? ";
        if (extended) {
            sql += ", "+VALUE_COLUMN_EXT + "=?";
        }
        // The name goes into the SQL as an escaped literal, not a parameter, so the same
        // case-insensitive comparison as the reader is used.
        sql += " WHERE " + addUpper(NAME_COLUMN) + "=" + addUpper(quoted(name));
        PreparedStatement pstmt = con.prepareStatement(sql);
        if (extended) {
            pstmt.setString(1,null);
            try {
                pstmt.setBytes(2,value.getBytes("ASCII"));
            } catch (UnsupportedEncodingException ex) {}
        } else {
            pstmt.setString(1,value);
        }
        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Sets a property in the table. If the property already exists, the new value will replace the old one, otherwise a new property is added
     */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
        } else if (!propertyExists(name)) {
            addProperty(name,value);
        } else {
            updateProperty(name,value);
        }
    }


    /**
     * Sets the duplicate filtering option.
     * @param tableName the name of the table
     * @param value true if duplicate filtering is enabled, otherwise false.
     * @throws SQLException
     */
    public void setDuplicateFilteringOption(String tableName, boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        setProperty(idxprefix() + "table." + tableNameWithSchema + "." + "duplicateFiltering", propertyValue);
    }

    /**
     * Sets the absolute stereo option.
     * @param tableName the name of the table
     * @param value true if absolute stereo is enabled, otherwise false.
     * @throws SQLException
     */
    public void setAbsoluteStereoOption(String tableName, boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        setProperty(idxprefix() + "table." + tableNameWithSchema + "." + "absoluteStereo", propertyValue);
    }


    /**
     * Sets the tautomer duplicate filtering option.
     * @param tableName name of the structure table
     * @param value true - if the filtering is enabled, otherwise false
     * @throws SQLException
     */
    public void setTautomerDuplicateFilteringOption(String tableName, boolean value) throws SQLException {
        String propertyValue = String.valueOf(value);

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        setProperty(idxprefix() + "table." + tableNameWithSchema + "." + "tautomerDuplicateFiltering", propertyValue);
    }


    /**
     * Increments the value of the property
     */
    public long incrementProperty (String name) throws SQLException {
        long value = 0;
        String s = getProperty(name);
        if (s == null) {
            addProperty(name,"1");
            value = 1;
        } else {
            value = Long.parseLong(s);
            value++;
            updateProperty(name,""+value);
        }
        return value;
    }

    /**
     * Deletes the property from the table
     */
    public void deleteProperty (String name) throws SQLException  {
        String sql = "DELETE FROM "+propertyTableName+" WHERE " + addUpper(NAME_COLUMN) + " = " + addUpper(quoted(name)) ;
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * The constraintNeeded argument is overwritten to false, so the named primary key constraint
     * is never emitted.
     */
    static String createCreateStatement(ConnectionHandler conh, boolean constraintNeeded, int mySqlTableType) throws SQLException {
        TypeConverter tc = new TypeConverter(conh.getConnection());
        String propertyTableName = conh.getPropertyTable();
        constraintNeeded = false;

        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());
        String typeName = tc.getLocalTypeByCode(java.sql.Types.LONGVARBINARY);
        // DBMS type 6 needs an explicit size for the binary column, here 1M.
        if (dbmsType == 6) {
            typeName += "(1M)";
        }

        String sql = "CREATE TABLE "+propertyTableName+"(\n"+
                "\t"+NAME_COLUMN+" "+tc.getLocalTypeByCode(java.sql.Types.VARCHAR)+"(200) NOT NULL "+
                (constraintNeeded?"CONSTRAINT Constraint_"+propertyTableName+"_PK ":"")+ "PRIMARY KEY,\n"+
                "\t"+VALUE_COLUMN+" "+tc.getLocalTypeByCode(java.sql.Types.VARCHAR)+"(200), "+
                VALUE_COLUMN_EXT+" "+typeName;
        sql += ")";

        // Append the storage engine when a MySQL table type is requested
        if ((dbmsType == 3) && (mySqlTableType != 0)) {
            sql += " ENGINE=";
            switch (mySqlTableType) {
                case 1:
                    sql += "INNODB;";
                    break;
                case 2:
                    sql += "MyISAM;";
                    break;
            }
        }

        return sql;
    }

    /**
     * Returns true if the JChemProperty table exists within the RDBMS.
     * PROP_NAME, PROP_VALUE columns must also be set properly
     */

    public static boolean propertyTableExists(ConnectionHandler conh) {
        try {
            Connection con = conh.getConnection();
            String proptable = conh.getPropertyTable();

            String sql = "SELECT PROP_VALUE FROM "+proptable+" WHERE PROP_NAME='test'";
            Statement stmt = con.createStatement();

            try {
                ResultSet rs = stmt.executeQuery(sql);
                rs.next();
                rs.close();
            }
            finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            return false;
        }
        return true;
    }

    /**
     * Creates a special table with the specified name, which can be used for storing simple, name-value type data.
     */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        createPropertyTable(conh, 0);
    }

    /**
     * The table is created before the database options and the cache registration table are saved,
     * since both are stored as rows or depend on the property table.
     */
    public static void createPropertyTable(ConnectionHandler conh, int mySqlTableType) throws SQLException {
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;

        String sql = createCreateStatement(conh, constraintNeeded, mySqlTableType);
        try {
            stmt.executeUpdate(sql);

        } catch (SQLException e1) {
            System.err.println("Error executing statement:\n" + sql);
            // fillInStackTrace resets the trace to this point before rethrowing.
            e1.fillInStackTrace();
            throw e1;
        }  finally {
            stmt.close();
        }
        dbOptions.save(conh);
        TableInfo.createCacheRegistrationTableWithProperty(conh);

    }

    /**
     * Returns the full names of the created structure tables.
     */
    public Vector<String> getStructureTableNames() throws SQLException {
        return getStructureTableNames(indexTable);
    }
    /**
     * Table names are recovered from keys shaped "table.<name>.fingerprint.numberOfBits" (or
     * "idxtable."), e.g. "table.MOLS.fingerprint.numberOfBits" yields "MOLS". The LIKE pattern is
     * not escaped, so "_" in the prefix matches any character.
     */
    public Vector<String> getStructureTableNames(boolean indexTables) throws SQLException {
        Vector<String> names = new Vector<String>();
        // find the names by the "FULL" property names
        String start = (indexTables ? "idxtable." : "table.");
        String end = ".fingerprint.numberOfBits";
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName
            + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" + start + "%"+ end+"'");
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // Trimming handles fixed-width CHAR storage that pads the stored name with spaces.
                nameColumn = nameColumn.trim();
                // nameColumn contains <start>tableName.<end>
                String name = nameColumn.substring(start.length(), nameColumn.length()-end.length()); // tableName
                names.addElement(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }
        if(logger.isLoggable(Level.FINEST)){
            logger.finest("returning "+names);
        }
        return names;
    }

    /**
     * Returns the list of the currently available molecular descriptors for the specified table.
     */
    public String[] getMolecularDescriptors(String tableName) throws SQLException {

        String propsPrefix = idxprefix()+"table."+tableName+".MD.";
        String postFix = ".Type";

        String sql = "SELECT prop_name FROM " + propertyTableName
        + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper(quoted(propsPrefix+"%"+postFix));

        if(logger.isLoggable(Level.FINER)){
            logger.finer("sql="+sql);
        }

        Statement stmt = con.createStatement();
        Vector<String> mdNames = new Vector<String>();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // Keys look like "<prefix>table.T.MD.<descriptor>.Type"; stripping prefix and
                // ".Type" leaves the descriptor name.
                String name = nameColumn.substring(propsPrefix.length(), nameColumn.length()-postFix.length());
                mdNames.add(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }

        String names[] = new String[mdNames.size()];
        for (int i=0;i< names.length;i++) {
            names[i]=mdNames.get(i);
        }

        return names;
    }

    /**
     * Returns true if one or more molecular descriptors are defined in the property table.
     */
    public boolean isMolecularDescriptorDefined() throws SQLException {
        // The leading % matches both "table." and "idxtable." keys, so this reports descriptors of
        // either kind regardless of indexTable.
        String prop = "%table.%.MD.%.Type";
        String sql = "SELECT prop_name FROM " + propertyTableName + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" + prop+"'");
        if(logger.isLoggable(Level.FINER)){
            logger.finer("sql="+sql);
        }
        Statement stmt = con.createStatement();
        ResultSet rs=null;
        
        try {
        	rs = stmt.executeQuery(sql);
        	return rs.next();
        } finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
		}
    }

    /**
	 * Exception will be thrown if indexTable==true.
	 */
	private void jchemTablesOnly() {
	    if (indexTable) {
	        throw new UnsupportedOperationException("This operation doesn't support JChem Cartridge index tables.");
	    }
	    return;
	}
    /**
     * Returns the list of configuration names for this descriptor.
     */
    public String[] getMDConfigs(String tableName, String descriptorName) throws SQLException {
        String propsPrefix = idxprefix()+"table."+tableName+".MD."+descriptorName+".CONF.";
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName
        + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper(quoted(propsPrefix+"%"))+
        " ORDER BY "+NAME_COLUMN;
        Statement stmt = con.createStatement();
        Vector<String> mdConfigs = new Vector<String>();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // Everything after ".CONF." is the configuration name; results come back ordered
                // by the full property name.
                String name = nameColumn.substring(propsPrefix.length());
                mdConfigs.add(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }

        String configs[] = new String[mdConfigs.size()];
        for (int i=0;i< configs.length;i++) {
            configs[i]=mdConfigs.get(i);
        }

        return configs;
    }

    String idxprefix() {
        return indexTable ? "idx" : "";
    }
    /**
     * Deletes all property values from specified table for the specified molecular descriptor.
     */
    void deleteMDProperties(String tableName, String descriptorID) throws SQLException {
        String prefix = idxprefix()+"table."+tableName+".MD."+descriptorID+".";
        // Deletes every key under the descriptor's prefix, including its type and configurations.
        String sql = "DELETE  FROM "+propertyTableName+" WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper(quoted(prefix + "%")) ;
        Statement stmt = con.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the list of the currently available synthesis names.
     */
    String[] getSynthesisNames() throws SQLException {
    	// Synthesis properties are unprefixed, so this is refused for index-table instances.
    	jchemTablesOnly();
        String propsPrefix = "synthesis.";
        String postFix = ".Settings";

        String sql = "SELECT prop_name FROM " + propertyTableName
        + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" + propsPrefix+"%"+postFix +"'");

        Statement stmt = con.createStatement();
        ArrayList<String> sNames = new ArrayList<String>();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                String name = nameColumn.substring(propsPrefix.length(),nameColumn.length()-postFix.length());
                sNames.add(name);
            }
        } finally {
            rs.close();
            stmt.close();
        }

        String names[] = new String[sNames.size()];
        for (int i=0;i< names.length;i++) {
            names[i] = sNames.get(i);
        }
        return names;
    }
    /**
     * Deletes all property values for the specified synthesis name.
     */
    void deleteSynthesisProperties(String synthesisName) throws SQLException {

        String prefix = "synthesis."+synthesisName+".";
        String sql = "DELETE  FROM "+propertyTableName +
        " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper(quoted(prefix + "%")) ;
        Statement stmt = con.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }

    }

    /**
     * Use prepared statements to read properties from the database
     */
    public boolean isUsePreparedStatement() {
        return usePreparedStatement;
    }

    /**
     * Use prepared statements to read properties from the database
     */
    public void setUsePreparedStatement(boolean usePreparedStatement) {
        this.usePreparedStatement = usePreparedStatement;
    }

    /**
     * Returns the list of columns, for which a JChem expression has been set
     * by method
     * {@link DatabaseProperties#setChemTermForColumn(String, String, String)
     * setChemTermForColumn}. The column names are returned in upper case.
     *
     * @param tableName
     *            Table name
     * @return List of column names, for which a JChem expression has
     *         been set by method
     *         {@link DatabaseProperties#setChemTermForColumn(String, String, String)
     *         setChemTermForColumn}.
     * @throws SQLException
     */
    public String[] getChemTermColumns(String tableName) throws SQLException{

    	String propsPrefix = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableName, indexTable);
        String sql = "SELECT prop_name FROM " + propertyTableName
        + " WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper(quoted(propsPrefix+"%"));

        Statement stmt = con.createStatement();
        Vector<String> ctColNames = new Vector<String>();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                // full property name containing the column name after the last dot
                String propName = rs.getString(1);

				// The column name is taken after the last dot, so a column name containing a dot
				// is cut short.
				int lastDotPos = propName.lastIndexOf('.');
				String colName = propName.substring(lastDotPos + 1);
				ctColNames.add(colName.toUpperCase());
            }
        } finally {
            rs.close();
            stmt.close();
        }
        return  ctColNames.toArray(new String[ctColNames.size()]);
    }

    /**
     * Returns true if one or more JChem expressions are defined on columns by method
     * setChemTermForColumn.
     *
     * @return True if one or more JChem expressions are defined on columns.
     * @throws SQLException
     */
    public boolean isChemTermColumnDefined() throws SQLException{
        // Like the descriptor check, this matches both table and index-table keys.
        String prop = "%table.%.chemTermColumn.%";
        String sql = "SELECT prop_name FROM " + propertyTableName +
        					" WHERE " + addUpper(NAME_COLUMN) + " LIKE " + addUpper("'" + prop+"'");

        Statement stmt = con.createStatement();
        ResultSet rs=null;

        try {
        	rs = stmt.executeQuery(sql);
        	return rs.next();
        } finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
		}
    }

    /**
	 * Sets a JChem expression on a column. Based on this expression, a regular
	 * JChem relation can be created between column values and a query condition.
	 * <p>
	 * See class {@link beldetia.jchem.db.Searchable Searchable} for further
	 * information.
	 * </p>
	 *
	 * @param tableName
	 *            Name of the structure table
	 * @param columnName
	 *            Name of the column
	 * @param expression
	 *            JChem expression
	 * @see beldetia.jchem.db.Searchable
	 * @see #deleteChemTermForColumn(String, String)
	 *
	 */
    public void setChemTermForColumn(String tableName, String columnName, String expression) throws SQLException{
        String name = CTColumnPropUtil.getChemTermColumnPropName(tableName, indexTable, columnName);

        String value = expression;
        this.setProperty(name, value);
    }

    public String getChemTermForColumn(String tableName, String columnName) throws SQLException{
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(tableName, indexTable, columnName));
    }

    public void deleteChemTermForColumn(String tableName, String columnName) throws SQLException{
        deleteProperty(CTColumnPropUtil.getChemTermColumnPropName(tableName, indexTable, columnName));
    }

    /**
     * Returns the table type.
     * @param tableName
     * @throws SQLException
     */
    public int getTableType(String tableName) throws SQLException{
        // A missing tableType property defaults to type 2.
        int mode = this.getIntProperty(idxprefix() + "table." + tableName + ".tableType");
        if(mode == Integer.MIN_VALUE){
            mode = 2;
        }
        return mode;
    }

    /**
     * Table for caching structure registration result.
     * Sets the name of the table to store cache properties to.
     * @return the name of the cache registration table
     * @throws SQLException
     */
    public String setCacheRegistrationTableName() throws SQLException{
        String tableName = propertyTableName.indexOf(".") == -1 ? TableInfo.getTableNameWithSchema(con, propertyTableName) : propertyTableName;
        String cacheRegTableName = tableName + "_CR";
        setProperty("cache.registration_table", cacheRegTableName);
        return cacheRegTableName;
    }

    /**
     * Returns the name of the table storing cache properties.
     * @throws SQLException
     */
    public String getCacheRegistrationTableName() throws SQLException{
        return getProperty("cache.registration_table");
    }

    /**
     * Returns true if tautomer duplicate filtering has been set for the table.
     * @param tableName
     * @throws SQLException
     */
    public boolean isTautomerDuplicateFilteringEnabled(String tableName) throws SQLException {
        int tableType = this.getTableType(tableName);
        // Table types 3 and 4 never report tautomer duplicate filtering, whatever the property
        // says.
        if (tableType == 4 || tableType == 3) {
            return false;
        }
        String prop = getProperty(idxprefix() + "table."+tableName + ".tautomerDuplicateFiltering");
        if (prop != null && prop.trim().equalsIgnoreCase("true")) {
          return true;
        }
        return false;
    }

    /**
     * Returns true if genericTautomerProtectsChirality is set in the table.
     * @param tableName
     * @throws SQLException
     */
    public boolean isGenericTautomerProtectsChirality(String tableName) throws SQLException {
        String prop = getProperty(idxprefix() + "table."+tableName + ".genericTautomerProtectsChirality");
        // Defaults to true: only a present value other than "true" turns it off.
        if (prop != null && ! prop.trim().equalsIgnoreCase("true")) {
          return false;
        }
        return true;
    }

    /**
     * Returns true if the database is marked as read-only in the property table,
     * i.e. the read-only property is set to a value other than "false".
     */
    public boolean isDatabaseReadonly() throws SQLException {
        String prop = getProperty(PROP_READONLY_DATABASE_NAME);
        // Any present value except "false", including an empty string, marks the database
        // read-only.
        if (prop != null && ! prop.trim().equalsIgnoreCase("false")) {
            return true;
        }
        return false;
    }

    /**
     * Closes this DatabaseProperties object and releases any DBMS resources immediately.
     *
     * @throws SQLException
     */
    public void close() throws SQLException {
        // Only the cached reader statement is released; the connection stays open and belongs to
        // the caller.
        if (readerPreparedStatement != null) {
            readerPreparedStatement.close();
        }
    }

    /**
     * Returns the fingerprint parameters (number of bits, number of ones, number of edges)
     * for the specified table.
     */
    public String[] getFingerprintParams(String tableName) throws SQLException {
    	// Entries are null for any fingerprint parameter that is not stored.
    	String fpParams[] = new String[3];
    	String prefix = idxprefix() + "table." + tableName + ".";
    	//number of bits
    	fpParams[0] = this.getProperty(prefix + "fingerprint.numberOfBits");
    	//number of ones
    	fpParams[1] = this.getProperty(prefix + "fingerprint.numberOfOnes");
    	//number of edges
    	fpParams[2] = this.getProperty(prefix + "fingerprint.numberOfEdges");
    	return fpParams;
    }

    /**
     * Unlike other lookups, this compares names without UPPER, reads only prop_value (extended
     * values come back null), and does not close the result set if reading fails.
     */
    public Map<String,String> getTableProperties(final String tableName) throws SQLException {
    	Map<String, String> tableProps = new HashMap<String, String>();
    	String prefix = idxprefix() + "table." + tableName + ".";
		String sql = "SELECT " + NAME_COLUMN + ", " + VALUE_COLUMN + " FROM " +
						propertyTableName + " WHERE " + NAME_COLUMN +
						" LIKE " + quoted(prefix + "%");
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			tableProps.put(rs.getString(1).substring(prefix.length()), rs.getString(2));
		}
		rs.close();
		stmt.close();
    	return tableProps;
    }
    public boolean isDuplicateFilteringOption(String tableName) throws SQLException{
    	// Looks up by the schema-qualified name, as the setter stores it, and matches "true"
    	// case-sensitively without trimming.
    	String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
    	String prop = getProperty(idxprefix() + "table."+tableNameWithSchema + "." + "duplicateFiltering");
        if (prop != null && prop.equals("true")) {
        	return true;
        }
        return false;
    }

}
