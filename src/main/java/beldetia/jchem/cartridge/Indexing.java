/*
 * Implements the database-side handlers of a domain index: create, drop, truncate, alter, rebuild,
 * statistics, and suspending and resuming index updates. Each handler parses its comma-separated
 * name=value option string with CxOptions and checks the options against whether the indexed table
 * is one that isJChemTable reports. It then either edits metadata and side tables directly through
 * JcMetaDataFunctions and prepared statements, or packs the request into an info object for
 * getRmiTunnel().process or for the "IndexServer" and "AdminServer" objects found through
 * RmiDirectory. Side objects are named by fixed suffixes (_UL, _USQ, _SQ, _jsu, hx), so the create
 * and drop paths must build the same names. Two pieces of static state are shared: the lazily
 * built metadata helper and the suspended-index map, which resumeIndexUpdate reads after
 * suspendIndexUpdate fills it.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.AlterIndexInfo;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleResultSet;

/**
 * All members are static. Unqualified calls such as getRmiTunnel, checkTableVersion, readString,
 * trace and incrementUpdateCounter are not defined here and come from the JFunctions hierarchy.
 */
public class Indexing extends JFunctions {
    
    private final static JCartLogger logger = JCartLogger.getLogger(Indexing.class);
    
    /**
     * Sequence in the index schema that cleanUpMetadata drops once the last index of that schema
     * is gone.
     */
    public final static String IDXSEQ = "JCHEMIDX_SEQ";
    /**
     * Option whose value is used directly as the standardizer configuration, replacing the default
     * from JCartDefaultProperties.
     */
    public final static String IDX_PARAM_STD_CONF = "STD_CONFIG";
    /**
     * Option whose value is a SQL query; getStandardizerConfiguration runs it and takes the first
     * column of the first row as the configuration, and this wins over STD_CONFIG when both are
     * given.
     */
    public final static String IDX_PARAM_STD_CONF_SQL = "STD_CONF:SQL";
    public final static String IDX_PARAM_DUPFILTER = "duplicateFiltering";
    public final static String IDX_PARAM_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering";
    public final static String IDX_PARAM_DUPFILTER_TAUTOMER = "tautomerDuplicateFiltering";
    public final static String IDX_PARAM_GENTAUT_PROTCHIR = "genericTautomerProtectsChirality";
    /**
     * Subtype codes stored in the index descriptor; indexRebuild compares getIdxSubType() with
     * IDX_SUBTYPE_FINGERPRINT to skip upgrade-only rebuilds.
     */
    public final static int IDX_SUBTYPE_STRUCTURE = 0;
    public final static int IDX_SUBTYPE_FINGERPRINT = 1;
    /**
     * Option key read at create time; only the value "fp", in any letter case, selects
     * IDX_SUBTYPE_FINGERPRINT, and any other value leaves the structure subtype.
     */
    public final static String IDX_SUBTYPE_PROPKEY = "idxSubType";
    public final static String IDX_SUBTYPE_OPTVALUE_FINGERPRINT = "fp";
    
    //name of the parameter in the alter options string
    public final static String OPTNAME_INSERT_SESSION_COUNT = "insSessCnt";
    
    //name of the parameter in the alter options string
    public final static String OPTNAME_ADDMD = "addMd";
    private final static String OPTNAME_DELMD = "delMd";
    
    public final static String OPTNAME_ADDMDCONF = "addMdConf";

    public final static String OPTNAME_DELMDCONF = "delMdConf";
    
    public final static String OPTNAME_ADD_DFLT_MDCONF = "addDfltMdConf";
    
    /**
     * Keys are built by getIndexName from upper-cased schema, name and partition, and values are
     * the userString given to suspendIndexUpdate. A key being present is the only sign that
     * updates are suspended. Because the map is static, the entries stay for the life of this
     * class in the running JVM and are not stored in the database.
     */
    private static Map suspendedIndexList = new HashMap();
    
    /**
     * Built on first use by getMetaData and bound to the JavaStoredProcSession instance current at
     * that moment; later calls reuse it.
     */
    private static JcMetaDataFunctions metaData;
    
    private static JcMetaDataFunctions getMetaData() {
        if (metaData == null) {
            metaData = new JcMetaDataFunctions(JavaStoredProcSession.instance());
        }
        return metaData;
    }

    /**
     * Public entry point for index creation: on success it returns null, and any exception is
     * passed to handleTopLevelError and its text is returned instead of being thrown, so the
     * caller must check the returned string.
     */
    public static String indexCreate(
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName,
        String tblPartition,
        String colName,
        String param) throws Exception {
        try {
            indexCreate(idxSchema, idxName, idxPartition, tblSchema, tblName, tblPartition, colName, param, false);
            return null;
        } catch (Exception e) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }

    /**
     * Validates options, then takes one of two paths. When isJChemTable is true, only master
     * properties are recorded and the registration is checked. Otherwise any old index state is
     * dropped and an IndexCreateInfo is sent to the remote server. Returns 0 whenever no exception
     * is thrown.
     */
    private static int indexCreate(
        String idxSchema,
        String idxName,
        String idxPartition,
        String tblSchema,
        String tblName,
        String tblPartition,
        String colName,
        String param,
        boolean rebuild) throws Exception {
        
        JavaStoredProcSession.instance();
        
        // Whitelist handed to CxOptions; option names outside it are not part of the accepted
        // syntax.
        String[] allowedOptions = {
            "JCHEMPROPERTIESTABLE", "TABLESPACE", "STORAGE"
            ,"DEBUGLEVEL"
            ,"ABSOLUTESTEREO", "FP_SIZE", "FP_BIT"
            ,"PAT_LENGTH", IDX_PARAM_STD_CONF, IDX_PARAM_STD_CONF_SQL
            ,"REGENERATETABLE"
            ,"BUILDTYPE", "PASSWORD"
            ,"STRUCTURALFP_CONFIG", "HALTONBADFORMAT", "HALTONERROR"
            ,"TABLETYPE", "STRUCTURETYPE"
            ,"AUTOCALCCT"  //deprecated
            ,"AUTOCALCCTWCN"
            ,"DUPLICATEFILTERING"
            ,"TDF"
            ,"EXCLUSIVEDF"
            ,"IDXSUBTYPE"
            ,"threadCnt"
            ,OPTNAME_INSERT_SESSION_COUNT
        };
        // Only these two options may appear more than once; their values are read later as lists
        // with getValueList.
        String[] repeatableOptions = { "AUTOCALCCT", "AUTOCALCCTWCN"};
        
        // A name of 22 characters passes and one of 23 is rejected, before any option is parsed or
        // anything is written.
        if(idxName.length() > 22) {
            throw new Exception("Please, use an index name less than 23 characters long. The maximum length of JChem Cartridge index names is currently 22 characters.");
        }
        
        // Default properties table is <idxSchema>.JChemProperties. An explicit
        // JCHEMPROPERTIESTABLE without a dot is qualified with the real user, so "PROPS" for real
        // user APP becomes "APP.PROPS"; a name with a dot is used as given.
        String jcptName = idxSchema + ".JChemProperties";
        CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, param, ",", '=');
        
        String s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
        
