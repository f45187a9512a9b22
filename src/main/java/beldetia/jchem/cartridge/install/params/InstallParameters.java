/*
 * Holds the answers an installer collects for the cartridge (database host, port, instance,
 * logins, server host and port, service names), checks them against the database and the local
 * Oracle client, and writes them back out as a properties file. Each parameter is a
 * ParamProperties public field that keeps a name, a default value and the user's input;
 * copyParamsFrom, loadUiFromFiles and persistentParameters find these fields by reflection and
 * match them by name. Defaults come from the upgrade.properties resource at construction and from
 * the database in adjustRmiUrlFromDb, user input comes from loadUiFromFiles, and store writes user
 * input in preference to defaults. The check methods open their own connections from the host,
 * port and instance inputs, so those must be set before any of them runs.
 */
package beldetia.jchem.cartridge.install.params;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.install.ConnectUtil;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.util.RuntimeUtils;
import beldetia.util.concurrent.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for Jchem Cartridge installation parameters.
 */
public class InstallParameters{
    public static final Logger logger = Logger.getLogger(InstallParameters.class.getName());

	/**
	 * Name/value pairs written by store as "sysprop.<name>=<value>" entries after the parameters;
	 * each value here is 60000000.
	 */
	String [][] DEFAULT_SYSPROPS = new String[][]{
		{"java.rmi.dgc.leaseValue", "60000000"},
			
		// timeout before a socket is closed during an RMI call
		{"sun.rmi.transport.connectionTimeout", "60000000"},
		// The time interval between garbage collection jobs on the server side
		{"sun.rmi.dgc.server.gcInterval", "60000000"},
		// The timeout value waiting for a distributed garbage
		// collection JVM acceptance message from the server
		{"sun.rmi.dgc.ackTimeout", "60000000"}};

	/**
	 * Option/value pairs written by store as "xx.opt.<option>" entries; a null value is written as
	 * an empty string.
	 */
	String [][] DEFAULT_XX_OPTIONS = new String[][]{
		{"-OmitStackTraceInFastThrow", null},
	};

	
    /**
     * Used both by checkJCartOwnerPrivileges to verify the owner schema and by
     * getRequiredJCartOwnerPrivileges to list the GRANT statements a DBA must run.
     */
    public static final String []JCHEM_OWNER_PRIVILEGES = {
        "create session", "create table", "create sequence", "create procedure",
        "create trigger", "create type", "create operator", "create indextype"};

    private static final String JCHEM_HOME_KEY = "jchem.home";

    public ParamProperties oracleHome;
    public ParamProperties oracleHost;
    public ParamProperties oracleListenerPort;
	public ParamProperties oracleInstanceName;
    public ParamProperties tnsName;
    public ParamProperties jdbcDriver;
    public ParamProperties jcartOwnerLogin;
    public ParamProperties jcartOwnerPassword;
    public ParamProperties dbaLogin;
    public ParamProperties dbaPassword;
    public ParamProperties jchemServerHost;
    public ParamProperties jchemServerPort;
    public ParamProperties jchemServerMaxmem;
    public ParamProperties jchemServerLoggingConfigFile;
    public ParamProperties jchemServerLogOutputDir;

    public ParamProperties structureCacheId;
    public ParamProperties basicJccRole;
    public ParamProperties serviceName;
    public ParamProperties serviceDisplayName;

    // properties that aren't stored in the ParamProperties fields
    public Properties extraProperties = new Properties();
    
    /** When true, the system privileges of the cartridge owner are not checked. */
    public boolean skipPrivilegeChecks;

    /**
     * Filled by checkOracleHome from the output of "sqlplus -V"; it stays 0 until that method
     * succeeds.
     */
    public int sqlPlusMajorVersion;
    /**
     * Two elements, {major, minor}, taken from the JDBC metadata of the first successful
     * checkLogin; later logins do not overwrite it.
     */
    public int[] databaseVersion;
    public String jchemHome = System.getProperty(JCHEM_HOME_KEY);

