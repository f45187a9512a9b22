/*
 * Recomputes stored molecular descriptor values for structure tables. run(table, descriptor) reads
 * the table one row per query, each time fetching a row whose cd_id is above the last one seen,
 * and hands each molecule to an MDDBWriter in update mode. run(table) repeats this for every
 * descriptor registered for the table and then stores a version property, and run() does so for
 * every structure table. Errors inside the row loop are printed, logged to the optional progress
 * writer and flagged in wasError instead of being thrown.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;


public class MDRegenerator{
	private ConnectionHandler conh;
	private ProgressWriter pw;
	private MDDBWriter writer;
	private DatabaseProperties dbProp;
	/**
	 * Set to true when any molecule or query in the row loop fails; this class never resets it.
	 */
	public boolean wasError = false;
	/**
	 * pw may be null, in which case no progress is reported and a run cannot be canceled through
	 * it.
	 */
	public MDRegenerator(ConnectionHandler conh, ProgressWriter pw) throws SQLException{
		this.conh = conh;
		this.pw = pw;
		writer=new MDDBWriter();
		writer.setConnectionHandler(conh);
		writer.setUpdateMode(true);
		dbProp = new DatabaseProperties(conh);
	}
	
	public MDRegenerator(ConnectionHandler conh) throws SQLException{
		this(conh, null);
	}
	
	/**
	 * Close failures are printed, not thrown.
	 */
	public void close(){
		try{
			writer.close();
		}catch(MDWriterException e){
			e.printStackTrace();
		}
	}
	/**
	 * Throws SQLException when the descriptor is not registered for the table or the database type
	 * is not one handled below.
	 */
	public void run(String strucTableName, String descriptor) throws SQLException{
		if(!checkDescriptor(strucTableName, descriptor))
			throw new SQLException("Descriptor '" + descriptor + "' is not found "
									+ "for structure table '" + strucTableName + "'.");
		String sql = "";
		// Row-limiting syntax depends on the database type
		if(dbProp.dbmsType == 3 || dbProp.dbmsType == 7){
			sql = "SELECT cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ? LIMIT 1";
		}else if(dbProp.dbmsType == 1){
			sql = "SELECT cd_id, cd_structure FROM (SELECT cd_id, cd_structure FROM " +
				strucTableName + " WHERE cd_id > ?) WHERE rownum <= 1";
		}else if(dbProp.dbmsType == 2 || dbProp.dbmsType == 4){
			sql = "SELECT TOP 1 cd_id, cd_structure FROM " + strucTableName + " WHERE cd_id > ?";
		}else if(dbProp.dbmsType == 9){
			sql = "SELECT cd_id, cd_structure FROM (SELECT ROW_NUMBER() OVER() AS rownum, cd_id, cd_structure FROM " +
				strucTableName + " WHERE cd_id > ?) AS tmp WHERE rownum <= 1";
	    }else{
			throw new SQLException("Operation is not supported for this database");
		}
		
		// Last cd_id processed; starting at 0 means the first query takes a row with any cd_id
		// above 0.
		int id = 0;
		String []mdNames=new String[1];
		mdNames[0]=descriptor;
		writer.setMDNames(mdNames);
		writer.setStructureTable(strucTableName);
		if( pw != null){
			pw.reset();
			// The maximum is the row count while progress is set to the current cd_id, so progress
			// follows id values, not rows processed.
			pw.setMaximum(DBUtil.getRowCount(conh.getConnection(), strucTableName));
		}
		PreparedStatement pstmt = conh.getConnection().prepareStatement(sql);
		ResultSet rs = null;
		try{
			// With ids 1, 2 and 5, queries with 0, 1 and 2 return them in turn, and the query with
			// 5 returns no row and ends the loop. Cancellation is checked only between rows.
			while(pw == null || !pw.isCanceled()){
				pstmt.setInt(1, id);
				rs = pstmt.executeQuery();
				
				if(!rs.next()){
					break;
				}
				id = rs.getInt(1);
				byte[] structure = DatabaseTools.readBytes(rs, 2);
				// Closed before writing, so only one result set is open per iteration.
				rs.close();
				
				if( pw != null){
					pw.setProgress(id);
					pw.setNote("Descriptor name: " + descriptor + "     ID: " + id);
				}	
				try{
					writer.put(new MolHandler(structure).getMolecule(), id);
				}catch(Throwable e){
					e.printStackTrace();
					if(pw != null){
						pw.log(0, "Error at molecule with cd_id: " + id, e);
					}
					wasError = true;
				}
				
			}
		}catch(SQLException e){
			e.printStackTrace();
			wasError = true;
		}finally{
			if(rs != null){
				rs.close();
			}
			pstmt.close();
		}
		return;
	}

	/**
	 * Table names are compared case-insensitively against the registered structure tables.
	 */
	public void run(String strucTableName) throws SQLException{
		Vector tables = dbProp.getStructureTableNames();
		boolean found = false;
		for(int i=0;i<tables.size();i++){
			if(strucTableName.toLowerCase().equals(((String)tables.elementAt(i)).toLowerCase())){
				found = true;
			}
		}
		if(!found){
			throw new SQLException("Table '" + strucTableName + "' is not found.");
		}
		
		String []descriptors=dbProp.getMolecularDescriptors(strucTableName);
		
		for(int i=0;i<descriptors.length;i++){
			run(strucTableName,descriptors[i]);
		}
		// The version property is written only when the run was not canceled, even if wasError was
		// set.
		if(pw == null || !pw.isCanceled()){
			dbProp.setProperty("table." + strucTableName + "." 
					+ "mdVersion", "" + 
					RegenerationChecker.deduceTableVersion(strucTableName, dbProp, 3));
		}
		
	}
	
	public void run() throws SQLException{
		Vector tables = dbProp.getStructureTableNames();
		for(int i=0;i<tables.size();i++){
			run((String)tables.get(i));
		}
	}

	/**
	 * Descriptor names must match exactly, including case.
	 */
	private boolean checkDescriptor(String strucTableName, String descriptor) throws SQLException{
		String []descriptors = dbProp.getMolecularDescriptors(strucTableName);
		boolean descFound = false;
		for(int i=0;i<descriptors.length;i++){
			if(descriptors[i].equals(descriptor)){
				descFound = true;
			}
		}
		return descFound;
	}
}
