package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This is an database centric implementation of the JChemProperties interface.
 * 
 */
public class JCartDefaultProperties implements JChemProperties, JcCartContstants {

    private static final JCartLogger logger = JCartLogger.getLogger(JCartDefaultProperties.class);

    public static final String UNSET_PROPERTY = "NOTSET"; //a stub to distinguish an unset JChemProperty from null.

    // definition of uninitialized state for the array value.
    protected static final MdMetaData[] UNINITIALIZED_MDDATA = new MdMetaData[0];

    private static JCartDefaultProperties instance;

    /**
     * A null value means the check has not been done yet; checkValidityTimestamp() fills it in.
     */
    private Boolean hasCustomDp; // indicates whether we are using cartridge defaults only,

    //or there is an existing table overwriting some in (or all) default properties.
    // (We reset the cached values if this changes.)

    protected DbSession dbSession;

    protected JcMetaDataFunctions metaData;

    // cached values
    protected Boolean absoluteStereo;

    protected String standardizerConfig = UNINITIALIZED_STRING;

    protected Boolean tautomerDuplicateFiltering;
    
    protected Boolean protectTautomerChirality;

    protected int[] fingerPrintProps;

    protected Integer structuralFpColCount;

    protected MdMetaData[] mdMetaData = UNINITIALIZED_MDDATA;

    protected Properties jcp = new Properties();

    protected String validityTimestamp;

    /**
     * Constructs an instance reading the default properties through the given session.
     * 
     * @param dbSession
     *            database session instance.
     * @throws Exception
     *             if unable to construct the metadata accessor.
     */
    protected JCartDefaultProperties(DbSession dbSession) throws Exception {
        this.dbSession = dbSession;
        this.metaData = new JcMetaDataFunctions(dbSession);

    }

    /**
     * Resets cached field values.
     */
    public void reset() {
        // hasCustomDp is cleared too, so the next checkValidityTimestamp() looks again for the
        // custom table.
        hasCustomDp = null;
        mdMetaData = UNINITIALIZED_MDDATA;
        absoluteStereo = null;
        standardizerConfig = UNINITIALIZED_STRING;
        fingerPrintProps = null;
        structuralFpColCount = null;
    }

    public DbSession getDbSession() {
        return dbSession;
    }

    /**
     * (re)Initializes the cached 'standardizerConfig' property from the
     * jcartridge.default_properties table if it exists.
     * 
     * @return the properties value.
     * @throws Exception
     *             on error.
     */
    protected String initStandardizerConfig() throws Exception {
        String propertyName = "standardizerConfig";
        return metaData.getDefaultProperty("standardizerConfig");
    }

    /**
     * (re)Initializes the cached 'absoluteStereo' property from the jcartridge.default_properties
     * table if it exists.
     * 
     * @return the properties value.
     * @throws Exception
     *             on error.
     */
    protected String initAbsoluteStereo() throws Exception {
        return metaData.getDefaultProperty("absoluteStereo");
    }

    /**
     * Initializes the cached 'tautomerDuplicateFiltering' property from the
     * jcartridge.default_properties table if it exists.
     * 
     * @return the properties value.
     * @throws Exception
     *             on error.
     */
    protected Boolean initTautomerDuplicateFiltering() throws Exception {
        String s = metaData.getDefaultProperty("tautomerDuplicateFiltering");
        // Absent or any value other than exactly "true" gives false.
        return new Boolean(s != null && s.equals("true"));
    }

    /**
     * Initializes the cached 'genericTautomerProtectsChirality' property from the
     * jcartridge.default_properties table if it exists.
     * 
     * @return the properties value.
     * @throws Exception
     *             on error.
     */
    protected Boolean initProtectTautomerChirality() throws Exception {
        String s = metaData.getDefaultProperty("genericTautomerProtectsChirality");
        // This property defaults to true when absent, unlike tautomerDuplicateFiltering, which
        // defaults to false. Any present value other than "true" gives false.
        return new Boolean((s == null) || s.equals("true")); // If the property is not found, defaults to true
    }


    /**
     * (re)Initializes the cached property
     * from the jcartridge.default_properties table if it exists.
     * 
     * @param name
     *            the name of the property
     * @return the properties value.
     * @throws Exception
     *             on error.
     */
    protected String initJChemProperty(String name) throws Exception {
        return metaData.getDefaultProperty(name);
    }
    /**
     * (re)Initializes the fingerPrintProps cache from the jcartridge.default_properties table
     * if any of the required default values exist, extract the property.
     * 
     * @return the fingerprint properties.
     * @throws Exception
     *             on error.
     */
    protected int[] initFingerPrintProps() throws Exception {
        String tmpStr = null;
        // The order is fixed as [numberOfBits, numberOfOnes, numberOfEdges], which is what
        // getFingerPrintProps() documents.
        int[] r = new int[3];

        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfBits");
        // Only numberOfBits decides whether a fingerprint description exists. If it is present but
        // numberOfOnes or numberOfEdges is absent, parseInt(null) throws NumberFormatException.
        if (tmpStr == null)
            return null; // the default properties do not contain the structural fingerprint
        //description.
        r[0] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfOnes");
        r[1] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getDefaultProperty("fingerprint.numberOfEdges");
        r[2] = Integer.parseInt(tmpStr);

        return r;

    }

