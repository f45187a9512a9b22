/*
 * Static entry points that the database calls as Java stored procedures for a chemistry cartridge.
 * Most calls take the current JavaStoredProcSession and resolve index metadata through
 * JCartIndexDescriptor or JcMetaDataFunctions. They then forward the work to servers looked up by
 * name in RmiDirectory (search, reactor, miscellaneous, admin, profiler) and turn the replies into
 * Oracle ARRAY, STRUCT, BLOB or plain values. A domain-index scan runs as a sequence: indexScan
 * stores a result set in a static map under its scan number, getRowids and nrRemainingRowids read
 * that set, and closeScanResultSet removes it. Static fields also hold cached version values and
 * type descriptors, the profiling state that runs from startProfiling to stopProfiling, and the
 * probe map used to find the index behind a view. Several top-level wrappers catch exceptions and
 * return an error message string, with null meaning success.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jcservcli.BlockingClient;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.nonidxscan.IdxBasedTarget;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperation;
import beldetia.jchem.cartridge.oresident.nonidxscan.NonIdxScanOperationFactory;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.EarlyCdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.NullResultSet;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JCartProfiler;
import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.ReactProducts;
import beldetia.jchem.cartridge.rmi.RmiTunnel;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.UserDefFunc;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartDefaultProperties;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.util.CxOptions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.NoSuchObjectException;
import java.rmi.ServerException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Functions registered in the Chemical Cartridge.
 */

public class JFunctions {
    /**
     * Logger for the debug and error messages below; every logger.debug call in this class is
     * guarded by isDebugEnabled, so the message strings are only built when debugging is on.
     */
    public static JCartLogger logger = JCartLogger.getLogger(JFunctions.class);

    /**
     * Option key that marks a scan as a lookup probe rather than a real search. indexScan stores
     * the index schema, name and column under the id given with this key and returns an empty
     * result, which getIdxSchemaIdxNameIdxColFromView then collects.
     */
    private static final String ISPECTVIEW_OPTION = "ispectview";

    /**
     * Source of probe ids for getIdxSchemaIdxNameIdxColFromView; it is incremented once per view
     * lookup and nothing here resets it, so ids stay distinct while the class is loaded.
     */
    private static int lastIspectViewId = 0;
    /**
     * Maps a probe id to {idxSchema, idxName, colName}. indexScan fills an entry while the probe
     * query runs, and the lookup that created the id removes it, so an entry only lives between
     * those two steps.
     */
    private static Map ispectViewIdxSnc = new HashMap();
    /**
     * Id of the active profiling run, as returned by the Profiler server. Null means profiling is
     * off, and each profile-point helper below returns at once on null.
     */
    public static Long profileId = null;
    /**
     * One StringBuffer per profile set, each holding ';'-separated chunks such as millisecond
     * timestamps; stopProfiling serialises the list and clears it.
     */
    public static List profileList = new ArrayList (4000);

    /**
     * Sentinel that the server sends in place of a real null; sendAndRec maps a reply equal to
     * this text back to Java null.
     */
    public static final String NULL_VALUE = "{JCHEMCARTRIDGE_NULL}";
    public static final String EMPTY_STRING = "";
    /**
     * End markers for the structure, formula and molecular-weight sections; each _LENGTH constant
     * is the precomputed character count of its marker.
     */
    public static final String CTRL_STRUCTURE_END = "{STRUCTURE_END}";
    public static final int CTRL_STRUCTURE_END_LENGTH = CTRL_STRUCTURE_END.length();
    public static final String CTRL_FORMULA_END = "{FORMULA_END}";
    public static final int CTRL_FORMULA_END_LENGTH = CTRL_FORMULA_END.length();

    public static final String CTRL_MOLWEIGHT_END = "{MOLWEIGHT_END}";
    public static final int CTRL_MOLWEIGHT_END_LENGTH = CTRL_MOLWEIGHT_END.length();

    public static final String HALT_ON_BADFORM_KEY = "haltOnBadFormat";
    public static final String HALT_ON_ERROR_KEY = "haltOnError";
    public static final String CUSTOM_OUTMOL_SEP = "{OUTMOL_STOP}";
    public static final String MISC_RECORD_STOP = "{JCARTMIS~CRECORD_STOP}__";

    /**
     * Buffer sizes in bytes: 100 * 1000 = 100,000 for the JChem-table index buffers and the
     * non-JChem output buffer, 5,000,000 for the non-JChem index input buffer, and 10,000,000 each
     * for the defaults.
     */
    public static final int OUTBUFFSIZE_INDEX_JC = 100 * 1000;
    public static final int INBUFFSIZE_INDEX_JC = 100 * 1000;

    public static final int OUTBUFFSIZE_INDEX_NONJC = 100 * 1000;
    public static final int INBUFFSIZE_INDEX_NONJC = 5000 * 1000;

    public static final int OUTBUFFSIZE_DEFAULT = 10000 * 1000;
    public static final int INBUFFSIZE_DEFAULT = 10000 * 1000;

    public static final int DEFAULT_SMILES_COL_LENGTH = 1000;

    /**
     * Formats the timestamp at the start of each trace line, down to milliseconds.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static final int NON_FP_MOLPROPS = 6;

    /**
     * indexScan reads this option with a default of 100, while getHitCount looks for the literal
     * text 'earlyResults:0'; a value of 0 turns off streaming of early results.
     */
    public static final String EARLY_RESULTS_OPTION_KEY = "earlyResults";

    static String registrationCode="0";

    /**
     * Open domain-index scans, keyed by the Long scan number given to indexScan. As a Hashtable,
     * each get, put and remove is synchronized. Only closeScanResultSet removes entries.
     */
    private static Hashtable scanResultMap = new Hashtable();

    /**
     * Filled on first use by the descriptor getters below, so each type lookup runs once and later
     * calls reuse the descriptor.
     */
    private static StructDescriptor charProductRecordDescriptor;
    private static StructDescriptor blobProductRecordDescriptor;

    /**
     * Filled lazily by getJChemVersion and getTableVersion; null means the value has not been read
     * yet.
     */
    private static String JCHEM_VERSION;
    private static Integer JCHEM_TABLE_VERSION;

    public static void memstat(String dir, String name) throws Exception {
    }

    /**
     * Passes an Exception through unchanged. Any other Throwable, such as an Error, is logged and
     * replaced by a RuntimeException that carries only its message, so the original stack trace is
     * kept only in the log.
     */
    private static Exception throwableToException(Throwable throwable) throws Exception {
        if (throwable instanceof Exception) { // Custom application exception
            return (Exception)throwable;
        }

        // Other Throwable types, like OutOfMemoryError, etc.
        if (logger.isErrorEnabled()) {
            logger.error(throwable);
        }

        return new RuntimeException(throwable.getMessage());
    }

    public static int trimErrorMessages() {
        return 1;
    }


    /**
     * Returns the JChem version.
     * @return  the JChem version
     */
    public static final String getJChemVersion() throws Exception
    {
        // Cached after the first successful read. Inside a database session (inJsp) the value
        // comes from the PL/SQL function jchem_core_pkg.getJChemVersion over the session
        // connection; elsewhere it is read by reflection from the static JCHEM_VERSION field of
        // VersionInfo.
        if (JCHEM_VERSION == null) {
            if (inJsp()) {
                String sql = "select jchem_core_pkg.getJChemVersion() from dual";
                PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
                try {
                    ResultSet rs = ps.executeQuery(sql);
                    // The query against dual yields one row. The statement is closed in finally
                    // even if reading fails, and in that case JCHEM_VERSION stays null, so the
                    // next call tries again.
                    rs.next();
                    JCHEM_VERSION = rs.getString(1);
                } finally {
                    ps.close();
                }
            } else {
                Class clazz = Class.forName("beldetia.jchem.version.VersionInfo");
                JCHEM_VERSION = (String)clazz.getField("JCHEM_VERSION").get(null);
            }
        }

        return JCHEM_VERSION;
    }

    /**
     * Returns the version of the JChem internal index table structure.
     */
    public static final int getTableVersion() throws Exception {
        // Same lazy pattern as getJChemVersion: the first read comes from
        // jchem_core_pkg.getTableVersion inside a session, or from the VersionInfo static field
        // elsewhere, and is kept as an Integer that is unboxed on return.
        if (JCHEM_TABLE_VERSION == null) {
            if (inJsp()) {
                String sql = "select jchem_core_pkg.getTableVersion() from dual";
                PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
                try {
                    ResultSet rs = ps.executeQuery(sql);
                    rs.next();
                    JCHEM_TABLE_VERSION = new Integer(rs.getInt(1));
                } finally {
                    ps.close();
                }
            } else {
                Class clazz = Class.forName("beldetia.jchem.version.VersionInfo");
                JCHEM_TABLE_VERSION = (Integer)clazz.getField("JCHEM_TABLE_VERSION").get(null);
            }
        }
        return JCHEM_TABLE_VERSION;
    }


    /**
     * Checks whether this code runs in a JSP session.
     */
    public static boolean inJsp() {
        // Detection works by reflection. If the SQLJ runtime class loads and its runtime reports a
        // non-null default connection, the code is running inside a database session. A missing
        // class or any reflective failure gives false, and the version getters then use the
        // VersionInfo path.
        try {
            Class clazz = Class.forName("sqlj.runtime.RuntimeContext");
            Object sqljRuntimeInstance = clazz.getMethod("getRuntime", (Class[])null).invoke(null, (Object[])null);
            Object o = clazz.getMethod("getDefaultConnection", (Class[])null).invoke(sqljRuntimeInstance, (Object[])null);
            if (o != null) {
                return true;
            }
            return false;
        } catch (Exception cnfe) {
            return false;
        }
    }

    /**
     * Get short description of the environment (for displaying in JChemManager, etc)
     */
    public static String getEnvironment() throws Exception {
        // Sends the current session's credentials to the server returned by RmiDirectory.locate,
        // and that server builds the description text.
        UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
        return RmiDirectory.instance().locate().getEnvironment(userInfo);
    }

    public static void checkMasterTable() throws Exception {
        JcMetaDataFunctions.getJspInstance().checkMasterTable();
    }

    public static void setMasterProperty(String idxSchema, String propertyName, String propertyValue) throws Exception {
        JcMetaDataFunctions.getJspInstance().setMasterProperty(idxSchema, propertyName, propertyValue);
    }

