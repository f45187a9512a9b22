/*
 * Reads descriptor sets from database rows, one row per call to next(): in read mode it joins the
 * structure table with one table per descriptor name and deserializes each MD_DATA column, and in
 * generate mode it imports the structure column and computes every descriptor of the given MDSet.
 * The first next() call gets the connection, builds the SQL and applies the optional cd_id query,
 * either as an IN subselect or by loading the accepted ids into memory. For dbms type 3 it first
 * loads every matching id and then queries the rows in IN-lists of 500 ids, moving to the next
 * batch when a result set runs out. The fields rs, stmt, mysqlPos and lastId carry the cursor
 * state between calls; reset() rewinds it and close() releases it.
 */
package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Molecular descriptor reader for database tables.
 */
public class MDDBReader extends MDReader {
	private static final Logger logger = Logger.getLogger(MDDBReader.class.getName());
	private Connection con;
	private ConnectionHandler conh;
	/**
	 * Statement owning rs; on the batched path it is closed and replaced for each new batch.
	 */
	Statement stmt=null;
	/**
	 * Open result set being walked by next(); null means the next call must open one first.
	 */
	private ResultSet rs;
    /**
     * Full select built once by init() for the non-batched path and re-executed whenever rs is
     * reopened.
     */
    private String sql;
	private String strucTableName=null;
	/**
	 * Stays -1 until next() accepts a row; getMolecule() uses it to reload the structure when none
	 * was kept.
	 */
	private int lastId = -1;
	private String[] mdNames = null;
	private int descriptorCount = 0;
	private boolean initialized = false;
	
	private String query = null;
	/**
	 * Ids returned by the query, filled only when the database does not support subselects; null
	 * otherwise.
	 */
	private IntVector filter = null;
	/**
	 * Optional explicit id list; init() sorts this array in place, so the caller's array is
	 * reordered, because next() checks it with binary search.
	 */
	private int[] filterIDList = null;
    private boolean filterIDsSorted = false;
	private int dbms;
    /**
     * Every id matching the filtering on the batched path, consumed in order; mysqlPos is the
     * index of the first id not yet queried.
     */
    private IntVector mysql_id;
    private int mysqlPos = 0;
    private boolean indexTable;
    
    private static final int MYSQL_BATCH_SIZE = 500;
	
	public MDDBReader(ConnectionHandler ch, String strucTableName, MDSet mdSet, String sqlCondition){
		// A non-empty condition becomes an id query, e.g. condition "x>1" on table T gives "SELECT
		// cd_id from T where x>1"; a null or empty condition means no filtering.
		this(strucTableName, ch, mdSet, (sqlCondition != null && sqlCondition.length()>0 ? "SELECT cd_id from "+strucTableName+" where "+sqlCondition : null));
	}
	
	/**
	 * Generates new descriptors using the supplied query.
	 * @param strucTableName the name of the structure table
	 * @param ch the connection handler
	 * @param mdSet the descriptors to generate
	 * @param query a sql query, which results the cd_id of the compounds
	 */
	public MDDBReader(String strucTableName, ConnectionHandler ch, MDSet mdSet, String query) {
		// Generate mode: rows supply structures and each descriptor of mdSet is computed from them
		// instead of read from descriptor tables.
		generateDescriptor=true;
		conh = ch;
		this.strucTableName = strucTableName;
		this.mdSet = mdSet;
		this.query = query;
	}
	
	/**
	 * Reads descriptor data from a database table using the supplied sql condition
	 * @param ch the connection handler
	 * @param strucTableName the name of the structure table
	 * @param mdNames the names of the molecular descriptors
	 * @param sqlCondition
	 */
	public MDDBReader(ConnectionHandler ch, String strucTableName, String[] mdNames, String sqlCondition){
		this(strucTableName, ch, mdNames, (sqlCondition != null && sqlCondition.length() > 0 ? "SELECT cd_id from "+strucTableName+" where "+sqlCondition : null));
	}
	