    /**
     * jchemHome is set by its field initializer before this body runs, so the fallback applies
     * only when the jchem.home system property is absent. The resource map is keyed by parameter
     * name and supplies the starting defaults.
     */
    public InstallParameters() throws Exception{
        if(jchemHome == null){
            // fall back to the parent of the working directory
            jchemHome = new File(System.getProperty("user.dir")).getParentFile().getCanonicalPath();
        }
        Map params = ParamProperties.loadFromResource("upgrade.properties");
        copyParamsFrom(params);
    }

    /**
     * Replaces every parameter field with a fresh, empty object, so any user input or default
     * already held is dropped.
     */
    protected void initParamProperties() {
        oracleHome = new ParamProperties("oracle.home");
        oracleHost = new ParamProperties("oracle.server.host");
        oracleListenerPort = new ParamProperties("oracle.server.port");
		oracleInstanceName = new ParamProperties("oracle.server.instance");
        tnsName = new ParamProperties("tns.name");
        jdbcDriver = new ParamProperties("jdbc.driver.path");
        jcartOwnerLogin = new ParamProperties("jcart.owner.login");
        jcartOwnerPassword = new ParamProperties("jcart.owner.password");
        dbaLogin = new ParamProperties("dba.login");
        dbaPassword = new ParamProperties("dba.password");
        jchemServerHost = new ParamProperties("jchem.server.host");
        jchemServerPort = new ParamProperties("jchem.server.port");
        jchemServerMaxmem = new ParamProperties("jcserver.maxmem");
        jchemServerLoggingConfigFile = new ParamProperties("logging.config.file");
        jchemServerLogOutputDir = new ParamProperties("logging.output.dir");
        structureCacheId = new ParamProperties("structure.cache.id");
        basicJccRole = new ParamProperties("basic.jcc.role");
        serviceName = new ParamProperties("service.name");
        serviceDisplayName = new ParamProperties("service.display.name");
    }

    /**
     * Works on getFields() of the runtime class, so public ParamProperties fields added by a
     * subclass are filled too. A parameter whose name is missing from the map keeps the empty
     * object from initParamProperties; found entries are copied into the new field object rather
     * than shared.
     */
    protected void copyParamsFrom(Map params) throws IOException, IllegalArgumentException, IllegalAccessException {
        initParamProperties();
		
		Field[] fields = getClass().getFields();
		for(int i=0;i < fields.length;i++){
			Field field = fields[i];
			if(field.getType().isAssignableFrom(ParamProperties.class)){
				ParamProperties pp = (ParamProperties)field.get(this);
				String ppName = pp.getName();
				ParamProperties loadedPp = (ParamProperties)params.get(ppName);
				if(loadedPp!=null){
					loadedPp.copyTo(pp);
				}
			}
		}
    }

    public Properties getExtraProperties(){
        return extraProperties;
    }

    /**
     * The connection is closed before the result is used, so only the read of the RMI address
     * needs the database. The values become defaults, so input the user has already given still
     * wins when store or getRmiLocator read them.
     */
    public void adjustRmiUrlFromDb() throws Exception{
		RmiServerDesc rmiAddress = null;
		Connection conn = createConnection(jcartOwnerLogin, jcartOwnerPassword);
		try{
			ClientSideSession session = new ClientSideSession(conn);
			RmiDirectory rmi = RmiDirectory.instance(session);
			rmiAddress = rmi.getRmiServerDesc();
		}finally{
			conn.close();
		}

        // No registered RMI server gives the fallback localhost:1099.
        if(rmiAddress==null){
            jchemServerHost.setDefaultValue("localhost");
            jchemServerPort.setDefaultValue("1099");
        }else{
            jchemServerHost.setDefaultValue(rmiAddress.host);
            jchemServerPort.setDefaultValue(rmiAddress.port+"");
        }
    }

