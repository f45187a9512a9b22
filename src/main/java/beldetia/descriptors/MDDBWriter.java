/*
 * Stores molecular descriptors for molecules under a cd_id: each put builds the descriptors from
 * the types and settings stored for mdNames, generates them from a Molecule or a string form, and
 * inserts or updates one (CD_ID, MD_DATA) row in each descriptor's table. The connection handler,
 * structure table and names must be set before the first put or getMDParameters call, since both
 * build the descriptors lazily from them. Prepared statements are cached per descriptor index and
 * reused for every later put; close() commits when auto-commit is off and then closes them.
 */
package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes MDSet object into a database table.
 */
public class MDDBWriter extends MDWriter {
	private String strucTableName=null;
	private Connection con = null;
	private ConnectionHandler conh = null;
	private PreparedStatement[] psmt;
	
	private boolean updateMode = false;
	MolecularDescriptor[] descriptors = null;
	private boolean indexTable;
	
	{
	    // Holds slots for 20 descriptor indexes; whether a slot gets an INSERT or an UPDATE is
	    // fixed by the mode in effect when it is first filled.
	    psmt = new PreparedStatement[20];
	}
	
	public MDDBWriter() {
	}
	
	public MDDBWriter(boolean indexTable) {
	    this.indexTable = indexTable;
    }
	
	public void setConnectionHandler(ConnectionHandler ch){
		// The connection is taken immediately, so a handler must be ready to give one here.
		conh = ch;
		con = conh.getConnection();
	}
	
	public ConnectionHandler getConnectionHandler(){
		return conh;
	}
	
	public void setStructureTable(String strucTableName){
		this.strucTableName = strucTableName;
	}
	
	public String getStructureTable(){
		return strucTableName;
	}
	
	public void setMDNames(String[] mdNames){
		this.mdNames = mdNames;
	}
	
	public String[] getMDNames(){
		return mdNames;
	}
	
    /**
     * id is the descriptor index within mdNames, not a cd_id; a database failure while building
     * descriptors yields null.
     */
    @Override
    public MDParameters getMDParameters(int id) {
        if (descriptors == null) {
            try {
		        initDescriptors();
            }
            catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
        return descriptors[id].getParameters();
    }
	
	public void setUpdateMode(boolean updateMode){
		this.updateMode = updateMode;
	}
	
	private PreparedStatement createPreparedStatementForInsert(String tableName) throws SQLException {
		String sql = new StringBuilder()
		.append("INSERT INTO ").append(tableName)
		.append(" ( CD_ID, MD_DATA ) VALUES")
		.append(" ( ?, ? )")
		.toString();
		return con.prepareStatement(sql);
	}
		
	private PreparedStatement createPreparedStatementForUpdate(String tableName) throws SQLException {
		String sql = "UPDATE "+tableName+" SET MD_DATA=? WHERE CD_ID=?";
		return con.prepareStatement(sql);
	}

	public void put(String molString, int id) throws MDWriterException {
		put(molString, false, id);
	}
	
	/* 
	 * @throws MDWriterException (non-Javadoc)
	 * @see beldetia.descriptors.MDWriter#put(beldetia.struc.Molecule, int)
	 */
	@Override
	public void put(Molecule mol, int id) throws MDWriterException {
		put(mol, true, id);
	}

	/**
	 * Every descriptor is generated before any row is written, so a generation failure writes
	 * nothing for this id, whereas an SQL failure partway leaves the earlier tables already
	 * written.
	 */
	private void put(Object molRep, boolean molRepIsMoculeObj, int id) throws MDWriterException {
		try {
			if (descriptors == null) initDescriptors();
			if (molRepIsMoculeObj) {
    			for(int x=0;x<descriptors.length;x++){
    			        descriptors[x].generate((Molecule)molRep);
    			}
			}
			else {
                for(int x=0;x<descriptors.length;x++){
                        descriptors[x].generate((String)molRep);
                }
			}
			if (updateMode){
				update(id);
				return;
			}
			
			for (int i = 0; i < descriptors.length; i++) {
			    if (psmt[i] == null) {
	                psmt[i] = createPreparedStatementForInsert(MDTableHandler.getMDTableName(strucTableName,mdNames[i]));
               }
			    psmt[i].setInt(1, id);
			    byte[] data = descriptors[i].toData();
			    psmt[i].setObject(2, data);
			    psmt[i].execute();
			}
		} catch (MDGeneratorException e){
			System.err.println("Descriptor generation error at cd_id: "+id);
			e.printStackTrace();
			throw new MDWriterException(e.getMessage(), e);
		} catch (SQLException e){
			throw new MDWriterException(e.getMessage(), e);
		}
	}
	
    /**
     * Descriptor x gets the type and settings recorded for mdNames[x], so descriptors stays
     * parallel to mdNames.
     */
    private void initDescriptors() throws SQLException
    {
        if (descriptors != null) return;
		MDTableHandler mdth = new MDTableHandler(conh,strucTableName,indexTable);
		descriptors = new MolecularDescriptor[mdNames.length];
		for(int x=0;x<descriptors.length;x++){
			String type = mdth.getMDType(mdNames[x]);
            String settings = mdth.getMDSettings(mdNames[x]);
			MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
            descriptor.setParameters(settings);
			descriptors[x] = descriptor;
		}
    }

	/**
	 * Parameter order differs from the insert: MD_DATA is bound first and CD_ID second, following
	 * the UPDATE text; an id without an existing row updates nothing.
	 */
	private void update(int id) throws MDWriterException {
		try {
		    int i;
		    for (i = 0; i < descriptors.length; i++) {
                if (psmt[i] == null) {
                    psmt[i] = createPreparedStatementForUpdate(MDTableHandler.getMDTableName(strucTableName, mdNames[i]));
                }
				byte[] data = descriptors[i].toData();
                psmt[i].setObject(1, data);
    	        psmt[i].setInt(2, id);
    	        psmt[i].execute();
		    }
		} catch (SQLException e){
		    e.printStackTrace();
			throw new MDWriterException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 * @throws MDWriterException 
	 */
	@Override
	public void close() throws MDWriterException {
		// The commit comes first so pending writes are kept when auto-commit is off.
		try {
			if (!con.getAutoCommit()) con.commit();
			for (int x = 0; x < psmt.length; x++) {
			    if (psmt[x] != null) {
	                psmt[x].close();
			    }
			}
		} catch (SQLException e){
		    throw new MDWriterException(e.getMessage(), e);
		}
	}
}
