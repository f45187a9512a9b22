package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.DatabaseTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class describes the data types.
 */
public class TypeConverter { 
    Connection con;
	
    /**
     * This array describes the java.sql.Types codes.
     */
    DataType[] typeArray;   
    
	/** DBMS type code as returned by DatabaseOptions.getDBMSType(). */
	int dbType = 0;
    
	public TypeConverter(Connection con) throws SQLException {
		this.con = con;
		// dbType must be set before typesCreate, which reads it to apply the FLOAT override.
		dbType = DatabaseOptions.getDBMSType(con);
        typesCreate();
	}
	
 
	/**
	 * Converts value to object of class which corresponds to a 
	 * the specified JDBC SQL type.
	 *
	 * @param value value to convert when it is not null
	 * @param sqlType one of the JDBC SQL type code.
	 * @exception java.sql.SQLException the type is not known.
	*/
	public static Object convert(String value, int sqlType) throws SQLException {
		// A null value always converts to null, whatever the type.
		if (value == null)
			return null;
		// Empty strings become null only for non-text types; text types keep the empty string.
		if (!DatabaseTools.isTextType(sqlType)) {
			if (value.length() == 0) return null;
		}

		switch (sqlType) {
			case Types.BIT:    
                // Boolean parsing gives true only for "true" in any case; every other string gives
                // false.
                return new Boolean(value);

			case Types.TINYINT: 
			case Types.SMALLINT: 
			case Types.INTEGER: 
				// Malformed numbers throw NumberFormatException, not the SQLException used for the
				// date and time cases.
				return new Integer(value);
		
			case Types.BIGINT: 
				return new Long(value);
		
			case Types.NUMERIC: 
			case Types.DECIMAL: 
				return new java.math.BigDecimal(value);
		
			case Types.REAL: 
				return new Float(value);
		
			case Types.DOUBLE:
			case Types.FLOAT:
				return new Double(value);
		
			case Types.CHAR: 
			case Types.VARCHAR: 
			case Types.LONGVARCHAR:
				return value;
		
			case Types.DATE:
				try {
					SimpleDateFormat df = new SimpleDateFormat("mm/dd/yyyy");
					Date d = df.parse(value);
					df.applyPattern("yyyy-mm-dd");
					String s = df.format(d);
					return java.sql.Date.valueOf(s);
				} catch (Exception e) {
					throw new SQLException(value+" can not be converted to date");
				}
			 
			case Types.TIME:
				try {
					DateFormat  df = DateFormat.getTimeInstance();
					Date d = df.parse(value);
					String s = df.format(d);
					return Time.valueOf(s);
				} catch (Exception e) {
					throw new SQLException(value+" can not be converted to time");
				}

			case Types.TIMESTAMP:
				try {
					DateFormat df = DateFormat.getDateTimeInstance();
					Date d = df.parse(value);
					String s = df.format(d);
					return Timestamp.valueOf(s);
				} catch (Exception e) {
					throw new SQLException(value+" can not be converted to timestamp");
				}
			
			case Types.BINARY:	
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				// Bytes come from the platform default charset.
				return value.getBytes();
		
			case Types.CLOB:
				return value;
		
			default : 
				throw new SQLException("Unknown type: "+sqlType);
		}
	}


    /**
     * Prompt a user for some input, and return user input as a String.
     * The prompt is printed to the console, and the program 
     * pauses until the user hits the Enter key.
     */
    public static String getInput(String prompt) {
        System.out.print(prompt);
        System.out.flush();
        try {
            BufferedReader bin = 
            new BufferedReader(new InputStreamReader(System.in));
            // readLine returns null at end of input; an IOException instead yields an empty
            // string.
            String result = bin.readLine();
            return result;
        }
        catch (java.io.IOException ex) {
            System.out.println("Caught java.io.IOException:");
            System.out.println(ex.getMessage());
            return "";
        }
    }
    
