package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.params.ParamProperties;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for installation.
 */
public class InstallUtil {
    private static final Logger logger = Logger.getLogger(InstallUtil.class.getName());
    
    public InstallUtil() {
    }

    /**
     * Loads specified PL/SQL script into specified user's schema.
     * This is achieved by calling $ORACLE_HOME/bin/sqlplus utility from the host machine
     * where this program is running. Thus, the program assumes that $ORACLE_HOME/bin/sqlplus is executable.
     * @param oracleHome appropriate $ORACLE_HOME
     * @param tnsName Oracle TNS Name (may be resolved via network, environment variables, etc...) of the instance
     * @param username to whose schema the PL/SQL script should be loaded
     * @param password of username
     * @param file full name (including path) of a PL/SQL script
     * @throws IOException if routine can't access $ORACLE_HOME/bin/sqlplus
     * @throws InterruptedException
     */
    public static void loadPlSql(String oracleHome, String tnsName, String username,
                          String password, String file) throws IOException, InterruptedException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Loading PL/SQL script " + file + " into " + username + "'s schema...");
        }
        String[] arguments = new String[] {
        oracleHome + File.separator + "bin" + File.separator + "sqlplus",
        "-L",
        username + "/" + password + "@" + tnsName,
        "@" + file
        };
        RuntimeUtils.exec(arguments, password);
    }

    public static void createUser(Schema dbaSchema, Schema targetSchema)
            throws SQLException {
        String sql = "create user " +
                     targetSchema.getUsername() +
                     " identified by " +
                     targetSchema.getPassword();
        try {
            dbaSchema.executeSql(sql);
        } catch (SQLException sqlException) {
            if (sqlException.getErrorCode() != 1920) {
                throw sqlException;
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Schema " + targetSchema.getUsername() + " already exists?");
                }
            }
        }
        sql = "grant connect to " + targetSchema.getUsername();
        dbaSchema.executeSql(sql);
        sql = "grant resource to " + targetSchema.getUsername();
        dbaSchema.executeSql(sql);
        sql = "grant create type to " + targetSchema.getUsername();
        dbaSchema.executeSql(sql);
        sql = "grant create operator to " + targetSchema.getUsername();
        dbaSchema.executeSql(sql);
        sql = "grant create indextype to " + targetSchema.getUsername();
        dbaSchema.executeSql(sql);
    }

    /**
     * Drops a user 
     * @param dbaSchema connection with DBA role
     * @param targetSchema user to be dropped
     * @throws SQLException
     */
    public static void dropUser(Schema dbaSchema, Schema targetSchema) throws SQLException {
        //1. disconnect targetSchema, if connected
        targetSchema.disconnect();
        //2. drop user
        String sql = "drop user " + targetSchema.getUsername() + " cascade";
        dbaSchema.executeSql(sql);
    }

    public static final String RUNNING_JCSRV_NONE = null;
    public static final String RUNNING_JCSRV_CURRENT = "";
    public static final String RUNNING_JCSRV_UNKNOWN_SERVICE = new String("Unknown service");
    static final String JCART_SQL_FILE_NAME = "jchem_cart.sql";

    /**
     * Checks if there is an RMI server listening on the specified server URL <br>
     * serviced with current jchem.jar version,
     * a version mismatch service on the JChem Server or
     * some other service on the designated listening port. 
     *
     * @param rmiSrvUrl URL of the JChem Server to check
     * @return <code>null</code> - no service is listening on the specified URL
     *         <br>
     *         <code>""</code> - a service compatible with current jchem.jar version is listening on the specified URL
     *         <br>
     *         <code>RUNNING_JCSRV_UNKNOWN_SERVICE</code> - some other service is listening on the specified URL
     *         <br>
     *         anything else - a message from the JChem Server indicating there is version mismatch
     *
     * @throws Exception
     *
     */
    public static String checkJChemServer(final String rmiSrvUrl) throws Exception {
        String retVal = null;
        Directory rmiDir = null;
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Checking JChem Server at " + rmiSrvUrl + "...");
            }
            rmiDir = new RmiDirectory(new RmiServerDesc(rmiSrvUrl)).
                    locateBypassCache(); // just to see if there's a compatible Directory on rmiSrvUrl
            retVal = RUNNING_JCSRV_CURRENT; // success; seems OK
        }
        catch (VersionMismatchException vme) { // VersionMismatchException
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", vme);
            }
            retVal = vme.getMessage();
        }
        catch (java.net.ConnectException ce) { // nothing listening
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", ce);
            }
            retVal = RUNNING_JCSRV_NONE;
        }
        catch (java.rmi.ConnectException ce) { // nothing listening, could be a pre RmiRegistry Directory
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", ce);
            }
            if (ce.getCause() instanceof java.net.ConnectException) {
                retVal = RUNNING_JCSRV_NONE;
            }
            return checkPreRmiRegistryDirectory(new RmiServerDesc(rmiSrvUrl));
        }
        catch (ConnectIOException cioe) { // nothing listening, could be a pre RmiRegistry Directory
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", cioe);
            }
            return checkPreRmiRegistryDirectory(new RmiServerDesc(rmiSrvUrl));
        }
        catch (EOFException eofe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", eofe);
            }
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        }
        catch (Exception exception) {
            String emsg = exception.getMessage();
            emsg = hackVersionMismatchMessage(emsg);
            if (emsg.indexOf("JChem version mismatch") == -1) { // issue message hack
                throw exception;
            }
            retVal = emsg;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning: " + retVal);
        }
        return retVal;
    }

    /**
     * Checks for a pre-RmiRegistry Directory by locating it via a plain socket.
     * @param rmiServerDesc server to check
     * @return same kind of result as {@link #checkJChemServer(String)}
     * @throws Exception
     */
    private static String checkPreRmiRegistryDirectory(RmiServerDesc rmiServerDesc) throws Exception {
        String retVal = null;
        try { // locating using OIS fallback method
            RmiDirectory.locateViaSocket(rmiServerDesc, 10000);
            throw new RuntimeException("Pre-RmiRegistry Directory found with same version!");
        } catch (VersionMismatchException vme) { // VersionMismatchException
            retVal = vme.getMessage();
        } catch (ConnectException ce) { // nothing listening
            retVal = RUNNING_JCSRV_NONE;
        } catch (SocketTimeoutException ste) { // something listening but not Directory?
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        }
        catch (StreamCorruptedException sce) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        }
        catch (EOFException eofe) {
            retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
        }
        catch (Exception exception) {
            String emsg = exception.getMessage();
            emsg = hackVersionMismatchMessage(emsg);
            if (emsg.indexOf("JChem version mismatch") == -1) { // issue message hack
                throw exception;
            }
            retVal = emsg;
        }
        return retVal;
    }

    /**
     * Version mismatch messages may contain "in Oracle" or
     * "RMI" instead of the expected wording.
     * This method hacks differences in messages for comparison.
     * @param emsg original message
     * @return normalized message
     */
    private static String hackVersionMismatchMessage(String emsg) {
        // issue message hack
        return emsg.replaceFirst("in Oracle", "required").replace("RMI", "JChem");
    }

    /**
     * Loads a jar file into Oracle.
     * This is achieved by calling $ORACLE_HOME/bin/loadjava utility from the host machine
     * where this program is running. Thus, the program assumes that $ORACLE_HOME/bin/loadjava is executable.
     * @param oracleHome appropriate $ORACLE_HOME
     * @param jarfile jar file to load
     * @param schema to whose schema the jar file should be loaded
     * @throws IOException if routine can't access $ORACLE_HOME/bin/loadjava
     * @throws InterruptedException
     */
    static void loadJarFileIntoOracle(String oracleHome, String jarfile,
                               Schema schema) throws IOException, InterruptedException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Loading jar file " + jarfile + " into " + schema.getUsername() + "'s schema...");
        }
        String[] arguments = new String[] {
          oracleHome + File.separator + "bin" + File.separator + "loadjava",
          "-thin",
          "-user", schema.getUsername() + "/" + schema.getPassword() + "@" +
              schema.getHostname() + ":" +  schema.getPort() + ":" + schema.getDbinstance(),
          jarfile
        };
        RuntimeUtils.exec(arguments);
    }

    /**
     * Grant <code>targetUser</code> privileges to be an owner of jchem_cart database,
     * using <code>dbaSchema</code>, which is connected with DBA privileges.
     * @param dbaSchema <code>Schema</code> connected with DBA or SYSDBA privileges.
     * @param targetUser username
     * @throws SQLException
     */
    public static void grantJCartOwnerPrivileges(Schema dbaSchema, Schema targetUser) throws SQLException {
        String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
        for (int ix=0; ix<privs.length; ix++) {
            String priv = privs[ix];
            dbaSchema.executeSql("grant " + priv + " to " + trimSYSLogin(targetUser.getUsername()));
        }
    }

    /** Returns statements used in grantJavaPermissions
     * for the time the DBA user is needed. */
    public static String[] getJavaPermGrantStmts(String targetUser,
                                                 String jchemServerHost,
                                                 String jchemServerPort,
                                                 int[] databaseVersion) {
        boolean oraver_10gR1 = false;
        if (databaseVersion != null) {
            oraver_10gR1 = (databaseVersion[0] == 10 && databaseVersion[1] == 1);
        }
        String[] stmts = null;
        if (oraver_10gR1) {
            stmts = new String[3];
        } else {
            stmts = new String[1];
        }
        targetUser = trimSYSLogin(targetUser);
        int stmtIndex = 0;
        // socket permission only to the host:port of the JChem Server
        String socketPerm = "call dbms_java.grant_permission('"
                + targetUser
                + "', 'SYS:java.net.SocketPermission', '" + jchemServerHost
                + ":" + jchemServerPort + "', 'resolve,connect')";
        stmts[stmtIndex++] = socketPerm;
        if (oraver_10gR1) {
            // Oracle 10gR1 additionally gets these permissions
            String p1 = "call dbms_java.grant_permission('"
                + targetUser
                + "', 'SYS:java.lang.RuntimePermission', "
                + "'shutdownHooks', '')";
            String p2 = "call dbms_java.grant_permission('"
                + targetUser
                + "', 'SYS:java.util.logging.LoggingPermission', "
                + "'control', '')";
            stmts[stmtIndex++] = p1;
            stmts[stmtIndex++] = p2;
        }

        return stmts;
    }

    /**
     * Grants the Java permissions returned by getJavaPermGrantStmts, e.g.
     * <pre>
     *   call dbms_java.grant_permission('TEST_ADM10G',
     *                                   'SYS:java.net.SocketPermission',
     *                                   'dbhost.example:1024',
     *                                   'resolve,connect')
     * </pre>
     * @param dbaSchema connection with DBA role
     * @param targetUser target user who needs these grants
     * @param jchemServerHost host of the JChem Server
     * @param jchemServerPort port of the JChem Server
     * @param databaseVersion version of the database, may be null
     * @throws SQLException
     */
    public static void grantJavaPermissions(Schema dbaSchema,
                                            String targetUser,
                                            String jchemServerHost,
                                            String jchemServerPort,
                                            int[] databaseVersion) throws SQLException {
        String[] stmts = getJavaPermGrantStmts(targetUser.toUpperCase(),
                jchemServerHost, jchemServerPort, databaseVersion);
        for (int i=0; i<stmts.length; i++) {
            String javaPerm = stmts[i];
            dbaSchema.executeSql(javaPerm);
        }
    }

    /**
     * Returns true if <code>address</code> is local.
     * To perform the check connect to self on the given <code>address</code>.
     * @param address address to check
     * @return true if the connection to self succeeded
     * @throws IOException 
     */
    public static boolean isLocalAddress(String address) throws IOException {
        Random r = new Random(System.currentTimeMillis());
        Long l = r.nextLong();
        String uniqueId = String.valueOf(l);
        final boolean[] barr = new boolean[1];
        barr[0] = false;

        //Wait for sometime for the result
        final ServerSocket ss = new ServerSocket(0);
        Thread timer = new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                    }
                } finally {
                    try {
                        ss.close();
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                        }
                    }
                }
            }
        };
        //Start helping worker threads
        final CountDownLatch startSignal = new CountDownLatch(1);
        final int port = ss.getLocalPort();
        Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        startSignal.countDown();
                        Socket s = ss.accept();
                        barr[0] = true;
                        s.close();
                    } catch (UnknownHostException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                        }
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
                        }
                    } catch (Throwable throwable) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe(throwable.getMessage() + "\n" + LogUtil.stackTrace(throwable));
                        }
                    }
                }
            };
        t.start();
        timer.start();

        try {
            startSignal.await();
            Socket s = new Socket(address, port);
            try {
                InputStream is = s.getInputStream();
                int count = is.read();
                if (count != -1) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Reading from test socket " +
                                "returned " + count + ", whereas -1 was expected.");
                    }
                }
            } finally {
                s.close();
            }
        } catch (ConnectException ce) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(ce.getMessage() + "\n" + LogUtil.stackTrace(ce));
            }
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(throwable.getMessage() + "\n" + LogUtil.stackTrace(throwable));
            }
        }

        timer.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
            }
        }
        try {
            timer.join();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(e.getMessage() + "\n" + LogUtil.stackTrace(e));
            }
        }
        return barr[0];
    }

    public static Schema createSchema(InstallParameters ip, ParamProperties login, ParamProperties password, boolean isDBA) {
        return new Schema(ip.oracleHost.getUserInput(),
                  Integer.parseInt(ip.oracleListenerPort.getUserInput()),
                  ip.oracleInstanceName.getUserInput(),
                  login.getUserInput(),
                  password.getUserInput(),
                  ip.jcartOwnerLogin.getUserInput(),
                  isDBA);
    }

    public static void checkPrivileges(Schema s, String[] privileges) throws SQLException {
        Set<String> notFound = new HashSet<String>();
        Set<String> userPrivileges = getPrivilegesByView(s, "user_sys_privs");
        userPrivileges.addAll(getPrivilegesByView(s, "role_sys_privs"));
        for (int i=0; i<privileges.length; i++) {
            String priv = privileges[i].toUpperCase();
            if (!userPrivileges.contains(priv)) {
                notFound.add(priv);
            }
        }
        if (notFound.size() > 0) {
            throw new IllegalArgumentException(
                s.getUsername().toUpperCase() +
                " doesn't have the following required privilege(s): " + notFound);
        }
    }

    private static Set<String> getPrivilegesByView(Schema s, String privilegView) throws SQLException {
        Set<String> privset = new HashSet<String>();
        String sql = "select privilege from " + privilegView;
        Connection conn = s.getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                privset.add(rs.getString(1));
            }
        } finally {
            pstmt.close();
        }
        return privset;
    }

    public static void checkJavaPrivilege(Schema s, String typeName, String name, String action) throws SQLException {
        String sql = "select count(*) from user_java_policy where kind = 'GRANT' and " +
                     "type_name = ? and name like ? and action = ? and enabled = 'ENABLED'";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql=" + sql);
        }
        PreparedStatement stmt = s.getConnection().prepareStatement(sql);
        try {
            stmt.setString(1, typeName);
            stmt.setString(2, name + "%");
            stmt.setString(3, action);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            if (rs.getInt(1) < 1) {
                throw new IllegalArgumentException(s.getUsername() + " doesn't have " +
                        typeName + " for " + name + " to " + action);
            }
        } finally {
            stmt.close();
        }
    }

    public static boolean userExists(InstallParameters ip, ParamProperties login) throws SQLException {
        boolean userExists = false;
        Schema dbaSchema = createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
        dbaSchema.connect();
        try {
            String sql = "select count(*) from dba_users where username = ?";
            PreparedStatement stmt = dbaSchema.getConnection().prepareStatement(sql);
            stmt.setString(1, login.getUserInput().toUpperCase());
            ResultSet rs = stmt.executeQuery();
            rs.next();
            userExists = (rs.getInt(1) > 0);
        } finally {
            dbaSchema.disconnect();
        }
        return userExists;
    }

    /**
     * Substitutes "SYS" for a "sys as sysdba" login.
     * @param username login to check
     */
    private static String trimSYSLogin(String username) {
        //compare case-insensitively, ignoring surrounding whitespace
        if (username.toUpperCase().trim().equals("SYS AS SYSDBA")) {
            return "SYS";
        }
        return username;
    }

    public static void main(String[] args) {
        try {
            String string = checkJChemServer("localhost:25");
            System.out.println("'" + string + "'");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