        if (s != null) {
            jcptName = s;
            int dotPos = jcptName.indexOf('.');
            if (dotPos == -1) {//No schema is given for JChem propert table, assuming current user
                jcptName = JavaStoredProcSession.instance().getRealUser() + "." + jcptName;
            }
        }
        
        
        // This flag decides the rest of the method: most table-shaping options are rejected when
        // it is true, and it selects the branch near the end.
        boolean isJChemTable = JcMetaDataFunctions.getJspInstance().isJChemTable(jcptName, tblSchema + "." + tblName);
        
        // set index subtype
        int idxSubType = IDX_SUBTYPE_STRUCTURE;
        String idxSubTypeString = jcOptions.getStringValue(IDX_SUBTYPE_PROPKEY);
        // A subtype cannot be set on tables that isJChemTable reports; the check happens even when
        // the value is not "fp".
        if (null != idxSubTypeString) {
            if (isJChemTable) {
                throw new IllegalArgumentException(IDX_SUBTYPE_PROPKEY + "is not supported with JChem structure tables");
            }
            if (idxSubTypeString.toLowerCase().equals(IDX_SUBTYPE_OPTVALUE_FINGERPRINT)) {
                idxSubType = IDX_SUBTYPE_FINGERPRINT;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(IDX_SUBTYPE_PROPKEY + "=" + idxSubType);
        }
        
        // The default is taken first; an explicit ABSOLUTESTEREO below replaces it, and for such
        // tables giving it at all is an error.
        boolean absoluteStereo = 
            jcOptions.getBoolValue("absoluteStereo", JChemProperties.ABSOLUTE_STEREO_DEFAULT);
        
        //TABLESPACE, STORAGE
        String tablespaceName = null;
        String storageClose = null;
        s = jcOptions.getStringValue("TABLESPACE");
        if(s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The TABLESPACE parameter can not be "
                        + " specified with JChem tables");
            }
            tablespaceName = s;
        }
        
        s = jcOptions.getStringValue("STORAGE");
        if(s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The STORAGE parameter can not be "
                        + " specified with JChem tables");
            }
            storageClose = s;
        }
        
        //absoluteStereo
        s = jcOptions.getStringValue("ABSOLUTESTEREO");
        if(s != null) {
            if (isJChemTable) {
                throw new IllegalArgumentException("The absoluteStereo parameter can not be "
                        + " specified with JChem tables");
            }
            absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", absoluteStereo);
        }

        // -1 marks a fingerprint setting that was not given; fp_size stays -1 unless FP_SIZE is
        // present.
        int fp_size = -1;
        int fp_bit = -1;
        int pat_length = -1;
        String structFpConfig = null;
        int debug = 0;
        String haltOnError = "true";

        String sFpSize = jcOptions.getStringValue("FP_SIZE");
        String sFpBit = jcOptions.getStringValue("FP_BIT");
        String sPatLength = jcOptions.getStringValue("PAT_LENGTH");
        // FP_BIT or PAT_LENGTH needs all three settings, while FP_SIZE alone is accepted. For
        // example, FP_SIZE=16 on its own passes and leaves fp_bit and pat_length at -1; FP_BIT=2
        // without PAT_LENGTH throws.
        if (sFpBit != null && (sFpSize == null || sPatLength == null)
                || sPatLength != null && (sFpSize == null || sFpBit == null) ) {//all three are needed if any of them is given
                    throw new Exception("If FP_BIT or PAT_LENGTH are specified, all three fingerprint properties should be specified.");
                }
        if (sFpSize != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table."
                        + " Fingerprint properties cannot be defined in the parameters string.");
            }
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts
            // the create before any table work.
            fp_size = Integer.parseInt(sFpSize);
            if (sFpBit != null) {
                fp_bit = Integer.parseInt(sFpBit);
            }
            if (sPatLength != null) {
                pat_length = Integer.parseInt(sPatLength);
            }
        }
        // Computed before the branch so that standardizer options on tables that isJChemTable
        // reports fail early, and so a failing STD_CONF:SQL query stops the create before
        // indexDrop runs.
        String stdConfig = getStandardizerConfiguration(jcOptions, isJChemTable);
        
        //REGENERATETABLE
        s = jcOptions.getStringValue("REGENERATETABLE");
        // Only the value "true", in any case, triggers regeneration; any other value is ignored.
        if (s != null && s.equalsIgnoreCase("true")) {
            if (!isJChemTable) {
                throw new IllegalArgumentException("The option REGENERATETABLE can be "
                        + "specified only with a JChem generated tabel.");
            }
            // checkTableVersion reports an outdated table by throwing. Only an exception whose
            // message contains "regenerate" leads to the JcTableInfo request with operation 2;
            // every other exception is rethrown unchanged.
            try {
                JFunctions.checkTableVersion(
                        JavaStoredProcSession.instance(), jcptName, tblSchema + "." + tblName);
            } catch (Exception e) {
                if (e.getMessage().indexOf("regenerate") == -1) {
                    throw e;
                }
                JcTableInfo jcTableInfo = new JcTableInfo();
                jcTableInfo.tableName = tblSchema + "." + tblName;
                jcTableInfo.jcPropTableName = jcptName;
                jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
                jcTableInfo.operation = 2;
                getRmiTunnel().process(jcTableInfo);
            }
        }
        //STRUCTURALFP_CONFIG
        s = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
        if (s != null) {
            if (isJChemTable) {
                throw new Exception("Index is being creating on a JChem structure table."
                        + " Configuration for structural keys cannot be defined as an index parameter.");
            }
            structFpConfig = s;
        }
        
        //haltOnError
        haltOnError = jcOptions.getStringValue("haltOnBadFormat", haltOnError);
        haltOnError = jcOptions.getStringValue("haltOnError", haltOnError);
        
        // structureType is read only when tableType is absent, so tableType wins when both are
        // given. Either one is rejected when isJChemTable is true.
        String tableTypeString = jcOptions.getStringValue("tableType");
        if (tableTypeString != null && isJChemTable) {
            if (isJChemTable) {
                throw new Exception("In the case of JChem structure tables, "
                        + "table type should be specified during table creation.");
            }
        }
        if (tableTypeString == null) {
            tableTypeString = jcOptions.getStringValue("structureType");
            if (tableTypeString != null && isJChemTable) {
                if (isJChemTable) {
                    throw new Exception("In the case of JChem structure tables, "
                            + "structure type should be specified during table creation.");
                }
            }
        }
        
        // The table version is checked again here even when REGENERATETABLE was not given, so an
        // outdated table fails at this point.
        if (isJChemTable) {
            checkTableVersion(
                    JavaStoredProcSession.instance(), jcptName, tblSchema + "." + tblName);
        }

        // No index table is built for these tables. The properties table name and the debug level
        // (always 0 here) are stored as master properties under the qualified index name, and the
        // table's registration is then confirmed by reading fingerprint.numberOfBits.
        if (isJChemTable) {
            getMetaData().initMetadataMaybe(idxSchema);
            registerCacheIds(JavaStoredProcSession.instance().getUserInfo(), jcptName);
            String idxQName = JcMetaDataFunctions.getJspInstance().getIdxQName(idxSchema, idxName, idxPartition);
            //Encode master property value into master prop table
            getMetaData().setMasterProperty(
                idxSchema, idxQName + ".JChemProperties", jcptName);
                getMetaData().setMasterProperty(
                    idxSchema, idxQName + ".debuglevel", "" + debug);
                    
                    // A failed lookup is turned into a RuntimeException whose message says the
                    // table is not registered in the properties table, with the original message
                    // appended.
                    try {
                        getMetaData().getJChemPropertyForIndex(jcptName, tblSchema + "." + tblName,
                                true, "fingerprint.numberOfBits");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String msg = tblName + " is not a valid JChem table, it is not registered in " + jcptName + ". [" + ex.getMessage() + "]";
                        System.err.println(msg);
                        throw new RuntimeException(msg);
                    }
                } else {
                    // fp_size is multiplied by 32 before it is sent, so FP_SIZE=16 gives 512; when
                    // FP_SIZE was not given the whole array is null.
                    int[] fp_props = {fp_size * 32, fp_bit, pat_length};
                    if (fp_size == -1) {
                        fp_props = null;
                    }

                    // Removes tables, sequences and property rows left by an earlier index of the
                    // same name before creating; indexDrop returns at once when the schema has no
                    // master table yet.
                    indexDrop(idxSchema, idxName, idxPartition, tblSchema, tblName);

                    //indexCreate starts here
                    getMetaData().initMetadataMaybe(idxSchema);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Meta data intialized");
                    }

                    // Commits the drop and metadata setup before the remote create, so that work
                    // stays committed even if the create below fails.
                    JavaStoredProcSession.instance().getConnection().commit();
                    
                    String[] ctArray = null;
                    // Repeatable values become arrays; when the option is absent the array stays
                    // null rather than empty.
                    ArrayList ctlist = jcOptions.getValueList("AUTOCALCCT");
                    if (ctlist != null) {
                        ctArray = new String[ctlist.size()];
                        ctlist.toArray(ctArray);
                    }
                    
                    String[] ctWcnArray = null;
                    ArrayList ctWcnList = jcOptions.getValueList("AUTOCALCCTWCN");
                    if (ctWcnList != null) {
                        ctWcnArray = new String[ctWcnList.size()];
                        ctWcnList.toArray(ctWcnArray);
                    }
                    
                    // Bit flags: DUPLICATEFILTERING sets 1, TDF sets 4, and EXCLUSIVEDF sets 2
                    // only together with DUPLICATEFILTERING. For example, DUPLICATEFILTERING=true
                    // and EXCLUSIVEDF=true give 3, while EXCLUSIVEDF=true alone gives 0.
                    int duplicateFilteringFlags = 0;
                    boolean duplicateFiltering = jcOptions.getBoolValue("DUPLICATEFILTERING", false);
                    if (duplicateFiltering) {
                        duplicateFilteringFlags |= 1;
                    }
                    boolean tautomerDuplicateFiltering = jcOptions.getBoolValue("TDF", false);
                    if (tautomerDuplicateFiltering) {
                        duplicateFilteringFlags |= 4;
                    }
                    boolean uniqueLikeDuplicateFiltering = jcOptions.getBoolValue("EXCLUSIVEDF", false);
                    if (duplicateFiltering && uniqueLikeDuplicateFiltering) {
                        duplicateFilteringFlags |= 2;
                    }
                    
                    // The fingerprint subtype rejects both tableType and structureType, since
                    // tableTypeString holds whichever of the two was given.
                    if (idxSubType == IDX_SUBTYPE_FINGERPRINT && tableTypeString != null) {
                        throw new IllegalArgumentException(IDX_SUBTYPE_PROPKEY + " cannot be specified "
                                + "with neither the tableType nor the structureType option.");
                    }

                    UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
		    
                    int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                    // Arguments are positional and must follow the IndexCreateInfo constructor
                    // order; the sixth one is passed as null.
                    IndexCreateInfo info = new IndexCreateInfo(
                        tblSchema, tblName, idxSchema, idxName, idxPartition, null, idxSubType, jcptName, userInfo, threadCount, colName, 
                        duplicateFilteringFlags, insertSessionCount, tablespaceName, stdConfig, fp_props, 
                        tblPartition, structFpConfig, absoluteStereo, storageClose, 
                        haltOnError, tableTypeString, ctArray, ctWcnArray);

                    if (logger.isDebugEnabled()) {
                        logger.debug("About to call getRmiTunnel().process(info) with " + info);
                    }
                    // The actual building of the index table and its data happens on the remote
                    // side; this method only waits for the call to return.
                    getRmiTunnel().process(info);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Call getRmiTunnel().process(info) returned");
                    }
                }
                return 0;
            }
            
            /**
             * Looks up the "AdminServer" object through RmiDirectory and forwards the user and
             * properties table name; create and rebuild call it before doing their remote work.
             */
            private static void registerCacheIds(UserInfo userInfo,
                String jchemPropertiesTableName) throws Exception {
                    Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");
                    admin.registerCacheIds(userInfo, jchemPropertiesTableName);
                }
            
            /**
             * Drops the schema's master index table, then the IDXSEQ sequence, then jc_idx_udop. A
             * "does not exist" error at any step (942 for tables, 2289 for the sequence) ends the
             * method and skips the later drops, so a missing master table also leaves the sequence
             * untouched. Other SQL errors are rethrown.
             */
            private static void cleanUpMetadata(String idxSchema) throws Exception {
                String stmt = "DROP TABLE " + getMetaData().getMasterIdxTableName(idxSchema);
                
                try {
                    getMetaData().execDDLStatement(stmt);
                } catch (SQLException sqlE) {
                    if (sqlE.getErrorCode() == 942) {
                        //table does not exist, nothing more to clean up
                        return;
                    } else {
                        throw sqlE;
                    }
                }
                try {
                    stmt = "DROP SEQUENCE " + idxSchema + "." + IDXSEQ;
                    getMetaData().execDDLStatement(stmt);
                } catch (SQLException sqlE) {
                    if (sqlE.getErrorCode() == 2289) {
                        //sequence does not exist, nothing more to clean up
                        return;
                    } else {
                        throw sqlE;
                    }
                }
                try {
                    stmt = "drop table " + idxSchema + ".jc_idx_udop";
                    getMetaData().execDDLStatement(stmt);
                } catch (SQLException sqlE) {
                    if (sqlE.getErrorCode() == 942) {
                        //table does not exist, it is ok
                        return;
                    } else {
                        throw sqlE;
                    }
                }
            }
            
            /**
             * Uses the shared metadata helper; the overload below takes an explicit helper.
             */
            public static void dropUpdateLogTable(String logTableName) throws Exception {
                dropUpdateLogTable(getMetaData(), logTableName);
            }
            
            public static void dropUpdateLogTable(
                JcMetaDataFunctions metaData,
                String logTableName
                ) throws Exception {
                // ORA-00942 (table does not exist) is ignored so the drop can be repeated; every
                // other SQL error is rethrown.
                String sql = "DROP TABLE " + logTableName;
                try {
                    metaData.execDDLStatement(sql);
                } catch (SQLException sqle) {
                    if (sqle.getErrorCode() != 942) {
                        throw sqle;
                    }
                }
            }
            
            /**
             * Appends "_UL" to the qualified index table name, so "S.T" becomes "S.T_UL";
             * indexDrop uses this name when no descriptor is available, so it must match the name
             * used when the table was made.
             */
            public static String generateUpdateLogTableName(
                String idxTableQName) {
                    
                    return idxTableQName + "_UL";
                }
            
            public static void createUpdateLogSequence(String idxTableQName) throws Exception {
                createUpdateLogSequence(getMetaData(), idxTableQName);
            }
            
            /**
             * Creates the update-log sequence named by generateUpdateLogSeqName, starting at 1 and
             * stepping by 1. There is no existence check here, unlike the drop methods.
             */
            public static void createUpdateLogSequence(
                JcMetaDataFunctions metaData,
                String idxTableQName
                ) throws Exception {
                
                String sql =
                    "CREATE SEQUENCE " + generateUpdateLogSeqName(idxTableQName)
                    + " INCREMENT BY 1 START WITH 1";
                metaData.execDDLStatement(sql);
            }
            
            /**
             * Ignores ORA-02289 (sequence does not exist) so it can run when the sequence was
             * never created; other errors propagate.
             */
            static void dropUpdateLogSequence(
                String logTableSeqName) throws Exception {
                String sql = "DROP SEQUENCE " + logTableSeqName;
                try {
                    getMetaData().execDDLStatement(sql);
                } catch (SQLException sqle) {
                    if (sqle.getErrorCode() != 2289) {
                        throw sqle;
                    }
                }
            }
            
            /**
             * Appends "_USQ", so "S.T" becomes "S.T_USQ".
             */
            public static String generateUpdateLogSeqName(String idxTableQName) {
                return idxTableQName + "_USQ";
            }
            
            /**
             * Finishing an index table currently means only adding the cd_hash index.
             */
            public static void completeIndexTable(
                JcMetaDataFunctions metaData, String idxTblQName)
                throws Exception {
                    
                    createCdHashIndex(metaData, idxTblQName);
                    
                    
                }
            
            /**
             * The index name is the qualified table name plus "hx", so "S.T" gives "S.Thx" in the
             * same schema; removeCdHashIndex builds the same name and both must change together.
             */
            public static void createCdHashIndex(
                JcMetaDataFunctions metaData, String idxTblQName)
                throws Exception {
                    
                    String stmt =
                        "CREATE INDEX " + idxTblQName + "hx ON " + idxTblQName
                        + "(cd_hash)";
                    metaData.execDDLStatement(stmt);
                }
            
            public static void removeCdHashIndex(
                JcMetaDataFunctions metaData, String idxTblQName)
                throws Exception {
                    
                    // Unlike the other drop helpers this one does not catch ORA-01418 or any other
                    // error, so dropping a missing index throws.
                    String stmt = "DROP INDEX " + idxTblQName + "hx";
                    metaData.execDDLStatement(stmt);
                }
            
            public static void createIdxUpdateSuspendLogTable(
                String idxSchema, String idxName, String idxPartition) 
                throws Exception {
                    
                    createIdxUpdateSuspendLogTable(getMetaData(), idxSchema, idxName, idxPartition);
                }
            
            /**
             * Creates the suspend log table named by generateSuspUpdateTableQName.
             * logSuspendedIdxUpdate fills rid, dmltype and jcsessionid and leaves is_duplicate
             * null, and resumeIndexUpdate deletes rows by jcsessionid.
             */
            public static void createIdxUpdateSuspendLogTable(
                JcMetaDataFunctions metaData, String idxSchema,
                String idxName, String idxPartition)
                throws Exception {
                    String logTableName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
                    String stmt =
                        "CREATE TABLE "
                        + logTableName
                        + "("
                        + "rid VARCHAR2(100), "
                        + "dmltype NUMERIC(1,0), "
                        + "is_duplicate NUMERIC(1,0), "
                        + "jcsessionid VARCHAR2(100)"
                        + ")";
                    metaData.execDDLStatement(stmt);
                }
            
            /**
             * Both ORA-00942 and ORA-02289 are treated as already gone; any other SQL error is
             * rethrown.
             */
            public static void dropIdxUpdateSuspendLogTable(String idxSchema, String idxName, String idxPartition) throws Exception {
                String logTableName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
                String stmt = "DROP TABLE " + logTableName;
                try {
                    getMetaData().execDDLStatement(stmt);
                } catch (SQLException sqle) {
                    if (sqle.getErrorCode() == 942) {//Table or view does not exist, it is ok
                        return;
                    }
                    if (sqle.getErrorCode() == 2289) {//Sequence does not exist, it is ok
                        return;
                    }
                    throw sqle;
                }
            }
            
            /**
             * Always throws; exchanging partitions together with their indexes is rejected.
             */
            public static int exchangePartitions(String localIdxSchema, String localIdxName, String localIdxPartition,
                String globalIdxSchema, String globalIdxName) throws Exception {
                throw new UnsupportedOperationException("ALTER TABLE EXCHANGE PARTITION is not supported with the INCLUDING INDEXES CLAUSE");
            }
            
            /**
             * Removes an index in a fixed order: descriptor data on the remote side, then physical
             * tables and sequences (only when isJChemTable is false), then property rows, then
             * master rows, and finally the schema-wide metadata once no master rows remain.
             * Returns 0, including when the master table does not exist.
             */
            public static int indexDrop(
                String idxSchema, String idxName, String idxPartition,
                String tblSchema, String tblName) throws Exception {
                PreparedStatement ps = null;
                OracleResultSet rset = null;
                //first check if the master property table exists
                String masterTable = getMetaData().getMasterIdxTableName(idxSchema);
                
                if (!getMetaData().tableExists(masterTable)) {
                    //no index info table exists, no index there
                    return 0;
                }
                String idxTableQName = 
                    JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
                boolean isJChemTable = false;
                // A null index table name marks a table that isJChemTable would report; the base
                // table name is then used for the property patterns and no physical objects are
                // dropped.
                if (idxTableQName == null) {
                    isJChemTable = true;
                    idxTableQName = tblSchema + "." + tblName;
                }
                String jcptName = null;
                try {
                    jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("indexDrop: jcptName=" + jcptName);
                }
                JCartIndexDescriptor idxDesc = null;
                // A known properties table means the index has a descriptor; MdInfo with code 2 is
                // sent so the remote side can release descriptor data before the tables go away.
                if (jcptName != null) {
                    idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                        idxSchema, idxName, idxPartition, tblSchema, tblName, null);
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    MdInfo info = new MdInfo(idxDesc, uInfo, 0, 2, null);
                    getRmiTunnel().process(info);
                }
                // Each drop ignores only its "does not exist" code, so a partly created index can
                // still be dropped.
                if (!isJChemTable) {
                    try {
                        getMetaData().execDDLStatement(
                            "DROP TABLE " + idxTableQName + " CASCADE CONSTRAINTS");
                        logger.warning("Index table " + idxTableQName + " has been dropped.");
                    } catch (SQLException sqle) {
                        if (sqle.getErrorCode() != 942) { //ORA-00942: table or view does not exist
                            throw sqle;
                        }
                    }
                    try {
                        getMetaData().execDDLStatement("DROP SEQUENCE " +
                            idxTableQName + "_SQ");
                    } catch (SQLException sqle) {
                        if (sqle.getErrorCode() != 2289) { //ORA-02289: sequence does not exist
                            throw sqle;
                        }
                    }
                    // Log names come from the descriptor when one was loaded, otherwise from the
                    // default suffixes, so both naming sources are covered.
                    if (idxDesc == null) {
                        dropUpdateLogTable(generateUpdateLogTableName(idxTableQName));
                        dropUpdateLogSequence(generateUpdateLogSeqName(idxTableQName));
                    } else {
                        dropUpdateLogTable(idxDesc.getUpdateLogTableName());
                        dropUpdateLogSequence(idxDesc.getUpdateLogSeqName());
                    }
                    dropIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
                }
                
                if (jcptName != null && !isJChemTable) {
                    // Removes this index's rows from the properties table. The first pattern
                    // matches "idxtable.<TABLE>." anywhere in prop_name, and the second only at
                    // the start of "update.<TABLE>."; the table name is upper-cased to match.
                    String stmt = "DELETE " + jcptName + " WHERE prop_name LIKE ? OR prop_name LIKE ?";
                    ps = JavaStoredProcSession.instance().prepareStatement(stmt);
                    try {
                        ps.setString(1, "%idxtable." + idxTableQName.toUpperCase() + ".%");
                        ps.setString(2, "update." + idxTableQName.toUpperCase() + ".%");
                        ps.execute();
                    } catch (Exception e) {
                        e.printStackTrace();                 throw e;
                    } finally {
                        JavaStoredProcSession.instance().close(null, ps);
                        ps = null;
                    }
                }
                String stmt = "DELETE " + masterTable + " WHERE prop_name LIKE ?";
                
                // The pattern is built only from schema and index name, upper-cased, for example
                // "APP.IDX1.%"; idxPartition is not part of it.
                String propNameLike = (idxSchema + "." + idxName).toUpperCase() + ".%";
                try {
                    ps = JavaStoredProcSession.instance().prepareStatement(stmt);
                    ps.setString(1, propNameLike);
                    ps.execute();
                } finally {
                    JavaStoredProcSession.instance().close(null, ps);
                    ps = null;
                }
                // An aggregate count always yields one row, so next() is safe here. A count of 0
                // means no index in the schema is left, and the shared master table, sequence and
                // jc_idx_udop are dropped.
                stmt = "SELECT count(*) FROM " + masterTable;
                try {
                    ps = JavaStoredProcSession.instance().prepareStatement(stmt);
                    rset = (OracleResultSet)(ps.executeQuery());
                    rset.next();
                    if (rset.getInt(1) == 0) {
                        cleanUpMetadata(idxSchema);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.err.println("Error while dropping index");
                    throw ex;
                } finally {
                    JavaStoredProcSession.instance().close(rset, ps);
                    ps = null;
                }
                return 0;
            }
            
            /**
             * Truncation is delegated to the "IndexServer" object. Tables that isJChemTable
             * reports return 0 at once without contacting the server. The session comes from
             * DbSessionBase.getCurrent rather than JavaStoredProcSession.
             */
            public static int indexTruncate(
                String idxSchema, String idxName, String idxPartition, String tblSchema,
                String tblName) throws Exception {
                DbSession dbSession = DbSessionBase.getCurrent();
                JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                    dbSession, idxSchema, idxName, idxPartition, tblSchema, tblName, null);
                if (idxDesc.isJChemTable()) {
                    return 0;
                }
                IndexingInfo ii = new IndexingInfo(idxDesc, dbSession.getUserInfo(), 1,
                    null, null, 1);
                getIndexServer().truncateIndex(ii);
                return 0;
            }
            
            private static Index getIndexServer() throws Exception {
                return (Index) RmiDirectory.instance().getServer("IndexServer");
            }
            
            /**
             * Public entry point; all work happens in indexAlterUc.
             */
            public static int indexAlter(
                String idxSchema, String idxName, String idxPartition, String tblSchema,
                String tblName, String tblPartition, String colName, String params, int alterOption)
                throws Exception {
                    return indexAlterUc(idxSchema, idxName, idxPartition, tblSchema,
                        tblName, tblPartition, colName, params, alterOption);
                }
            
            /**
             * alterOption 0 updates the index and applies any descriptor options, 1 returns -1 and
             * does nothing, 2 rebuilds with the params string as rebuild options, and 5 and every
             * other value throw IllegalArgumentException.
             */
            private static int indexAlterUc(
                String idxSchema, String idxName, String idxPartition, String tblSchema,
                String tblName, String tblPartition, String colName, String params, int alterOption)
                throws Exception {
                    AlterIndexInfo aii;
                    switch (alterOption) {
                        case 0: // update index
                            String[] allowedOptions = {
                                "resumeIndexUpdate", "addAutoCalcCt", "delAutoCalcCt",
                                "addAutoCalcCtWcn", "delAutoCalcCtWcn",
                                OPTNAME_ADDMD, OPTNAME_DELMD, OPTNAME_ADDMDCONF, OPTNAME_DELMDCONF,
                                OPTNAME_ADD_DFLT_MDCONF};
                            // Only the add/del auto-calc options may repeat; the descriptor
                            // options are single-valued.
                            String[] repeatableOptions = {
                                "addAutoCalcCt", "delAutoCalcCt",
                                "addAutoCalcCtWcn", "delAutoCalcCtWcn"};
                            CxOptions jcOptions = new CxOptions(allowedOptions, repeatableOptions, params, ",", '=');
                            
                            JCartIndexDescriptor idesc = JCartIndexDescriptor.get(
                                JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
                            
                            UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                            int threadCount = jcOptions.getIntValue("threadCnt", 0);
			    
                            int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                            String[] addCts = null;
                            String[] delCts = null;
                            String[] addCtsWcn = null;
                            String[] delCtsWcn = null;
                            // Each list becomes an array only when it has entries; otherwise the
                            // AlterIndexInfo field stays null, never an empty array.
                            List addCtList = jcOptions.getValueList("addAutoCalcCt");
                            if (addCtList != null && addCtList.size() > 0) {
                                addCts = new String[addCtList.size()];
                                addCtList.toArray(addCts);
                            }

                            List delCtList = jcOptions.getValueList("delAutoCalcCt");
                            if (delCtList != null && delCtList.size() > 0) {
                                delCts = new String[delCtList.size()];
                                delCtList.toArray(delCts);
                            }

                            List addCtWcnList = jcOptions.getValueList("addAutoCalcCtWcn");
                            if (addCtWcnList != null && addCtWcnList.size() > 0) {
                                addCtsWcn = new String[addCtWcnList.size()];
                                addCtWcnList.toArray(addCtsWcn);
                            }

                            List delCtWcnList = jcOptions.getValueList("delAutoCalcCtWcn");
                            if (delCtWcnList != null && delCtWcnList.size() > 0) {
                                delCtsWcn = new String[delCtWcnList.size()];
                                delCtWcnList.toArray(delCtsWcn);
                            }
                            aii = new AlterIndexInfo(idesc,
                                userInfo, threadCount, "true", null, insertSessionCount, delCts, addCts, delCtsWcn, addCtsWcn);
                            // The order matters: the remote update runs first, then the update log
                            // is truncated, then the update counter is increased, and only then
                            // are descriptor options handled.
                            getRmiTunnel().process(aii);
                            truncateUpdateLogTable(aii);
                            incrementUpdateCounter(idesc.getIdxTableQName(), idesc.getJcptName(), false);
                            
                            indexAlterMD(idesc, params, alterOption, idesc.getJcptName(), idesc.isJChemTable(), jcOptions);
                            return 0;
                            
                        case 1: // kill update
                            return -1;
                            
                        case 2: // rebuild index
                            return indexRebuild(
                                idxSchema, idxName, idxPartition, tblSchema, tblName, colName, params);
                            
                        case 5: // update block references
                            throw new IllegalArgumentException(
                                "Illegal option for ALTER INDEX: AlterIndexUpdBlockRefs");
                            
                        default:
                            throw new IllegalArgumentException(
                                "Illegal option for ALTER INDEX: " + alterOption);
                    } //switch
                    
                }
            
            private static void truncateUpdateLogTable(IndexingInfo ii) throws Exception {
                Index index = (Index) RmiDirectory.instance().getServer("IndexServer");
                index.truncateUpdateLogTable(ii);
            }
            
            /**
             * Applies the descriptor options found in jcOptions, in this fixed order: default
             * descriptor configuration, add descriptor, delete descriptor, add configuration,
             * delete configuration. Several options in one string run one after another. The
             * isJChemTable check comes before any option is read, so every call for such a table
             * throws whatever the options are. Always returns 0 otherwise.
             */
            private static int indexAlterMD(JCartIndexDescriptor idxDesc,
                String params, int alterOption, String jc_name, boolean isJChemTable, 
                CxOptions jcOptions) throws Exception {
                
                if (isJChemTable) {
                    throw new UnsupportedOperationException("Molecular Descriptor administriation "
                        + "is currently not supported through this interface.");
                }
                
                String s;
                
                // addDfltMdConf goes straight to the "IndexServer" object's
                // createMdWithDefaultSettings, while the other four go through the RMI tunnel.
                s = jcOptions.getStringValue(OPTNAME_ADD_DFLT_MDCONF.toUpperCase());
                if(s != null) {
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
		    
                    int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                    CreateMolDescInfo info = new CreateMolDescInfo(
                        idxDesc, uInfo, threadCount, insertSessionCount, s);
                    getIndexServer().createMdWithDefaultSettings(info);
                }

                s = jcOptions.getStringValue(OPTNAME_ADDMD.toUpperCase());
                if(s != null) {
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
		    
                    int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);
                    CreateMolDescInfo info = new CreateMolDescInfo(idxDesc, uInfo, threadCount, insertSessionCount, s);
                    getRmiTunnel().process(info);
                }
                
                s = jcOptions.getStringValue(OPTNAME_DELMD.toUpperCase());
                if(s != null) {
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
                    // MdInfo operation codes used here are 1 for delete, 3 for add configuration
                    // and 4 for delete configuration; indexDrop sends 2.
                    MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 1, s);
                    getRmiTunnel().process(info);
                }

                s = jcOptions.getStringValue(OPTNAME_ADDMDCONF.toUpperCase());
                if(s != null) {
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
                    MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 3, s);
                    getRmiTunnel().process(info);
                }

                s = jcOptions.getStringValue(OPTNAME_DELMDCONF.toUpperCase());
                if(s != null) {
                    UserInfo uInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
                    MdInfo info = new MdInfo(idxDesc, uInfo, threadCount, 4, s);
                    getRmiTunnel().process(info);
                }
                
                return 0;
            }
            
            /**
             * Rebuilds an index on a table that isJChemTable does not report. It reads the rebuild
             * flags, may skip the rebuild or its recalculation based on index compatibility, sends
             * an IndexRebuildInfo, then applies ABSOLUTESTEREO, truncates the update log and
             * increases the update counter. Returns 0 on completion or when an upgrade-only
             * rebuild is skipped.
             */
            private static int indexRebuild(
                String idxSchema, String idxName, String idxPartition,
                String tblSchema, String tblName,
                String colName, String param) throws Exception {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User name: " + JavaStoredProcSession.instance()
                        .getConnection().getMetaData().getUserName() + ", real user: " + JavaStoredProcSession.instance().getRealUser());
                    }
                    JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                        JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
                    if (idxDescriptor.isJChemTable()) {
                        throw new IllegalArgumentException(
                            "ALTER INDEX REBUILD is not supported for JChem structure tables.");
                    }

                    registerCacheIds(JavaStoredProcSession.instance().getUserInfo(), idxDescriptor.getJcptName());
                    boolean upgradeOnly = false;
                    boolean skipAutoCalcCt = false;
                    boolean skipRecalc = false;
                    //TABLESPACE, STORAGE
                    String tablespaceName = null;
                    String storageClose = null;
                    String[] allowedOptions = {
                        "UPGRADEONLY", "SKIPAUTOCALCCT", "SKIPRECALC", "TABLESPACE", "STORAGE", "ABSOLUTESTEREO",
                        IDX_PARAM_STD_CONF, IDX_PARAM_STD_CONF_SQL, "threadCnt", OPTNAME_INSERT_SESSION_COUNT
                    };
                    // Uses the constructor without a repeatable list, so no rebuild option may be
                    // repeated.
                    CxOptions jcOptions = new CxOptions(allowedOptions, param, ",", '=');
                    String s = jcOptions.getStringValue("UPGRADEONLY");
                    if (s != null) {
                        // Only "y", in any case, sets these flags; values such as "yes" or "true"
                        // leave them false.
                        upgradeOnly = s.toLowerCase().equals("y");
                    }
                    s = jcOptions.getStringValue("SKIPAUTOCALCCT");
                    if (s != null) {
                        skipAutoCalcCt = s.toLowerCase().equals("y");
                    }
                    s = jcOptions.getStringValue("SKIPRECALC");
                    if (s != null) {
                        skipRecalc = s.toLowerCase().equals("y");
                    }
                    
                    String stdConfig = getStandardizerConfiguration(jcOptions, idxDescriptor.isJChemTable());
                    // With upgradeOnly, fingerprint-subtype indexes are skipped completely. A
                    // compatibility of 0 forces skipRecalc. A positive compatibility only writes
                    // the trace message, and the rebuild goes on with recalculation unless
                    // SKIPRECALC=y was given.
                    if (upgradeOnly) {
                        if (idxDescriptor.getIdxSubType() == IDX_SUBTYPE_FINGERPRINT) {
                            String skipMessage = "Index "
                                + idxDescriptor.getIndexSchemaName().toUpperCase() + "." + idxDescriptor.getIndexName().toUpperCase()
                                + " is of fingerprint subtype is not going to be rebuilt";
                            trace(skipMessage);
                            return 0;
                        }
                        if (idxDescriptor.getIdxCompatibility() >= 0) {
                            String skipMessage =
                                "Index "
                                + idxDescriptor.getIndexSchemaName().toUpperCase()
                                + "."
                                + idxDescriptor.getIndexName().toUpperCase()
                                + " is not going to be recalculated "
                                + "as the parameter 'upgradeOnly=y' has been specified "
                                + "and this index is not older than the current version.";
                            trace(skipMessage);
                            if (idxDescriptor.getIdxCompatibility() == 0) {
                                skipRecalc = true;
                            }
                        }
                    }
                    // Skipping recalculation is allowed only when compatibility is exactly 0; for
                    // example SKIPRECALC=y on an index with compatibility -1 throws here, before
                    // any remote work.
                    if (skipRecalc && idxDescriptor.getIdxCompatibility() != 0) {
                        throw new IllegalArgumentException(
                            "Cannot skip index data recalculation due to differing table versions");
                    }
                    
                    s = jcOptions.getStringValue("TABLESPACE");
                    if(s != null) {
                        tablespaceName = s;
                    }
                    
                    s = jcOptions.getStringValue("STORAGE");
                    if(s != null) {
                        storageClose = s;
                    }
                    
                    UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                    int threadCount = jcOptions.getIntValue("threadCnt", 0);
		    
                    int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                    // The current table type is read from the properties table and passed as a
                    // string, so a rebuild keeps the table type it had.
                    int tableType = getMetaData().getTableType(idxDescriptor.getJcptName(),
                        idxDescriptor.getIdxTableQName(), false);

                    IndexRebuildInfo indexRebuildInfo =
                        new IndexRebuildInfo(idxDescriptor, userInfo, threadCount,
                            "true", String.valueOf(tableType), insertSessionCount, tablespaceName, storageClose,
                            stdConfig, skipRecalc, skipAutoCalcCt);
                    getRmiTunnel().process(indexRebuildInfo);
                    
                    //absoluteStereo
                    s = jcOptions.getStringValue("ABSOLUTESTEREO");
                    if(s != null) {
                        boolean absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO", false);
                        getMetaData().setJChemPropertyForIndex(idxDescriptor.getJcptName(),
                                 idxDescriptor.getIdxTableQName(), false, "absoluteStereo", String.valueOf(absoluteStereo));
                    }
                    
                    // The update log is cleared and the counter increased only after a successful
                    // rebuild call, the same order as the update path in indexAlterUc.
                    IndexingInfo ii = new IndexingInfo(idxDescriptor, JavaStoredProcSession.instance().getUserInfo(),
                        1, null, null, 1);
                    truncateUpdateLogTable(ii);

                    incrementUpdateCounter(idxDescriptor.getIdxTableQName(), idxDescriptor.getJcptName(), false);
                    return 0;
                }
            
            /**
             * Starts from the default configuration, replaces it with STD_CONFIG when given, and
             * then with the result of the STD_CONF:SQL query when given, so the query wins over
             * both. Either option is rejected when isJChemTable is true; both rejections name
             * STD_CONFIG in the message.
             */
            private static String getStandardizerConfiguration(CxOptions jcOptions, boolean isJChemTable) throws Exception {
                String stdConfig = JCartDefaultProperties.getInstance(
                    JavaStoredProcSession.instance()).getStandardizerConfig();
                String s = jcOptions.getStringValue(IDX_PARAM_STD_CONF);
                if (s != null) {
                    if (isJChemTable) {
                        throw new IllegalArgumentException(
                            "The parameter " + IDX_PARAM_STD_CONF +
                            " cannot be used "
                            + " for tables that have been generated by JChem.");
                    }
                    stdConfig = s;
                }
                s = jcOptions.getStringValue(IDX_PARAM_STD_CONF_SQL);
                if (logger.isDebugEnabled()) {
                    logger.debug(IDX_PARAM_STD_CONF_SQL + ": " + s);
                }
                if (s != null) {
                    if (isJChemTable) {
                        throw new IllegalArgumentException(
                            "The parameter " + IDX_PARAM_STD_CONF +
                            " cannot be used "
                            + " for tables that have been generated by JChem.");
                    }
                    ResultSet rs = null;
                    PreparedStatement pstmt =
                    JavaStoredProcSession.getCurrent().prepareStatement(s);
                    try {
                        rs = pstmt.executeQuery();
                        // A query with no rows is an error; when it returns several rows only the
                        // first is used.
                        if (!rs.next()) {
                            throw new IllegalArgumentException(
                                IDX_PARAM_STD_CONF_SQL + " returned no results");
                        }
                        stdConfig = JFunctions.readString(rs, 1);
                    } catch (SQLException sqlException) {
                        // The failing query text is logged before the SQLException is rethrown,
                        // and the finally block closes the result set and statement either way.
                        if (logger.isErrorEnabled()) {
                            logger.error("Failing sql: " + s);
                        }
                        throw sqlException;
                    } finally {
                        JavaStoredProcSession.getCurrent().close(rs, pstmt);
                    }
                }
                return stdConfig;
            }
            
            /**
             * The "where 1 = 2" query returns no rows but still gives the column metadata. If a
             * column named cd_sortable_formula, in any case, already exists, nothing changes;
             * otherwise it is added as varchar2(500).
             */
            private static void checkCreateSortableFormulaColumn(JCartIndexDescriptor idxDescriptor
                ) throws Exception {
                String sql = "select * from " + idxDescriptor.getIdxTableQName() + " where 1 = 2";
                ResultSet rs = null;
                PreparedStatement pstmt = JavaStoredProcSession.instance()
                .prepareStatement(sql);
                try {
                    rs = pstmt.executeQuery();
                    ResultSetMetaData rsmeta = rs.getMetaData();
                    int colCount = rsmeta.getColumnCount();
                    for (int i = 1; i <= colCount; i++) {
                        if (rsmeta.getColumnName(i).toLowerCase().equals(
                            "cd_sortable_formula")) {
                            return;
                        }
                    }
                } finally {
                    JavaStoredProcSession.instance().close(rs, pstmt);
                }
                sql = "alter table " + idxDescriptor.getIdxTableQName()
                + " add (cd_sortable_formula varchar2(500))";
                getMetaData().execDDLStatement(sql);
            }
            
            /**
             * Loads the descriptor from schema, name and partition only, then returns the string
             * the remote side produces for a FetchIndexStats request.
             */
            public static String getIndexStatistics(
                String idxSchema, String idxName, String idxPartition)
                throws Exception {
                    boolean jchemTable = false;
                    JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                        JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
                    UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                    FetchIndexStats info = new FetchIndexStats(idxDesc, userInfo);
                    
                    return (String)getRmiTunnel().process(info);
                    
                }

            /**
             * Marks updates of one index as suspended by creating its suspend log table when it is
             * missing and adding an entry to suspendedIndexList. Schema, name and partition are
             * upper-cased first, so the later check and resume match whatever case the caller
             * used. Returns null.
             */
            public static String suspendIndexUpdate(String idxSchema, String idxName,
                String idxPartition, String userString) throws Exception {
                if (idxSchema == null) {
                    throw new NullPointerException("The index owner's schema must not be null!");
                }
                    
                if (idxName == null) {
                    throw new NullPointerException("The index name must not be null!");
                }
                idxSchema = idxSchema.toUpperCase();
                idxName = idxName.toUpperCase();
                if (idxPartition != null) {
                    idxPartition = idxPartition.toUpperCase();
                }
                
                if (!getMetaData().tableExists(generateSuspUpdateTableQName(idxSchema, idxName, idxPartition))) {
                    createIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
                }
                
                // Calling it again for the same index replaces the stored userString and adds no
                // second entry.
                suspendedIndexList.put(getIndexName(idxSchema, idxName, idxPartition), userString);
                JavaStoredProcSession.instance().getConnection().commit();
                
                return null;
            }
            
            /**
             * Joins schema and name with "." and appends "_" plus the partition when one is given,
             * so ("APP", "IDX1", "P1") gives "APP.IDX1_P1" and a null partition gives "APP.IDX1".
             * Callers upper-case the parts first.
             */
            public static String getIndexName(String idxSchema, String idxName, String idxPartition) {
                String name = idxSchema + "." + idxName;
                if (idxPartition != null) {
                    name = name + "_" + idxPartition;
                }
                return name;
            }
            
            /**
             * Answers from suspendedIndexList alone after the same null checks and upper-casing as
             * suspendIndexUpdate; the log table is not consulted.
             */
            public static boolean isIdxUpdateSuspended(String idxSchema, String idxName,
                String idxPartition) throws Exception {
                if (idxSchema == null) {
                    throw new NullPointerException("The index owner's schema must not be null!");
                }
                    
                if (idxName == null) {
                    throw new NullPointerException("The index name must not be null!");
                }
                idxSchema = idxSchema.toUpperCase();
                idxName = idxName.toUpperCase();
                if (idxPartition != null) {
                    idxPartition = idxPartition.toUpperCase();
                }
                
                return suspendedIndexList.keySet().contains(getIndexName(idxSchema, idxName, idxPartition));

            }
            
            /**
             * Records one DML event for a suspended index, tagged with the current session's jcId;
             * resumeIndexUpdate later deletes these rows by that id.
             */
            public static void logSuspendedIdxUpdate(
                String idxSchema, String idxName, String idxPartition, String rid, int dmlType)
                throws Exception {
                    String logTable = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
                    String myId = JavaStoredProcSession.instance().getJcId();
                    String sql = "INSERT INTO " + logTable + " (rid, dmltype, jcsessionid)"
                    + " VALUES(?,?,?)";
                    PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
                    try {
                        pstmt.setString(1, rid);
                        pstmt.setInt(2, dmlType);
                        pstmt.setString(3, myId);
                        pstmt.execute();
                    } finally {
                        JavaStoredProcSession.instance().close(null, pstmt);
                    }
                }
            
            /**
             * Replays the logged changes of a suspended index through an IndexUpdateInfo request,
             * then deletes that session's log rows, removes the map entry and commits. forceResume
             * lets a session that did not suspend the index resume the rows of the given session
             * id; reportProcedure is passed through unchanged.
             */
            public static void resumeIndexUpdate(String idxSchema, String idxName, String idxPartition, String options) throws Exception {
                String RESUME_OPT_FORCE = "forceResume";
                String RESUME_OPT_REPPROC = "reportProcedure";
                
                String tblSchema = null;
                String tblName = null;
                String colName = null;
                String tblPartition = null;
                
                if (idxSchema == null) {
                    throw new NullPointerException("The index owner's schema must not be null!");
                }
                    
                if (idxName == null) {
                    throw new NullPointerException("The index name must not be null!");
                }
                idxSchema = idxSchema.toUpperCase();
                idxName = idxName.toUpperCase();
                if (idxPartition != null) {
                    idxPartition = idxPartition.toUpperCase();
                }
                // Get options
                String[] allowedOptions =	{
                    RESUME_OPT_FORCE, RESUME_OPT_REPPROC
                };
                CxOptions jcOptions = new CxOptions(allowedOptions, options);
                
                String reportProcedure = jcOptions.getStringValue(RESUME_OPT_REPPROC);
                
                String jcptName = getMetaData().getPropertyTableName(idxSchema, idxName, idxPartition);
                
                String idxTblQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
                // A null index table name is rejected here, which also covers tables that
                // isJChemTable reports, since they have no index table.
                if (idxTblQName == null) {
                    throw new IllegalArgumentException("Invalid index name: " + idxSchema + "." + idxName);
                }
                // By default the rows to resume are those written under this session's jcId. When
                // the index is not in the map, a non-empty forceResume value takes its place, and
                // without one the call fails.
                String sessionIdToResume = JavaStoredProcSession.instance().getJcId();
                if (!isIdxUpdateSuspended(idxSchema, idxName, idxPartition)) {
                    String forceResume = jcOptions.getStringValue(RESUME_OPT_FORCE);
                    if (forceResume != null && forceResume.length() > 0) {
                        sessionIdToResume = forceResume;
                        //any non-empty string will work fine
                    } else {
                        throw new Exception("Update of this index is not suspended in this session");
                    }
                }

                
                // The base table name is split at its first dot, so it must be schema-qualified;
                // without a dot, substring(0, -1) throws StringIndexOutOfBoundsException.
                String baseTblQName = getMetaData().getBaseTableQName(idxSchema, idxName);
                int dotPos = baseTblQName.indexOf('.');
                tblSchema = baseTblQName.substring(0, dotPos);
                tblName = baseTblQName.substring(dotPos + 1);
                colName = getMetaData().getIndexedColName(idxSchema, idxName);
                
                // IndexUpdateInfo takes the index table name without its schema, so "S.T" is
                // passed as "T"; a name without a dot is used as it is.
                dotPos = idxTblQName.indexOf('.');
                String indexTableName = idxTblQName;
                if (dotPos != -1) {//full qualified name
                    indexTableName = idxTblQName.substring(dotPos + 1);//Schema name is to be removed
                }
                
                // Commits before the descriptor is loaded and the remote update starts;
                // tblPartition stays null, so the update is never limited to a table partition.
                JavaStoredProcSession.instance().getConnection().commit();
                
                JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                    JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
                
                int duplicateFiltering = getMetaData().getDuplicateFiltering(idxDescriptor);
                //Create update info and invoke index server
                UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
                int threadCount = jcOptions.getIntValue("threadCnt", 0);
		
                int insertSessionCount = jcOptions.getIntValue(OPTNAME_INSERT_SESSION_COUNT, 0);

                // When resuming through forceResume from a session that never suspended the index,
                // there is no map entry and userString is null.
                String userString = (String)suspendedIndexList.get(
                    getIndexName(idxSchema, idxName, idxPartition));
                
                IndexUpdateInfo info = new IndexUpdateInfo(tblSchema, tblName, idxSchema,
                    idxName, idxPartition, indexTableName, 0, jcptName, userInfo, threadCount, colName,
                    insertSessionCount, tblPartition, duplicateFiltering, reportProcedure,
                    sessionIdToResume, userString);
                getRmiTunnel().process(info);
                // Delete log entries
                String idxUpdSuspLogTblName = generateSuspUpdateTableQName(idxSchema, idxName, idxPartition);
                // Only rows of the resumed session id are deleted, so log rows written by other
                // sessions stay for their own resume.
                String sql = "DELETE FROM " + idxUpdSuspLogTblName
                    + " WHERE jcsessionid = ?";
                PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
                try {
                    pstmt.setString(1, sessionIdToResume);
                    pstmt.execute();
                } finally {
                    JavaStoredProcSession.instance().close(null, pstmt);
                }
                // Remove from suspended list
                suspendedIndexList.remove(getIndexName(idxSchema, idxName, idxPartition));
                JavaStoredProcSession.instance().getConnection().commit();
            }
            
            /**
             * Builds the suspend log table name as schema.name, plus "_" and the partition when
             * given, plus "_jsu"; for example ("APP", "IDX1", "P1") gives "APP.IDX1_P1_jsu" and a
             * null partition gives "APP.IDX1_jsu".
             */
            public static String generateSuspUpdateTableQName(
                String idxSchema, String idxName, String idxPartition) throws Exception {
                String suspUpdateQName = idxSchema + "." + idxName;
                if (idxPartition != null) {
                    suspUpdateQName += "_" + idxPartition;
                }
                suspUpdateQName += "_jsu";
                return suspUpdateQName;
            }
            
            /**
             * Same as the two-argument completeIndexTable, using the shared metadata helper.
             */
            public static void completeIndexTable(String indexTableQName) throws Exception {
                completeIndexTable(getMetaData(), indexTableQName);
            }
        }