	/**
	* Returns the local type name for java.sql.Types code.
	* @param code the java.sql.Types code
	* @return local type name corresponding to the code.
	*/
	public String getLocalTypeByCode(int code) {
		// The first entry with a matching code decides the result, and per-DBMS overrides win over
		// the name read from metadata.
		for (int i=0; i<typeArray.length; i++) {
			DataType dataType = typeArray[i];
			if (dataType.getCode() == code) {
				String name = dataType.getLocalType();
				if ( (dbType == 1) &&
					 (code == java.sql.Types.INTEGER) &&
					 ((name==null)||(name.equals("NUMBER"))) ) {
						return "NUMBER(10,0)";
					}
				if ( (dbType == 1) &&
					 (code == java.sql.Types.TIMESTAMP))
						 return "DATE";					
				if ( (dbType == 7) && (code==Types.TIMESTAMP) )
					return "TIMESTAMP";
					
				if ( (dbType == 7) && 
					 (code == Types.VARCHAR) &&
					 ((name==null)||(name.equals("name"))))
						return "VARCHAR";
				if ( (dbType == 7) && (code == Types.CHAR) )
					return "CHAR";
					
				// For BIT, a DBMS code not listed here falls through to the metadata name.
				if (code == Types.BIT) {
					if (dbType == 1) return "NUMBER(1,0)";
					if (dbType == 3) return "TINYINT(1)";
					if ( (dbType == 9) || 
						 (dbType == 7) ) 
							 return "SMALLINT";
					if (dbType == 4) return "Byte"; 
					if (dbType == 6) return "DECIMAL(1)";			
					 
				}
				
				if ( (code == Types.LONGVARBINARY) || 
					 (code == Types.BLOB) ) {
						 if (dbType == 6) return "BLOB";			
						 if (dbType == 9) return "BLOB";
						if (dbType == 7) return "BYTEA";							 						 
						 if (dbType == 4) return "LONGBINARY";
						 if (dbType == 3) return "MEDIUMBLOB";				
						 if (dbType == 2) return "IMAGE";
				}
					
				if ( (code == Types.LONGVARCHAR) || 
					 (code == Types.CLOB)) {
						 if (dbType == 4) return "TEXT";
						 if (dbType == 3) return "MEDIUMTEXT";
						 if (dbType == 7) return "TEXT";						 
						 if (dbType == 2) return "TEXT";  
				}
					
				// Recurses at most once, since the FLOAT call cannot come back to this DOUBLE
				// branch.
				if ( (code == Types.DOUBLE) && (name == null)) // no local DOUBLE type: fall back to FLOAT
					return getLocalTypeByCode(Types.FLOAT); 	
									
				return name;
			}
		}
		// Also returned for codes outside the basic type set.
		return null;
	}

	/**
	* Returns the local type name for SQL type name.
	* @param SQLType the SQL type name
	* @return local type name corresponding to the SQL type name.
	*/
	public String getLocalTypeBySQLType(String SQLType) throws SQLException {
				
		// The SQL type name must match exactly, including case. Only the INTEGER and VARCHAR
		// overrides apply here, unlike getLocalTypeByCode.
		for (int i=0; i<typeArray.length; i++) {
			DataType dataType = typeArray[i];
			if (dataType.getSQLType().equals(SQLType)) {
				String name = dataType.getLocalType();				
				if ( (dbType == 1) &&
					 (SQLType.equals("INTEGER")) &&
					 ((name==null)||(name.equals("NUMBER"))) ) {
						 return "NUMBER(10,0)";
				}
												
				if ( (dbType == 7) &&
					 (SQLType.equals("VARCHAR")) &&
					 ((name==null)||name.equals("name"))) return "VARCHAR";
				return name;
			}
		}
		return null;
	}
	/**
	 * Returns the SQL type name.
	 * @param code the java.sql.Types code
	 * @return the SQL type name corresponding to the code.
	 */
	public String getSQLTypeByCode(int code) throws SQLException {
		for (int i=0; i<typeArray.length; i++) {
			DataType dataType = typeArray[i];
			if (dataType.getCode() == code) {
				return dataType.getSQLType();
			}
		}
		return null;
	}
	/**
	 * Returns the SQL type name.
	 * @param localType the data type name
	 * @return the SQL type name corresponding to the localType name.
	 */
	public String getSQLTypeByLocalType(String localType) throws SQLException {
		for (int i=0; i<typeArray.length; i++) {
			DataType dataType = typeArray[i];
			// The identity test lets a null localType match the first entry whose local type was
			// never set from metadata.
			if (dataType.getLocalType() == localType
					|| (localType != null && localType.equals(dataType.getLocalType()))) {
				return dataType.getSQLType();
			}		
		}
		return null;
	}

