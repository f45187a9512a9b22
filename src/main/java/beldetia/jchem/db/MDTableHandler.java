package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Class for handling the table of Molecular Descriptors (&quot;MD&quot; table 
 * for short) at a given, defined JDBC connection. 
 * It provides methods for dropping and creating MD tables, and performing 
 * functions such as adding rows to tables resulting in each row having 
 * proper ID and corresponding structure to the structures in the derived 
 * structure table.
 */
public class MDTableHandler {
    /**
     * Handles the database connection.
     * jchem.doc.nullable no
     * jchem.doc.defaultvalue not null
     */
    private ConnectionHandler conh;
    /**
     * {@link java.sql.Connection} instance of {@link #conh}.
     * jchem.doc.nullable no
     * jchem.doc.defaultvalue not null
     */
    private Connection con;
    /**
     * The structure table.
     * jchem.doc.nullable no
     * jchem.doc.defaultvalue not null
     */
    private String strucTableName;
    /**
     * This hides the DB properties from this layer.
     * jchem.doc.nullable no
     * jchem.doc.defaultvalue not null
     */
    private DatabaseProperties dbProp;
    
    private boolean indexTable = false;
    /**
     * Constructor initializing the track of connection handler 
     * ({@link #conh}), the corresponding JDBC {@link #con connection} and
     * structure table ({@link #strucTableName}).
     * @param conh The connection passed.
     * @param strucTableName The structure table set.
     * jchem.doc.exception SQLException if <code>strucTableName</code> is not 
     * defined in property table.
     * jchem.doc.cascaded PropertyManager
     * jchem.doc.cascaded MDTableHandler
     */
    public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
        this(conh, strucTableName, false);        
    }
    
    /**
     * Constructor initializing the track of connection handler 
     * ({@link #conh}), the corresponding JDBC {@link #con connection} and
     * structure table ({@link #strucTableName}).
     * @param conh The connection passed.
     * @param strucTableName The structure table set.
     * jchem.doc.exception SQLException if <code>strucTableName</code> is not 
     * defined in property table.
     * jchem.doc.cascaded PropertyManager
     * jchem.doc.cascaded MDTableHandler
     */
    public MDTableHandler(ConnectionHandler conh, String strucTableName, boolean indexTable) throws SQLException {
        this.conh = conh;
        con = conh.getConnection();
        // Resolve the name first so that the membership check below and every SQL statement use
        // the same schema-qualified form.
        strucTableName = TableInfo.getTableNameWithSchema(con, strucTableName);
        this.strucTableName = strucTableName;
        this.indexTable = indexTable;
        dbProp = new DatabaseProperties(conh, indexTable);
        Vector tableNames = dbProp.getStructureTableNames();
        Vector tableNamesWithUpperCase = new Vector();
        for (int k = 0; k < tableNames.size(); k++){
            tableNamesWithUpperCase.add(((String)tableNames.elementAt(k)).toUpperCase());
        }
        // Table names are compared without regard to case, so "Foo" passes when the property table
        // lists "FOO". The stored form of strucTableName keeps its original case.
        if (! tableNamesWithUpperCase.contains(strucTableName.toUpperCase()) ){
            throw new SQLException("Error: Table \"" + strucTableName + "\" is not " 
                + "defined in property table \"" + conh.getPropertyTable() + "\"." );
        }        
    }
    
    /**
     * Utility function converting the {@link beldetia.descriptors.MDDBWriter}
     * style structure table name, descriptor id pairs to
     * the MD table name (along a structure table).
     * @param strucTableName Name of the structure table.    
     * @param descriptorName Name of the MD descriptor.
     * @return Name of the MD table.
     * jchem.doc.nullable no
     */
    public static String getMDTableName(
        String strucTableName, String descriptorName) {
        // The MD table name is built by concatenation with no quoting or length check. For
        // example, "S1" and "CFP" give "S1_MD_CFP". The length rule lives in createMDTable.
        return strucTableName + "_MD_" + descriptorName;
    }

    /**
     * Creates an MD table with assigned id and configuration.
     * @param descriptorName Name of the Molecular Descriptor.
     * @param descType Type of the descriptor, the string that is passed to
     * {@link MolecularDescriptor#newInstance(String)}.
     * @param descSettings String of the configuration, like the return value 
     * of {@link MolecularDescriptor#getParameters()}. If this is an empty string,
     * then the default configuration of the descriptor is used.
     * @param descComment Comment of descriptor, or null if there is no comment.
     * jchem.doc.exception SQLException if the database table cannot be
     * created or the metadata tables cannot be filled correctly.
     * jchem.doc.cascaded GenericPersistor
     */
    public void createMDTable(String descriptorName, String descType,
        String descSettings, String descComment) throws SQLException {
        createMDTable(descriptorName, descType, descSettings, descComment, false);
    }

    /**
     * Creates an MD table with assigned id and configuration.
     * @param descriptorName Name of the Molecular Descriptor.
     * @param descType Type of the descriptor, the string that is passed to
     * {@link MolecularDescriptor#newInstance(String)}.
     * @param descSettings String of the configuration, like the return value 
     * of {@link MolecularDescriptor#getParameters()}. If this is an empty string,
     * then the default configuration of the descriptor is used.
     * @param descComment Comment of descriptor, or null if there is no comment.
     * @param updateOnInsert whether the MD table should be updated after each row insert. 
     * jchem.doc.exception SQLException if the database table cannot be
     * created or the metadata tables cannot be filled correctly.
     * jchem.doc.cascaded GenericPersistor
     */
    public void createMDTable(String descriptorName, String descType,
        String descSettings, String descComment, boolean updateOnInsert) throws SQLException {
        String tableName = getMDTableName(strucTableName, descriptorName);
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        // The table names must be less than 30 characters long in Oracle
        int maxOracleDescNameLength = 26 - TableInfo.getTableNameWithoutSchema(strucTableName).length();
        // The length limit applies only to DBMS types 1 and 10. Other types accept any descriptor
        // length, and type 10 is rejected in the branch below.
        if (! (dbmsType == 1 || dbmsType == 10) || descriptorName.length() <= maxOracleDescNameLength ){
            String size = "";
            if (dbmsType == 10){
                throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
            } else if (dbmsType  == 6){
                // For DBMS type 6, the binary column is declared with an explicit size suffix. For
                // all other types, size stays empty and nothing is appended.
                size = "(1M)";
            }
            TypeConverter tc = new TypeConverter(con);
            String idType = tc.getLocalTypeByCode(Types.INTEGER);
            boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
            String sql = "CREATE ";
            if (dbmsType == 8) {
                sql += "CACHED "; //Cached tables for HSQLDB
            }
            sql += " TABLE "+tableName+" ( CD_ID "+idType+" NOT NULL ";
            if (constraintNeeded) {
                // The constraint name is derived from the MD table name, so it is unique per
                // descriptor only as long as table names are unique.
                sql+="CONSTRAINT Costraint_"+tableName+"_PK ";
            }
            sql+="PRIMARY KEY";
            // The cascade delete removes descriptor rows together with their structure row.
            // Without it, orphaned MD rows would make isMDTableValid throw.
            if (DatabaseOptions.usesForeignKey(dbmsType)) {
                sql += " REFERENCES "+strucTableName +"(cd_id)"+
                    " ON DELETE CASCADE";
            }
            sql+=", MD_DATA " + tc.getLocalTypeByCode(Types.LONGVARBINARY) + size + " NOT NULL)";
            Statement stmt = con.createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            // The metadata is written only after the table exists. If any property write fails,
            // the table and the properties are removed so that no half-registered descriptor
            // remains.
            try {
                String idxprefix = indexTable?"idx":"";
                String prefix = idxprefix + "table." + strucTableName + ".MD." + descriptorName;
                dbProp.setProperty(prefix + ".Settings", descSettings);
                dbProp.setProperty(prefix + ".Type", descType);
                dbProp.setProperty(prefix + ".Comment", descComment);
                dbProp.setProperty(prefix + ".UpdateOnInsert", "" + updateOnInsert);
            } catch (SQLException e){
                try { 
                    // Errors raised during cleanup are swallowed on purpose so that the original
                    // SQLException is the one rethrown.
                    deleteMDTable(descriptorName);
                    dbProp.deleteMDProperties(tableName, descriptorName);
                } catch (Exception ex){
                }
                throw e;
            }            
        } else {
            throw new IllegalArgumentException("Descriptor name is too long. The maximum allowed length is "+maxOracleDescNameLength+".");
        }
    }
        
    /**
     * Drops an MD table of an MDSet and the associated metadata.
     * @param descriptorName Name of the descriptor to delete.
     * jchem.doc.exception IllegalArgumentException if the database used in
     * conh is of type Composite.  JChem does not support the table creation
     * for Composite databases.
     * jchem.doc.exception SQLException if the database table cannot be
     * deleted or the metadata cannot be updated correctly.
     * jchem.doc.cascaded GenericPersistor 
     */
    public void deleteMDTable(String descriptorName) throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        if (dbmsType == 10){
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        }
        // The properties are removed before the DROP. If the DROP fails, the table stays on disk
        // without metadata, and deleteMDProperties offers no way back.
        dbProp.deleteMDProperties(strucTableName, descriptorName);
        String tableName = getMDTableName(strucTableName, descriptorName);
        String sql = "DROP TABLE " + tableName;
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }
    /**
     * Checks whether the given MD table is up-to-date, that is
     * all the structures in the structure table have their corresponding
     * descriptors. The check is fast, the largest <code>CD_ID</code> of the
     * structure and MD tables are used for the check. If you need a more
     * precise method, use {@link #isMDTableValidByAllIDs(String)}.
     * @param descriptorName The name of the descriptor.
     * @return <code>true</code> if the MD table is up-to-date.
     * @throws SQLException if the MD table is inconsistent (has a row with 
     * non-existing pair in the struture table).
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        // A missing table throws an SQLException. An empty table gives a null MAX, which getInt
        // reads as 0, so two empty tables compare as equal.
        int strucMax = -1;
        int mdMax = -1;
        String mdTableName = null;
        try {
            stmt = con.createStatement();
            String sql = "SELECT MAX(cd_id) FROM " + strucTableName;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                strucMax = rs.getInt(1);
            }
            mdTableName = getMDTableName(strucTableName, descriptorName);        
            sql = "SELECT MAX(cd_id) FROM " + mdTableName;
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                mdMax = rs.getInt(1);
            }        
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        // Only the largest IDs are compared, so gaps or removed rows below the maximum go
        // undetected. A larger maximum on the MD side means it holds IDs that the structure table
        // lacks.
        if (strucMax == mdMax) {
            return true;
        } else if (strucMax < mdMax){        
            throw new SQLException("Molecular Descriptor table " + mdTableName +
                " contains some " + "rows without pair in structure table " +
                strucTableName);
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether all the rows in the input MD table have a corresponding 
     * row in the structure table.
     * The check is slower than {@link #isMDTableValid(String)}, but it can
     * detect more "rewritten" descriptor tables, and thus gives back
     * a more exact result. Use {@link #incRegenerateDescriptorTable(String)}
     * for incremental generation of the MD table. 
     * @param descriptorName The name of the MD table (MD descriptor).
     * @return True if each structure has a corresponding row in the MD
     * table, False otherwise.
     * jchem.doc.exception SQLException if some row in the MD table
     * has no corresponding ID in the corresponding structure table.
     */
    public boolean isMDTableValidByAllIDs(String descriptorName) throws SQLException {
        Statement stmt = con.createStatement();        
        // The ORDER BY is required because the matching loop below stops early once it passes the
        // MD ID. Without it, existing pairs would be reported as missing.
        String sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
        ResultSet rs = stmt.executeQuery(sql);
        LinkedList strucIDs = new LinkedList();        
        while (rs.next()){
            int id = rs.getInt(1);
            strucIDs.add(new Integer(id));
        }        
        String tableName = getMDTableName(strucTableName, descriptorName);
        sql = "SELECT cd_id FROM " + tableName;
        rs = stmt.executeQuery(sql);
        while (rs.next()){
            int mdid = rs.getInt(1);
            boolean found = false;
            // Each matched structure ID is removed, so whatever remains at the end are the
            // structures without a descriptor. Because the MD query is unordered, the scan is
            // O(n*m) in the worst case.
            for (int x =0; x<strucIDs.size(); x++){
                int id = ((Integer)strucIDs.get(x)).intValue();
                if (id == mdid){
                    found = true;                    
                    strucIDs.remove(x);
                    break;
                } else if (id > mdid){
                    // The CD_IDs of the structure table are in increasing order.
                    break;
                }
            }
            if (!found){
                throw new SQLException("Molecular Descriptor table " + tableName +
                    " contains some " + "rows without pair in structure table " +
                    strucTableName);
            }
        }        
        // Only the last result set is closed here, and the statement is left open.
        rs.close();
        if (strucIDs.size()>0){
            return false;
        } else {
            return true;
        }
    }
    /**
     * Regenerate missing descriptors of an MD table (descriptor).
     * @param descriptorName The MD table name (descriptor).
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException{            
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(strucTableName);
        String[] mdNames = new String[1];
        mdNames[0] = descriptorName;
        writer.setMDNames(mdNames);
        // The list holds the structure IDs that have no MD row, found either with a subselect or
        // by in-memory matching.
        List idList = getMissingMDRows(strucTableName, descriptorName);
        // Reads the structure of each row missing from the MD table
        String sql = "SELECT cd_structure FROM " + strucTableName + " WHERE cd_id=?";
        PreparedStatement pstmt = con.prepareStatement(sql);
        try {
            for (int x =0; x<idList.size(); x++){
                int id = ((Integer)idList.get(x)).intValue();
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                // A row deleted after the ID list was built is skipped rather than treated as an
                // error.
                if (! rs.next()){
                    rs.close();
                    continue;
                }
                Molecule mol = null;
                byte[] data =  DatabaseTools.readBytes(rs, 1);
                rs.close();
                try {
                    // On a format error, mol stays null and is still passed to put for this ID.
                    mol = MolImporter.importMol(data);
                } catch (MolFormatException e){
                    e.printStackTrace();
                }
                writer.put(mol, id);
            }
            // The writer is closed only on success. After an MDWriterException it is not closed
            // and the exception is only printed, not rethrown.
            writer.close();
        } catch (MDWriterException e){
            e.printStackTrace();
        }
        pstmt.close();
    }

    /**
     * Returns the names of the descriptor evaluated for the structure table in this
     * instance.
     * @return The array of the names (in no particular order) of the descriptors that are
     * evaluated for the actual table, or return an empty array if no descriptor was
     * added to the table.
     * jchem.doc.exception SQLException if the actual table does not exist or
     * does not have properties defined in the metadata table.
     */
    public String[] getMolecularDescriptors() throws SQLException{
        return dbProp.getMolecularDescriptors(strucTableName);
    }
    
    /**
     * Gets the name of descriptor configurations.
     * @param descriptorName The name of the descriptor.
     * @return The names of the configurations in no particular order, or an 
     * empty array if no configuration is set for the descriptor.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler} 
     * instance.
     */
    public String[] getMDConfigs(String descriptorName) throws SQLException{
        return dbProp.getMDConfigs(strucTableName, descriptorName);
    }
    
    /**
     * Gets the given configuration of the given MD.
     * @param mdName The name of the descriptor.
     * @param configName The name of configuration set for descriptor 
     * <code>mdName</code>.
     * @return The given configuration or null if it is not set. 
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler} 
     * instance.
     */
    public String getMDConfig(String mdName, String configName) throws SQLException{
        // The key layout "[idx]table.<struc>.MD.<name>.CONF.<config>" has to match the one used by
        // setMDConfig and deleteMDConfig. For example, "table.S1.MD.CFP.CONF.c1".
        String idxprefix = indexTable?"idx":"";
        String propsPrefix = idxprefix + "table." + strucTableName + ".MD.";
        String key = propsPrefix + mdName + ".CONF." + configName;
        return dbProp.getProperty(key);
    }
    
    /**
     * Inserts new configuration for a molecular descriptor, or updates old
     * value if the given configuration name already exist for the given 
     * descriptor name.
     * @param mdName The name of the descriptor.
     * @param configName The name of the configuration set.
     * @param config The configuration set for the descriptor.
     * jchem.doc.exception SQLException if fails to write the new configuration into the metadata table. 
     */
    public void setMDConfig(String mdName, String configName, String config) throws SQLException{
        String idxprefix = indexTable?"idx":"";
        String propsPrefix = idxprefix + "table." + strucTableName + ".MD.";
        String key = propsPrefix + mdName + ".CONF." + configName;
        dbProp.setProperty(key, config);        
    }
    
    /**
     * Removes the given configuration of the given MD.
     * @param mdName The name of the descriptor.
     * @param configName The name of configuration set for descriptor <code>mdName</code>.
     * jchem.doc.exception SQLException if the given configuration is not set.
     * jchem.doc.cascaded PropertyManager
     * jchem.doc.cascaded MDTableHandler
     */
    public void deleteMDConfig(String mdName, String configName) throws SQLException{
        String idxprefix = indexTable?"idx":"";
        String propsPrefix = idxprefix + "table." + strucTableName + ".MD.";
        String key = propsPrefix + mdName + ".CONF." + configName;
        dbProp.deleteProperty(key);
    }
 
    /**
     * Gets the settings of the descriptor as returned by
     * {@link MolecularDescriptor#getParameters()}.
     * @param mdName The name of descriptor
     * @return The settings of the descriptor or null if it is not set.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler} 
     * instance.
     */
    public String getMDSettings(String mdName) throws SQLException{
        return getMDProp(mdName, "Settings");
    }
    
    /**
     * Gets the type of the descriptor, that is the "ID" returned by
     * {@link MolecularDescriptor#getShortName()}.
     * @param mdName The name of descriptor
     * @return The type of the descriptor or null if it is not set.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler}
     * instance.
     */
    public String getMDType(String mdName) throws SQLException{
        return getMDProp(mdName, "Type");        
    }
    
    /**
     * Gets the comment of the descriptor.
     * @param mdName The name of descriptor
     * @return The comment of the descriptor or null if it is not set. The 
     * null return value may indicate that there is no comment for the
     * descriptor.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler}
     * instance.
     */
    public String getMDComment(String mdName) throws SQLException{
        return getMDProp(mdName, "Comment");        
    }
    
    /**
     * Gets the update on insert behaviour of the descriptor.
     * @param mdName The name of descriptor
     * @return whether the MD table should be updated after each row insert.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler}
     * instance.
     */    
    public boolean getMDUpdateOnInsert(String mdName) throws SQLException{
        String prop = getMDProp(mdName, "UpdateOnInsert");
        // Only the exact string "true" counts. A missing value or any other text, including
        // "TRUE", gives false.
        if( prop != null && prop.equals("true") ) {
            return true;
        }
        return false;
    }    
    /**
     * Gets the list of the missing rows in the MD table.
     * @param strucTableName Name of the structure table.
     * @param descriptorName Name of the descriptor of MD table.     
     * @return List of <code>CD_ID</code>s of the rows that are missing from
     * the MD table.
     */
    private List getMissingMDRows(String strucTableName, String descriptorName) throws SQLException {
        String mdTableName = getMDTableName(strucTableName, descriptorName);        
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        // When subselects are supported, the database computes the difference directly. Otherwise,
        // the ordered ID list is reduced in memory, in the same way as isMDTableValidByAllIDs.
        boolean subSelect = DatabaseOptions.isSubselectSupported(con);
        String sql = null;
        if (subSelect){
            sql = "SELECT cd_id FROM " + strucTableName + " WHERE cd_id NOT IN (SELECT cd_id from " + mdTableName + ")";
        } else {
            // This ordering is needed for the early break in the matching loop below.
            sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
        }
        ResultSet rs = stmt.executeQuery(sql);
        LinkedList strucIDs = new LinkedList();
        while (rs.next()){
            int id = rs.getInt(1);
            strucIDs.add(new Integer(id));
        }
        rs.close(); 
        if (subSelect) {
            return strucIDs;
        }    
        sql = "SELECT cd_id FROM " + mdTableName;
        rs = stmt.executeQuery(sql);
        while (rs.next()){
            int mdid = rs.getInt(1);            
            for (int x =0; x<strucIDs.size(); x++){
                int id = ((Integer)strucIDs.get(x)).intValue();
                if (id == mdid){
                    strucIDs.remove(x);
                    break;
                } else if (id > mdid){
                    // The CD_IDs of the structure table are in increasing order.
                    break;
                }
            }           
        }        
        // The statement is never closed on either return path.
        return strucIDs;        
    }
    
    /**
     * Creates an instance of {@link MDSet}.
     * @param mdNames The names of the descriptors. It cannot be empty or null.
     * @return MDSet instance with appropriate type and ID, which are returned 
     * by {@link MolecularDescriptor#getShortName()}. The configurations are 
     * also set to the settings stored in this {@link MDTableHandler} 
     * instance.
     * @see #createMD(String).
     */
    public MDSet createMDSet(String[] mdNames) throws SQLException{
        int mdCount = mdNames.length;
        // The descriptor positions in the set follow the order of mdNames. An empty array gives an
        // empty set, and a null array throws a NullPointerException.
        MDSet mdSet = new MDSet(mdCount);        
        for (int x =0 ; x<mdCount; x++){                        
            MolecularDescriptor descriptor = createMD(mdNames[x]);
            mdSet.setDescriptor(x, descriptor);
        }
        return mdSet;
    }
    
    /**
     * Creates a new, clear instance of {@link MolecularDescriptor} with the 
     * setting given in <code>mdName</code>.
     * @param mdName The name of the descriptor.
     * @return {@link MolecularDescriptor} instance.
     *@see #createMDSet(String[]).
     */    
    public MolecularDescriptor createMD(String mdName) throws SQLException {
        String type = getMDType(mdName);
        // A missing Type property means the descriptor is not registered for this table and index
        // flag.
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" + mdName + 
                "\" is not defined for " + "table: \"" + strucTableName + "\"");
        }
        String settings = getMDSettings(mdName);
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        // Settings may be null if they were never stored. How that is handled is left to
        // setParameters.
        descriptor.setParameters(settings);
        return descriptor;
    }
      
    /**
     * Returns the name of MD tables for which the structure table 
     * is <code>strucTableName</code>.
     * @return the array of the MD table names.
     * jchem.doc.exception SQLException if the descriptors can not be fetched.
     */
    public String[] getMDTables() throws SQLException {
        String[] descriptors = getMolecularDescriptors();
        // The result runs parallel to getMolecularDescriptors, holding one table name per
        // descriptor in the same order.
        String[] mdTables = new String[descriptors.length];
        for (int x =0 ; x< descriptors.length; x++){
            mdTables[x] = getMDTableName(strucTableName, descriptors[x]);
        }
        return mdTables;
    }
    
    /**
     * Removes the properties of the given descriptor.
     * This is intended to delete corrupted metadata when a descriptor cannot 
     * be deleted with {@link #deleteMDTable(String)}.
     * @param descriptorID ID of the descriptor.     
     * jchem.doc.exception SQLException if something unexpected happened while
     * removing the descriptor.  
     */    
    void deleteMDProperties(String descriptorID) throws SQLException {
        dbProp.deleteMDProperties(strucTableName, descriptorID);
    }
       
    /**
     * Gets the value of the given descriptor property.
     * @param mdName The name of descriptor
     * @param propName The name of the property where 
     *  "Settings" - the settings of the descriptor, that is the value returned
     *    by {@link MolecularDescriptor#getParameters()}.
     *  "Type" - the type of the descriptor, that is the "ID" returned by  
     *    {@link MolecularDescriptor#getShortName()}.
     * @return The value of the given property or null if it is not set.
     * jchem.doc.exception SQLException if the descriptor name is not defined 
     * for the structure table specified for this {@link MDTableHandler}
     * instance.
     */
    private String getMDProp(String mdName, String propName) throws SQLException{
        // The "idx" prefix separates the metadata of index tables from that of regular tables. A
        // handler built with the other flag value will not see these keys.
        String idxprefix = indexTable?"idx":"";
        String propsPrefix = idxprefix + "table." + strucTableName + ".MD.";
        String key = propsPrefix + mdName + "." + propName;
        return dbProp.getProperty(key);
    }
}
