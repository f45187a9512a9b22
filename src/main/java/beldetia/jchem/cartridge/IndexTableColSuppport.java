package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Describes the miscellaneous columns of index and auxiliary tables and reads the actual column
 * layout from all_tab_cols.
 */
public class IndexTableColSuppport {

	//general logging possibility
	private static JCartLogger logger = JCartLogger.getLogger(IndexTableColSuppport.class);

	/**
	 * Here the column definition of all possible columns can be found
	 */
	public static final ColumnDescriptor[] ALL_MISC_COLUMNS = {
		new ColumnDescriptor ( "cd_markush", Types.BLOB ),
		new ColumnDescriptor ( "cd_smarts", Types.BLOB ),
		new ColumnDescriptor ( "cd_smiles", Types.VARCHAR, 1000 ),
		new ColumnDescriptor ( "cd_formula", Types.VARCHAR, 100 ),
		new ColumnDescriptor ( "cd_sortable_formula", Types.VARCHAR, 255 ),
		new ColumnDescriptor ( "cd_molweight", Types.FLOAT ),
		new ColumnDescriptor ( "cd_hash", Types.NUMERIC, 10, null, true ),
		new ColumnDescriptor ( "cd_flags", Types.VARCHAR, 20 ),
		new ColumnDescriptor ( "cd_pre_calculated", Types.BIT, 1 )
	};

	/**
	 * Here we specify, which columns are to be present in each type of auxiliary tables.
	 * The first element of each row is the table type, the rest are indices into
	 * <code>ALL_MISC_COLUMNS</code>.
	 */
	public static final int[][] MISC_COLS_BY_TABLETYPE = {
			{2, 2, 3, 4, 5, 6,7,8},
//			probably not the best program design practice one can find, but works
//			when changing the index table design!
			{0, 0, 2, 3, 4, 5, 6, 7, 8},
			{1, 1, 2, 3, 4, 5, 6, 7, 8},
			{3, 0, 2, 3, 4, 5, 6, 7, 8},
            {4, 1, 3, 4, 5, 6, 7, 8}
	};
	  
	/**
	 * A structure to define a column
	 */
	public static class ColumnDescriptor {

		public String colName; //raw name, without quotes
        public int colType = Types.OTHER; //e.g. Types.BLOB
		public int colSize = -1; //e.g. for VARCHAR2(size)
        public String dfltValue; 
		public boolean notNull;

        /**
         * The name is upper-cased so it matches the upper-case names Oracle stores in
         * all_tab_cols.
         */
        public ColumnDescriptor(String name, int type, int size, String dfltValue, boolean notNull) {
            colName = name.toUpperCase();
            colType = type;
            colSize = size;
            this.dfltValue = dfltValue;
            this.notNull = notNull;
        }

        public ColumnDescriptor(String name, int type, int size) {
			this (name, type, size, null, false);
		}

		public ColumnDescriptor(String name, int type) {
			this (name, type, -1, null, false);
		}

        /**
         * Types other than BLOB, NUMBER, VARCHAR2 and FLOAT keep Types.OTHER and size -1, so
         * toString throws on them.
         */
        public ColumnDescriptor(ResultSet rs) throws SQLException {
            colName = rs.getString("COLUMN_NAME");

            //DATA_TYPE holds the Oracle type name; only BLOB, NUMBER,
            //VARCHAR2 and FLOAT are mapped to JDBC types.
            String typeStr = rs.getString("DATA_TYPE");

            if (typeStr.equals("BLOB")) {
				colType = Types.BLOB;
            } else if (typeStr.equals("NUMBER")) {
				colType = Types.NUMERIC;
                colSize = rs.getInt("DATA_PRECISION");
            } else if (typeStr.equals("VARCHAR2")) {
				colType = Types.VARCHAR;
                colSize = rs.getInt("DATA_LENGTH");
            } else if (typeStr.equals("FLOAT")) {
                colType = Types.FLOAT;
            }

            byte[] dfltValueAsBytes = JFunctions.readBytes(rs, "DATA_DEFAULT");
            if (dfltValueAsBytes != null) {
                dfltValue = new String(dfltValueAsBytes);
            }

            // all_tab_cols reports NULLABLE as 'Y' or 'N'.
            notNull = rs.getString("NULLABLE").equals("N");
        }

        /**
		 * Used not only for object identity but for rough equality.
		 * Checks if the column definitions would be equivalent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof ColumnDescriptor)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Other object is instance of " + (obj == null ? "null" : obj.getClass().getName()) + ", returning false");
				}
				return false;
			}
            ColumnDescriptor other = (ColumnDescriptor) obj;
            // Every field takes part, including size. For example, a NUMBER read with
            // DATA_PRECISION 10 equals cd_hash, but a VARCHAR2(100) never equals a VARCHAR2(255)
            // definition. No hashCode is defined to match this equals.
            boolean retVal = (
                   other.colName.equals(colName)
                && other.colType == colType
                && other.colSize == colSize
                && dfltValuesEqual(other.dfltValue, dfltValue) 
                && other.notNull == notNull
            );
            if (logger.isDebugEnabled()) {
                logger.debug( "returning " + retVal );
            }
            return retVal;
        }

        /**
         * Two nulls count as equal. Otherwise the comparison is exact, so whitespace differences
         * in a stored default make columns unequal.
         */
        private boolean dfltValuesEqual(String first, String second) {

            if (first == null && second == null) {
                return true;
            }
            if (first == null && second != null) {
                return false;
            }
            if (first != null && second == null) {
                return false;
            }
            return first.equals(second);
        }