    /**
     * (re)Initializes the structuralFpColCount cache from the
     * jcartridge.default_properties table if it exists.
     * 
     * @return the property value, or null if no default value exists.
     * @throws Exception
     *             on error.
     */
    protected Integer initStructuralFpColCount() throws Exception {
        String numColStr = metaData.getDefaultProperty("fingerprint.numberOfStrucFPCols");
        if (numColStr == null)
            return null;
        // A non-numeric value throws NumberFormatException instead of returning null.
        return new Integer(Integer.parseInt(numColStr));
    }


    /**
     * (re)Initializes the mdMetaData cache from the
     * calculator class and schema access or jcartridge.default_properties table if it exists.
     * 
     * @return the property values.
     * @throws Exception
     *             on error.
     */
    protected MdMetaData[] initMdMetaData() throws Exception {
       return null;
    }

    /**
     * Returns with the standardizer configuration from the current default properties.
     * 
     * @return the standardizer configuration string.
     * @throws Exception
     *             on error.
     */
    public String getStandardizerConfig() throws Exception {
        // Identity check against the sentinel object. A null from the table is cached as null, so
        // a missing config is not looked up again until reset().
        if (standardizerConfig == UNINITIALIZED_STRING) {
            standardizerConfig = initStandardizerConfig();
        }
        return standardizerConfig;
    }

    /**
     * Returns with the JChem property value from
     * the current default properties.
     * 
     * @param name
     *            the name of the property
     * @return the value of the property
     * @throws Exception
     *             on error.
     */
    public String getJChemProperty(String name) throws Exception {
        // Both hits and misses are cached here, so the default table is queried at most once per
        // name for as long as jcp is kept.
        String value = jcp.getProperty(name);
        if (value == null) {
            value = initJChemProperty(name);
            if (value == null) {
                // Properties cannot hold null, so a missing property is remembered as the
                // UNSET_PROPERTY marker.
                jcp.setProperty(name, UNSET_PROPERTY);
            } else {
                jcp.setProperty(name, value);
            }
        } else {
            // Reference comparison: it matches only the marker object that was stored above, so a
            // cached real value is returned as it is and a cached miss is returned as null.
            if (value == UNSET_PROPERTY)
                value = null;
        }

        return value;
    }

    /**
     * Returns with the boolean JChem property value from
     * the current default properties.
     * 
     * @param name
     *            the name of the property
     * @return the value of the property
     * @throws Exception
     *             on error.
     */
    public boolean getBooleanJChemProperty(String name) throws Exception {
        String value = getJChemProperty(name);
        // Case-sensitive: only exactly "true" gives true, and a missing property gives false.
        return (value != null && value.equals("true"));
    }

    /**
     * Returns with the absolute stereo configuration from the current default properties.
     * 
     * @param cxOptions
     *            the JDBC OPTIONS string passed as argument of a cartridge operator. If an
     *            absolute stereo configuration is found here, it has priority over any defaults in
     *            the database. If null, no separate list of options was passed with the structure
     *            argument to be evaluated.
     * @return <code>true</code> if the users prefers absolute stereo configurations,
     *         <code>false</code> otherwise.
     * @throws Exception
     *             on error.
     */
    public boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception {
        if (absoluteStereo == null) {
            String v = initAbsoluteStereo();
            // An absent property falls back to ABSOLUTE_STEREO_DEFAULT. new Boolean(v) is true
            // only for "true", with case ignored.
            if (v == null)
                absoluteStereo = ABSOLUTE_STEREO_DEFAULT;
            else
                absoluteStereo = new Boolean(v);
        }
        // A per-call option overrides the cached database value but does not replace it. The
        // database value is still loaded first.
        if (cxOptions != null && cxOptions.getStringValue("absoluteStereo") != null) {
            // Only the first character is used: 'a'/'A' means absolute, 'c'/'C' means not
            // absolute. For example, "abs" gives true and "x" throws.
            char opt = cxOptions.getValue("absoluteStereo")[0];
            switch (opt) {
            case 'a':
            case 'A':
                return true;
            case 'c':
            case 'C':
                return false;
            default:
                char[] carr = { opt };

                throw new IllegalArgumentException("Invalid option value for absoluteStereo: "
                        + new String(carr));

            }
        }
        return absoluteStereo.booleanValue();
    }