	/**
	 * Reads descriptor data from a database table.
	 * @param strucTableName the name of the structure table
	 * @param ch the connection handler
	 * @param mdNames the names of the molecular descriptors
	 * @param query a sql query, which results the cd_id of the compounds
	 */
	public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query){
		this(strucTableName, ch, mdNames, query, null, false);
	}
	
	public MDDBReader(String strucTableName, ConnectionHandler ch, String[] mdNames, String query, int[] filterIDList, boolean indexTable){
		// Read mode; indexTable is only handed on to MDTableHandler when the MDSet is built from
		// the stored descriptor definitions.
		generateDescriptor = false;
		conh = ch;
		this.strucTableName = strucTableName;
		this.mdNames = mdNames;
		this.query = query;
		this.filterIDList = filterIDList;
		this.indexTable = indexTable;
	}
	
	/**
	 * Generate-mode selects have no WHERE clause yet, so the subselect starts one; read-mode
	 * selects already end in join conditions, so it is ANDed. Without subselect support the ids
	 * are loaded instead and checked row by row in next().
	 */
	private void initFiltering(StringBuffer sb) throws SQLException {
		if (query==null || query.length()==0) return;
		boolean subselect = DatabaseOptions.isSubselectSupported(con); 
		if (subselect){
			if (generateDescriptor){
				sb.append(" where ");
			} else {
				sb.append(" and ");
			}
			sb.append(strucTableName+".cd_id in ("+query+")");
		} else {
			fillFilter();
		}
	}
	
	/**
	 * Runs the id query and collects the first column of every row as an int into a fresh filter.
	 */
	private void fillFilter() throws SQLException {
		filter = new IntVector();
		Statement stmt = con.createStatement();
		DatabaseOptions.setFetchSize(stmt,2000,dbms);
		ResultSet rs = stmt.executeQuery(query);
		while (rs.next()){
			filter.addElement(rs.getInt(1));
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * Called once from next() before any result set is opened; it fixes dbms, descriptorCount and
	 * either sql or the batched id list.
	 */
	private void init() throws SQLException {
		con = conh.getConnection();
		dbms = DatabaseOptions.getDBMSType(con);
		if (dbms == 3 /* MySQL */) {
			initMySQL();
			return;
		}
		StringBuffer select = null;
	    select = getSelect(true);
	    initFiltering(select);
	    // Sorting is required for the Arrays.binarySearch check in next(); the flag keeps it to a
	    // single sort.
	    if (filterIDList != null && !filterIDsSorted) {
	        Arrays.sort(filterIDList);
            filterIDsSorted = true;
	    }
		sql = select.toString();
	}
	
	/**
	 * Builds an id-only select, where read mode still joins every descriptor table so only ids
	 * present in all of them are kept, applies the filter and loads all resulting ids into
	 * mysql_id.
	 */
	private void initMySQL() throws SQLException {
		StringBuffer select = null;
		if (generateDescriptor){
			descriptorCount = mdSet.size();
			select = new StringBuffer("SELECT cd_id FROM "+strucTableName);
		} else {
			select = getSelect(false);
		}
		initFiltering(select);
		String sql = select.toString();

		Statement stmt = con.createStatement();
		DatabaseOptions.setFetchSize(stmt,1000,dbms);
		ResultSet rs = stmt.executeQuery(sql);
		mysql_id = new IntVector();
		while (rs.next()){
			mysql_id.addElement(rs.getInt(1));
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * Also sets descriptorCount. In read mode the columns are CD_ID followed by one MD_DATA per
	 * name in mdNames order, so column x+2 holds descriptor x; e.g. names a,b give "select
	 * T.CD_ID,Ta.MD_DATA,Tb.MD_DATA from T,Ta,Tb where T.CD_ID=Ta.CD_ID and T.CD_ID=Tb.CD_ID",
	 * with Ta and Tb being the names getMDTableName returns. includeData false drops the MD_DATA
	 * columns but keeps the joins.
	 */
	private StringBuffer getSelect(boolean includeData){
		StringBuffer select = new StringBuffer();
		if (generateDescriptor){
			descriptorCount = mdSet.size();
			select = new StringBuffer("SELECT cd_id, cd_structure FROM "+strucTableName);
		} else {
			descriptorCount = mdNames.length;
			select.append("select ");
			select.append(strucTableName)
				.append(".CD_ID");
	
			if (includeData){
				for (int i = 0; i < descriptorCount; i++){
					String tableName = MDTableHandler.getMDTableName(strucTableName,mdNames[i]);
					select.append(',').
						append(tableName).
						append(".MD_DATA");
				}
			} 
			select.append(" from ").
			append(strucTableName);
			
			for (int i = 0; i < descriptorCount; i++){
				String tableName = MDTableHandler.getMDTableName(strucTableName,mdNames[i]);
				select.append(',').
					append(tableName);
			}
			select.append(" where ");
			for (int i = 0; i < descriptorCount; i++){
				if (i != 0) select.append(" and ");
				String tableName = MDTableHandler.getMDTableName(strucTableName,mdNames[i]);
				select.append(strucTableName)
				.append(".CD_ID=").append(tableName)
				.append(".CD_ID");
			}
		}
		return select;
	}

	/**
	 * Builds the set from the stored descriptor definitions on first use; a database failure
	 * yields null.
	 */
	@Override
	public MDSet getMDSet(){
		if (mdSet == null){
			try {
				createMDSet();
			} catch (SQLException sqle){
				mdSet = null;
			}
		}
		return mdSet;
	}
	
    /**
     * Restores the reader to its initial stage, which state the clone
     * of MDReader would have.
     * @throws MDReaderException if an error occurs during the operation
     */
    @Override
    public void reset() throws MDReaderException {
        // Only the cursor is rewound: initialized stays true, so the built SQL and the loaded id
        // list are reused, and mysqlPos 0 makes the batched path start again from the first id.
        super.reset();
        if (rs!=null){
            try {
                rs.close();
                stmt.close();
                rs = null;
            } catch (SQLException e){
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        mysqlPos = 0;
    }

	/**
	 * Builds the descriptor set for mdNames from the stored table metadata through MDTableHandler.
	 */
	private void createMDSet() throws SQLException{
		MDTableHandler mdth = new MDTableHandler(conh,strucTableName,indexTable);
		mdSet = mdth.createMDSet(mdNames);
	}
	
	/**
	 * Opens the result set lazily, skips rows rejected by either filter, stamps the id on the
	 * shared mdSet and fills its descriptors from the row. Returns null when no rows remain; SQL
	 * errors are logged and rethrown as MDReaderException.
	 */
	@Override
	public MDSet next() throws MDReaderException {
		try {
		if (!initialized){
			init();
			initialized = true;
		}
		if (mdSet == null){
			createMDSet();
		}
		if (rs == null){
			if (dbms != 3 /* MySQL */){
				stmt = con.createStatement();
				DatabaseOptions.setFetchSize(stmt,2000,dbms);
				rs = stmt.executeQuery(sql);
			} else {
				// An empty id list or fully consumed batches end the reading at once.
				if (!getNextRSForMySQL()) {
					return null;
				}
			}
		}
		int currentId = -1;
		do{ // skip rows until the end of the result or a cd_id accepted by the filters
		    if (!rs.next()) {
		        if (dbms != 3 /* MySQL */) {
		            return null;
		        }
		        // An exhausted batch is replaced by the next one; returning null here when that
		        // batch yields no first row ends the reading.
		        if (!getNextRSForMySQL() || !rs.next()) {
		            return null;
		        }
		    }
		    currentId = rs.getInt(1);
		} while ((filter != null && !filter.contains(currentId)) 
		          || (filterIDList != null && Arrays.binarySearch(filterIDList, currentId) < 0));
		// With generateId the database id is replaced by the running counter, and lastId then
		// records that counter value.
		if (generateId){
			currentId = id;
			id++;
		}
		mdSet.setId(currentId);
		lastId = currentId;

		// Descriptor i is filled from column i+2, matching the column order built by getSelect;
		// lastReadMolecule is cleared so getMolecule() reloads the structure by id.
		if (!generateDescriptor){
			byte[][] data = new byte[descriptorCount][];
			for(int x=0;x<descriptorCount;x++){
				data[x] = rs.getBytes(x+2);
			}
			for (int i=0; i<descriptorCount; i++) {
				MolecularDescriptor md = mdSet.getDescriptor(i);
					md.fromData(data[i]);
				lastReadMolecule = null;
			}
		} else {
			// The imported structure is cloned into lastReadMolecule before the descriptors are
			// generated from the original.
			Molecule mol = new RgMolecule();
			try {
				mol = MolImporter.importMol(DatabaseTools.readBytes(rs,2));
				lastReadMolecule = (Molecule)mol.clone();
			} catch (MolFormatException e){
				e.printStackTrace();
				throw new MDReaderException(e.getMessage());
			}
			for (int i=0; i<descriptorCount; i++) {
				MolecularDescriptor md = mdSet.getDescriptor(i);
				try {
					md.generate(mol);
				} catch (MDGeneratorException e){
					e.printStackTrace();
					throw new MDReaderException(e.getMessage());
				}
			}
		}

		// Without cloneResult the same MDSet instance is returned and overwritten on every call.
		return (cloneResult) ? (MDSet) mdSet.clone() : mdSet;
		} catch (SQLException e){
		    if (logger.isLoggable(Level.SEVERE)) {
		        logger.log(Level.SEVERE, "Error", e);
		    }
		    throw new MDReaderException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns false once every id has been queried, leaving the previous result set open;
	 * otherwise closes the old statement before running the next batch.
	 */
	private boolean getNextRSForMySQL() throws SQLException{
		StringBuffer select = getSelect(true);
		if (!appendNextBatch(select)){
			return false;
		}
		if (rs != null) rs.close();
		if (stmt != null) stmt.close();
		stmt = con.createStatement();
		rs = stmt.executeQuery(select.toString());
		return true;
	}
	
	/**
	 * Each call appends the next run of up to 500 ids; e.g. 1200 ids give batches 0–499, 500–999
	 * and 1000–1199, and a fourth call returns false.
	 */
	private boolean appendNextBatch(StringBuffer select){
		int max = mysql_id.size();
		if (mysqlPos == max) return false;
		if (generateDescriptor){
			select.append(" WHERE ");
		} else {
			select.append(" AND ");
		}
		select.append(strucTableName+".cd_id IN (");
		int end = mysqlPos+MYSQL_BATCH_SIZE;
		if (end>max) end=max;
		while (mysqlPos<end) {
			select.append(mysql_id.elementAt(mysqlPos)+",");
			mysqlPos++;
		}
		select.setLength(select.length()-1); // remove a last ','
		select.append(")");
		return true;
	}
	
	/**
	 * Prefers the structure kept in generate mode, otherwise reloads the row for lastId, and
	 * returns null before any row has been read.
	 */
	@Override
	public Molecule getMolecule() throws MDReaderException {
		if (lastReadMolecule != null) return lastReadMolecule;
		if (lastId != -1) return getMolecule(lastId);
		return null;
	}

    public int getLastID() throws MDReaderException {
        return lastId;
    }
    
	/**
	 * Loads the whole row, imports cd_structure and copies the remaining columns as string
	 * properties under upper-case names, skipping null values, binary column types and every
	 * CD_-prefixed column except CD_ID. Returns null when no row has this cd_id.
	 */
	private Molecule getMolecule(int id) throws MDReaderException {
		String sql = "SELECT * FROM "+strucTableName+" WHERE cd_id="+id;
		try {
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) return null;
			Molecule mol = new RgMolecule();
			try {
				byte[] data = DatabaseTools.readBytes(rs,"cd_structure");
				mol = MolImporter.importMol(data);
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for(int x=0;x<columnCount;x++){
					String columnName = rsmd.getColumnName(x+1);
					columnName = columnName.toUpperCase();
					if (columnName.startsWith("CD_") && !columnName.equals("CD_ID")) continue;
					int cType = rsmd.getColumnType(x+1);
					if (cType == Types.BLOB || cType == Types.LONGVARBINARY || cType == Types.VARBINARY || cType == Types.BINARY) continue;
					
					Object co = rs.getObject(x+1);
					if (co!=null) {
						mol.setProperty(columnName, co.toString());
					}
				}
				rs.close();
				stmt.close();
				return mol;
			} catch (MolFormatException e){
				e.printStackTrace();
				throw new MDReaderException(e.getMessage());
			}
		} catch (SQLException e){
			e.printStackTrace();
			throw new MDReaderException(e.getMessage());
		}
	}
	
	@Override
	public void close() throws MDReaderException {
		try {
			if (rs!=null) rs.close();
			if (stmt!=null) stmt.close();
		} catch (SQLException e){
			e.printStackTrace();
			throw new MDReaderException(e.getMessage());
		}
	}

}