        @Override
        public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(colName).append(" ");
            switch (colType) {
				case Types.BLOB:
					buffer.append("BLOB");
					break;
                case Types.NUMERIC:
					// Types.BIT is written as NUMBER(1,0). Read back from the database it becomes
					// NUMERIC with size 1, so it will not equal the BIT descriptor.
					buffer.append("NUMBER(").append(colSize).append(",0)");
					break;
				case Types.BIT:
					buffer.append("NUMBER(1,0)");
					break;
				case Types.VARCHAR:
					buffer.append("VARCHAR2(").append(colSize).append(")");
					break;
                case Types.FLOAT:
					buffer.append("FLOAT");
					break;
				default:
					throw new IllegalArgumentException("Unexpected SQL type: " + colType);
			}

            // With a default value this writes two spaces before it, for example "CD_X
            // NUMBER(10,0)  0 NOT NULL".
            buffer.append(" ");
            if (dfltValue != null) {
                buffer.append(" ").append(dfltValue);
            }
            if (notNull) {
                buffer.append(" NOT NULL");
            }
			return buffer.toString();
		}
	}

	/**
	 * Returns the Strings from the "column_name" column 
	 * of all_tab_cols for the specified index.
	 * Just a shortcut for getExistingColNames(idesc, false).
	 * @param idesc
	 * @return
	 * @throws SQLException
	 */
	public static ArrayList getExistingColNames(JCartIndexDescriptor idesc) throws SQLException {
		return getExistingColNames(idesc, false);
	}

	/**
	 * Returns the Strings from the "column_name" column 
	 * of all_tab_cols for the specified index, or for its update log
	 * table if <code>logTable</code> is set (no fancy checks)
	 * @param idesc
	 * @return
	 * @throws SQLException
	 */
	public static ArrayList getExistingColNames(JCartIndexDescriptor idesc, boolean logTable) throws SQLException {

		String owner = idesc.getIndexSchemaName();
		String tableName = idesc.getIdxTableName();
		
		if (logTable) {
			String ltname = idesc.getUpdateLogTableName();
			// The update log table name may be schema-qualified as "OWNER.TABLE". Without a dot,
			// the index schema stays the owner.
			int dotPos = ltname.indexOf('.');
			if ( dotPos == -1 ) {
				tableName = ltname;
			} else {
				owner = ltname.substring(0, dotPos);
				tableName = ltname.substring(dotPos+1);
			}
        }

        ArrayList actualColNameList = new ArrayList();

        String sql = "select column_name from all_tab_cols "
            + "where owner = ? and table_name = ?";

        Connection conn = idesc.getDbSession().getConnection();

        ResultSet rs = null;
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            // Owner and table are upper-cased because unquoted Oracle identifiers are stored that
            // way.
            pstmt.setString(1, owner.toUpperCase());
            pstmt.setString(2, tableName.toUpperCase());

            if (logger.isDebugEnabled()) {
                logger.debug(sql + " [owner=" + owner + ",table_name=" + tableName + "]");
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
                actualColNameList.add(rs.getString(1));
            }
        } finally {
            // Closing the statement also closes its result set.
            pstmt.close();
        }
        return actualColNameList;
    }

	/**
	 * Builds a descriptor for every column of the index table, for comparison against
	 * ALL_MISC_COLUMNS entries via equals.
	 */
	public static ArrayList getActualColDefList(JCartIndexDescriptor idesc) throws SQLException {

        String owner = idesc.getIndexSchemaName();
		String tableName = idesc.getIdxTableName();

        ArrayList actualColDefList = new ArrayList();

		String sql =
				"select * from all_tab_cols where owner = ? and table_name = ?";

		Connection conn = idesc.getDbSession().getConnection();

        ResultSet rs = null;
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, owner.toUpperCase());
			pstmt.setString(2, tableName.toUpperCase());

			rs = pstmt.executeQuery();

            while (rs.next()) {
                actualColDefList.add(new ColumnDescriptor(rs));
            }
        } finally {
			pstmt.close();
		}
        return actualColDefList;
    }

    /**
	 * Returns the set of miscellaneous columns for the table of the given type. 
	 * The returned array holds the entries of <code>ALL_MISC_COLUMNS</code> listed
	 * for that type in <code>MISC_COLS_BY_TABLETYPE</code>.
	 * @param tableType
	 * @return
	 */
	public static ColumnDescriptor[] getMiscColumnDefs(int tableType) {
		
		// Returns the first row whose leading element equals tableType. Element 0 is the type, not
		// a column index.
		for (int i = 0; i < MISC_COLS_BY_TABLETYPE.length; i++) {
		
			int[] colDefIndices = MISC_COLS_BY_TABLETYPE[i];
		
			if (colDefIndices[0] == tableType) {
				// The result has one slot fewer than the row, because the type element is skipped.
				ColumnDescriptor[] colDefs = new ColumnDescriptor[colDefIndices.length - 1];
				for (int j = 1; j < colDefIndices.length; j++) {
					int miscColIdx = colDefIndices[j];
					// The returned descriptors are the shared instances from ALL_MISC_COLUMNS, so
					// their public fields must not be modified.
					colDefs[j-1] = ALL_MISC_COLUMNS[miscColIdx];
				}
				return colDefs;
			}
		}
		throw new IllegalArgumentException("Unknown table type: " + tableType);
	}
}