    /**
     * Returns with the setting of the tautomer duplicate filtering flag from the current default
     * properties.
     * 
     * @return <code>true</code> if the users prefers tautomer duplicate filtering,
     *         <code>false</code> otherwise.
     * @throws Exception
     *             on error.
     */
    public boolean isTautomerDuplicateFiltering() throws Exception {
        if (tautomerDuplicateFiltering == null) {
            tautomerDuplicateFiltering = initTautomerDuplicateFiltering();
        }
        return tautomerDuplicateFiltering.booleanValue();
    }
    
    
    /**
     * Returns with the setting of the protection of stereocenters in
     * in the generic tautomer algorithm, isProtectedTautomerChirality
     * @return <code>true</code> if the generic tautomer algorithm protects stereocenters
     *         <code>false</code> otherwise.
     * @throws Exception
     *             on error.
     */
    public boolean isProtectTautomerChirality() throws Exception {
        if (protectTautomerChirality == null) {
            protectTautomerChirality = initProtectTautomerChirality();
        }
        return protectTautomerChirality.booleanValue();    	    
    }
    
    
    

    /**
     * Returns with the values of the current structural fingerprint properties.
     * 
     * @return an array of integers, containing, in order, the numberOfBits, numberOfOnes, and
     *         numberOfEdges properties.
     * @throws Exception
     *             on error.
     */
    public int[] getFingerPrintProps() throws Exception {
        // A null result, meaning no fingerprint description, is not cached, so the table is read
        // again on every call until values exist.
        if (fingerPrintProps == null) {
            fingerPrintProps = initFingerPrintProps();
        }
        return fingerPrintProps;
    }

    /**
     * Returns with the value of the current property numberOfStrucFPCols.
     * 
     * @return the value of the property as an Integer object (null if no default value exists, back
     *         compatibility mode).
     * @throws Exception
     *             on error.
     */
    public Integer getStructuralFpColCount() throws Exception {
        // As with the fingerprint props, a null result is read again on each call.
        if (structuralFpColCount == null) {
            structuralFpColCount = initStructuralFpColCount();
        }
        return structuralFpColCount;
    }