	/* data types can be different; this procedure sets 
	* local type name for each data type, according to the database 
	* meta information
	*/
	private void typesCreate() throws SQLException { 
        
        //Basic JDBC type set:
        DataType[] ta = {
            new DataType(Types.BIT,	          "BIT"),
            new DataType(Types.TINYINT,       "TINYINT"),
            new DataType(Types.SMALLINT,      "SMALLINT"),
            new DataType(Types.INTEGER,       "INTEGER"),
            new DataType(Types.BIGINT,        "BIGINT"),
            new DataType(Types.FLOAT,         "FLOAT"),
            new DataType(Types.REAL,          "REAL"),
            new DataType(Types.DOUBLE,        "DOUBLE"),
            new DataType(Types.NUMERIC,       "NUMERIC"),
            new DataType(Types.DECIMAL,       "DECIMAL"),
            new DataType(Types.CHAR,          "CHAR"),
            new DataType(Types.VARCHAR,       "VARCHAR"),
            new DataType(Types.LONGVARCHAR,   "LONGVARCHAR"),
            new DataType(Types.DATE,          "DATE"),
            new DataType(Types.TIME,          "TIME"),
            new DataType(Types.TIMESTAMP,     "TIMESTAMP"),
            new DataType(Types.BINARY,        "BINARY"),
            new DataType(Types.VARBINARY,     "VARBINARY"),
            new DataType(Types.LONGVARBINARY, "LONGVARBINARY"),
            new DataType(Types.BLOB,          "BLOB"),
            new DataType(Types.CLOB,          "CLOB"),
            new DataType(Types.NULL,          "NULL"),
            new DataType(Types.OTHER,         "OTHER"),
        };
		// Every basic type is present even if the driver reports none; such entries keep no local
		// type.
		typeArray = ta;
		DatabaseMetaData dbmd = con.getMetaData();
		ResultSet rs = dbmd.getTypeInfo();
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            int idDataType = 0;
            int idTypeName = 0;
            int idCreateParams = 0;
            // Columns are located by name; a column that is missing leaves its index at 0, which
            // is not a valid JDBC column index.
            for (int i = 1; i <= columnCount ; i++) {
                String cName = rsmd.getColumnName(i);
                if (cName.equals("DATA_TYPE")) {
                    idDataType = i;
                } else if (cName.equals("TYPE_NAME")) {
                    idTypeName = i; 
                } else if (cName.equals("CREATE_PARAMS")) { 
                    idCreateParams = i;
                }
            }
            while (rs.next()) {
                String dbmsName = rs.getString(idTypeName);
                int codeNumber = rs.getInt(idDataType);
                String createParams = rs.getString(idCreateParams);
                // A later metadata row for the same code overwrites an earlier one, so the last
                // listed name wins.
                for (int i = 0; i < typeArray.length; i++) {
                    if (typeArray[i].getCode() == codeNumber) {
                        typeArray[i].setLocalTypeAndParams(dbmsName, createParams);
                    }
                }
            }
            // FLOAT is mapped to the local DOUBLE type for this DBMS
            if (dbType == 3) {
                // Runs after the metadata loop so that this mapping replaces whatever the driver
                // reported for FLOAT.
                for (int i = 0; i < typeArray.length; i++) {
                    if (typeArray[i].getCode() == Types.FLOAT) {
                        typeArray[i].setLocalTypeAndParams("DOUBLE", "");
                    }
                }
            } 
        } finally {
            // Closed even when reading the metadata fails.
            rs.close();
        }
	}

	/**
	 * This method returns local types of the current database.
	 * @return data type array.
	 */
	public DataType[] getLocalTypes() { 
		// Returns the live array, so changes by callers affect later lookups.
		return typeArray;
	}


	/**
	* Get the number of rows in the table
	* @param tableName name of the table
	* @return number of rows
	*/
	public static int getRowCount(Connection con, String tableName) throws SQLException {
		Statement stmt = con.createStatement();
		String s = "SELECT COUNT(*) FROM " + tableName;
		ResultSet rs = stmt.executeQuery(s);
        try {
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            int count = rs.getInt(1);
            return count;
        } finally {
            rs.close();
            stmt.close();
        }
	}

    
}
