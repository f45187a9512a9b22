package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * 
 * Holds a collection of functions which operate on metadata only.
 * 
 *
 */
public class JcMetaDataFunctions implements JcCartContstants {

    private static final JCartLogger logger =  JCartLogger.getLogger(JcMetaDataFunctions.class);
    
	private static JcMetaDataFunctions instance;
	
    public static final String NAME_COLUMN = "prop_name";
    public static final String VALUE_COLUMN = "prop_value";
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";
    private DbSession dbSession;


    public JcMetaDataFunctions(DbSession dbSession) {
    	this.dbSession = dbSession;
    }
    
    /**
     *  Returns the shared instance backed by the Java stored procedure session, or creates one if none exists.
     *  
     */
    public static JcMetaDataFunctions getJspInstance() {
        if (instance == null) {
        	instance = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        // The shared instance may have been replaced through setInstance. It is handed out here
        // only while it is backed by a stored-procedure session.
        if (!(instance.dbSession instanceof JavaStoredProcSession)) {
            throw new IllegalStateException("dbSession is not JavaStoredProcedureSession");
        }
        return instance;
    }
    
    /**
     * Returns the host name and the instance name of the connected database instance.
     * @return an array, the first element of which is the host name and the second is the instance name
     * Returns <tt>null<tt> if the requested information could not be obtained
     */
    public String[] getHostAndInstanceName() throws Exception {
        String[] names = new String[2];
        String sql = "SELECT host_name, instance_name FROM v$instance";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        pstmt = dbSession.prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning("\"" + sql + "\" returned no rows.");
                }
            }
            names[0] = rs.getString("host_name");
            names[1] = rs.getString("instance_name");
            if (rs.next()) {
                if (logger.isWarningEnabled()) {
                    logger.warning("Too many Oracle instances");
                }
            }
        } catch(SQLException sqlException) {
            // Whatever the error code, any SQL error returns null; only 942 is logged.
            if (sqlException.getErrorCode()==942) {
                if (logger.isWarningEnabled()) {
                    logger.warning("Name of the connected Oracle instance could not be obtained.");
                }
            }
            return null;
        } finally {
            dbSession.close(rs, pstmt);
        }
        return names;
    }
    
    public int getDuplicateFiltering(JCartIndexDescriptor idxDescriptor) throws Exception {
        // The result is a bit set: 1 means duplicate filtering, 2 means exclusive filtering and 4
        // means tautomer filtering. Bits 2 and 4 are set only together with bit 1. Example: all
        // three properties true gives 7, while tautomer true with duplicate false gives 0.
        int duplicateFilteringFlags = 0;
        // The property must be present, because equalsIgnoreCase is called on the returned value
        // and a missing property throws NullPointerException.
        boolean duplicateFiltering = this.getJChemPropertyForIndex(
                idxDescriptor.getJcptName(), 
                idxDescriptor.getIdxTableQName(),
                false, // not a chemical table
                "duplicateFiltering").equalsIgnoreCase("true");
        if (duplicateFiltering) {
            duplicateFilteringFlags = duplicateFilteringFlags | 1; 
        }
        boolean tautomerDuplicateFiltering = this.getJChemPropertyForIndex(
                idxDescriptor.getJcptName(), 
                idxDescriptor.getIdxTableQName(),
                false, // not a chemical table
                "tautomerDuplicateFiltering").equalsIgnoreCase("true");
        if (duplicateFiltering && tautomerDuplicateFiltering) {     // for tautomer filter to work duplicateFiltering must be on
            duplicateFilteringFlags = duplicateFilteringFlags | 4; 
        }
        boolean exclusiveDuplicateFiltering = this.getJChemPropertyForIndex(
                idxDescriptor.getJcptName(), 
                idxDescriptor.getIdxTableQName(),
                false, // not a chemical table
                "exclusiveDuplicateFiltering").equalsIgnoreCase("true");
        if (duplicateFiltering && exclusiveDuplicateFiltering) {     // for exclusive filter to work duplicateFiltering must be on
            duplicateFilteringFlags = duplicateFilteringFlags | 2;
        }
        return duplicateFilteringFlags;
    }

    /*
     * Returns the base table (user.table) on which an index was created.
     * @param idxSchema
     * @param idxName
     * @return user.table for the given index
     * @throws Exception doesn't deal with problems
     */
    public String getBaseTableQName(String idxSchema, String idxName) throws Exception {
        String[] bt = getBaseTableSchemaAndName(idxSchema, idxName);
        return bt[0] + "." + bt[1];
    }
    
    /*
     * Returns the base table (schema, table name) for a given index.
     * @param idxSchema
     * @param idxName
     * @return a string array: first element: owner of the table, second element: table name
     * @throws Exception doesn't deal with problems
     */
    public String[] getBaseTableSchemaAndName(String idxSchema, String idxName) throws Exception {
        String tblSchema = null;
        String tblName = null;
        String sql = "SELECT table_owner, table_name FROM all_indexes WHERE owner = ? and index_name = ?";
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, idxSchema);
            pstmt.setString(2, idxName);
            ResultSet rs = pstmt.executeQuery();
            // Exactly one row is expected. Zero rows or several rows raise an exception.
            if (!rs.next()) {
                throw new Exception("Index not found: " + idxSchema + "." + idxName);
            }
            tblSchema = rs.getString("table_owner");
            tblName = rs.getString("table_name");
            if (rs.next()) {
                throw new Exception("Found too many index: " + idxSchema + "." + idxName);
            }
        } finally {
            dbSession.close(null, pstmt);
        }
        return new String[]{tblSchema, tblName};
    }

    /**
     * Returns the first column name on which an index was created.
     * @param idxSchema schema of the index
     * @param idxName index name
     * @return column name
     * @throws Exception
     */
    public String getIndexedColName(String idxSchema, String idxName) throws Exception {
        String sql = "SELECT column_name FROM all_ind_columns WHERE index_owner = ? and index_name = ?";
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, idxSchema);
            pstmt.setString(2, idxName);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new Exception("Index not found: " + idxSchema + "." + idxName);
            }
            String colName = rs.getString("column_name");
            if (rs.next()) {
                throw new Exception("Found too many index: " + idxSchema + "." + idxName);
            }
            return colName;
        } finally {
            dbSession.close(null, pstmt);
        }
    }

    String getGlobalJchemProperty(String jc_name, String propName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rset = null;
        String stmt = "SELECT prop_value FROM " + jc_name + " WHERE PROP_NAME = ?";
        ps = dbSession.prepareStatement(stmt);
        try {
            ps.setString(1, propName);
            rset = ps.executeQuery();
            // Only the first row is used. Any failure, including a missing table, yields null.
            if (rset.next()) {
                return rset.getString(1);
            }
        } catch (Exception ex) {
            // any failure yields null
        } finally {
            dbSession.close(rset, ps);
        }
        return null;
    }
    
    private static boolean masterTableStructureChecked = false;

    public static final String JCPROPTABLE_PREFIX_IDX = "idx";

    public static final String MASTER_METADATATABLE = "JC_IDX_PROPERTY";

    public void checkMasterTable() throws Exception {
        String stmt = "SELECT count(*) FROM user_tab_columns WHERE table_name = ?";
        ResultSet rset = null;
        PreparedStatement ps = dbSession.prepareStatement(stmt);
        int count = -1;
        try {
            ps.setString(1, MASTER_METADATATABLE);
            rset = ps.executeQuery();
            rset.next();
            count = rset.getInt(1);
        } finally {
            dbSession.close(rset, ps);
        }
        
        // Zero columns means the master table does not exist yet; three columns is the prop_name,
        // prop_value and prop_value_ext layout. Any other count is treated as an incompatible
        // layout, and the only way out is to drop the table.
        if (count == 0 || count == 3) {
            // nothing
        } else {
            String errMsg = "The structure of the master metadata table 'JC_IDX_PROPERTY' is "
                    + "incompatible with this version of JChem Cartridge. "
                    + "Please, drop all your jc_idxtype indexes (if you have not done so yet) and "
                    + "drop the table 'JC_IDX_PROPERTY'";
            throw new Exception(errMsg);
        }
    }

    /**
     * Returns the name of the table which stores properties for the index.
     * @param idxSchema index schema
     * @param idxName index name
     * @param idxPartition index partition, may be null
     * @return string, or null if no JChemProperties table is registered in the master index property table
     * @throws Exception on database errors
     */
    public String getPropertyTableName(String idxSchema, String idxName, String idxPartition) throws Exception {
        String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
        PreparedStatement ps = null;
        ResultSet rset = null;
        StringBuffer buffer = new StringBuffer("SELECT prop_value FROM ");
        buffer.append(getMasterIdxTableName(idxSchema));
        buffer.append(" WHERE prop_name= ?");
        String sql = buffer.toString();
        String bind1 = null;
        ps = dbSession.prepareStatement(sql);

        try {
            // The master key is <SCHEMA>.<INDEX>[_<PARTITION>] in upper case, followed by
            // ".JChemProperties".
            buffer = new StringBuffer(idxQName.toUpperCase());
            buffer.append(".").append("JChemProperties");
            bind1 = buffer.toString();
            ps.setString(1, bind1);
            rset = ps.executeQuery();
            String propTableName = null;
            // If several rows match, the last one read wins.
            while (rset.next()) {
                propTableName = rset.getString(1);
            }
            //If the property table name is unqualified and not found, then prepend idxSchema or base table's schema.
            if (propTableName != null && propTableName.indexOf('.') == -1 && !tableExists(propTableName)) {
                if (idxSchema != null) {
                    String ptName1 = idxSchema + "." + propTableName;
                    if (tableExists(ptName1)) {
                        propTableName = ptName1;
                    } else {
                        String ptName2 = getBaseTableSchemaAndName(idxSchema, idxName)[0] + "." + propTableName;
                        if (tableExists(ptName2)) {
                            propTableName = ptName2;
                        } else {
                            if (logger.isErrorEnabled()) {
                                logger.error("Potential internal error: " + propTableName
                                        + " is registered as JChemProperties table for "
                                        + idxSchema + "." + idxName + "." + idxPartition
                                        + ", but neither it nor " + ptName1 + " nor "
                                        + ptName2 + " exists");
                            }
                        }
                    }
                }
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Returning " + propTableName + " for " + idxSchema + "." + idxName);
            }
            return propTableName;
        } catch (SQLException sqlE) {
            if (logger.isErrorEnabled()) {
                logger.error("Failed statement: " + sql + " [bind1=" + bind1 + "]");
            }
            throw sqlE;
        } finally {
            dbSession.close(rset, ps);
            ps = null;
        }
    }

    public int getTableType(String jcptName, String idxTblQName, boolean isJChemTable) throws Exception {
        int dfltTableType = 2;
        String value = getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, "tableType");
        // Missing tableType defaults to 2, and a stored value must parse as an int.
        if (value == null) {
            return dfltTableType;
        } else {
            return Integer.parseInt(value);
        }
    }
    
    public int getIdxSubType(String jcptName, String idxTblQName, boolean isJChemTable) throws Exception {
        int dfltIdxSubtype = 0;
        String value = getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, "idxSubType");
        // Missing idxSubType defaults to 0.
        if (value == null) {
            return dfltIdxSubtype;
        } else {
            return Integer.parseInt(value);
        }
    }
    
    /**
     * Same as {@link #getJChemPropertyForIndex(String, String, boolean, String, boolean)} without FOR UPDATE.
     */
    public String getJChemPropertyForIndex(String jcptName, String idxTblQName, boolean isJChemTable, String propertyName) throws Exception {
        return getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, propertyName, false);
    }
    
    /**
     * returns the property associated with the given table
     * 
     * @param jcptName JChemProperties table name
     * @param idxTblQName table name associated with the JCT table, eg: 
     * "ma.jc_tables_metadata".
     * @param isJChemTable boolean variable. If it is true, then a
     * JChem table is assumed, otherwise handled as an index.
     * @param propertyName name of the property eg: 'tableType'
     * @param forUpdate if true, the query is executed with FOR UPDATE
     * @return String value associate to the table eg: if propertyName was
     * set to "tableType" then the return value can be "2".
     */
    public String getJChemPropertyForIndex(String jcptName, String idxTblQName, boolean isJChemTable, String propertyName, boolean forUpdate) throws Exception {
        String propertyValue = null;
        ResultSet rset = null;
        // Property names are stored as <prefix>table.<UPPERCASE TABLE>.<property>. The prefix is
        // "idx" for index tables and empty for JChem tables. Example: index table ma.t with
        // property tableType gives "idxtable.MA.T.tableType".
        idxTblQName = idxTblQName.toUpperCase();
        
        // We are looking for the value of the property "prop_name"
        // that belongs to the table "tableName"
        
        String jcidxPrefix = "";
        if (!isJChemTable) {
            jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
        }
 
        StringBuffer buffer = new StringBuffer("SELECT prop_value FROM ");
        buffer.append(jcptName).append(" WHERE prop_name = ?");
        if (forUpdate) {
            buffer.append(" FOR UPDATE");
        }
        String sql = buffer.toString();

        PreparedStatement ps = dbSession.prepareStatement(sql);
        buffer = new StringBuffer(jcidxPrefix);
        buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
        if (logger.isDebugEnabled()) {
            logger.debug("Executing: \"" +sql  + "\" with ?1=" + buffer.toString());
        }
        ps.setString(1, buffer.toString());
        
        String propValue;
        try {        
            rset = ps.executeQuery();
            if (rset.next()) {
                propValue = rset.getString("prop_value");
                // The first statement is closed before the fallback query is prepared. This is why
                // rset and ps are nulled: the finally block then closes only the second pair.
                dbSession.close(rset, ps);
                rset = null;
                ps = null;
                if (propValue != null) {
                    // Values from prop_value are trimmed, but values from prop_value_ext are
                    // returned untrimmed.
                    propertyValue = propValue.trim();
                } else {
                    // the VALUE_COLUMN is null in the database! Let's
                    // check VALUE_EXT.
                    buffer = new StringBuffer("SELECT prop_value_ext FROM ");
                    buffer.append(jcptName);
                    buffer.append(" WHERE prop_name = ? ");
                    sql = buffer.toString();
                    ps = dbSession.prepareStatement(sql);
                    buffer = new StringBuffer(jcidxPrefix);
                    buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
                    ps.setString(1, buffer.toString());
                    rset = ps.executeQuery();
                    rset.next();
                    byte[] data = (byte[])rset.getObject(VALUE_COLUMN_EXT);
                    if (data != null) {
                        propertyValue = new String(data, "ASCII");
                    }
                }
            } else {
                propertyValue = null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Returning: " + propertyValue);
            }
            return propertyValue;
            
        } catch (SQLException sqlE) {
            // The statement is dropped from the session cache on any SQL error, so the next call
            // prepares it again, for instance after the property table has been recreated.
            dbSession.invalidate(sql);
            if (logger.isErrorEnabled()) {
                logger.error("JFunctions.getJChemPropertyForIndex: failing statment: " + sql + " bind#1: '" + buffer.toString());
            }                
            throw sqlE;
        } finally {
            dbSession.close(rset, ps);
        }
    }   

    
    /**
     * returns true if property 'propertyName' associated with the table 'idxTblQName' exists.
     * 
     * @param jcptName JChem Properties table name
     * @param idxTblQName table name associated with the JCT table, eg: 
     * "ma.jc_tables_metadata".
     * @param isJChemTable boolean variable. If it is true, then a
     * JChem table is assumed, otherwise handled as an index.
     * @param propertyName name of the property eg: 'tableType'
     * @return true or false
     */
    public boolean jChemPropertyForIndexExists(String jcptName, String idxTblQName, boolean isJChemTable, String propertyName) throws Exception {
        ResultSet rset = null;
        idxTblQName = idxTblQName.toUpperCase();
        
        // We are looking for the value of the property "prop_name"
        // that belongs to the table "tableName"
        
        String jcidxPrefix = "";
        if (!isJChemTable) {
            jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
        }
 
        StringBuffer buffer = new StringBuffer("SELECT prop_value FROM ");
        buffer.append(jcptName);
        buffer.append(" WHERE prop_name = ?");
        String sql = buffer.toString();
        PreparedStatement ps = dbSession.prepareStatement(sql);

        buffer = new StringBuffer(jcidxPrefix);
        buffer.append("table.");
        buffer.append(idxTblQName);
        buffer.append(".");
        buffer.append(propertyName);

        ps.setString(1, buffer.toString());
        
        try {        
            rset = ps.executeQuery();
            if (rset.next()) {
                return true;
            } else {
                return false;
            }
            
        } catch (SQLException sqlE) {
            if (logger.isErrorEnabled()) {
                logger.error("JFunctions.getJChemPropertyForIndex: failing statment: " + sql);
            }                
            throw sqlE;
        } finally {
            dbSession.close(rset, ps);
        }
    }   

    /** 
     * This function can set the value of an already existing property. If the
     * property does not exist, then it will be inserted.
     * 
     * @param jcptName table name, which contains the JChem properties
     * @param idxTblQName name of the table the property belongs to
     * @param isJChemTable boolean variable. If it is true, then a
     * JChem table is set, otherwise an index table is set.
     * @param propertyName name of the property
     * @param propertyValue value of the property
     */
    public void setJChemPropertyForIndex(String jcptName, String idxTblQName, boolean isJChemTable, String propertyName, String propertyValue) throws Exception {
        idxTblQName = idxTblQName.toUpperCase();
        
        String jcidxPrefix = JCPROPTABLE_PREFIX_IDX;
        if (isJChemTable) {
            jcidxPrefix = "";
        }

        // The existence check and the write are separate statements. Unlike setProperty, a
        // duplicate-key failure on insert is not retried as an update here.
        boolean propertyExists = jChemPropertyForIndexExists(jcptName, idxTblQName, isJChemTable, propertyName);
        if (propertyExists) {
            updateJChemProperty(jcptName, idxTblQName, propertyName, propertyValue, jcidxPrefix);
        } else {
            insertJChemProperty(jcptName, idxTblQName, propertyName, propertyValue, jcidxPrefix);
        }
        // Each set also refreshes validityTimestamp. It is written with an update only, so if no
        // timestamp row exists yet, nothing changes.
        updateJChemProperty(jcptName, idxTblQName, "validityTimestamp", (new Timestamp(System.currentTimeMillis())).toString(), jcidxPrefix);
    }

    private void updateJChemProperty(String jcptName, String idxTblQName, String propertyName, String propertyValue, String jcidxPrefix) throws Exception {
        boolean extended = false;
        // Values longer than 200 characters go to the binary prop_value_ext column with prop_value
        // set to null. Readers fall back to prop_value_ext only when prop_value is null, so both
        // columns are always written together to keep one of them empty.
        if (propertyValue.length() > 200) {
            extended = true;
        }
        StringBuffer buffer = new StringBuffer("UPDATE ");
        buffer.append(jcptName);
        buffer.append(" SET prop_value = ?, prop_value_ext = ? WHERE prop_name = ? ");
        String sql = buffer.toString();
        PreparedStatement ps = null;
        ps = dbSession.prepareStatement(sql);

        buffer = new StringBuffer(jcidxPrefix);
        buffer.append("table.").append(idxTblQName.toUpperCase()).append(".");
        buffer.append(propertyName);
        String pName = buffer.toString();
        try {   
            if (extended) {
                ps.setString(1, null);
                // The value is stored as ASCII bytes and read back with the same charset, so
                // characters outside ASCII do not survive the round trip.
                byte[] bytes = propertyValue.getBytes("ASCII");
                // Values above 2000 bytes are bound as a stream instead of a byte array. Example:
                // a 2500-character ASCII value is streamed, while a 300-character value is bound
                // with setBytes.
                if (bytes.length > 2000) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ps.setBinaryStream(2, bais, bytes.length);
                } else {
                    ps.setBytes(2, bytes);
                }
            } else {
                ps.setString(1, propertyValue);
                ps.setBytes(2, null);
            }
            
            ps.setString(3, pName);
            ps.execute();
        } finally {
            dbSession.close(null, ps);
        }
    }

    private void insertJChemProperty(String jcptName, String qualifTblName, String propertyName, String propertyValue, String jcidxPrefix) throws Exception {
        boolean extended = false;
        if (propertyValue.length() > 200) {
            extended = true;
        }
        PreparedStatement ps = null;
        ps = dbSession.prepareStatement("INSERT INTO " + jcptName + " VALUES(?, ?, ?)");
        
        String fullPrefix="";
        // When jcidxPrefix is null, the name is stored without the "table.<TABLE>." part. The
        // callers shown always pass "" or "idx".
        if (jcidxPrefix!=null) {
            fullPrefix = jcidxPrefix+"table."+qualifTblName.toUpperCase() + ".";
        }
        try {
            ps.setString(1, fullPrefix + propertyName);
            if (extended) {
                ps.setString(2, null);
                byte[] bytes = propertyValue.getBytes("ASCII");
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ps.setBinaryStream(3, bais, bytes.length);
            } else {
                ps.setString(2, propertyValue);
                ps.setBytes(3, null);                
            }
            ps.execute();
        } finally {
            dbSession.close(null, ps);
        }
    }
    
    /**
     * Returns a JChem property as a boolean.
     * @param jcpName
     * @param idxTblQName output of {@link #getIdxTblQName}
     * @param isJChemTable
     * @param propertyName
     * @param defaultValue
     * @return boolean 
     * @throws Exception
     */
    public boolean getJChemPropertyAsBoolean(String jcpName, String idxTblQName, boolean isJChemTable, String propertyName, boolean defaultValue) throws Exception {
        String strValue = getJChemPropertyForIndex(jcpName, idxTblQName, isJChemTable, propertyName);
        if (strValue == null) {
            return defaultValue;
        }
        // Any stored value other than a case-insensitive "true" reads as false. Only a missing
        // property returns defaultValue.
        return strValue.equalsIgnoreCase("TRUE");
    }
    
    
    public String getProperty(String tblName, String propertyName) throws SQLException {
        return getProperty(tblName, propertyName, false);
    }

    /** 
     * returns a property associated with a table
     * @param tblName table name containing the properties table name
     * @param propertyName name of the property
     * @return String value associated with the property
     */
    public String getProperty(String tblName, String propertyName, boolean forUpdate) throws SQLException {
        return getProperties(tblName, propertyName, forUpdate, null);
    }
    
    /** 
     * returns a property associated with a table
     * @param tblName table name containing the properties table name
     * @param propertyName name of the property
     * @return String value associated with the property
     */
    public String getProperties(String tblName, String propertyName, boolean forUpdate, ArrayList like)    throws SQLException {
        ResultSet rset = null;
        StringBuffer buffer = new StringBuffer("SELECT prop_value FROM ");
        if (like == null) {
            buffer.append(tblName).append(" WHERE prop_name = ?");
        } else {
            buffer.append(tblName).append(" WHERE prop_name like ?");
            // With a like list, the name becomes a prefix pattern: "abc" matches every property
            // starting with "abc". Each non-null value is appended to the list and the method
            // returns null. Without a list, the first value is returned directly.
            propertyName = propertyName + "%";
        }
        if (forUpdate) {
            buffer.append(" for update");
        }
        String sql = buffer.toString();
        PreparedStatement ps = dbSession.prepareStatement(sql);

        ps.setString(1, propertyName);
        
        try {        
            if (logger.isDebugEnabled()) {
                logger.debug("Executing: " +sql);
            }
            rset = ps.executeQuery();
            String propValue;

            while (rset.next()) {
                propValue = rset.getString("prop_value");
                if (propValue != null) {
                    if (like == null) {
                        return propValue.trim();
                    } else {
                        like.add(propValue.trim());
                    }    
                } else {
                    // When prop_value is null, the result set is closed and replaced by a lookup
                    // of prop_value_ext by exact name. For a prefix search, the name here still
                    // ends with "%" and is compared with "=".
                    dbSession.close(rset, ps);
                    rset = null;
                    ps = null;
                    buffer = new StringBuffer("SELECT prop_value_ext FROM ");
                    buffer.append(tblName).append(" WHERE prop_name = ? ");
                    sql = buffer.toString();
                    ps = dbSession.prepareStatement(sql);
                    ps.setString(1, propertyName);
                    rset = ps.executeQuery();
                    rset.next();
                    byte[] data = (byte[])rset.getObject(VALUE_COLUMN_EXT);
                    if (data != null) {
                        try {
                            propValue = new String(data, "ASCII");
                            if (like == null) {
                                return propValue;
                            } else {
                                like.add(propValue);
                            }    
                        } catch(UnsupportedEncodingException e) {
                            // Should not happen ; is ASCII character set on every platform
                        }    
                    }
                }
                // For an exact lookup, a second matching row is an error. The check reads from
                // whichever result set is open at that point.
                if (like == null && rset.next()) {
                    throw new RuntimeException("Too many rows returned");
                }
            }    
            return null;
            
        } catch (SQLException sqlE) {
            // Only error 942 drops the cached statement, so a table that was missing and then
            // created is prepared afresh. Other errors keep the cached statement.
            if (sqlE.getErrorCode() == 942) {
                dbSession.invalidate(sql);
            }
            throw sqlE;
        } finally {
            dbSession.close(rset, ps);
        }
    }

    /** 
     * This function can set the value of an already existing property. If the
     * property does not exist, then it will be inserted.
     * 
     * @param tblName table name, which contains the properties
     * @param propertyName name of the property
     * @param propertyValue value of the property
     */
    public void setProperty(String tblName, String propertyName, String propertyValue) throws Exception {
        String old = getProperty(tblName, propertyName);
        if (old != null) {
            updateProperty(tblName, propertyName, propertyValue);
        } else {
            try {
                insertProperty(tblName, propertyName, propertyValue);
            } catch (SQLException sqlE) {
                if (sqlE.getErrorCode() == 1) { // That means that someone else inserted the same property while we were executing insertProperty
                    updateProperty(tblName, propertyName, propertyValue);
                } else {
                    throw sqlE;
                }
            }
        }
    }

    private void updateProperty(String tblName, String propertyName, String propertyValue) throws Exception {
        boolean extended = false;
        // A null value is stored through setString in prop_value, with prop_value_ext null, so the
        // property then reads back as null.
        if (propertyValue != null && propertyValue.length() > 200) {
            extended = true;
        }
        PreparedStatement ps = null;
        String sql = new StringBuilder().append("UPDATE ").append(tblName).
                append(" SET prop_value = ?, prop_value_ext = ? ").
                append("WHERE prop_name = ? ").toString();
        ps = dbSession.prepareStatement(sql);
        try {   
            if (extended) {
                ps.setString(1, null);
                byte[] bytes = propertyValue.getBytes("ASCII");
                if (bytes != null && bytes.length > 2000) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ps.setBinaryStream(2, bais, bytes.length);
                } else {
                    ps.setBytes(2, bytes);
                }
            } else {
                ps.setString(1, propertyValue);
                ps.setBytes(2, null);
            }
            
            ps.setString(3, propertyName);
            ps.execute();
        } catch(SQLException sqlE) {
            if (logger.isErrorEnabled()) logger.error("Failing statement: " + sql);
            dbSession.invalidate(sql);
            throw sqlE;
        } finally {
            dbSession.close(null, ps);
        }
    }
    
    private void insertProperty(String tblName, String propertyName, String propertyValue) throws Exception {
        boolean extended = false;
        if (propertyValue != null && propertyValue.length() > 200) {
            extended = true;
        }
        PreparedStatement ps = null;
        ps = dbSession.prepareStatement("INSERT INTO " + tblName + " VALUES(?, ?, ?)");
        try {
            ps.setString(1, propertyName);
            if (extended) {
                ps.setString(2, null);
                byte[] bytes = propertyValue.getBytes("ASCII");
                // The stream threshold here is 50 bytes, but the extended branch is reached only
                // when the value has more than 200 characters, so extended inserts always stream.
                if (bytes != null && bytes.length > 50) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ps.setBinaryStream(3, bais, bytes.length);
                } else {
                    ps.setBytes(3, bytes);
                }
            } else {
                ps.setString(2, propertyValue);
                ps.setBytes(3, null);                
            }
            ps.execute();
        } catch (SQLException e) {
            if (logger.isErrorEnabled()) logger.error("Problem with inserting: name=" + propertyName + ", value=" + propertyValue);
            throw e;
        } finally {
            dbSession.close(null, ps);
        }
    }

    public void setMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        String pv = null;
        try {
            pv = getProperty(getMasterIdxTableName(idxSchema), propertyName);
        } catch (SQLException sqlE) { // missing master table
            // Only error 942, which this class treats as a missing master table, leads to creating
            // the table and reading again. createMasterTableMaybe rethrows any other error. If the
            // table already exists, pv stays null and the insert path below is taken.
            if (createMasterTableMaybe(idxSchema, sqlE)) {
                pv = getProperty(getMasterIdxTableName(idxSchema), propertyName);
            }
        }
        if (pv == null) {
            try {
                insertMasterProperty(idxSchema, propertyName, propertyValue);
            } catch (SQLException sqlE) {
                if (sqlE.getErrorCode() == 1) { // That means that someone else inserted the same property while we were executing insertMasterProperty
                    updateMasterProperty(idxSchema, propertyName, propertyValue);
                } else {
                    throw sqlE;
                }
            }
        } else {
            // The update is skipped when the stored value already equals the new one. A null
            // propertyValue with a non-null stored value still reaches updateMasterProperty.
            if (!pv.equals(propertyValue)) {
                updateMasterProperty(idxSchema, propertyName, propertyValue);
            }    
        }
    }

    /**
     * 
     * @param e
     * @return true if createMasterTable was needed and performed
     */
    private boolean createMasterTableMaybe(String idxSchema, SQLException e) throws Exception {
        // A null exception means the caller already knows the table is absent, as in
        // checkMasterTableStructure. Only code 942 or null may create the table, and tableExists
        // is checked first so an existing table is never recreated.
        if (e==null || e.getErrorCode()==942) {
            String masterTable = getMasterIdxTableName(idxSchema);
            if (!tableExists(masterTable)) {
                execDDLStatement(createMasterTableSql(masterTable));
                if (logger.isDebugEnabled()) logger.debug(masterTable+" has been created.");
                return true;
            }
        } else {
            throw e;
        }
        return false;
    }
    
    /**
     * The column widths match initMetadataMaybe and checkMasterTableStructure: prop_name 4000,
     * prop_value 50, and prop_value_ext LONG RAW for longer values. Changing one without the
     * others makes the tables differ.
     */
    private String createMasterTableSql(String masterTable) {
        return new StringBuilder().append("CREATE TABLE ").append(masterTable).
                append("(prop_name VARCHAR2(").append(4000).append(") unique, ").
                append("prop_value VARCHAR2(").append(50).append("), ").
                append("prop_value_ext LONG RAW)").toString();
    }

    private void insertMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        // This flag is static, so the structure check and any widening of prop_name run once per
        // JVM, for whichever schema is inserted into first. Later inserts for other schemas skip
        // the check.
        if (!masterTableStructureChecked) {
            checkMasterTableStructure(idxSchema);
        }
        insertProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
    }
    
    public static final String DEFAULTPROPERTIES_TIMESTAMP_KEY = "defaultProperties.validityTimestamp";

    public String getMasterPropertyTimestamp() throws Exception {
        return getProperty(getMasterIdxTableName(null), DEFAULTPROPERTIES_TIMESTAMP_KEY);
    }
    
    void checkMasterTableStructure(String idxSchema) throws Exception {
        String sql = "SELECT data_length FROM all_tab_cols WHERE owner = ? AND table_name = ? AND column_name = 'PROP_NAME'";
        PreparedStatement ps = dbSession.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setString(1, idxSchema);
            ps.setString(2, MASTER_METADATATABLE);
            rs = ps.executeQuery();
            if (rs.next()) {
                String mtName = new StringBuilder().append(idxSchema).append(".").append(MASTER_METADATATABLE).toString();
                int dataLength = rs.getInt(1);
                // Older tables with a narrower prop_name are widened in place to 4000, so longer
                // qualified property names fit without dropping the table.
                if (dataLength < 4000) {
                    String sqlAlter = "ALTER TABLE " + mtName + " MODIFY(prop_name VARCHAR2(4000))";
                    execDDLStatement(sqlAlter);
                    if (logger.isInfoEnabled()) {
                        logger.info("prop_name column in " + mtName + " has been increased.");
                    }
                }
            } else { // master property table does not exist
                createMasterTableMaybe(idxSchema, null);
            }
        } finally {
            dbSession.close(rs, ps);
        }
        // The flag is set only after the check finishes without an exception, so a failed ALTER or
        // CREATE is attempted again on the next insert.
        masterTableStructureChecked = true;
    }
    
    private void updateMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        updateProperty(getMasterIdxTableName(idxSchema), propertyName, propertyValue);
    }
    
    /** 
     * reads a property from the master index table
     * 
     * @param propertyName the name of the property
     * @return String value of the property, or null if it is not set
     * or the master index table does not exist
     */
    public String getMasterProperty(String idxSchema, String propertyName) throws Exception {
        String masterIdxTblName = null;
        try {
            masterIdxTblName = getMasterIdxTableName(idxSchema);
            String value = getProperty(masterIdxTblName, propertyName);
            return value;
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode() == 942)  {
                // A missing master table normally yields null. When the requested schema is the
                // cartridge owner's and the caller is another user, this is reported as a
                // visibility problem instead.
                if (idxSchema != null) {
                    idxSchema = idxSchema.toUpperCase();
                    String currUserSchema = dbSession.getRealUser().toUpperCase();
                    String cartOwnerSchema = dbSession.getCartOwnerSchema();
                    if (idxSchema.equals(cartOwnerSchema) && !idxSchema.equals(dbSession.getRealUser())) {
                        throw new Exception(masterIdxTblName + " is not visible in schema " + currUserSchema);
                    }
                }
                return null;
            }
            throw sqlE;
        }
    }
    
    public String getMasterIdxTableName(String idxSchema) throws SQLException {
        String schema = idxSchema;
        if (idxSchema==null) {
            schema = dbSession.getRealUser();
        }
        StringBuffer buffer = new StringBuffer(schema);
        buffer.append(".").append(MASTER_METADATATABLE);
        // The result is lower-cased, for example "SCOTT" gives "scott.jc_idx_property".
        // tableExists upper-cases names before comparing them with the dictionary.
        return buffer.toString().toLowerCase();
    }
    
    public String[] getIdxSchemaAndName(String tableSchema, String tableName, String tableCol, String opSchema) throws Exception {
        tableSchema = tableSchema.toUpperCase();
        tableName = tableName.toUpperCase();
        tableCol = tableCol.toUpperCase();
        opSchema = opSchema.toUpperCase();
        String[] idxSchemaAndName = new String[2];
        // must remove enclosing double quotes for case sensitive column names
        tableCol = tableCol.replace('\"',' ');
        tableCol = tableCol.trim();
        ResultSet rset = null;
        String sql = "select all_ind_columns.index_owner, all_ind_columns.index_name from all_ind_columns, all_indexes where all_ind_columns.table_owner = ? and all_ind_columns.table_name = ? and all_ind_columns.column_name = ? and all_indexes.owner = all_ind_columns.index_owner and all_indexes.index_name = all_ind_columns.index_name and all_indexes.ityp_owner = ? and all_indexes.ityp_name = 'JC_IDXTYPE'";
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, tableSchema);
            pstmt.setString(2, tableName);
            pstmt.setString(3, tableCol);
            pstmt.setString(4, opSchema);
            rset = pstmt.executeQuery();
            // Only the first matching jc_idxtype index on the column is returned. A column with no
            // such index causes an exception.
            if (rset.next()) {
                idxSchemaAndName[0] = rset.getString(1);
                idxSchemaAndName[1] = rset.getString(2);
                return idxSchemaAndName;
            } else {
                throw new Exception("No index found for " + tableSchema + "." + tableName + "." + tableCol + " for indextype owner=" + opSchema);
            }
        } finally {
            dbSession.close(rset, pstmt);
        }
    }
    
    /**
     * Returns the table version stored in the JCProperty table
     * @param tableName The name of the table, cannot be null
     * @return returns -1 if the table version is not set in 
     * propertyTable, otherwise the stored version.
     */
    public int getTableVersion(String jpName, String tableName, boolean isJChemTable) throws Exception {
        String versionString = null;

        tableName = tableName.toUpperCase();
        
        versionString = getJChemPropertyForIndex(jpName, tableName, isJChemTable, "version");
        
        int version = 0;
        
        // An unset version gives -1, and a non-numeric value throws NumberFormatException.
        if (versionString == null) {
            version = -1;
        } else {
            version = Integer.parseInt(versionString);
        }
        
        return version;
    }
    
    /**
     * Returns the default property associated with propertyName 
     * from the master table of the current user or, if not set there,
     * of the cartridge owner.
     * @param propertyName must not be null 
     * @return String value associated with the property
     * @throws Exception if something goes wrong
     * @see #getProperty
     */
    public String getDefaultProperty(String propertyName) throws Exception {
        // The current user's master table takes precedence over the cartridge owner's.
        String sconf = getMasterProperty(null, propertyName);
        if (sconf == null) {
            sconf = getMasterProperty(dbSession.getCartOwnerSchema(), propertyName);
        }
        return sconf;
    }

    /**
     * Sets the value of a default property in the master table of the current user.
     * @see #setProperty
     */
    public void setDefaultProperty(String propertyName, String propertyValue) throws Exception {
        setMasterProperty(null, propertyName, propertyValue);
        // Every default-property change refreshes defaultProperties.validityTimestamp, which
        // getMasterPropertyTimestamp reads back.
        setDefaultPropertiesTimeStamp();
    }
           
    private void setDefaultPropertiesTimeStamp() throws Exception {
        String propertyName = DEFAULTPROPERTIES_TIMESTAMP_KEY;
        String propertyValue = (new Timestamp(System.currentTimeMillis())).toString();
        String tblName = getMasterIdxTableName(null);
        setProperty(tblName, propertyName, propertyValue);
    }

    /**
     * @param qualifTblName
     * @return true if qualifTblName exists
     */
    public boolean tableExists(String qualifTblName) throws SQLException {
        String owner = null;
        String tableName = null;
        // Only the first dot splits owner from table, and an unqualified name is looked up in the
        // real user's schema. Names are not unquoted, so mixed-case quoted names are not matched.
        int dotPos = qualifTblName.indexOf('.');
        if (dotPos==-1) {
            owner = dbSession.getRealUser().toUpperCase();
            tableName = qualifTblName.toUpperCase(); 
        } else {
            owner = qualifTblName.substring(0, dotPos).toUpperCase();
            tableName = qualifTblName.substring(dotPos+1).toUpperCase();
        }
        String stmt = "SELECT count(*) FROM all_tables WHERE owner=? AND table_name = ?";
        ResultSet rset = null;
        // This lookup is prepared without the statement cache and closed directly.
        PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
        try {
            ps.setString(1, owner);
            ps.setString(2, tableName);
            rset = ps.executeQuery();
            if (!rset.next()) return false;
            int c = rset.getInt(1);
            if (c > 0) return true;
            return false;
        } catch (SQLException sqlE) {
            if (logger.isErrorEnabled()) {
                logger.error("Failed statement: " + stmt);
            }
            throw sqlE;
        } finally {
            ps.close();
        } 
        
    }
        
    /**
     * Creates or checks master metadata table. Creates JCHEMIDX_SEQ.
     * @throws Exception
     */
    public void initMetadataMaybe(String idxSchema) throws Exception {
        // A null schema means the real user's schema for the master table, the sequence and
        // jc_idx_udop alike.
        if (idxSchema == null) idxSchema = dbSession.getRealUser();
        String masterTable = getMasterIdxTableName(idxSchema);
        if (!tableExists(masterTable)) {
            String stmt = new StringBuilder().append("CREATE TABLE ").append(masterTable).
                append("(prop_name VARCHAR2(").append(4000).
                append(") unique, ").append("prop_value VARCHAR2(").append(50).
                append("), ").append("prop_value_ext LONG RAW)").toString();
            execDDLStatement(stmt);
        } else {
            checkMasterTableStructure(idxSchema);
        }

        // The sequence and the operator table are created only when missing and are never altered.
        if (!sequenceExists(idxSchema, "JCHEMIDX_SEQ")) {
            String stmt = new StringBuilder().append("CREATE SEQUENCE ").append(idxSchema).append(".").
                    append("JCHEMIDX_SEQ").append(" INCREMENT BY 1 START WITH 1").toString();
            execDDLStatement(stmt);
        }
        
        if (!tableExists(idxSchema+".jc_idx_udop")) {
            String stmt = new StringBuilder().append("CREATE TABLE ").append(idxSchema).append(".jc_idx_udop").
                    append("(op_name VARCHAR2(4000), class_name VARCHAR2(4000), ").
                    append("delim VARCHAR2(4000), param_list VARCHAR2(4000))").toString();
            execDDLStatement(stmt);
        }
     }
	
    boolean sequenceExists(String seqOwner, String seqName) throws SQLException {
        if (seqOwner == null) seqOwner = dbSession.getRealUser();
        String stmt = "SELECT last_number FROM all_sequences "
                + " WHERE sequence_owner = ? AND sequence_name = ?";
        ResultSet rset = null;
        PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
        try {
            ps.setString(1, seqOwner.toUpperCase());
            ps.setString(2, seqName.toUpperCase());
            rset = ps.executeQuery();
            if (!rset.next()) {
                return false;
            }
            return true;
        } finally {
            ps.close();
        } 
     }
     
     public void execDDLStatement(String stmt) throws Exception {
         PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
         try {
             ps.execute();
         } catch (Exception e) {
             if (logger.isErrorEnabled()) {
                logger.error("Failing statement: " + stmt);
             }
             throw e;
         } finally {
             ps.close();
             ps = null;
         }
         
     }

    public String getIdxTblQName(String idxSchema, String propertyName) throws Exception {
        String qualifTblName = getMasterProperty(idxSchema, propertyName);
        // tableExists reads qualifTblName.indexOf, so a property that is not set makes this throw
        // instead of returning null.
        if (!this.tableExists(qualifTblName)) {
            return null;
        }
        return qualifTblName;
    }
        
    public String getIdxQName(String idxSchema, String idxName, String idxPartition) throws Exception {
        StringBuffer buffer = new StringBuffer(idxSchema);
            buffer.append(".");
            buffer.append(idxName);
            // A partition is joined with "_" and not with ".": schema s, index i, partition p
            // gives "S.I_P".
            if (idxPartition != null) {
                buffer.append("_");
                buffer.append(idxPartition);
            }
        return buffer.toString().toUpperCase();
     }
    
    public String getIdxTableQNameForJcTable(String idxSchema, String idxName, String idxPartition) throws Exception {
        String sql = "select table_owner, table_name from all_indexes where owner = ? and index_name = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, idxSchema.toUpperCase());
            pstmt.setString(2, idxName.toUpperCase());
            rs = pstmt.executeQuery();
            // Returns null when the index is not in all_indexes, instead of throwing like
            // getBaseTableSchemaAndName.
            if (rs.next()) {
                String tableOwner = rs.getString(1);
                String tableName = rs.getString(2);
                return tableOwner + "." + tableName;
            } else {
                return null;
            }
        } finally {
            dbSession.close(rs, pstmt);
        }
    }
    
    /**
     * 
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param evenIfJChemTable if false, then returns null for a JChem table
     * @return table name for the given idx
     * @throws Exception
     */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition, boolean evenIfJChemTable) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("idxSchema=" + idxSchema + 
                    ", idxName=" + idxName + 
                    ", idxPartition=" + idxPartition + 
                    ", evenIfJChemTable=" + evenIfJChemTable);
        }
        String masterPropName = getIdxQName(idxSchema, idxName, idxPartition) + 
            ".idxTable";
        if (logger.isDebugEnabled()) logger.debug("masterPropName=" + masterPropName);
        String idxTblQName = getMasterProperty(idxSchema, masterPropName);
        if (logger.isDebugEnabled()) logger.debug("idxTblQName=" + idxTblQName);
        // Index types registered in the master table are found through ".idxTable". For JChem
        // tables, the table that owns the index is taken from all_indexes, but only when the
        // caller allows it.
        if (idxTblQName == null && evenIfJChemTable) {
            idxTblQName = getIdxTableQNameForJcTable(idxSchema, idxName, idxPartition);
        }
        return idxTblQName;
    }
    
    /**
     * 
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param evenIfJChemTable if 0, then returns null for a JChem table
     * @return table name for the given idx
     * @throws Exception
     */
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition, int evenIfJChemTable) throws Exception {
        return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
    }
    
    public String getIdxTableQName(String idxSchema, String idxName, String idxPartition) throws Exception {
        return getIdxTableQName(idxSchema, idxName, idxPartition, false);
    }

    /** 
     * Returns true if the table tetermined by qualifTblName is a JChem table.
     * Throws Exception if there is no such table (a table which have not been imported by JChem).
     * @param jcptName name of the JChemProperties table
     * @param qualifTblName schema-qualified table name
     * @return boolean value
     * @throws SQLException may be thrown by dbSession
     */
    public boolean isJChemTable(String jcptName, String qualifTblName) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            try {        
                ps = dbSession.prepareStatement("SELECT prop_value FROM " + jcptName + " WHERE prop_name = ? ");
                // A JChem table is recognised by the presence of its fingerprint.numberOfBits
                // property.
                ps.setString(1, "table." + qualifTblName.toUpperCase() + ".fingerprint.numberOfBits");
                rset = ps.executeQuery();
                if (rset.next()) {
                    return true;
                } else{
                    // The statement is closed before the existence check. The finally block closes
                    // it again, together with the result set.
                    dbSession.close(null, ps);
                    if (getJspInstance().tableExists(qualifTblName.toUpperCase())) {
                        return false;
                    }
                }
            } catch (SQLException sqlException) {
                // Error 942 on the property table means no JChem tables are registered, so false
                // is returned.
                if (sqlException.getErrorCode()==942) {
                    return false;
                }
                throw sqlException;
            }
            // Reached only when no property row exists and the table itself does not exist.
            throw new SQLException("Table or view '" + qualifTblName  + "' does not exists.");
        } finally {
            dbSession.close(rset, ps);
            ps = null;
        }
    }
    
    public static void setInstance(JcMetaDataFunctions jmdf) {
        instance = jmdf;
    }

}