    /**
     * Set default (global) property
     */
    public static void setDefaultProperty(String name, String value) throws Exception {
        // Make sure that the metadata is initialized
        JcMetaDataFunctions.getJspInstance().initMetadataMaybe(null);
        JcMetaDataFunctions.getJspInstance().setDefaultProperty(name, value);

        // Reset default properties, so a new setting is immediately visible
        JCartDefaultProperties.getInstance(JavaStoredProcSession.instance()).reset();
    }

    /**
     * Make sure that current index version supports the given operation.
     * @param dbSession
     * @param jpName JChemProperties table name.
     * @param idxTblQName Qualified idx table name.
     * @throws Exception Thrown when index version doesn't match.
     */
    static void checkTableVersion(DbSession dbSession, String jpName, String idxTblQName) throws Exception {
        // Resolves the descriptor from the JChemProperties table name and the qualified index
        // table name, then applies the shared compatibility check.
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, idxTblQName, jpName);
        checkTableVersion(idxDesc);
    }

    /**
     * Make sure that current index version supports the given operation.
     * @param idxDesc
     * @throws Exception Thrown when index version doesn't match.
     */
    private static void checkTableVersion(JCartIndexDescriptor idxDesc) throws Exception {
        // The error text names a JChem table by its qualified table name and a domain index by
        // schema.indexName, so the message identifies the object concerned.
        String objectRef = null;
        if (idxDesc.isJChemTable()) {
            objectRef = "Table '" + idxDesc.getIdxTableQName() + "'";
        } else {
            objectRef = "Index '" + idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + "'";
        }

        // getIdxCompatibility compares the stored data with this code: a negative value means the
        // data is older and needs upgrading, a positive value means it is newer than this code
        // handles, and zero passes without error. Only JChem tables get the extra upgrade
        // instructions in the message.
        if (idxDesc.getIdxCompatibility() < 0) {
            String msg = objectRef + " contains obsolete data.";
            if (idxDesc.isJChemTable()) {
                msg += "Please, drop the index and use " +
                    "JChemManager to upgrade the table " +
                    "(http://docs.vendor.example/admin/#regener) " +
                    "before recreating the jc_idxtype type.";
                }
            throw new RuntimeException(msg);
        }
        if (idxDesc.getIdxCompatibility() > 0) {
            throw new RuntimeException(objectRef + " contains " +
                "newer data version that this program version " +
                "can handle. Please use a later version of JChem.");
        }
    }

    public static void checkTableVersion(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName) throws Exception {
        // A null index name means no domain index was found on the column, so the check fails at
        // once with a message naming schema.table.
        if (idxName == null) {
            throw new RuntimeException("Please, create domain index on table '" + tblSchema + "." + tblName + "'");
        }
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        checkTableVersion(idxDesc);
    }



    /**
     * Use default Oracle account
     */
    public static String useDefaultAccount() throws Exception {
        // A UserInfo with a null login and password makes the session use the database account.
        // Any failure is returned as a message by handleTopLevelError instead of being thrown.
        try {
            JavaStoredProcSession.instance().setUserInfo(new UserInfo(null, null));
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    /**
     * Authenticate using a login name and a password. If login is null, use the logged in account.
     * @param login Login name (Oracle account).
     * @param password Password.
     * @return null if successful, else an error message
     */
    public static String usePassword(String login, String password) throws Exception {
        // Credential rules: a null login means the logged-in account, and then a null password
        // falls back to the one stored in the session. A non-null login with a null password fails
        // with JccSecurityException, and so does the logged-in account when no password is stored.
        try {
            String l_login = login;
            String l_password = password;
            JavaStoredProcSession jspSession = JavaStoredProcSession.instance();
            if (login == null) {
                l_login = jspSession.getRealUser();
                if (password == null) {
                    l_password = jspSession.getPassword();
                }
            }
            if (l_password == null) {
                throw new JccSecurityException("No password specified");
            }
            String dbHostName = null;
            String dbIstanceName = null;
            // Host and instance names are sent along with the credentials; if the lookup returns
            // null, both stay null and ExUserInfo is built without them.
            String[] names = getHostAndInstanceName();
            if (names != null) {
                dbHostName = names[0];
                dbIstanceName = names[1];
            }
            ExUserInfo userInfo = new ExUserInfo(l_login, l_password, dbHostName, dbIstanceName);
            // The tunnel server checks the credentials. If process throws, the session's stored
            // password and user info stay unchanged and the error becomes the returned message.
            RmiTunnel rmiTunnel = getRmiTunnel();
            rmiTunnel.process(userInfo);

            // Reached only after the credentials pass. For the logged-in account, a newly given
            // password is stored and the user info is cleared so later calls use that account. For
            // an explicit login, the checked login and password become the session's user info.
            if (login == null) {
                // Use password from the logged in account
                if (password != null) {
                    // Store the newly given password for the logged in account
                    jspSession.setPassword(password);
                }
                jspSession.setUserInfo(null);
            } else {
                jspSession.setUserInfo(new UserInfo(login, l_password));
            }

            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }

    /**
     * Returns the RmiTunnel server.
     * @return a RmiTunnel instance
     */
    public static RmiTunnel getRmiTunnel() throws Exception {
        // Looks up the server registered under the name Tunnel; usePassword and
        // purgeConnectionCache both go through it.
        return (RmiTunnel)RmiDirectory.instance().getServer("Tunnel");
    }

    /**
     * Get (host:instance) name where the current database instance runs
     */
    public static String[] getHostAndInstanceName() throws Exception {
        return JcMetaDataFunctions.getJspInstance().getHostAndInstanceName();
    }

    public static String exec(String options, String execPath, String param1, String param2) throws Exception {
        return execRemote(options, execPath, param1, param2);
    }

    /**
     * Runs execPath with two parameters on the Miscellanious server. A ServerException is
     * unwrapped so the caller sees the message of the nested server-side exception rather than the
     * RMI wrapper.
     */
    public static String execRemote(String options, String execPath, String param1, String param2) throws Exception {
        Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        try {
            return m.exec(options, new String[] {execPath, param1, param2});
        } catch (ServerException serverException) {
            throw new RuntimeException(serverException.detail.getMessage());
        }
    }

    /**
     * 1) transcodes &target&query by invoking encodeDbString
     * 2) executes a NonIdxScanOperation with the optionsString parameter.
     * 3) forwards its return value
     */
    public static String execFunction(
            String sqlOperator,
            String target, String query, String optionsString,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName, String [] result
    ) throws Exception {
        // Out-parameter convention for SQL callers: the operator's value goes into result[0], and
        // the return value is null on success or the error message from handleTopLevelError, so
        // the caller checks the return value first.
        try {
            String r = execFunction (
                sqlOperator, target, query, optionsString,
                rid, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName);
            result[0]=r;
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }


    private static String execFunction(
            String sqlOperator,
            String target, String query, String optionsString,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName
    ) throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("execFunctions(" +
                    "sqlOperator=" + sqlOperator +
                    ", target=" + target +
                    ", query=" + query +
                    ", optionsString=" + optionsString +
                    ", rid=" + rid +
                    ", idxSchema=" + idxSchema +
                    ", idxName=" + idxName +
                    ", idxPartition=" + idxPartition +
                    ", tblSchema=" + tblSchema +
                    ", tblName=" + tblName
            );
        }

        DbSession dbSession = JavaStoredProcSession.instance();
        NonIdxScanOperationFactory factory = NonIdxScanOperationFactory.instance();

        // The factory hands out an operation for this SQL operator and option string. The finally
        // block hands it back whether execute succeeds or throws, so every get is paired with a
        // release.
        NonIdxScanOperation nisOperation = factory.get(sqlOperator, optionsString);

        // Target and query are passed on as US-ASCII bytes; a null string stays null instead of
        // becoming an empty array.
        byte[] encodedTarget = encodeDbString(target);
        byte[] encodedQuery = encodeDbString(query);

        try {
            // Clears any error left from an earlier call before the operation runs.
            JavaStoredProcExceptionHandler.setLastError(null);
            // Without a domain index, the operation works on the raw target with the default
            // properties. With one, the descriptor and the row id let it work on the indexed row.
            // For example, idxName null with target 'CCO' runs execute(jcp, bytes of 'CCO', query
            // bytes).
            if (idxName == null) {
                JChemProperties jcp = JCartDefaultProperties.getInstance(dbSession);
                return (String)nisOperation.execute(jcp, encodedTarget, encodedQuery);
            } else {
                JCartIndexDescriptor jccIdxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
                IdxBasedTarget idxBasedTarget = new IdxBasedTarget(jccIdxDesc, encodedTarget, rid);
                String result = (String)nisOperation.execute(idxBasedTarget, encodedQuery);
                return result;
            }
        } finally {
            factory.release(nisOperation);
        }
    }


    /**
     * Evaluate a SQL operator (to anytype).
     * NOTE: The return type is always an array-like type.
     */
    public static Object /* Object[ ] */ evaluateToAny(
            String sqlFrontEnd,
            String target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, int colType
    ) throws Exception {
        DbSession dbSession = JavaStoredProcSession.instance();
        NonIdxScanOperationFactory factory = NonIdxScanOperationFactory.instance();
        NonIdxScanOperation niso = factory.get(sqlFrontEnd, options);
        try {
            String[] result = null;
            // Only the no-index branch converts the result by colType into strings or temporary
            // BLOBs or CLOBs. The index branch returns the String[] exactly as the operation
            // produced it, whatever colType says.
            if (idxName == null) {
                JChemProperties jcp = JCartDefaultProperties.getInstance(dbSession);
                result = (String[])niso.execute(jcp, encodeDbString(target), null);
                return stringArrToTmpLobArr(result, colType);
            } else {
                JCartIndexDescriptor jccIdxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema, tblName, null);
                IdxBasedTarget idxBasedTarget = new IdxBasedTarget(jccIdxDesc, encodeDbString(target), rid);
                result = (String[])niso.execute(idxBasedTarget, null);
                return result;
            }
        } finally {
            factory.release(niso);
        }
    }

    /**
     * Evaluate to ARRAY.
     */
    public static ARRAY /* Object[ ] */ evaluateArr(
            String target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName
    ) throws Exception {
        // Fixed to the t_evaluate operator with VARCHAR elements, so objArray holds plain strings
        // for the CHAR_ARRAY collection type in the cartridge owner's schema.
        Object[] objArray = (Object[])evaluateToAny(
            "t_evaluate",
            target, options,
            rid, idxSchema, idxName, idxPartition,
            tblSchema, tblName,
            Types.VARCHAR
        );
        
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
    }

    /**
    * Convert a string array to an array of strings or temp LOBs.
    *
    * @param stringArr String array
    * @param colType JDBC type of the elements (VARCHAR, BLOB or CLOB)
    * @return String or temp LOB array
    */
    public static Object[] stringArrToTmpLobArr(String[] stringArr, int colType)
        throws Exception
    {
        // The first switch builds one element per input string: the string itself, a temporary
        // BLOB or a temporary CLOB. The second switch then picks the runtime array type that
        // matches colType.
        ArrayList list = new ArrayList();
        Object elem = null;
        for (int i = 0; i < stringArr.length; i++) {
            String r = stringArr[i];
            switch(colType) {
            case Types.VARCHAR:
                elem = r;
                break;
            case Types.BLOB:
                elem = JCFunctionsBlob.stringToTmpBlob(r, null);
                break;
            case Types.CLOB:
                elem = JCFunctionsClob.stringToTmpClob(r, null);
                break;
            default:
                throw new IllegalArgumentException(
                    "Uknown structColType: " + colType);
            }
            list.add(elem);
        }
        // Empty input skips the loop but still reaches this switch. An unknown colType therefore
        // throws even with no elements, and a known one yields an empty typed array.
        switch(colType) {
        case Types.VARCHAR:
            return list.toArray(new String[list.size()]);
        case Types.BLOB:
            return list.toArray(new BLOB[list.size()]);
        case Types.CLOB:
            return list.toArray(new CLOB[list.size()]);
        default:
            throw new IllegalArgumentException(
                "Uknown structColType: " + colType);
        }
    }


    /**
     * True only for CLOB and BLOB; VARCHAR and every other type give false.
     */
    public static boolean isLobCol(int structColType) {
        return structColType == Types.CLOB || structColType == Types.BLOB;
    }


    /**
     * Evaluate a SQL operator.
     */
    public static String calcValue(String query, String rid, String params, String method, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Single-product reaction.
     * Omits the separate product records feature
     */
    public static String react(
        String reaction, String reactant1, String reactant2,
        String reactant3, String reactant4, String options,
            String oldJcReactStr)
    throws Exception
    {
        // A null options string becomes empty before the remote call. oldJcReactStr counts as true
        // when it starts with 't' in any case, for example 'TRUE' or 't'; null or 'false' give
        // false.
        if (options == null) options = "";
        // Reactant slots are passed by position, and unused slots stay null in the array.
        String[] reactantArray = new String[] {reactant1, reactant2, reactant3, reactant4};
        boolean oldJcReact = (oldJcReactStr != null) && oldJcReactStr.toLowerCase().startsWith("t");
        UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();

        JcReact jcReact = (JcReact)RmiDirectory.instance().getServer("Reactor");
        return jcReact.reactSimple(reaction, reactantArray, options, oldJcReact, userInfo);
    }

    /**
     * Un-fold the results in case of a non-simple reaction
     */
    public static String[] react(
            String reaction, String reactant1, String reactant2,
            String reactant3, String reactant4, String options,
            String oldJcReactStr, boolean separateOutMols)
    throws Exception
    {
        if (options == null) options = "";
        String[] reactantArray = new String[] {reactant1, reactant2, reactant3, reactant4};
        UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();
        boolean oldJcReact = (oldJcReactStr != null) && oldJcReactStr.toLowerCase().startsWith("t");

        // Products are fetched once from the reactor with Integer.MAX_VALUE as the last argument.
        // Only the first batch from getNextProducts is returned, a null batch becomes an empty
        // array, and the remote product object is disposed in finally on every path.
        JcReact jcReact = (JcReact)RmiDirectory.instance().getServer("Reactor");
        ReactProducts reactProducts = null;
        try {
            reactProducts = jcReact.react(reaction, reactantArray, options,
                    oldJcReact, separateOutMols, userInfo, Integer.MAX_VALUE);
            String[] p = reactProducts.getNextProducts();
            if (p == null) {
                return new String[0];
            }
            return p;
        } finally {
            if (reactProducts != null) {
                reactProducts.dispose();
            }
        }
    }

    public static Object[] reactObjArr(
        String reaction, String reactant1, String reactant2,
        String reactant3, String reactant4, String options,
        String oldJcReact, boolean blob)
    throws Exception
    {
        // Asks for separate product records (last argument true) and splits each product at the
        // '{molprop}' marker. For example, 'CCO{molprop}R1' gives mol string 'CCO' and synth code
        // 'R1'; without the marker the whole text is the mol string and the synth code is null.
        String[] products = react(
                reaction, reactant1, reactant2, reactant3, reactant4,
                options, oldJcReact, true);
        ArrayList list = new ArrayList ();
        STRUCT record = null;

        for (int i = 0; i < products.length; i++) {
            String p = products[i];
            int molStringStop = p.indexOf("{molprop}");

            String molString = null;
            String synthCode = null;
            if (molStringStop != -1) {
                molString = p.substring(0, molStringStop);
                int synthCodeStart = molStringStop + "{molprop}".length();
                synthCode = p.substring(synthCodeStart);
            } else {
                molString = p;
            }

            // blob chooses the record layout: a temporary BLOB in a BLOB_PRODUCT_RECORD, or a
            // plain string in a CHAR_PRODUCT_RECORD. Each STRUCT gets exactly two attributes, in
            // that order.
            if (blob) {
                BLOB molStringObj = JCFunctionsBlob.stringToTmpBlob(molString, null);
                record = createBlobProductRecord(molStringObj, synthCode);
            } else {
                String molStringObj = molString;
                record = createCharProductRecord(molStringObj, synthCode);
            }
            list.add(record);
        }
        return list.toArray(new STRUCT[list.size()]);
    }


    public static StructDescriptor getCharProductRecordDescriptor()
        throws Exception
    {
        // Created on the first call from the cartridge owner's CHAR_PRODUCT_RECORD type, then
        // reused from the static field.
        if (charProductRecordDescriptor == null) {
            String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
            charProductRecordDescriptor = StructDescriptor.createDescriptor(
                installSchema + ".CHAR_PRODUCT_RECORD",
                JavaStoredProcSession.instance().getConnection()
            );
        }
        return charProductRecordDescriptor;
    }

    public static STRUCT createCharProductRecord(
            String molStringObj, String synthCode) throws Exception
    {
        // Attributes are bound by position: the molecule text first, then the synthesis code,
        // which may be null.
        return new STRUCT(getCharProductRecordDescriptor(),
            JavaStoredProcSession.instance().getConnection(),
            new Object[] {molStringObj, synthCode}
        );
    }

    public static StructDescriptor getBlobProductRecordDescriptor()
        throws Exception
    {
        // Same once-only lookup as the char descriptor, using the owner's BLOB_PRODUCT_RECORD
        // type.
        if (blobProductRecordDescriptor == null) {
            String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
            blobProductRecordDescriptor = StructDescriptor.createDescriptor(
                installSchema + ".BLOB_PRODUCT_RECORD",
                JavaStoredProcSession.instance().getConnection()
            );
        }
        return blobProductRecordDescriptor;
    }

    public static STRUCT createBlobProductRecord(
            BLOB molStringObj, String synthCode) throws Exception
    {
        return new STRUCT(getBlobProductRecordDescriptor(),
            JavaStoredProcSession.instance().getConnection(),
            new Object[] {molStringObj, synthCode}
        );
    }



    public static ARRAY reactArr(
         String reaction, String reactant1, String reactant2,
         String reactant3, String reactant4, String options,
         String oldJcReact)
    throws Exception
    {
        // Uses the character variant (blob false), so every element is a CHAR_PRODUCT_RECORD
        // STRUCT for the CHAR_PRODUCT_ARRAY collection type; trace lines before and after mark the
        // conversion in stderr.
        Object[] objArray = reactObjArr(reaction, reactant1, reactant2, reactant3, reactant4, options, oldJcReact, false);
        trace("JFunctions.reactArr: objArray is here");
        
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        ARRAY arr = convertToARRAY(objArray, installSchema + ".CHAR_PRODUCT_ARRAY");

        trace("JFunctions.reactArr: objArray is converted to ARRAY");
        return arr;
    }

    public static ARRAY convertToARRAY(Object[] objArray, String type) throws Exception {
        // The array descriptor is looked up by type name on every call. type must be a qualified
        // collection type name such as fullTypeName returns, and the elements of objArray must
        // match its element type.
        Connection conn = JavaStoredProcSession.instance().getConnection();
        ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(type, conn);
        return new ARRAY(arraydesc, conn, objArray);
    }


    public static String fullTypeName(String name) throws SQLException {
        // Prefixes the cartridge owner's schema, so 'GMEM_UTIL_ARRAY' becomes
        // '<owner>.GMEM_UTIL_ARRAY'.
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        return installSchema + "." + name;
    }

    public static STRUCT createGMemUtilRecord(String name,long value) throws Exception
    {
        // Builds a two-attribute GMEM_UTIL_RECORD of a name and the value boxed as Long. Unlike
        // the product descriptors, this descriptor is looked up again on every call.
        return new STRUCT(getGMemUtilRecordDescriptor(),
            JavaStoredProcSession.instance().getConnection(),
            new Object[] {name,new Long(value)}
        );
    }

    public static StructDescriptor getGMemUtilRecordDescriptor()
        throws Exception
    {
        return  StructDescriptor.createDescriptor(fullTypeName("GMEM_UTIL_RECORD"),
            JavaStoredProcSession.instance().getConnection()
        );
    }

    public static ARRAY getGlobalMemUtil() throws Exception {
        Admin admin = (Admin)RmiDirectory.instance().getServer("AdminServer");
        GlobalMemoryInfo gmeminfo = admin.getGlobalMemoryInfo();
        // Three fixed JVM memory rows come first, then one row per cached table. Each cachedTables
        // entry holds the table name at index 0 and a numeric string at index 1, which
        // Long.parseLong reads, so a non-numeric value throws NumberFormatException.
        ArrayList l = new ArrayList();
        l.add(createGMemUtilRecord("Total JVM memory",gmeminfo.totalJvmMemory));
        l.add(createGMemUtilRecord("Free JVM memory",gmeminfo.freeJvmMemory));
        l.add(createGMemUtilRecord("Max JVM memory",gmeminfo.maxJvmMemory));
        for (int ix =0;ix<gmeminfo.cachedTables.length;ix++) {
            l.add(createGMemUtilRecord(gmeminfo.cachedTables[ix][0],Long.parseLong(gmeminfo.cachedTables[ix][1])));
        }
        STRUCT[] arr = new STRUCT[l.size()];
        l.toArray(arr);
        return convertToARRAY(arr,fullTypeName("GMEM_UTIL_ARRAY"));
    }

    /** Create a JDBC oracle.sql.STRUCT oracle from the given TaskInfo object.
     * @param taskInfo TaskInfo
     * @throws Exception if an error occurs
     * @return STRUCT
     */
    public static STRUCT createTaskInfoRecord(TaskInfo taskInfo) throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug( "Creating record from " + taskInfo );
        }
        // The order must follow the attributes of TASKINFO_RECORD, because STRUCT binds attributes
        // by position; only id is boxed here, and the other fields go in as they are.
        Object[] attribs = new Object[] {
                new Long(taskInfo.id),
                taskInfo.userName,
                taskInfo.description,
                taskInfo.startTime,
                taskInfo.memoryUsed,
                taskInfo.timeout,
                taskInfo.lastRescheduled
        };
        return new STRUCT(getTaskInfoRecordDescriptor(),
            JavaStoredProcSession.instance().getConnection(),
            attribs
        );
    }
    /** Get the descriptor of the JDBC oracle.sql.STRUCT oracle corresponding
     *  to the given TaskInfo object.
     * @throws Exception in case of error
     * @return STRUCT descriptor (TASKINFO_RECORD)
     */
    public static StructDescriptor getTaskInfoRecordDescriptor()
        throws Exception
    {
        return  StructDescriptor.createDescriptor(fullTypeName("TASKINFO_RECORD"),
            JavaStoredProcSession.instance().getConnection()
        );
    }
    /** Get an array of JDBC oracle.sql.STRUCT oracles corresponding
     *  to the running tasks.
     * @throws Exception in case of error
     * @return array of Task infos (TASKINFO_ARRAY)
     */
    public static ARRAY getTaskInfos() throws Exception
    {
        Admin admin = (Admin)RmiDirectory.instance().getServer( "AdminServer" );
        String realUser = JavaStoredProcSession.instance().getRealUser();
        String cartOwner = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The cartridge owner passes a null selector to ask for every user's tasks; any other user
        // passes their own name as the filter.
        String userSelector = realUser.equals(cartOwner) ? null : realUser;
        TaskInfo[] taskInfoArray = admin.getTaskInfos(userSelector);
        ArrayList l = new ArrayList();
        for ( int ix = 0; ix < taskInfoArray.length; ++ix ) {
            l.add(createTaskInfoRecord( taskInfoArray[ix] ));
        }
        STRUCT[] arr = new STRUCT[l.size()];
        l.toArray(arr);
        return convertToARRAY(arr,fullTypeName("TASKINFO_ARRAY"));
    }

    public static String calcValueFromRowid(String rid, String params, String method, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
        throw new UnsupportedOperationException();
    }


    /**
     * Creates a JCCartResultSet object.
     * @param idxSchema index schema
     * @param idxName index name
     * @param optype operator type
     * @param optypeFlavor operator flavour
     * @param predInfo predicate info
     * @param query query
     * @param options options
     * @return Cached result set
     */
    private static JCCartResultSet indexScan(
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String colName,
		    String optype, String optypeFlavor, String predInfo,
		    String query, String options) throws Exception
    {
        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendBatch BEGIN");

        // Lookup probe from getIdxSchemaIdxNameIdxColFromView: when the options contain the
        // ispectview key, the index coordinates are stored under its integer id (default -1) and
        // an empty result is returned without any search.
        if (options != null && options.indexOf(JFunctions.ISPECTVIEW_OPTION) != -1) {
            CxOptions cxOptions = new CxOptions(options);
            int id = cxOptions.getIntValue(JFunctions.ISPECTVIEW_OPTION, -1);
            ispectViewIdxSnc.put(new Integer(id), new String[]{idxSchema, idxName, colName});
            return new NullResultSet();
        }

        // A null query matches nothing, so no server call is made.
        if (query == null) {
            return new NullResultSet();
        }
        DbSession dbSession = JavaStoredProcSession.instance();
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                dbSession, idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        // Absolute deadline in milliseconds; only the search branch uses it, while eval and
        // user-defined operators run with Long.MAX_VALUE.
        long termTime = getTermTime(options);
        PreparedStatement ps = null;
        String jpName = "JChemProperties";
        if (idxName != null) {
            jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(
                    idxSchema, idxName, idxPartition);
        }

        UserInfo userInfo = createUserInfo();
        CxOptions jcOpt = new CxOptions(options);
        // threadCnt is 0 when the option is absent.
        int threadCount = jcOpt.getIntValue("threadCnt", 0);

        if (optype.equals("search")) {
            boolean earlyResults = true;

            // Early results stay on unless the option is explicitly 0, as in 'earlyResults:0'; any
            // other value, or no option at all (default 100), keeps them on.
            int earlyResultsInc = jcOpt.getIntValue(EARLY_RESULTS_OPTION_KEY, 100);
            earlyResults = earlyResultsInc != 0;

            SearchInfo searchInfo = new SearchInfo(idxDesc, userInfo, threadCount,
                    predInfo, query, optypeFlavor, options, earlyResults, profileId,
                    JFunctions.getOldVsn(idxSchema, idxName, idxPartition));

            boolean inTxPerfectSearch = false;
            String searchType = jcOpt.getStringValue("t");
            // Search type 'p' or 'd' in any case, together with requireCommit set to false, runs
            // inside the current transaction via perfectSearchInTx. requireCommit defaults to
            // true, so without it the search goes to the server through sendSearchInfo.
            if (searchType != null && (searchType.equalsIgnoreCase("p") || searchType.equalsIgnoreCase("d"))) {
               inTxPerfectSearch = !jcOpt.getBoolValue("requireCommit", true);
            }

            if (inTxPerfectSearch) {
                return JCartSearch.perfectSearchInTx(searchInfo);
            } else {
                return sendSearchInfo(searchInfo, termTime);
            }

        } else if (optype.equals("eval")) {
            // Chemical-term evaluation always gets an early-results set with no deadline.
            EvalChemTermInfo info = new EvalChemTermInfo(idxDesc, userInfo, threadCount,
                    predInfo, query, options);
            return sendEvalInfo(info);
        } else {
            // Any other optype is a user-defined operator. The options string is used as its
            // op_name in the index schema's jc_idx_udop table, and columns 2 and 3 give the class
            // name and the parameter delimiter. No matching row raises 'Operator not registered'.
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ").append(idxSchema).append(".jc_idx_udop WHERE ");
            builder.append("op_name = ?");
            String stmt = builder.toString();
            String className = null;
            String delim = null;
            String plist = null;
            ResultSet rset = null;
            ps = JavaStoredProcSession.instance().prepareStatement(stmt);
            try {
                ps.setString(1, options);
                rset = ps.executeQuery();
                if (!rset.next()) {
                    throw new Exception("Operator not registered: " + options);
                }
                className = rset.getString(2);
                delim = rset.getString(3);
                plist = rset.getString(4);
            } finally {
                // Closes the result set and statement even when the lookup throws.
                JavaStoredProcSession.instance().close(rset, ps);
            }
            UserDefFuncInfo info  = new UserDefFuncInfo(idxDesc, userInfo, predInfo,
            		className, query, delim);
            return new EarlyCdIdResultSet(info, Long.MAX_VALUE);
        }
    }

    /** Return a new UserInfo object
     * @throws SQLException
     * @return new UserInfo object
     */
    private static UserInfo createUserInfo() throws SQLException {
        // Reads the user info held by the stored-procedure session.
        return JavaStoredProcSession.instance().getUserInfo();
    }

    /**
     * Implements the scan method of the domain index
     * @param idxSchema index schema
     * @param idxName index name
     * @param optype operator type
     * @param optypeFlavor operator flavour
     * @param predInfo predicate info
     * @param query query
     * @param options options
     * @param scannum The index scan identifier of the scan operation
     * @return null if successful else a string with an error message.
     * @throws Exception
     */
    public static String indexScan(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, String colName,
            String optype, String optypeFlavor, String predInfo, String query,
            String options, long scannum) throws Exception {

        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendBatch outer BEGIN");
        try {
            // The result set is stored under scannum, so later getRowids, nrRemainingRowids and
            // closeScanResultSet calls with the same number find it. On failure nothing is stored,
            // and the error message is returned instead of thrown.
            JCCartResultSet jcCartResultSet = indexScan(
                    idxSchema, idxName, idxPartition, tblSchema, tblName, colName,
                    optype, optypeFlavor, predInfo, query, options);
            addScanResult(scannum, jcCartResultSet);
            if (logger.isDebugEnabled()) logger.debug("JFunctions.sendBatch outer END");
            return null;
        } catch (Exception exception) {
            return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
        }
    }


    /**
     * Hit, color and align structures.
     */
    public static String[] hitColorAlign(
            String tblSchema, String tblName, String colName, String query,
            String rowids, String options, String hitColorAlignOptions)
                throws Exception {

        // A null table schema defaults to the calling database user.
        if (tblSchema == null) {
            tblSchema = JavaStoredProcSession.instance().getRealUser();
        }

        // Index coordinates come from dictionary metadata for a table, or from the probe query for
        // a view; the partition is null on this path.
        String [] idxSnc = getIdxSchemaIdxNameIdxCol(tblSchema, tblName, colName);

        String idxSchema = idxSnc[0];
        String idxName = idxSnc[1];
        String idxColName = idxSnc[2];
        String idxPartition = null;

        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
                JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, null, null, idxColName);

        UserInfo userInfo = createUserInfo();
        CxOptions jcOpts = new CxOptions(options);
        int threadCount = jcOpts.getIntValue("threadCnt", 0);

        // Early results are off, and predicate info and flavour are null; the rowids and the
        // hit-colouring options are passed separately to hitColorAndAlign.
        SearchInfo searchInfo = new SearchInfo(idxDesc, userInfo, threadCount, null,
                query, null, options, false, profileId, JFunctions.getOldVsn(idxSchema,
                        idxName, idxPartition));

        JchemSearch js =  ((JchemSearch)RmiDirectory.instance().getServer("JchemSearchServer"));
        return js.hitColorAndAlign(searchInfo, rowids, hitColorAlignOptions);
     }

    public static Object[] hitColorAlignObjecArr(
          String tblSchema, String tblName, String colName, String query,
          String rowids, String options, String hitColorAlignOptions, int colType)
              throws Exception {
        // Same result as hitColorAlign, converted by colType into strings, temporary BLOBs or
        // temporary CLOBs.
        String[] stringArr = hitColorAlign(
                tblSchema, tblName, colName, query, rowids, options, hitColorAlignOptions);

        return stringArrToTmpLobArr(stringArr, colType);
   }


    public static int getHitCount(
            String tblSchema, String tblName, String colName, String query,
            String options) throws Exception
    {
         // Convenience form: a fixed search operator with the generic flavour and predicate info
         // '1/1/13', no partition, and the index resolved from the table or view before
         // delegating.
         String idxPartition = null;
         String optype = "search";
         String optypeFlavor = "generic";
         String predInfo = "1/1/13";

         String[] idxSchemaIdxNameIdxCol =
             getIdxSchemaIdxNameIdxCol(tblSchema, tblName, colName);

         String idxSchema = idxSchemaIdxNameIdxCol[0];
         String idxName = idxSchemaIdxNameIdxCol[1];
         String idxCol = idxSchemaIdxNameIdxCol[2];

         String jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(
                    idxSchema, idxName, idxPartition);

         return getHitCount(idxSchema, idxName, idxPartition, tblSchema, tblName,
            colName, jpName, optype, optypeFlavor, predInfo, query, options);
    }


    public static String getIdxTableQName(String idxSchema, String idxName, String idxPartition, int evenIfJChemTable) throws Exception {
        return JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable);
    }


    private static String[] getIdxSchemaIdxNameIdxCol(
            String tblSchema, String tblName, String colName)
                throws SQLException, Exception {

        // A real table is resolved from the index dictionary by owner, table and column; a name
        // not found in all_tables, such as a view, goes through the probe query instead.
        if (isTable(tblSchema, tblName) == true) {
            String[] sn = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(
                    tblSchema, tblName, colName,
                    JavaStoredProcSession.instance().getCartOwnerSchema());
            return new String[]{sn[0], sn[1], colName};
        } else {
            return getIdxSchemaIdxNameIdxColFromView(tblSchema, tblName, colName);
        }
    }

    private static boolean isTable(String tblSchema, String tblName) throws SQLException {
        // Owner and table names are upper-cased before binding to match dictionary case, and a
        // count above zero means a table with that owner and name exists.
        String sql =
                    "select count(*) from all_tables " +
                    "where owner = ? and table_name = ?";
        ResultSet rs = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setString(1, tblSchema.toUpperCase());
            pstmt.setString(2, tblName.toUpperCase());
            rs = pstmt.executeQuery();
            if (rs.next() == false) {
                throw new RuntimeException("No rows returned.");
            }
            boolean isTable = rs.getInt(1) > 0;
            if (rs.next() == true) {
                throw new RuntimeException("Too many rows returned");
            }
            return isTable;
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    private static String[] getIdxSchemaIdxNameIdxColFromView(
            String tblSchema, String tblName, String colName)
                throws Exception {

        // Lookup for views: the count query calls jc_compare with the options 't:s
        // ispectview:<id>', so a domain index scan that reaches indexScan with these options
        // stores the index coordinates under id and returns no rows. With id 7 the condition reads
        // jc_compare("COL", 'c', 't:s ispectview:7') = 1. Removing the entry afterwards yields
        // those coordinates, or null if no such scan ran for the id.
        int id = lastIspectViewId++;
        String sql = "select count(*) from " +
               quoteIdentifier(tblSchema) + "." + quoteIdentifier(tblName) + " " +
               "where jc_compare(" + quoteIdentifier(colName) + ", 'c', " +
               "'t:s " + ISPECTVIEW_OPTION + ":" + id + "') = 1";

        ResultSet rs = null;
        PreparedStatement pstmt =
            JavaStoredProcSession.instance().getConnection().prepareStatement(sql);
        try {
            rs = pstmt.executeQuery();
            // The count value is never read; executing the query and fetching its row is what
            // triggers the index scan.
            rs.next();
            return (String[])ispectViewIdxSnc.remove(new Integer(id));
        } finally {
            pstmt.close();
        }
    }

    /**
     * Returns the given object name as an upper-case quoted Oracle identifier.
     */
    private static String quoteIdentifier(String name) {
        // Upper-cases the name and doubles embedded quotes, so my"tab becomes "MY""TAB" and is
        // read as one identifier.
        return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    /**
    * Returns the hit count(not only how much below the cutoff)
    * @param idxSchema index schema
    * @param idxName index name
    * @param optype query operation type
    * @param optypeFlavor query type
    * @param predInfo predicate info
    * @param query query
    * @param options options
    * @return count of hits (integer)
    * @throws Exception
    */
   public static int getHitCount(String idxSchema, String idxName, String idxPartition, String tblSchema,
                         String tblName, String colName, String jpName, String optype, String optypeFlavor, String predInfo,
                         String query, String options)
       throws Exception
   {
       int hitCount = -1;

       DbSession dbSession = JavaStoredProcSession.instance();

       JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(
               dbSession, idxSchema, idxName, idxPartition, tblSchema, tblName,
               colName);

       UserInfo userInfo = createUserInfo();
       CxOptions jcOpts = new CxOptions(options);
       int threadCount = jcOpts.getIntValue("threadCnt", 0);

       if (optype.equals("search")) {
           // Early results are turned off only by the literal text earlyResults:0, matched
           // case-insensitively with nothing between key, colon and digit, as in options 't:s
           // earlyresults:0'. This is a text match, unlike the parsed option that indexScan uses.
           boolean earlyResults = true;
           if (options != null && options.toLowerCase().indexOf(
                   EARLY_RESULTS_OPTION_KEY.toLowerCase() + ":0") != -1) {
               earlyResults = false;
           }
           SearchInfo searchInfo = new SearchInfo(idxDesc, userInfo,
                   threadCount, predInfo, query, optypeFlavor, options,
                   earlyResults, profileId,
                   JFunctions.getOldVsn(idxSchema, idxName, idxPartition));

           // Search counts come from the JchemSearchServer and eval counts from the
           // EvalTableScanner server; any other optype, including a user-defined operator, is
           // rejected with the optype as the message.
           JchemSearch jcsearch = (JchemSearch)RmiDirectory.instance().getServer("JchemSearchServer");
           hitCount = jcsearch.getHitCount(searchInfo);
       } else if (optype.equals("eval")) {
           EvalChemTermInfo info = new EvalChemTermInfo(idxDesc, userInfo,
                   threadCount, predInfo, query, options);
           EvalTableScanner evalScanner = (EvalTableScanner)RmiDirectory.instance().getServer("EvalTableScanner");
           hitCount = evalScanner.getHitCount(info);
       } else {
           throw new IllegalArgumentException(optype);
       }

       if (logger.isDebugEnabled()) {
           logger.debug("getHitCount: hitCount=" + hitCount);
       }
       return hitCount;
   }



    /**
     * Prepare a CDID array of a basetable. Creates and returns an oracle.sql.ARRAY object.
     */
    public static ARRAY prepareCdIdArray(Connection conn, int[] data, String idxTblQName, boolean isJChemTable) throws Exception {
        throw new UnsupportedOperationException();
    }


    /**
     * Check if the given data is the ASCII code of "null".
     * @param data Raw byte array expected to contain a ASCII code of "null".
     * @return true if data contains ASCII-encoded "null", false, otherwise
     * @throws java.io.UnsupportedEncodingException
     */
    public static boolean isNullString(byte[] data) throws Exception {
        // Only exactly four bytes that decode as US-ASCII 'null' give true; any other length,
        // including empty, gives false. data must not be null.
        if (data.length == 4) {
            String s = new String(data, "US-ASCII");
            if (s.equals("null")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forward arguments for a remote call and return its result.
     * @param operatorClass
     * @param srvInputData
     * @param batchInfo
     * @return Result returned by server.
     * @throws Exception
     */
    static String sendAndRec(String operatorClass, String srvInputData, BatchInfo batchInfo) throws Exception
    {
        // The request text travels as US-ASCII bytes through a BlockingClient from the repository,
        // and the reply is decoded the same way; the NULL_VALUE sentinel comes back as Java null.
        JChemServerClient client = JcsClientImplRepos.getClient(BlockingClient.class);
        byte[] result = client.call(operatorClass, srvInputData.getBytes("US-ASCII"), batchInfo);
        String stringResult = new String(result,"US-ASCII");
        if (stringResult.equals(NULL_VALUE)) {
            return null;
        } else {
            return stringResult;
        }
    }

    /**
     * Send and get data array.
     */
    static byte[] sendAndRecBytes(String operatorClass, byte[] srvInputData, BatchInfo batchInfo) throws Exception {
        // Raw-byte variant, with no encoding and no NULL_VALUE mapping.
        JChemServerClient client = JcsClientImplRepos.getClient(BlockingClient.class);
        return client.call(operatorClass, srvInputData, batchInfo);
    }


    /**
     * Sends SearchInfo.
     */
    static JCCartResultSet sendSearchInfo(SearchInfo searchInfo, long termTime) throws Exception {
        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendQueryForCached BEGIN");
        JCCartResultSet r = null;
        // While profiling, a new profile set starts here with a timestamp and gets a second
        // timestamp after the result set is built, so the set brackets this call.
        if (isProfiling()) {
            StringBuffer sb = new StringBuffer();
            profileList.add(sb);
            newProfilePoint();
        }

        // Early results return a streaming set at once. Otherwise all hits are fetched in one
        // getNextHits call, a null hit array becomes empty, and the remote scan is disposed in
        // finally even if building the result set fails.
        if (searchInfo.isEarlyResults()) {
            r = new EarlyCdIdResultSet(searchInfo, termTime);
        } else {
            int[] hits = null;
            JchemSearch jchemSearch = (JchemSearch) RmiDirectory.instance().getServer("JchemSearchServer");
            if (logger.isDebugEnabled()) logger.debug("About to sending search request to server...");
            TableScan scanResult = jchemSearch.search(searchInfo);
            if (logger.isDebugEnabled()) logger.debug("Hits received from server.");
            try {
                hits = scanResult.getNextHits();
                if (hits == null) {
                    hits = new int[]{};
                }

                r = CdIdResultSet.createCdIdResultSet(searchInfo, hits, termTime);
            } finally {
                scanResult.dispose();
            }
        }
        if (isProfiling()) {
            newProfilePoint();
        }
        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendQueryForCached END");
        return r;
    }

    private static JCCartResultSet sendEvalInfo(EvalChemTermInfo evalInfo) throws Exception {
        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendEvalInfo BEGIN");
        // Evaluation always streams, with no deadline.
        JCCartResultSet jcrs = new EarlyCdIdResultSet(evalInfo, Long.MAX_VALUE);
        if (logger.isDebugEnabled()) logger.debug("JFunctions.sendEvalInfo END");
        return jcrs;
    }


    /** Get the current time + timeout. Returns Long.MAX_VALUE if no timeout was set.
     * @param op_str
     * @return current time + timeout (milliseconds)
     */
    static long getTermTime(String op_str) {
        // Example: a maximum time of 5000 ms read at clock 1,000,000 gives 1,005,000, while a
        // limit of 0 gives Long.MAX_VALUE, which no clock value reaches.
        long startTime = System.currentTimeMillis();

        long timeLimit = OptUtil.extractMaxTime(op_str);

        if (timeLimit == 0) {               // zero means no timeout
            return Long.MAX_VALUE;
        } else {
            return startTime + timeLimit;
        }
    }

    public static String standardize(String structure, String param) throws Exception {
        String stdrConfig = null;
        String cleaningTemplate = null;
        String outFormat = null;

        // Only these four keys are accepted. The configuration comes from 'config', or failing
        // that from the first row of the 'sql' query, and the call fails when neither is given.
        // 'cleaningTemplate' is also SQL, and its first value is used.
        String[] allowedOptions = new String[] {"config", "sql", "cleaningTemplate", "outFormat"};

        CxOptions jcOptions = new CxOptions(allowedOptions, param);


        stdrConfig = jcOptions.getStringValue("config");
        if (stdrConfig == null) {
            String sql = jcOptions.getStringValue("sql");
            if (sql == null) {
                throw new IllegalArgumentException("Either the 'config' or the 'sql' option must be specified");
            }
            stdrConfig = getFirstStringResult(sql);
        }

        String sql = jcOptions.getStringValue("cleaningTemplate");
        if (sql != null) {
            cleaningTemplate = getFirstStringResult(sql);
        }

        outFormat = jcOptions.getStringValue("outFormat");

        // The standardisation itself runs on the Miscellanious server, with false passed as the
        // third argument.
        Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        return m.standardize(structure, stdrConfig, false, cleaningTemplate, outFormat);
    }

    public static String getFirstStringResult(String sql) throws Exception {
        // Only the first column of the first row is read, as bytes from a character or LOB column,
        // and decoded with the platform default charset. An empty result raises
        // IllegalArgumentException quoting the SQL, and extra rows are ignored.
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new IllegalArgumentException("Nothing was returned from '" + sql + "'");
            }
            return new String(readBytes(rs, 1));
        } finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }
    }

    public static String isJChemTable(String idxSchema, String idxName, String idxPartition,
                                         String tblSchema, String tblName) throws Exception
    {
        // Reports the answer as the string 'true' or 'false' for SQL callers, without the
        // master-table double check.
        return isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false) ? "true" : "false";
    }

    static boolean isJChemTable(String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, boolean doubleCheck) throws Exception {
        // A separate index table means a domain index over an ordinary table, so the answer is
        // false; when there is no index table name, the table counts as a JChem table.
        String idxTableQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
        if (idxTableQName != null) {
            return false;
        }

        // doubleCheck also requires a row named <INDEXQNAME>.JChemProperties, for example
        // S.IDX.JChemProperties, in the schema's master index table, and throws if that row is
        // absent.
        if (doubleCheck) {
            PreparedStatement ps = null;
            ResultSet rset = null;
            StringBuilder builder = new StringBuilder();
            JcMetaDataFunctions.getJspInstance();
            builder.append("SELECT prop_value FROM ").append(JcMetaDataFunctions.getJspInstance().getMasterIdxTableName(idxSchema)).append(" WHERE prop_name = ?");
            String stmt = builder.toString();
            try {
                String idxQName = JcMetaDataFunctions.getJspInstance().getIdxQName(idxSchema, idxName, idxPartition);
                ps = JavaStoredProcSession.instance().prepareStatement(stmt);
                ps.setString(1, idxQName.toUpperCase() + ".JChemProperties");
                rset = ps.executeQuery();
                if (!rset.next()) {
                    throw new Exception("There is no index defined on " + tblSchema + "." + tblName);
                }
                return true;
            } finally {
                JavaStoredProcSession.instance().close(rset, ps);
            }
        } else {
            return true;
        }
    }


    /** Return a query string that could be used with the QR interface
     * @param type formula or molweight
     * @param tblSchema
     * @param tblName
     * @param param a formula, or a "min/max/op" molweight string ("null" means no bound)
     * @param matchMode 0: != value, otherwise: == value
     */
    public static String getMolsByField(String type,
                                        String idxSchema, String idxName, String idxPartition,
                                        String tblSchema, String tblName,
                                        String param, int matchMode) throws Exception {
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);

        String field = (type.equals("formula")) ?
            "cd_formula" : "cd_molweight";
        String tmp;
        // Molecular-weight parameters are 'min/max/op', parsed with the server's NumberFormat,
        // where the text null leaves that bound open. 'null/150/8' gives ' <= 150.0', '50/null/4'
        // gives ' >= 50.0', '100/200/12' gives ' <= 200.0 AND cd_molweight >= 100.0', op 13 gives
        // ' = 100.0', and any other op gives strict bounds on both sides.
        if (field.equals("cd_molweight")) {
            NumberFormat nf = RmiDirectory.instance().getNumberFormat();
            StringTokenizer st_p = new StringTokenizer(param, "/");
            tmp = st_p.nextToken();
            double strt = tmp.equals("null") ? Double.NaN : nf.parse(tmp).doubleValue();
            tmp = st_p.nextToken();
            double stop = tmp.equals("null") ? Double.NaN : nf.parse(tmp).doubleValue();
            tmp = st_p.nextToken();
            int op = Integer.parseInt(tmp);
            if (new Double(strt).isNaN()) {
                tmp = (op == 8) ? " <= " + stop : " < " + stop;
            } else if (new Double(stop).isNaN()) {
                tmp = (op == 4) ? " >= " + strt : " > " + strt;
            } else {
                tmp = (op == 13) ? " = " + strt :
                    (op == 12) ? " <= " + stop + " AND " + field + " >= " + strt :
                    (op == 8) ? " <= " + stop + " AND " + field + " > " + strt :
                    (op == 4) ? " < " + stop + " AND " + field + " >= " + strt :
                    " < " + stop + " AND " + field + " > " + strt;
            }
        } else {
            // Escape quotes so the value stays a single SQL literal
            String quotedParam = param == null ? null : param.replace("'", "''");
            // matchMode only affects formulas: 0 selects rows with a different formula and any
            // other value rows with the same one, so C2H6O with matchMode 1 gives " = 'C2H6O'".
            if (matchMode == 0) {
                tmp = " != '" + quotedParam + "'";
            } else {
                tmp = " = '" + quotedParam + "'";
            }
        }

        // A JChem table is queried directly by ROWID; otherwise the rid column of the index table
        // is selected to point back to the base rows.
        if (isJChemTable) {
            return "Select ROWID from " + tblSchema + "." + tblName + " where " +
            field + tmp;
        } else {
            return "Select rid from " +
                JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition) +
                " where " + field + tmp;
        }
    }


    /** Calculate molecular property (non-fp property).
     */
    public static String calcMolProp(String query,
                                     String type, String rid,
                                     String idxSchema, String idxName, String idxPartition,
                                     String tblSchema, String tblName) throws Exception {
        DbSession dbSession = JavaStoredProcSession.instance();

        // With a row id, the stored value is read rather than calculated: cd_formula for type
        // 'molformula' and cd_molweight for anything else, taken from the base table by ROWID or
        // from the index table by rid.
        if (rid != null) {
            boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
            // Query field by rowid
            String molProp = "cd_molweight";
            String fromTable = tblSchema + "." + tblName;
            String keyName = "ROWID";

            if (type.equals("molformula")) {
                molProp = "cd_formula";
            }

            if (!isJChemTable) {
                fromTable = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition);
                keyName = "rid";
            }
            String retval = null;
            final StringBuffer stmt = new StringBuffer("SELECT ");
            stmt.append(molProp).append(" FROM ").append(fromTable);
            stmt.append(" WHERE ").append(keyName).append(" = ?");
            PreparedStatement ps = null;
            ResultSet rset = null;
            ps = JavaStoredProcSession.instance().prepareStatement(stmt.toString());
            try {
                ps.setString(1, rid);
                rset = ps.executeQuery();
                rset.next();
                // Weights are formatted with the same server NumberFormat that getMolsByField uses
                // to parse weight bounds.
                if (molProp.equals("cd_molweight")) {
                    retval = RmiDirectory.instance().getNumberFormat().format(rset.getDouble(1));
                } else {
                    retval = rset.getString(1);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("calcMolProp: molProp=" + molProp + ", retval=" + retval);
                }

                return retval;
            } finally {
                JavaStoredProcSession.instance().close(rset, ps);
                ps = null;
            }
        } else {
            // Get property from query
            String stdrConfig = JCartDefaultProperties.getInstance(dbSession).getStandardizerConfig();

            // Without a row id, the property is calculated remotely from the query structure,
            // using the standardizer configuration from the default properties.
            Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
            String retval = m.getMolProperty(query, stdrConfig, type);

            if (logger.isDebugEnabled()) {
                logger.debug("calcMolProp: retval=" + retval);
            }
            return retval;
        }
    }



    public static String calcMolPropFromRowid(String rid, String type,
            String idxSchema, String idxName, String idxPartition,
                                              String tblSchema, String tblName)  throws Exception {
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);

        // This path reads only the base table, so a non-JChem table returns null without running a
        // query.
        if (!isJChemTable) {
            return null;
        }
        final String stmt =
                  "SELECT " +
                  (type.equals("molformula") ?
                   "cd_formula" :
                   "cd_molweight") + " FROM " +
                   tblSchema + "." + tblName +
                   " WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            if (type.equals("cd_molweight")) {
                NumberFormat nf =
                    RmiDirectory.instance().
                    getNumberFormat();
                return nf.format(rset.getDouble(1));
            } else {
                return rset.getString(1);
            }
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }

    public static String molconvertFromRowid(
            String rid,
            String format,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName

    ) throws Exception {
        // Reads cd_structure of the row by ROWID, converts it remotely to the requested format
        // with a null input format, and decodes the bytes with the platform default charset; a
        // non-JChem table gives null.
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);

        if (!isJChemTable) {
            return null;
        }
        final String stmt =
                  "SELECT cd_structure FROM " +
                  tblSchema + "." + tblName +
				  " WHERE ROWID = ?";

        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            byte[] ba = readBytes(rset, "cd_structure");
        	return new String(molconvertToBytes(ba, null, format));
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }


    public static String molconvert(String query, String inputFormat, String format,
                String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception
    {

        // Row id and index arguments are not used here; the query text is converted directly.
        return new String(molconvertToBytes(query.getBytes(), inputFormat, format));
    }

    public static BLOB molconvertBFromRowid(String rid, String format,
            String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, BLOB tmp
            ) throws Exception
    {
        // Reads the row the same way as molconvertFromRowid, but writes the result into tmp, or
        // into a new temporary BLOB when tmp is null.
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);

        if (!isJChemTable) {
           return null;
        }

        final String stmt =
              "SELECT cd_structure FROM " +
              tblSchema + "." + tblName +
			  " WHERE ROWID = ?";

        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            rset.next();
            byte[] ba = readBytes(rset, "cd_structure");

            return molconvertb(new String(ba), null, format, null,
                null, null, null, null, null, tmp);
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }


    public static BLOB molconvertb(String query, String inputFormat, String options,
                String rid, String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName, BLOB blob)
            throws Exception {
        // A null blob is replaced by a new session-duration temporary BLOB; the converted bytes
        // are written through its binary output stream, which is closed in finally.
        if (blob ==  null) {
            blob = createTemporaryBlob();
        }
        OutputStream os = blob.getBinaryOutputStream();
        try {
            os.write(molconvertToBytes(query.getBytes(), inputFormat, options));
            return blob;
        } finally {
            os.close();
        }
    }

    public static BLOB createTemporaryBlob() throws Exception {
        // Temporary BLOB without caching that lasts until the database session ends unless it is
        // freed earlier.
        return BLOB.createTemporary(
            JavaStoredProcSession.instance().getConnection(), false, BLOB.DURATION_SESSION
        );
    }

    public static byte[] molconvertToBytes(byte[] query, String inputFormat, String options) throws Exception {
        // The single remote hop that each molconvert variant here goes through.
        Miscellanious m = (Miscellanious)RmiDirectory.instance().getServer("MiscellaniousServer");
        return m.molconvertb(query, inputFormat, options);
    }

    /**
     * Sends a user defined function to the server for evaluation
     * @param name name of the function
     * @param delim delimiter between parameters
     * @param params parameters
     * @return result of the function
     * @throws Exception
     */

    public static String sendUserFunc( String name, String delim, String params )
        throws Exception
    {
       // Forwards the name, delimiter and parameter string unchanged to the single call of the
       // UserDefFuncServer.
       UserDefFunc u = (UserDefFunc)
           RmiDirectory.instance().getServer("UserDefFuncServer");
       return u.single( name, delim, params );
    }


    public static ResultSet getRowids(long scannum, int nrows) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getRowids: scannum=" + scannum);
        }
        // Any failure, including an Error (rewrapped as an Exception that keeps only its message),
        // removes and cleans up the scan, so the scan number is not left pointing at a broken set.
        boolean hasError = false;
        try {
            return getScanResult(scannum).getRowids(nrows);
        } catch(Exception e) { // Other than client or Oracle level error
            hasError = true;
            throw e;
        } catch(Throwable throwable) {
            hasError = true;
            throw new Exception(throwable.getMessage());
        } finally {
            if (hasError) {
                closeScanResultSet(scannum);
            }
        }
    }

    public static int nrRemainingRowids(long scannum) throws Exception {
        Throwable error = null;
        // An unknown scan number reports 0 rows. When an early-results set reports 0, it is
        // cleaned up here but stays in the map until closeScanResultSet removes it.
        JCCartResultSet jcrs = getScanResult(scannum);
        try {
            if (jcrs == null) {
                return 0;
            } else {
                int nr = jcrs.getNrRemainingRowids();
                if (nr == 0 && jcrs instanceof EarlyCdIdResultSet) {
                    // Clean up the exhausted result set
                    EarlyCdIdResultSet ers = (EarlyCdIdResultSet)jcrs;
                    ers.cleanup();
                }
                return nr;
            }
        } catch(NoSuchObjectException nsoe) { // NoSuchObjectException from the RMI server tier
            error = nsoe;
            throw new NoSuchObjectException("Results are no more available due to idle timeout");
        } catch(Exception e) { // Other than client or Oracle level error
            throw e;
        } catch(Throwable throwable) { // Unexpected error
            throw new Exception(throwable.getMessage());
        } finally {
            if (error != null) {
                closeScanResultSet(scannum, !(error instanceof NoSuchObjectException));
            }
        }
    }


    public static void addScanResult(long scannum, JCCartResultSet resultSet) {
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.addScanResult: scannum=" + scannum);
        }
        // A repeated scan number replaces the earlier result set without cleaning it up.
        scanResultMap.put(new Long(scannum), resultSet);
    }

    public static JCCartResultSet getScanResult(long scannum) {
        if (logger.isDebugEnabled()) {
            logger.debug("JFunctions.getScanResult: scannum=" + scannum);
        }
        // Returns null for an unknown or already closed scan number.
        return (JCCartResultSet)scanResultMap.get(new Long(scannum));
    }

    public static void closeScanResultSet(long scannum) throws Exception {
        // The public close always calls cleanup after removing the entry.
        closeScanResultSet(scannum, true);
    }


    /**
     * Removes and closes a scanResult.
     */
    private static void closeScanResultSet(long scannum, boolean dispose) throws Exception {
        // The entry is removed before cleanup, so the scan number is freed even if cleanup throws;
        // a missing entry is only logged.
        JCCartResultSet jcResultSet = (JCCartResultSet)scanResultMap.remove(new Long(scannum));
        if (logger.isDebugEnabled()) {
            String s = null;
            if (jcResultSet != null) {
                s = "[" + jcResultSet.getClass().getName() + "]" + jcResultSet;
            }
            logger.debug("JFunctions.closeScanResult: scannum=" + scannum + ", jcResultSet=" + s);
        }
        if (jcResultSet != null && dispose) {
            jcResultSet.cleanup();
        }
    }

    static String getOldVsn(String idxSchema, String idxName,  String idxPartition) throws Exception {
        PreparedStatement ps = null;
        ResultSet rset = null;
        String regCode = null;
        StringBuilder builder = new StringBuilder();
        JcMetaDataFunctions.getJspInstance();
        // Reads the 'registration.code.cartridge' row from the index's property table. Any
        // failure, including a missing row (next() returns false, so getString throws), yields
        // null, and finally still closes the statement.
        String jcPropTableName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(
                    idxSchema, idxName, idxPartition);

        String stmt = builder.append("SELECT prop_value FROM ").append(jcPropTableName)
            .append(" WHERE prop_name = ?").toString();
        ps = JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, "registration.code.cartridge");
            rset = ps.executeQuery();
            rset.next();
            regCode = rset.getString(1);
        } catch (Exception ex) {
            /* If the select fails, there is no registration code */
            return null;
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
            ps = null;
        }
        return regCode;
    }


    public static void putTime() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Prints H.M.S:ms from the 12-hour HOUR field without zero padding, so 3:04:05.006 pm
        // prints 3.4.5:6.
        System.err.println(cal.get(cal.HOUR) + "." + cal.get(cal.MINUTE) + "." + cal.get(cal.SECOND) + ":" + cal.get(cal.MILLISECOND));
    }

    public static String getTime() {
        // Same text as putTime, in the format that getTimeDiff parses.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return new String(cal.get(cal.HOUR) + "." + cal.get(cal.MINUTE) + "." + cal.get(cal.SECOND) + ":" + cal.get(cal.MILLISECOND));
    }

    public static long getTimeDiff(String time_b) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Parses 'H.M.S:ms' from getTime and subtracts it from the current time in milliseconds;
        // for example, '10.5.3:250' is 36,303,250 ms into the 12-hour cycle. The result is
        // negative if the hour field wrapped between the two readings.
        StringTokenizer st = new StringTokenizer(time_b, ".");
        int hour_b = new Integer(st.nextToken()).intValue();
        int min_b = new Integer(st.nextToken()).intValue();
        StringTokenizer st_ = new StringTokenizer(st.nextToken(), ":");
        int sec_b = new Integer(st_.nextToken()).intValue();
        int millsec_b = new Integer(st_.nextToken()).intValue();
        int hour = cal.get(cal.HOUR);
        int min = cal.get(cal.MINUTE);
        int sec = cal.get(cal.SECOND);
        int millsec = cal.get(cal.MILLISECOND);
        return (long)(3600000*hour + 60000*min + 1000*sec + millsec) - (long)(3600000*hour_b + 60000*min_b + 1000*sec_b + millsec_b);
    }

    public static void incrementUpdateCounter(String qualifTblName,
                                              String jcptName, boolean isJChemTable)
                throws SQLException {
        // For qualifTblName 'S.T' on a non-JChem table, this runs UPDATE jcptName SET prop_value =
        // S.T_USQ.nextval WHERE prop_name = 'idxtable.S.T.updateCounter'; a JChem table uses the
        // prefix 'table.' instead.
        String incUpdateSequence = qualifTblName + "_USQ.nextval";
        final String stmt =
            "UPDATE " + jcptName +
            " SET prop_value = " + incUpdateSequence +
            " WHERE prop_name = ?";
        String prefix = "idxtable.";
        if (isJChemTable) {
            prefix = "table.";
        }
        PreparedStatement ps =
            JavaStoredProcSession.instance().prepareStatement(stmt);
        try {
            ps.setString(1, prefix + qualifTblName.toUpperCase() + ".updateCounter");
            ps.execute();
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
    }

    public static void purgeConnectionCache() throws Exception {
        RmiTunnel t = (RmiTunnel)RmiDirectory.instance().getServer("Tunnel");
        String realUser = JavaStoredProcSession.instance().getRealUser();
        String cartOwner = JavaStoredProcSession.instance().getCartOwnerSchema();
        // As in getTaskInfos, the cartridge owner passes a null selector and any other user passes
        // their own name.
        String userSelector = realUser.equals(cartOwner) ? null : realUser;
        t.purgeConnectionCache(userSelector);
    }


    public static void checkMemory(String checkPoint) {
        // Requests a garbage collection before reading the memory totals that are printed.
        Runtime.getRuntime().gc();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.err.println("At '" + checkPoint + "': totalMemory=" + totalMemory + ", freeMemory=" + freeMemory);
    }

    public static void trace(String msg) throws SQLException {
        // Each stderr line has the form '<timestamp> [sessionId, realUser, impersonatedUser]: msg'
        // and is flushed at once.
        DbSession session = DbSessionBase.getCurrent();
        StringBuffer sb = new StringBuffer("");
        sb.append(sdf.format(new Date())).append(" [");
        sb.append(session.getId()).append(", ");
        sb.append(session.getRealUser()).append(", ");
        sb.append(session.getImpersonatedUser()).append("]: ").append(msg);
        System.err.println(sb.toString());
        System.err.flush();
    }

    /**
     * Returns true if there is an active profiling.
     */

    public static boolean isProfiling() {
        return profileId != null;
    }

    /**
     * Starts a new profile set with one timestamp; does nothing when profiling is off.
     */
    public static void newProfilePointSet() {
        if (profileId == null) {
            return;
        }
        StringBuffer b = new StringBuffer();
        profileList.add(b);
        newProfilePoint();
    }

    public static void newProfilePoint() {
        if (profileId == null) {
            return;
        }
        // Appends the current time in milliseconds to the newest set.
        addProfileChunk(String.valueOf(System.currentTimeMillis()));
    }

    public static void addProfileChunk(String chunk) {
        if (profileId == null) {
            return;
        }
        // Chunks within a set are separated by ';', so two points give '1000;1500'. At least one
        // set must exist: with an empty profileList, get(-1) throws IndexOutOfBoundsException.
        int lastIdx = profileList.size() - 1;
        StringBuffer b = (StringBuffer)profileList.get(lastIdx);
        if (b.length() > 0) {
            b.append(";");
        }
        b.append(chunk);
    }

    public static void startProfiling() throws Exception {
        String servletName = "profiler";
        // Only one run can be active at a time; a second start throws until stopProfiling clears
        // profileId.
        if (profileId != null) {
            throw new IllegalStateException("Profiling has already been started");
        }
        JCartProfiler pref = (JCartProfiler)RmiDirectory.instance().getServer("Profiler");
        long pid = pref.startProfiling(JavaStoredProcSession.instance().getUserInfo());
        profileId = new Long(pid);
    }

    public static BLOB stopProfiling(String options) throws Exception {
        if (profileId ==  null) { // no profiling active
            return null;
        }

        // Payload layout, all ASCII: the options, '{STOPPROFILE_OPTIONS_END}', then each set
        // followed by '{END_PROFILE_SET}'. Options 'x' and one set '1000;1500' give
        // 'x{STOPPROFILE_OPTIONS_END}1000;1500{END_PROFILE_SET}'; null options are written as the
        // text null.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        String head = options + "{STOPPROFILE_OPTIONS_END}";
        bout.write(head.getBytes("ASCII"));
        for (int ix = 0; ix < profileList.size(); ++ix) {
            StringBuffer profileSet = (StringBuffer)profileList.get(ix);
            bout.write(profileSet.toString().getBytes("ASCII"));
            bout.write("{END_PROFILE_SET}".getBytes("ASCII"));
        }
        // Local sets are cleared before the server call, and profileId is reset only after that
        // call returns, so a failing stop leaves profiling marked active with an empty set list.
        profileList.clear();
        JCartProfiler pref = (JCartProfiler)RmiDirectory.instance().getServer("Profiler");
        byte[] ba = pref.stopProfiling(profileId, bout.toByteArray());
        profileId = null;
        if (ba == null) {
            // the server returned no profile chart
            return null;
        } else {
            // A non-null chart is copied into a new session-duration temporary BLOB.
            BLOB blob = BLOB.createTemporary(JavaStoredProcSession.instance().getConnection(), false, BLOB.DURATION_SESSION);
            OutputStream os = blob.getBinaryOutputStream();
            try {
                os.write(ba);
                return blob;
            } finally {
                os.close();
            }
        }
    }

    /**
     * Returns the part of the name after the last dot.
     * @param objName
     * @return base name
     */

    public static String oracleObjectBaseName(String objName) {
        // 'S.T' gives 'T', and a name without dots is returned unchanged.
        int idx = objName.lastIndexOf('.');
        if (idx != -1) {
            return objName.substring(idx + 1);
        } else {
            return objName;
        }
    }

    public static boolean isSpace(byte[] barr) throws UnsupportedEncodingException {
        // True only for a one-byte array whose byte decodes as a space.
        return barr.length == 1 && JFunctions.decodeDbString(barr).equals(" ");
    }

    /**
     * Encode a String to its US-ASCII DB representation.
     * @param s String to be coded.
     * @return Coded byte sequence. Null if s is null.
     */
    public static byte[] encodeDbString(String s) throws UnsupportedEncodingException {
        if (s == null) {
            return null;
        }
        // Characters outside US-ASCII become the charset's replacement byte instead of raising an
        // error.
        return s.getBytes("US-ASCII");
    }

    public static String decodeDbString(byte[] barr) throws UnsupportedEncodingException {
        if (barr == null) {
            return null;
        }
        // Bytes above 127 decode to the Unicode replacement character.
        return new String(barr, "US-ASCII");
    }

    /**
     * Works with both character and binary fields
     * @param rs Resultset to be read.
     * @param idx Index of field to be read.
     * @throws java.sql.SQLException
     * @return Data
     */
    public static byte[] readBytes(ResultSet rs, int idx)
        throws java.sql.SQLException
    {
        // Index form: idx must be 1 or higher, because readBytesOrString switches to the name path
        // for 0 or less.
        return readBytes(rs, idx, null);
    }

    public static byte[] readBytes(ResultSet rs, String columnName)
        throws java.sql.SQLException
    {
        // Name form: index 0 makes readBytesOrString look the column up by name.
        return readBytes(rs, 0, columnName);
    }


    private static byte[] readBytes(ResultSet rs, int idx, String columnName)
        throws java.sql.SQLException
    {
        byte[] bytes = null;
        // A String value, such as one from a CLOB or character column, is re-encoded as US-ASCII;
        // a binary value is returned as read, and SQL NULL gives null.
        Object result = JFunctions.readBytesOrString(rs, idx, columnName);
        if (result == null) {
            return null;
        }
        if (result instanceof String) {
            try {
                bytes = encodeDbString((String)result);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            bytes = (byte[])result;
        }
        return bytes;

    }

    public static String readString(ResultSet rs, int idx) throws SQLException {
        // Indexes below 1 are rejected here, because readBytesOrString would otherwise take the
        // name path with a null name. Binary values are decoded as ASCII.
        if (idx < 1) {
            throw new IllegalArgumentException(
                "Column index must be 1 or higher (\"" + idx + "\")"
            );
        }

        Object result = JFunctions.readBytesOrString(rs, idx, null);
        if (result == null) {
            return null;
        }
        if (result instanceof String) {
            return (String)result;
        } else {
            try {
                return new String((byte[])result, "ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static Object readBytesOrString(ResultSet rs, int idx, String columnName)
        throws java.sql.SQLException
    {
        Object o = null;
        // idx > 0 selects the column by position, otherwise by columnName. BLOBs are read whole
        // into a byte array and CLOBs into a String, both from position 1 and limited to int
        // length; byte[] and String pass through, and any other type, such as a NUMBER, raises
        // SQLException naming the column.
        if (idx > 0) {
            o = rs.getObject(idx);
        } else {
            o = rs.getObject(columnName);
        }

        if (o == null) {
            return null;
        }
        if (o instanceof Blob) {
            Blob blob = (Blob)o;
            return blob.getBytes(1, (int)blob.length());
        } else if (o instanceof Clob) {
            Clob clob = (Clob)o;
            return clob.getSubString(1, (int)clob.length());
        } else if (o instanceof byte[]) {
            return o;
        } else if (o instanceof String) {
            return o;
        } else {
            String fName = null;
            if (idx > 0) {
                fName = rs.getMetaData().getColumnName(idx);
            } else {
                fName = columnName;
            }
            throw new SQLException("Cannot handle type in field \"" + fName + "\": " +
                o.getClass().getName());
        }
    }

    /**
     * Returns count of Integer's needed to store the given count of bits
     * @param bitCount
     * @return ceil(bitCount / 32)
     */
    public static int translateBitCountToIntCount(int bitCount) {
        // Rounds up: 64 bits need 2 ints, 65 need 3, and 0 needs 0.
        return (bitCount%32) == 0 ? bitCount/32 : bitCount/32 + 1 ;
    }

    /** Read @position-th integer from the given binary fingerprint
     * @param fingerprint fingerprint (bit vector)
     * @param position position of the required integer (0 means the first)
     * @return value of fingerprint starting at @position*4-th byte
     */
    public static int getFingerprintInInt(byte[] fingerprint,int position) {
        // Big-endian: the byte at position*4 is the most significant. The lower three bytes are
        // made unsigned by adding 256, while the top byte keeps its sign, giving a
        // two's-complement int. Bytes 00 00 01 FF at position 0 give 255 + 1*256 = 511, and FF FF
        // FF FF give 255 + 65280 + 16711680 - 16777216 = -1.
        int part = 0;
        int multiplier = 1;
        for(int j = 3; j >= 0; j--) {
            byte fpByte = fingerprint[position*4 + j];
            int unsignedByte = (fpByte < 0 && j > 0) ? fpByte + 256 : fpByte;
            part += unsignedByte*multiplier;
            multiplier *= 256;
        }
        return part;
    }


    public static void main(String[] args) throws Exception {
    }

    public static boolean isEmptyMol(String str) {
    	// The literal text 'null' also counts as empty, alongside null and ''.
    	return str == null || str.length() == 0 ||
    		str.equals("null");
    }

    public static boolean isEmptyMol(byte[] str) throws Exception {
    	// Byte form: only null or zero length count as empty, so unlike the String form the bytes
    	// of 'null' are not empty.
    	return str == null || str.length == 0;
    }

    public static JCCartResultSet sendSearchInfo(SearchInfo searchInfo) throws Exception {
        // Runs without a deadline, using Long.MAX_VALUE as the term time.
        return sendSearchInfo(searchInfo, Long.MAX_VALUE);
    }


    public static String getStringResult(Connection connection, String sql) throws SQLException {
        String retval = null;
        // Exactly one row is required; no rows or more than one raise IllegalArgumentException
        // quoting the SQL. Binary values are decoded with the platform default charset.
        PreparedStatement pstmt = connection.prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new IllegalArgumentException("SQL return no result: " + sql);
            }

            Object obj = JFunctions.readBytesOrString(rs, 1, null);
            if (obj instanceof String) {
                retval = (String)obj;
            } else {
                retval = new String((byte[])obj);
            }

            if (rs.next()) {
                throw new IllegalArgumentException("SQL returns more than one result: " + sql);
            }

            return retval;
        } finally {
            pstmt.close();
        }
    }


    public static String toString(int[] array) {
        // {1, 2, 3} gives '1,2,3', an empty array gives '', and null gives the text 'null'.
        if (array == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int ix = 0; ix < array.length; ++ix) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(array[ix]);
        }
        return sb.toString();
    }

    public static String toString(String[] array) {
        return InteropUtil.flattenStringArray(array);
    }


}