    /**
     * Returns with the descriptions for the current standardizer configuration.
     * 
     * @return an array of MdMetaData instances, describing the standardizer configuration: each MdName entry holds the name and
     *         schemas of a built-in descriptor. Null if there are no standardizer configuration
     *         description available, i.e. standardizers are not used in the current database session.
     * @throws Exception
     *             on error.
     */
    public MdMetaData[] getMdMetaData() throws Exception {
        // The sentinel is compared by reference, so a zero-length array returned by
        // initMdMetaData() still counts as initialized. A null result is also cached and stays as
        // it is until reset().
        if (mdMetaData == UNINITIALIZED_MDDATA) {
            mdMetaData = initMdMetaData();
        }
        // Names are joined with ", ", for example "a, b, c". Nothing is logged when the cache
        // holds null.
        if (logger.isDebugEnabled() && mdMetaData != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdMetaData.length; i++) {
                if (i > 0)
                    sb.append(", ");
                MdMetaData mmd = mdMetaData[i];
                sb.append(mmd.name);
            }
            logger.debug("initMdMetaData: returning " + sb);
        }
        return mdMetaData;
    }

    /**
     * Returns with the current validity timestamp; this identifies the default property set
     * completely and uniquely.
     * 
     * @return the validity timestamp.
     */
    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    /**
     * Returns with a character string representation of all data stored in present instance, useful
     * for tracing purposes.
     * 
     * @return a character string representation.
     */
    @Override
    public String toString() {
        // The arrays are printed by their default Object form, not by element.
        return getClass().getName() + "[absoluteStereo = " + absoluteStereo
                + ", standardizerConfig = " + standardizerConfig + ", mdNames = " + mdMetaData
                + ", fingerPrintProps  = " + fingerPrintProps + "]";
    }

    /**
     * Returns with unique instance associated with the current schema and table (if any).
     * 
     * @param dbSession
     *            current database session.
     * @return the shared instance.
     * @throws Exception
     *             on error.
     */
    public static JCartDefaultProperties getInstance(DbSession dbSession) throws Exception {
        new JcMetaDataFunctions(dbSession);
        if (logger.isDebugEnabled()) {
            logger.debug("About to read default property validity timestamp");
        }
        // A single static instance is shared. It keeps the session of the first caller, and later
        // callers' sessions only trigger the timestamp check below.
        if (instance == null) {
            instance = new JCartDefaultProperties(dbSession);
        }
        // The check runs on every call, so a changed timestamp clears the caches before the
        // instance is handed out.
        instance.checkValidityTimestamp();
        return instance;
    }

    /**
     * This method executes the necessary check to keep hold of correct validity by possibly
     * resetting the cache.
     * 
     * @throws Exception
     *             on error.
     */
    public void checkValidityTimestamp() throws Exception {
        // The custom table only counts when it exists and the merged timestamp query returns a
        // non-null value. The result is cached until reset() clears it.
        if (hasCustomDp == null) {
            hasCustomDp = new Boolean(false);
            if (logger.isDebugEnabled()) {
                logger.debug("Checking custom dp table...");
            }
            if (metaData.tableExists(metaData.getMasterIdxTableName(null))) {
                String vt = getRealValidityTimeStamp(true);
                hasCustomDp = new Boolean(vt != null);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("hasCustomDpTable=" + hasCustomDp);
            }
        }
        // Ensure that we get the right value in the first place or detect a change.
        String realVTimestamp = getRealValidityTimeStamp(hasCustomDp.booleanValue());
        // On the first call validityTimestamp is null, so nothing is reset. After that, any
        // difference from the table value, including a change to or from null, clears the cached
        // fields.
        if (validityTimestamp != null && !validityTimestamp.equals(realVTimestamp)) {
            // validity timestamp changed indicating that some or all of the custom
            // default properties were changed. Reset the cache.
            reset();
        }
        // Should be the only place where validityTimestamp is set.
        validityTimestamp = realVTimestamp;

    }

    /**
     * Utility method to read the validityTimeStamp value. When mergedTglbTables
     * is <code>true</code>, the effective value of the property
     * <code>defaultProperties.validityTimestamp</code> is the concatenation of the global and the
     * schema-specific values. The returned value is
     * NULL when there is no valid timestamp value available.
     * 
     * @param mergedTglbTables
     *            whether to use merged values of both global and schema-specific timestamps.
     * @return the value read from the table or NULL if no valid timestamp value is available.
     * @throws SQLException
     *             if the statement for reading the timestamp value fails with an error different
     *             from a missing metadata table.
     */
    private String getRealValidityTimeStamp(boolean mergedTglbTables) throws SQLException {
        String realVTimestamp;
        ResultSet rset = null;

        // With merging on, the query reads like this: SELECT g.prop_value || u.prop_value as
        // prop_value FROM <global> g, <schema> u WHERE g.prop_name = ? AND u.prop_name = ?. For
        // example, a global value "A" and a schema value "B" give "AB". If either row is missing,
        // the join yields no row and the result is null.
        StringBuffer buf = new StringBuffer("SELECT g.prop_value ");
        if (mergedTglbTables) {
            buf.append(" || u.prop_value ");
        }
        buf.append("as prop_value FROM ");
        // The global table is the one in the cartridge owner schema. Passing null names the table
        // of the current schema.
        buf.append(metaData.getMasterIdxTableName(dbSession.getCartOwnerSchema())).append(" g ");
        if (mergedTglbTables) {
            buf.append(", ").append(metaData.getMasterIdxTableName(null)).append(" u ");
        }
        buf.append("WHERE g.prop_name = ?");
        if (mergedTglbTables) {
            buf.append(" AND u.prop_name = ?");
        }
        String sql = buf.toString();
        PreparedStatement ps = dbSession.prepareStatement(sql);

        try {
            ps.setString(1, "defaultProperties.validityTimestamp");
            if (mergedTglbTables) {
                ps.setString(2, "defaultProperties.validityTimestamp");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Executing: " + sql);
            }
            rset = ps.executeQuery();
            if (rset.next()) {
                String propValue = rset.getString("prop_value");
                // The value is trimmed so that trailing blanks in the stored value do not look
                // like a timestamp change.
                realVTimestamp = propValue == null ? null : propValue.trim();
            } else {
                // no records
                realVTimestamp = null;
            }

        } catch (SQLException sqlE) {
            // The cached statement for this SQL is invalidated before the unchecked exception is
            // thrown, so the next attempt prepares it again.
            if (sqlE.getErrorCode() == 942) // ORA-00942: table or view does not exist
            {
                dbSession.invalidate(sql);
                throw new RuntimeException("checkValidityTimestamp() failed with "
                        + sqlE.getMessage());

            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Statement \"" + sql + "\" failed with " + sqlE.getMessage());
                }
                throw sqlE;
            }
        } finally {
            // The result set and the statement are closed on every path, including both rethrows
            // above.
            dbSession.close(rset, ps);
        }

        if (logger.isDebugEnabled()) {
            // This reads the static instance, which already exists when the call comes through
            // getInstance().
            logger.debug("getInstance(): instance.validityTimestamp=" + instance.validityTimestamp
                    + ", realVt=" + realVTimestamp);
        }
        return realVTimestamp;

    }

}
