package beldetia.util;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * DatabaseTools is a utility class containing general static
 * methods for manipulating objects related to a JDBC connection.
 *
 */
public class DatabaseTools {

    /**
     * Checks if the underlying database connection is alive. The determination is based
     * on the throw or not of exceptions, thus it may depend on the database and driver 
     * used.
     * 
     * @param con a database Connection object
     * @return true if the connection is proven to be alive (no exception thrown) or
     * false if it is proven to be dead (exception thrown). 
     */
    public static boolean isConnectionAlive(Connection con) {

        // Any exception, including the query being rejected as SQL, counts as a dead connection.
        // The returned rows are never checked.
        try {
            String s = "SELECT 1";
            Statement stmt = con.createStatement();
            stmt.executeQuery(s);
            return true;
        } catch (Exception e) {
            System.err.println("Connection is dead.");
            return false;
        }
    }


    /**
     * Gets the names of fields of a table in a database specified with ConnectionHandler.
     *
     * @param ch ConnectionHandler object
     *
     * @param tableName name of table
     *
     * @param types an ArrayList object to which the field type names
     * are added; may be null
     *
     * @return ArrayList object of field names
     *
     *
     */
    public static ArrayList getFieldNames(ConnectionHandler ch,
                                          String tableName,
                                          ArrayList types) throws SQLException {
        // A null types list is replaced by a throwaway list, so the loop needs no null check.
        if(types==null){
            types = new ArrayList();
        }
        TableInfo tableFields = TableInfo.getTableInfo(ch, null,
                                                       tableName);
        Enumeration fields = tableFields.elements();
        ArrayList tableFieldList = new ArrayList();
        while (fields.hasMoreElements()) {
            FieldInfo fi = (FieldInfo) fields.nextElement();
            // Names and types are appended in the same order, so their positions match only if the
            // caller's types list started empty.
            tableFieldList.add(fi.getName());
            types.add(fi.getTypeName());
        }
        return tableFieldList;
    }


    /**
     * Gets types of fields of a Table in a specified database.
     *
     * @param tableName name of Table
     *
     * @param ch ConnectionHandler object
     *
     * @return an array of field types
     *
     */
    public static int[] getFieldTypes(ConnectionHandler ch,String tableName)
                                                 throws SQLException {
        Connection con = ch.getConnection();
        Statement stmt = con.createStatement ();
        StringBuffer sql = new StringBuffer("SELECT ");
        // The column order of the query, and so of the returned array, follows the field-name
        // order.
        ArrayList fieldList = getFieldNames(ch, tableName, new ArrayList());
        for(int x=0;x<fieldList.size();x++) {
            if(x!=0) {
                sql.append(",");
            }
            sql.append(fieldList.get(x));
        }
        // the query returns no rows, only the metadata is needed
        sql.append(" FROM "+tableName+" WHERE 1=2");

        ResultSet rs = stmt.executeQuery(sql.toString());
        ResultSetMetaData md = rs.getMetaData();
        int colnum = md.getColumnCount();
        int[] types = new int[colnum];
        for(int x=0;x<colnum;x++) {
            // Metadata columns are 1-based; the values are java.sql.Types codes.
            types[x] = md.getColumnType(x+1);
        }
        return types;
    }


    /** method checking and returning text type of first parameter
     *
     */
    public static boolean isTextType(int type) {
        return   type==Types.CHAR || type==Types.VARCHAR ||
                 type==Types.LONGVARCHAR;
    }

    /** method checking and returning integer valued type of first parameter
     *
     */
    public static boolean isIntType(int type) {
        return type==Types.TINYINT || type==Types.SMALLINT ||
                type==Types.INTEGER|| type==Types.BIGINT;
    }

    /** method checking and returning real valued type of first parameter
     *
     */
    public static boolean isRealType(int type) {
        // DECIMAL and NUMERIC count as real even with scale zero. A type listed in none of the
        // three checks is reported as none of them.
        return type==Types.REAL || type==Types.FLOAT ||
                type==Types.DOUBLE || type==Types.DECIMAL ||
                type==Types.NUMERIC;
    }


    /**
     * Reads the contents of the specified field of the passed ResultSet's
     * current row as a byte array.
     *
     * @param rs a ResultSet with a newly loaded row
     * @param idx index of the column
     * @return a byte array with the contents of the field, or null if
     * the field read returned null.
     */
    public static byte[] readBytes(ResultSet rs, int idx) throws
            SQLException {
        return readBytes(rs, idx, null);
    }

    /**
     * Reads the contents of the specified field of the passed ResultSet's
     * current row as a byte array.
     *
     * @param rs a ResultSet with a newly loaded row
     * @param columnName name of the column
     * @return a byte array with the contents of the field, or null if
     * the field read returned null.
     */
    public static byte[] readBytes(ResultSet rs,
                                   String columnName) throws
            SQLException {
        // Index 0 tells readBytesOrString to look the column up by name.
        return readBytes(rs, 0, columnName);
    }

    private static byte[] readBytes(ResultSet rs, int idx,
                                    String columnName) throws
            SQLException {
        byte[] bytes = null;

        Object result = readBytesOrString(rs, idx, columnName);
        if (result == null) {
            return null;
        } else if (result instanceof String) {
            try {
                // Every JVM must support ASCII, so this catch is not reached.
                bytes = ((String) result).getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            bytes = (byte[]) result;
        }
        return bytes;
    }


    /**
     * Reads the contents of the specified field of the passed ResultSet's
     * current row as a String.
     *
     * @param rs a ResultSet with a newly loaded row
     * @param idx index of the column
     *
     * @return a String with the contents of the field, or null if
     * the field read returned null.
     *
     * @throws IllegalArgumentException if index is not higher than 0
     * @see ResultSet#getString for the column index and column name
     *   semantics
     */
    public static String readString(ResultSet rs, int idx) throws
            SQLException {
        // Only index access exists here. An index below 1 would fall through to a lookup by a null
        // column name.
        if (idx < 1) {
            throw new IllegalArgumentException(
                    "Column index must be 1 or higher (\"" + idx + "\")");
        }

        Object result = readBytesOrString(rs, idx, null);
        if (result == null) {
            return null;
        } else if (result instanceof String) {
            return (String) result;
        } else {
            try {
                return new String((byte[]) result, "ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    private static Object readBytesOrString(ResultSet rs, int idx,
                                            String columnName) throws
            SQLException {
        Object o = null;
        if (idx > 0) {
            o = rs.getObject(idx);
        } else {
            o = rs.getObject(columnName);
        }
        if (o == null) {
            return null;
        } else if (o instanceof Blob) {
            Blob blob = (Blob) o;
            // Blob and Clob positions start at 1. The whole value is read, which assumes its
            // length fits in an int.
            return blob.getBytes(1,
                                 (int) blob.length());
        } else if (o instanceof Clob) {
            Clob clob = (Clob) o;
            return clob.getSubString(1,
                                     (int) clob.length());
        } else if (o instanceof byte[]) {
            return o;
        } else if (o instanceof String) {
            return o;
        } else {
            // Other objects, such as an Integer from an INTEGER column, are rejected with the
            // column name and the class name.
            String fName = null;
            if (idx > 0) {
                fName = rs.getMetaData().getColumnName(idx);
            } else {
                fName = columnName;
            }
            throw new SQLException(
                    "Cannot handle type in field \"" + fName + "\": " +
                    o.getClass().getName());
        }
    }

}
// end DatabaseTools class