    /**
     * Requires <oracle home>/bin to exist and to hold sqlplus (sqlplus.exe on Windows) before
     * running it with -V.
     */
    public void checkOracleHome() throws IOException, InterruptedException {
        String oraHome = oracleHome.getUserInput();
        File f = new File(oraHome+File.separator+"bin"+File.separator);
        if(!f.exists()) throw new IllegalArgumentException("Directory doesn't exist: "+oraHome);
        if(!f.isDirectory()) throw new IllegalArgumentException(oraHome+" is not a directory.");
        String executable = RuntimeUtils.isWindows()? "sqlplus.exe":"sqlplus";
        executable = f.getAbsoluteFile()+File.separator+executable;
        File execFile = new File(executable);
        if(!execFile.exists()) throw new IllegalArgumentException("No such file: "+executable);

        String out = "";
        try{
            out = RuntimeUtils.exec(new String[]{executable, "-V"});
            String intro = "SQL*Plus: Release ";
            // The version is the text between the "Release " marker and the first dot of the
            // output; for "SQL*Plus: Release 11.2.0.1.0" it is "11", so sqlPlusMajorVersion
            // becomes 11.
            int introPos = out.indexOf(intro);
            int firstDotPos = out.indexOf('.');
            String verStr = out.substring(introPos+intro.length(), firstDotPos);
            sqlPlusMajorVersion = Integer.parseInt(verStr);
        }catch(StringIndexOutOfBoundsException sioobe){
            if(logger.isLoggable(Level.SEVERE)) logger.severe(LogUtil.stackTrace(sioobe));
            throw new IOException("Internal error : "+sioobe.getMessage()+" for '"+out+"'");
        }catch(Throwable throwable){
            if(logger.isLoggable(Level.SEVERE)) logger.severe(throwable.getMessage()+"\n"+LogUtil.stackTrace(throwable));
            throw new RuntimeException(throwable);
        }
    }

    /**
     * The DBA must be able to log in and hold at least one of the two synonym privileges;
     * checkDbaPrivileges skips the privilege part for the system login.
     */
    public void checkDbaLogin() throws SQLException {
        checkLogin(dbaLogin, dbaPassword);
        checkDbaPrivileges(new String[]{"CREATE PUBLIC SYNONYM", "CREATE ANY SYNONYM"});
    }

    /**
     * Logs in with the given credentials and runs a trivial query to prove the session works, then
     * always disconnects. A non-numeric port fails here with NumberFormatException before any
     * connection is tried.
     */
    public void checkLogin(ParamProperties login, ParamProperties password) throws SQLException {
        String sql = "select systimestamp from dual";
        int port = Integer.parseInt(oracleListenerPort.getUserInput());
        Schema schema = new Schema(oracleHost.getUserInput(),
                port, oracleInstanceName.getUserInput(), login.getUserInput(), password.getUserInput(), null, false);
        try{
            schema.connect();
            schema.executeSql(sql);

            if(databaseVersion==null){
                int maj = schema.getConnection().getMetaData().getDatabaseMajorVersion();
                int min = schema.getConnection().getMetaData().getDatabaseMinorVersion();
                databaseVersion = new int[]{maj, min};
            }
        }catch(IllegalArgumentException iae){
            throw iae;
        }catch(SQLException sqlException){
            int errorCode = sqlException.getErrorCode();

            if(logger.isLoggable(Level.FINEST)) logger.finest("error code: "+errorCode);

            // Connection-level failures are turned into messages naming the host, port or instance
            // from the inputs; error codes 1017 and 1045 become IllegalArgumentException, and any
            // other SQLException passes through as is.
            if(errorCode == 17002){
                throw new SQLException("There appears to be no TNS Listener running at "+
                        oracleHost.getUserInput() + ":" + port);
            }else if(sqlException.getMessage().indexOf("ORA-12505")!=-1){
                throw new SQLException("No service identifier '" + oracleInstanceName.getUserInput() +
                        "' known at " + oracleHost.getUserInput() + ":" + port);
            } else if(errorCode == 1017){
                throw new IllegalArgumentException(sqlException.getMessage(), sqlException);
            } else if(errorCode == 1045){
                throw new IllegalArgumentException(sqlException.getMessage(), sqlException);
            } else {
                throw sqlException;
            }
        }catch(Throwable throwable){
            if(logger.isLoggable(Level.SEVERE)) logger.severe(throwable.getMessage()+"\n"+LogUtil.stackTrace(throwable));
            throw new RuntimeException(throwable);
        }finally{
            try{
                schema.disconnect();
            }catch(Throwable throwable){
                if(logger.isLoggable(Level.SEVERE)) logger.severe(throwable.getMessage()+"\n"+LogUtil.stackTrace(throwable));
            }
        }
    }

