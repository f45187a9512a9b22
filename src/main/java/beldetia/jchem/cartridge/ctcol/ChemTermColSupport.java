package beldetia.jchem.cartridge.ctcol;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CTColumnPropUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.sql.ARRAY;

/**
 * Reads chem term column settings from a JChem Properties table, whose rows are keyed by a
 * per-table prop_name prefix.
 */
public class ChemTermColSupport {

    private static final JCartLogger logger = JCartLogger.getLogger(ChemTermColSupport.class);

    private DbSession dbSession;

    /**
     * Static stored-procedure entry points go through here, so they always use the shared
     * in-database session singleton.
     */
    private static ChemTermColSupport createInstance() {
        return new ChemTermColSupport(JavaStoredProcSession.instance());
    }

    public ChemTermColSupport(DbSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * This method is the corresponding Oracle stored procedure of
     * <code>getAutoCalcCts(String, String, String)</code>
     *
     * @param idxSchema schema of the JChem index
     * @param idxName name of the JChem index
     * @param idxPartition partition of the JChem index
     * @return array of auto calculated column types
     * @throws Exception any error occurs - thrown here to be propagated to
     * DBMS
     * @see #getAutoCalcCts(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public static ARRAY getAutoCalcCtsARR(String idxSchema, String idxName, String idxPartition)
            throws Exception {
        ChemTermColSupport i = createInstance();
        String installSchema = i.dbSession.getCartOwnerSchema();
        // The result is converted to the CHAR_ARRAY type owned by the cartridge owner schema, so
        // that type must exist in that schema.
        return JFunctions.convertToARRAY(
                i.getAutoCalcCts(idxSchema, idxName, idxPartition), installSchema + ".CHAR_ARRAY");
    }

    /**
     * This method is the corresponding Oracle stored procedure of
     * <code>getAutoCalcCts(String, String, String)</code> for the JChem index
     * on the given column.
     *
     * @param tableSchema the schema of the table
     * @param tableName the name of the table
     * @param colName the name of the indexed column
     * @return array of auto calculated column types
     * @throws Exception any error occurs - thrown here to be propagated to
     * DBMS
     */
    public static ARRAY getAutoCalcCtsByColARR(String tableSchema, String tableName, String colName)
            throws Exception {
        ChemTermColSupport i = createInstance();
        String installSchema = i.dbSession.getCartOwnerSchema();
        String[] idxSchemaAndName = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName
                (tableSchema, tableName, colName, installSchema);
        // Only the first two elements are used, as index schema and index name; passing a null
        // partition means partition-level settings are not looked up here.
        return JFunctions.convertToARRAY(i.getAutoCalcCts(
                idxSchemaAndName[0], idxSchemaAndName[1], null), installSchema + ".CHAR_ARRAY");
    }

    /**
     * Gets the JChemIndexDescriptor from the JChem index specified by the
     * indexSchema, indexName and indexPartition and calls the
     * <code>getAutoCalcCts(String, String, boolean)</code> with the
     * corresponding parameters.
     *
     * @param idxSchema schema of the JChem index
     * @param idxName name of the JChem index
     * @param idxPartition partition of the JChem index
     * @return array of auto calculated column types
     * @throws Exception any error occurs - thrown here to be propagated to
     * DBMS
     * @see #getAutoCalcCts(java.lang.String, java.lang.String,
     * boolean)
     */
    public String[] getAutoCalcCts(String idxSchema, String idxName, String idxPartition) throws Exception {
        // The descriptor is fetched with the singleton session, not with dbSession, so a
        // ClientSideSession passed to the constructor does not take part in this lookup.
        JCartIndexDescriptor idesc =
                JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
        // The flag is negated before it is passed, so the isJChemTable parameter below actually
        // receives true when the index is not in a JChem table.
        return getAutoCalcCts(idesc.getJcptName(), idesc.getIdxTableQName(), !idesc.isJChemTable());
    }

    /**
     * Returns with the auto calculated column types (e.g.: "formula",
     * "molweight") from the specified JChem schema and table (in the format
     * as it is stored in the JChem Properties table).
     *
     * @param jcptName JChem Properties table name
     * @param idxTableQName quoted JChem Index name as it is stored in the JChem Properties table
     * @param isJChemTable <code>true</code> if JChem Index is in JChem
     *                     Table
     * @return auto calculated column types
     * @throws Exception any error occurs - thrown here to be propagated to
     *                   DBMS
     * @see #getAutoCalcCts(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public String[] getAutoCalcCts(
            String jcptName, String idxTableQName, boolean isJChemTable) throws Exception {
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(idxTableQName, isJChemTable);
        // The table name is concatenated into the SQL because identifiers cannot be bound; only
        // the prefix is bound as a parameter.
        String sql =
                "SELECT prop_name, prop_value, prop_value_ext FROM " + jcptName + " WHERE prop_name LIKE ?";
        ArrayList alist = new ArrayList();
        byte[] barray;
        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            // Any prop_name that starts with the prefix matches, and an underscore or percent sign
            // inside the prefix also acts as a LIKE wildcard.
            pstmt.setString(1, ctcolpfx + '%');
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String e = rs.getString(2);
                // Long values are stored in prop_value_ext when prop_value is null, and they are
                // decoded here as US-ASCII bytes.
                if (e == null) {
                    barray = JFunctions.readBytes(rs, 3);
                    // Only a warning is logged here; a null byte array then reaches the String
                    // constructor, which fails on it.
                    if (barray == null && logger.isWarningEnabled()) {
                        logger.warning("Both prop_value and prop_value_ext are null");
                    }
                    e = new String(barray,"US-ASCII");
                }
                alist.add(e);
            }
        }
        finally {
            // The statement is handed back to the session and not closed directly, because a
            // caching session may keep it open for reuse.
            dbSession.close(rs, pstmt);
        }
        String[] autoCalcCts = new String[alist.size()];
        alist.toArray(autoCalcCts);
        return autoCalcCts;
    }

    /**
     * Returns the chem term column name for the given expression.
     * @param evalInfo info from the JVM tunnel
     * @return the column name
     * @throws Exception any error occurs
     */
    public String getChemTermColumn(EvalChemTermInfo evalInfo) throws Exception{

        return getChemTermColumn(evalInfo.getJcpropTableName(), evalInfo.getIndexTableQName(),
                evalInfo.isJChemTable(), evalInfo.getEvalOptions());
    }

    /**
     * Returns the chem term column name for the given expression.
     * @param jcptName JChem Properties table name
     * @param tableName name of the table the chem term columns belong to
     * @param jchemTable whether the table is a JChem table
     * @param expression the chem term expression to look for
     * @return the column name, or <code>null</code> if no column matches
     * @throws Exception any error occurs
     */
    public String getChemTermColumn(String jcptName, String tableName,
            boolean jchemTable, String expression) throws Exception {
        // The table name is upper-cased before the prefix is built, so a quoted lower-case name is
        // looked up in upper case.
        tableName = tableName.toUpperCase();
        // The flag is negated to match the two-argument overload above, which is called with the
        // negated isJChemTable value.
        String ctcolpfx = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableName, !jchemTable);
        String sql =
                "SELECT prop_name, prop_value, prop_value_ext FROM "
                + jcptName + " WHERE prop_name LIKE ?";
        byte[] barray;
        ResultSet rs = null;

        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, ctcolpfx + '%');
            rs = pstmt.executeQuery();
            String ctColPropName;
            String e;
            while (rs.next()) {
                 ctColPropName = rs.getString(1);
                 e = rs.getString(2);
                 if (e == null) {
                    barray = JFunctions.readBytes(rs, 3);
                    if (barray == null && logger.isWarningEnabled()) {
                        logger.warning("Both prop_value and prop_value_ext are null");
                    }
                    e = new String(barray,"US-ASCII");
                 }
                 // This is an exact, case-sensitive comparison, and the first matching row in
                 // result order wins.
                 if (e.equals(expression)) {
                     int lastDotPos = ctColPropName.lastIndexOf('.');
                     // The column name is the part after the last dot; a name with no dot gives
                     // lastIndexOf of -1, so the whole name is returned.
                     return ctColPropName.substring(lastDotPos + 1);
                 }
            }
        }
        finally {
            dbSession.close(rs, pstmt);
        }

        return null;
    }
}