    /**
     * Succeeds when any one of the given names appears among the login's rows in user_sys_privs;
     * the match is exact and case-sensitive, so names must be given in upper case. A login equal
     * to "system", in any case, returns at once without connecting.
     */
    public void checkDbaPrivileges(String[] orablePrivs) throws SQLException {
        List<String> stmts = new ArrayList<>();
        if(dbaLogin.getUserInput().equalsIgnoreCase("system")) return;
        boolean ok = false;
        Connection conn = createConnection(dbaLogin, dbaPassword);
        try{
            Statement stmt = conn.createStatement();
            try{
                ResultSet rs = stmt.executeQuery("select privilege from user_sys_privs");
                while(rs.next()){
                    String priv = rs.getString("privilege");
                    for(int i = 0; i < orablePrivs.length; i++){
                        String targetPriv = orablePrivs[i];
                        if(priv.equals(targetPriv)){
                            ok = true;
                            break;
                        }
                    }
                }
            }finally{
                stmt.close();
            }
        }finally{
            conn.close();
        }

        if(!ok){
            throw new IllegalArgumentException(dbaLogin.getUserInput() +
                    " must have any of the following system privileges: "+
                    InteropUtil.flattenStringArray(orablePrivs));
        }
    }

    /**
     * Checks the TNS alias by running sqlplus -L against a one-line script that only quits,
     * feeding the password on standard input. The script is written to the working directory and
     * deleted afterwards whether or not sqlplus succeeds.
     */
    public void checkTnsName(ParamProperties login, ParamProperties password) {
		try{
			File f = new File("check_tnsname.sql");
			try{
				if(f.exists()) f.delete();
				OutputStream os = new FileOutputStream(f);
				try{
					os.write("quit".getBytes());
				}finally{
					os.close();
				}

				String executable = oracleHome.getUserInput() + File.separator+"bin"+File.separator+"sqlplus";
				RuntimeUtils.exec(new String[]{executable, "-L", login.getUserInput()+"@"+tnsName.getUserInput(), "@"+f.getName()}, password.getUserInput()+"\n");
			}finally{
				f.delete();
			}
		}catch(Throwable throwable){
			if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "exception", throwable);
			String errCode = null;

			// Only failures whose message contains one of these two codes are reported as an
			// invalid TNS name; everything else is wrapped in a RuntimeException.
			if(throwable.getMessage().indexOf("ORA-12514")!=-1){
				errCode = "ORA-12514";
			}else if(throwable.getMessage().indexOf("ORA-12154")!=-1){
				errCode = "ORA-12154";
			}else{
				throw new RuntimeException(throwable);
			}
			throw new IllegalArgumentException("Invalid TNS name ("+errCode+"): "+tnsName.getUserInput());
		}
    }



    /**
     * Probes whether the role exists by granting select on dual to it, using the DBA login when
     * one was entered and the cartridge owner otherwise. A successful probe leaves that grant in
     * place; only error 1917 maps to false, and other SQL errors propagate.
     */
    public boolean checkBasicJccRole() throws NumberFormatException, SQLException {
        InstallParameters ip = this;
        ParamProperties login = ip.dbaLogin;
        ParamProperties password = ip.dbaPassword;
        if(!login.hasUserInput()) {
            login = ip.jcartOwnerLogin;
            password = ip.jcartOwnerPassword;
        }
        String sql = "grant select on dual to "+basicJccRole.getUserInput();
		Connection conn = createConnection(login, password);
        try{
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            return true;
        }catch(SQLException sqlException){
            if(sqlException.getErrorCode()==1917){ // ORA-01917: user or role does not exist
                return false;
            }
            throw sqlException;
        }finally{
            conn.close();
        }
    }

    /**
     * Any object in the schema at all, counted through user_objects, rejects it.
     */
    public void checkSchemaIsEmpty(ParamProperties login, ParamProperties password) throws SQLException {
        String sql = "select count(*) from user_objects";
		Connection conn = createConnection(login, password);
        try{
            final Statement stmt = conn.createStatement();
            final ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            if(rs.getInt(1)>0) throw new IllegalArgumentException("The schema "+login.getUserInput()+" must be empty.");
        }finally{
            conn.close();
        }
    }

    /**
     * Runs as the DBA and uses the role name input verbatim in the DDL.
     */
    public void createBasicJccRole() throws SQLException {
        String sql = "create role "+basicJccRole.getUserInput();
		Connection conn = createConnection(dbaLogin, dbaPassword);
		try{
			final Statement stmt = conn.createStatement();
			stmt.execute(sql);
		}finally{
			conn.close();
		}
    }

	/**
	 * Every check method closes the connection it gets here; a non-numeric port input fails with
	 * NumberFormatException before connecting.
	 */
	public Connection createConnection(ParamProperties login, ParamProperties password)
			throws NumberFormatException, SQLException {
		Connection conn = ConnectUtil.getConnection(oracleHost.getUserInput(),
		        Integer.parseInt(oracleListenerPort.getUserInput()),
		        oracleInstanceName.getUserInput(),
		        login.getUserInput(),
		        password.getUserInput());
		return conn;
	}

    /**
     * For a cartridge home of /opt/jc this gives /opt/jc/conf/jcart.properties.
     */
    public static File jccPropFileInJccHome(File cartHome){
        File confDir = new File(cartHome, "conf");
        return new File(confDir, "jcart.properties");
    }

    /**
     * Only runs when no default is set yet, for example from upgrade.properties. ojdbc5.jar is
     * preferred; ojdbc14.jar is used only when ojdbc5.jar is absent, and the chosen file's
     * canonical path becomes the default.
     */
    public void initJdbcDriverPath() throws IOException {
        if(!jdbcDriver.hasDefaultValue()){
            File oracleHome = new File(this.oracleHome.getUserInput());
            File jdbcDir = new File(oracleHome.getCanonicalFile(), "jdbc");
            File jdbcLibDir = new File(jdbcDir, "lib");
            File jdbcDriver5File = new File(jdbcLibDir, "ojdbc5.jar");
            File jdbcDriver14File = new File(jdbcLibDir, "ojdbc14.jar");
            File jdbcDriverFile = jdbcDriver5File;
            if(!jdbcDriver5File.exists()){
                if(!jdbcDriver14File.exists()){
                    throw new IllegalArgumentException("Neither "+jdbcDriver14File+", nor "+jdbcDriver5File+" exists!");
                }else{
                    jdbcDriverFile = jdbcDriver14File;
                }
            }
            jdbcDriver.setDefaultValue(jdbcDriverFile.getCanonicalPath());
        }
    }

    /**
     * Order matters: the login check runs first so a bad password is reported before the emptiness
     * and privilege checks try to connect.
     */
    public void checkJCartOwnerLogin() throws SQLException{
        checkLogin(jcartOwnerLogin, jcartOwnerPassword);
		checkSchemaIsEmpty(jcartOwnerLogin, jcartOwnerPassword);
		checkJCartOwnerPrivileges();
    }

	/**
	 * skipPrivilegeChecks only skips the system privilege list; the socket permission for the
	 * server host is always checked. That permission is accepted as "resolve,connect", then
	 * "connect,resolve", and finally as separate connect and resolve grants, where a failure of
	 * either last check propagates.
	 */
	private void checkJCartOwnerPrivileges() throws SQLException {
		Schema s = InstallUtil.createSchema(this, jcartOwnerLogin, jcartOwnerPassword, false);
		s.connect();
		try{
			if(!skipPrivilegeChecks){
				InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
			}
			try{
				InstallUtil.checkJavaPrivilege(s,
						"java.net.SocketPermission",
						jchemServerHost.getUserInput(),
						"resolve,connect");
			}catch(IllegalArgumentException iae1){
				try{
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission",
							jchemServerHost.getUserInput(),
							"connect,resolve");
				}catch(IllegalArgumentException iae2){
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission",
							jchemServerHost.getUserInput(),
							"connect");
					InstallUtil.checkJavaPrivilege(s,
							"java.net.SocketPermission",
							jchemServerHost.getUserInput(),
							"resolve");
				}
			}
		}finally{
			s.disconnect();
		}
	}

    /**
     * Builds statements with placeholder names for display, not for execution; the Java permission
     * statements depend on the database version passed in.
     */
    public static List<String> getRequiredJCartOwnerPrivileges(int[] dbVer){
        List<String> l = new ArrayList<>();
        for(int i = 0; i < JCHEM_OWNER_PRIVILEGES.length; i++){
            String priv = JCHEM_OWNER_PRIVILEGES[i];
            l.add("GRANT "+priv+" to <jchem-cartridge-owner>");
        }
        String[] javaPermStmts = InstallUtil.getJavaPermGrantStmts("<jchem-cartridge-owner>",
                "<jchem-server-host>",
                "<jchem-server-port>", dbVer);
        for(int i = 0; i < javaPermStmts.length; i++){
            String perm = javaPermStmts[i];
            l.add(perm);
        }
        return l;
    }

    /**
     * "10.2" gives {10, 2}; "10" has no dot and "10.2.0" leaves "2.0" as the minor part, which
     * does not parse, so both throw IllegalArgumentException with the usage message.
     */
    public static int[] parseDbVersion(String dbVer) {
        String msg =
                "The database version parameter must be of the form <major-version>.<minor-version>. E.g: 10.2";
        int dotPos = dbVer.indexOf('.');
        if(dotPos == -1){
            throw new IllegalArgumentException(msg);
        }
        try{
            int majorVer = Integer.parseInt(dbVer.substring(0, dotPos));
            int minorVer = Integer.parseInt(dbVer.substring(dotPos + 1));
            int[] ver = {majorVer, minorVer};
            return ver;
        }catch(NumberFormatException nfe){
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Built from user input only, for example "localhost:1099"; defaults set by adjustRmiUrlFromDb
     * are not consulted here.
     */
    public String getRmiLocator() {
        return jchemServerHost.getUserInput() + ":" + jchemServerPort.getUserInput();
    }

    /**
     * Only the space character is rejected; the display name has no such rule.
     */
    public void checkServiceName() {
        if(serviceName.getUserInput().indexOf(" ")!=-1){
            throw new IllegalArgumentException(
                    "The service name cannot contain spaces(as opposed to the service display name).");
        }
    }

    /**
     * The argument is a comma-separated list of file names, loaded in order into one fresh
     * Properties, so a key in a later file overrides the same key in an earlier one.
     */
    public void loadUiFromFiles(String fname) throws IOException, IllegalArgumentException, IllegalAccessException{
        extraProperties = new Properties();
        StringTokenizer tokizer = new StringTokenizer(fname, ",");
        while(tokizer.hasMoreTokens()){
            String f = tokizer.nextToken().trim();
            loadUiFromFile(extraProperties, f);
        }

        if(logger.isLoggable(Level.FINER)) logger.finer("Properties from files: "+extraProperties);

        Field[] fields = getClass().getFields();
        for(int i=0; i < fields.length; i++){
            Field field = fields[i];
            // Keys that match a parameter name become that parameter's user input and are removed,
            // leaving extraProperties with only unmatched keys, which store writes back verbatim.
            if(field.getType().isAssignableFrom(ParamProperties.class)){
                ParamProperties pp = (ParamProperties)field.get(this);
                String ppName = pp.getName();
                String ppValue = extraProperties.getProperty(ppName);
                if(logger.isLoggable(Level.FINEST)) logger.finest("ParamProperty name="+ppName+", value="+ppValue);
                if(ppValue!=null){
                    pp.setUserInput(ppValue);
                    extraProperties.remove(ppName);
                }
            }
        }
        if(logger.isLoggable(Level.FINEST)) logger.finest("oracle.server.host="+oracleHost.getUserInput());
    }

    private void loadUiFromFile(Properties props, String f) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        try{
            props.load(is);
        }finally{
            is.close();
        }
    }

    /**
     * The file is always closed, even when writing fails part way.
     */
    public void store(String fname) throws IOException, IllegalArgumentException, IllegalAccessException {
        Writer w = new BufferedWriter(new FileWriter(fname));
        try{
            store(w);
        }finally{
            w.close();
        }
    }

	/**
	 * Lists the ParamProperties fields whose names do not end in "Password", so passwords are
	 * never written by store. The list is built on the first hasNext call and next takes from its
	 * front, so each iterator yields each parameter once in getFields order.
	 */
	public Iterator<Object> persistentParameters() {
		final Class clazz = getClass();
		final Object instance = this;
		return new Iterator<Object>(){
			private ArrayList<Object> l;

			public boolean hasNext() {
				if(l ==null){
					l = new ArrayList<>();
					try{
						Field[] fields = clazz.getFields();
						for(int i=0; i < fields.length; i++){
							Field f = fields[i];
							Object obj = f.get(instance);
							if(!f.getName().endsWith("Password")){ // skip passwords
								if(obj instanceof ParamProperties){
									l.add(obj);
								}
							}
						}
					}catch(Exception e){
						throw new RuntimeException(e);
					}
				}
				return l.size() > 0;
			}

			public Object next() {
				if(hasNext()){
					return l.remove(0);
				}else{
					throw new NoSuchElementException();
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

    /**
     * A parameter is written only when it is marked to be saved and has user input or a default;
     * after the parameters come the sysprop, xx.opt and extra entries sorted by key, each on its
     * own line.
     */
    public void store(Writer writer) throws IllegalArgumentException, IllegalAccessException, IOException {
        Iterator<Object> paramsIter = persistentParameters();
        while(paramsIter.hasNext()){
            ParamProperties p = (ParamProperties)paramsIter.next();
            try{
                if(p.isValueToBeSaved()){
                    if(p.hasUserInput() || p.hasDefaultValue()){
                        store(writer, p);
                    }
                }
            }catch(Exception e){
                // The parameter name is the only detail kept in the thrown message.
                throw new RuntimeException("Error while processing parameter: "+p.getName());
            }
        }

        Properties propsWithoutComment = getPropertiesWithoutComments();
        Set<Object> sortedKeys = new TreeSet<>();
        sortedKeys.addAll(propsWithoutComment.keySet());
        for(Iterator<Object> keyIter = sortedKeys.iterator(); keyIter.hasNext(); ){
            String propertyName = (String)keyIter.next();
            writeln(writer);
            write(writer, propertyName, propsWithoutComment.getProperty(propertyName));
        }
    }

    /**
     * Extra properties are added last, so an extra entry with the same key as a built-in sysprop
     * or xx.opt entry replaces it; for the option above the key is
     * "xx.opt.-OmitStackTraceInFastThrow" with an empty value.
     */
    private Properties getPropertiesWithoutComments() {
        Properties propsWithoutComment = new Properties();

        for(int i = 0; i < DEFAULT_SYSPROPS.length; i++){
            String[] sysProp = DEFAULT_SYSPROPS[i];
            propsWithoutComment.setProperty("sysprop."+sysProp[0], sysProp[1]);
        }

        for(int i = 0; i < DEFAULT_XX_OPTIONS.length; i++){
            String[] xx = DEFAULT_XX_OPTIONS[i];
            propsWithoutComment.setProperty("xx.opt."+xx[0], (xx[1]==null?"":xx[1]));
        }

        propsWithoutComment.putAll(extraProperties);
        return propsWithoutComment;
    }


    /**
     * Writes the description as "# " comment lines wrapped by words, then name=value. A token
     * starts a new line when the current line is non-empty and the sum of both lengths exceeds 75;
     * for a 70-character line and a 6-character word, 76 > 75, so the word moves down. A single
     * word longer than 75 stays on its own line unbroken.
     */
    private void store(Writer writer, ParamProperties p) throws IOException {
        StringTokenizer paramDescByWord = new StringTokenizer(p.getDescription(), " \t");
        StringBuffer line = new StringBuffer();
        while(paramDescByWord.hasMoreTokens()){
            String t = paramDescByWord.nextToken();
            if(line.length()>0 && line.length() + t.length() > 75){
                writeln(writer);
                writer.write("# ");
                write(writer, line.toString());
                line = new StringBuffer(t);
            }else{
                if(line.length()>0){
                    line.append(" ");
                }
                line.append(t);
            }
        }

        if(line.length()>0){
            writeln(writer);
            writer.write("# ");
            write(writer, line.toString());
        }

        writeln(writer);

        if(p.hasUserInput() || p.hasDefaultValue()){
            String propertyName = p.getName();
            String propertyValue = null;
            // User input takes precedence over the default when both exist.
            if(p.hasUserInput()){
                propertyValue = p.getUserInput();
            }else if(p.hasDefaultValue()){
                propertyValue = p.getDefaultValue();
            }
            write(writer, propertyName, propertyValue);
        }else{
            writer.write("# ");
        }
        writeln(writer);
    }

    /**
     * Uses "\r\n" on Windows and "\n" elsewhere, regardless of the platform's line.separator
     * property.
     */
    private void writeln(Writer writer) throws IOException {
        String lineSep = "\n";
        if(RuntimeUtils.isWindows()) lineSep = "\r\n";
        writer.write(lineSep);
    }

    /**
     * Description text is escaped too, so a '#' or ':' inside it appears as "\#" or "\:" in the
     * comment line.
     */
    private void write(Writer writer, String s) throws IOException {
        writer.write(escape(s));
    }

    private void write(Writer writer, String name, String value) throws IOException {
        writer.write(escape(name)+"="+escape(value));
    }

    private String escape(String s) {
        StringBuffer sb = new StringBuffer();
        boolean preceedingBackslash = false;

        for (int ix = 0; ix < s.length(); ix++) {
            char c = s.charAt(ix);

            switch (c) {
            case '\n':
                sb.append('\\');
                sb.append('n');
                break;
            case '\r':
                sb.append('\\');
                sb.append('r');
                break;
            case '\t':
                sb.append('\\');
                sb.append('t');
                break;
            case '\f':
                sb.append('\\');
                sb.append('f');
                break;
            case '#':
            case '=':
            case ':':
            case '!':
                // characters with a special meaning in properties files
                sb.append('\\');
                sb.append(s.charAt(ix));
                break;
            case '\\':
                // every backslash is doubled
                sb.append('\\').append('\\');
                break;
            default:
                // Control characters and anything outside printable ASCII are written as four
                // uppercase hex digits, high nibble first.
                if ((c < 0x0020) || (c > 0x007e)) {
                    sb.append('\\');
                    sb.append('u');
                    sb.append(toHex((c >> 12) & 0xF));
                    sb.append(toHex((c >> 8) & 0xF));
                    sb.append(toHex((c >> 4) & 0xF));
                    sb.append(toHex(c & 0xF));
                } else {
                    sb.append(c);
                }
            }
        }

        return sb.toString();
    }

    /**
     * The mask keeps the index within 0..15, so any int maps to a digit of hexDigit.
     */
    private static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
    }

    private final static char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
        'F'};

	/**
	 * The decision rests on the server host input alone, as judged by InstallUtil.isLocalAddress.
	 */
	public boolean isJCServerLocal() throws IOException {
		return InstallUtil.isLocalAddress(jchemServerHost.getUserInput());
	}


	/**
	 * Sets one system property and prints it back; it uses none of the installer state.
	 */
	public static void main(String[] args) {
		System.setProperty("sun.rmi.dgc.serer.gcInterval", "300000");
		System.out.println(System.getProperty("sun.rmi.dgc.serer.gcInterval"));
	}

}
