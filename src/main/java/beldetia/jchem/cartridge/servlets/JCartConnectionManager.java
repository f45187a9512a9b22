package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.cpool.JCartDataSource;
import beldetia.jchem.cartridge.util.cpool.Ora9iDataSource;
import beldetia.jchem.cartridge.util.cpool.Oracle10gDataSource;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringConverter;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Manages the per-user Oracle connection pools of the JChem Server.
 * Passwords are validated against the database before they are cached,
 * and a default login from the configuration is used when no login is given.
 */
public class JCartConnectionManager {
	
	private static Logger logger = Logger.getLogger(JCartConnectionManager.class.getName());
    private static final Logger setPwLogger = Logger.getLogger("beldetia.jchem.cartridge.setPw");
    private static final Logger sqlLogger = Logger.getLogger("beldetia.jchem.cartridge.sqlLogger");
	
	/** Mapping User loginName to Password */
	private Hashtable<String, String> userPasswords = new Hashtable<String, String>();
	
    /** Mapping User loginName to connection pool */
	private Hashtable<String, JCartDataSource> userConnPoolMap = new Hashtable<String, JCartDataSource>();
	
	/** The single instance of this class */
	private static JCartConnectionManager instance = new JCartConnectionManager();
	
	/**
	 * Private Constructor
	 */
	private JCartConnectionManager() {
		
	}

	
	/**
	 * Returning the singleton instance of this class
	 * @return JCartConnectionManager
	 */
	public static JCartConnectionManager getInstance() {
		return instance;
	}

	
	public	Connection	getConnection() throws SQLException {
        try {
            return getDefaultConnection();
        } catch (SQLException sqlException) {
            throw sqlException;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
	}

	
	/**
	 * Returns a connection for the user defined in the given userInfo object
	 * @param userInfo
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection(UserInfo userInfo) throws SQLException {
		String	login		=	StringConverter.megfejt( userInfo.getUserName() );
        String  password    =   StringConverter.megfejt( userInfo.getPassword() );
        return  getConnection(login, password);
	}
    
	/**
	 * Returns a connection belonging to the given user
	 * @param login
	 * @param password
	 * @return
	 * @throws SQLException
	 */
    public Connection getConnection(String login, String password) throws SQLException {
        try {
            return getConnectionUc(login, password, null);
        } catch (SQLException sqlException) {
            throw sqlException;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * 
     * @param login
     * @param password
     * @param xValidatation set to null if you just need a rather quick connection (in case you do a quick analyze for example)
     * @return
     * @throws Exception
     */
    private Connection getConnectionUc(String login, String password, Callable<Object> xValidatation) throws Exception {
        if (logger.isLoggable(Level.FINE)) logger.fine("login="+login+", xValidation="+xValidatation);
        if (login==null) {
            return getDefaultConnection();
        }
        checkAllowedToChange(login);
        if ( password == null  ) {
            if ( isPasswordAlwaysRequired() ) {
            	throw	new JccSecurityException("Requests must include password");
            }
            String	cachedPwd	=	userPasswords.get( login );
            if ( cachedPwd == null ) {
                return getDefaultConnection();
            } else {
                return	getConnectionFromCache(login, password);
            }
        }
		// Checking if a password change occured
		String cachedPwd = this.userPasswords.get(login);
		if ( (cachedPwd == null) || (! cachedPwd.equals(password)) ) {
            // first time password encountered, or new password is set; need to make sure that it is valid indeed, and matches the one in the database (for Oracle for example)
		    this.validateCredentials(login, password);
            xValidate(xValidatation);
            if (cachedPwd!=null) {
                getOraCache(login).resetPassword(password);
            }
    		this.userPasswords.put(login,password);

    		// Printing out the event of password given for a user
    		if (setPwLogger.isLoggable(Level.FINE)) setPwLogger.fine("Password set for "+login);
		}
		return getConnectionFromCache(login,password);
    }

    /**
     * Do a more advanced validation (only if required per configuration).
     * @param xValidatation
     * @throws Exception
     */
    private void xValidate(Callable<Object> xValidatation) throws Exception {
        if (xValidatation==null) {
            return;
        }
        JccConfig config = JccConfig.getInstance();
        if (config.getBoolean("skip.conn.config.sanity.check")) {
            return;
        }
        xValidatation.call();
    }


    /**
     * Validates the credentials, connects / disconnects right away.
     * @param login
     * @param password
     * @throws SQLException
     * @throws IOException
     */
    private void validateCredentials(String login, String password) throws SQLException, IOException {
        Connection c = createConnectionByDriverManager(login, password);
		try {
			final Statement stmt = c.createStatement();
			final ResultSet rs = stmt.executeQuery("select sysdate from dual");
			rs.next();
			rs.close();
		} finally {
		    c.close();
		}
    }

    /**
     * Gets the JDBC URL from configuration, checks for emptiness.
     * @return
     * @throws IOException
     */
    private static String getDbUrl() throws IOException {
        String url = JccConfig.getInstance().getUrl();
		if (url==null) {
			throw new JccSecurityException("Please, check the \"oracle.server.xxx\" settings for JChemServer.");
		}
		return url;
    }
	
	private	Connection	getDefaultConnection() throws Exception {
        boolean suForbidden = false;
        JccConfig props = JccConfig.getInstance();
        String suForbiddenStr = props.getFallbackOnSuperUser();
        suForbidden = (suForbiddenStr != null && suForbiddenStr.equals("false"));
		if	(suForbidden) {
        	throw new JccSecurityException("Default user disabled");
		}
		String	login	=	props.getProperty("oracle.server.login");
        if (login==null) {
			throw new JccSecurityException("Default user not set");
        }
		// the configured login and password are stored encoded
		login	=	StringConverter.megfejt(login);
		String	pass	=	props.getProperty("oracle.server.password");
		if	(pass != null) {
			pass = StringConverter.megfejt(pass);
			return getConnectionFromCache(login, pass);
		} else {
			throw new JccSecurityException("Default password not set");
		}
		
	}
	

	/**
	 * Indicates if passwords must always be provided with queries
	 * @return boolean
	 * @throws IOException
	 */
	private	boolean	isPasswordAlwaysRequired()
		throws IOException
	{
		JccConfig	config	=	JccConfig.getInstance();

		return
			config.getBoolean( "password.always.required" );
	}



	
	/**
	 * Returns a connection from the connection cache belonging to the given user 
	 * @param login
	 * @param password
	 * @return
	 * @throws Exception
	 */
	private	Connection	getConnectionFromCache(String login, String password)
        throws Exception
	{
        if (logger.isLoggable(Level.FINER)) logger.finer("login="+login);
		if (login.equalsIgnoreCase("sys")) {
		    login = "sys as sysdba";
		}
		JCartDataSource oraCache =  getOraCache(login);
		if(oraCache == null) {
			oraCache	= 	createJCartDataSource(getDbUrl(), login, password);
			userConnPoolMap.put(login.toUpperCase(),oraCache);
		}
		Connection	connection	= oraCache.getConnection();
		connection.setAutoCommit(false);
        if (logger.isLoggable(Level.FINER)) {
        	// Checking SESSIONID here
        	String sql	=	"SELECT userenv('SESSIONID') FROM dual";
        	Statement	stmt	=	connection.createStatement();
        	try {
        		ResultSet	rs	=	stmt.executeQuery(sql);
        		rs.next();
        		logger.finer("SESSIONID=" + rs.getString(1));
        	}
        	finally {
        		stmt.close();
        	}
        }
		return  connection;
	}



    /**
	 * Creates an instance of JCartDataSource based on setting:
	 * connection.cached.pool.impl.<br>
	 * 
	 * Without that setting the Oracle 10g data source is used, falling back
	 * to the Oracle 9i one.
	 *  
	 * @param url
	 * @param login
	 * @param password
	 * @return JCartDataSource
	 * @throws Exception
	 */
	private JCartDataSource createJCartDataSource(String url, String login, String password) throws Exception {
		String	dataSourceImpl	= JccConfig.getInstance().getProperty("connection.cached.pool.impl");
        JCartDataSource	jccDataSource	=	null;
		if (dataSourceImpl==null) { 
			try {
				jccDataSource = new Oracle10gDataSource(url, login, password);
			} catch (NoSuchMethodError nsme) { // Oracle 10g driver is not in the classpath
				jccDataSource = new Ora9iDataSource(url, login, password);
			}
		} else { // the configuration names the class to use
			Class	clazz	=	Class.forName(dataSourceImpl);
			Constructor<JCartDataSource>	cons	=
				(Constructor<JCartDataSource>)
				clazz.getConstructor( new Class[]{String.class, String.class, String.class} );
			jccDataSource = cons.newInstance( new Object[]{ url, login, password } );
		}
		
		if (logger.isLoggable(Level.INFO)) logger.info("Using "+jccDataSource.getClass().getName());
		return jccDataSource;
	}
	

	/**
	 * Resets the singleton (at least closes all connection caches).
	 */
	public synchronized void reset() {
		if (logger.isLoggable(Level.INFO)) logger.info("Resetting Oracle cached connection pools...");
		for (Iterator<JCartDataSource> iterator = this.userConnPoolMap.values().iterator(); iterator.hasNext(); ) {
			final JCartDataSource oraPool = iterator.next();
			try {
				oraPool.close();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			iterator.remove();
		}
		if (logger.isLoggable(Level.INFO)) logger.info("Singleton of "+this.getClass().getName()+" has been reset");
	}
	

    public ConnectionHandler createConnectionHandler(UserInfo userInfo) throws Exception {
        return createConnectionHandler(userInfo, null, false);
    }

    
    /**
     * Creates a new ConnectionHandler object with the given username, password,
     * and native properties table name.
     * @param userInfo
     * @param jchemPropertiesTable
     * @param connect set it to true if you expect the client to use the connection instantly
     * @return ConnectionHandler
     * @throws Exception
     */
    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTable, boolean connect) throws Exception {
        String login = StringConverter.megfejt(userInfo.getUserName());
        String password  = StringConverter.megfejt(userInfo.getPassword());

        ConnectionHandler ch = new ConnectionHandler();
        if (connect) {
            ch.setConnection(getConnection(login, password));
        }
        ch.setUrl(getDbUrl());
        ch.setLoginName(login);
        ch.setPassword(password);
        ch.setPropertyTable(jchemPropertiesTable);
		return ch;
    }
    
    
    /**
     * Checks with a direct (unpooled) connection that the credentials work
     * and that the host and instance settings are consistent.
     * @param userInfo
     * @throws Exception
     */
    private void checkConnectionSanity(final UserInfo userInfo) throws Exception {
	    String login    = StringConverter.megfejt(userInfo.getUserName());
	    String password = StringConverter.megfejt(userInfo.getPassword());
		
		hostPreCheck();
		
	    Connection c = createConnectionByDriverManager(login, password);
		try {
	    	final	Statement	stmt = c.createStatement();
			stmt.executeQuery("select sysdate from dual");
	    	checkHostAndInstance(c, userInfo);
		}
		finally {
			c.close();
		}
    }
    
    
    /**
     * Creates a connection to Oracle DB using the DriverManager.
     * @param login
     * @param password
     * @return
     * @throws SQLException
     * @throws IOException
     */
    private static Connection createConnectionByDriverManager(
        String login, String password)
        throws SQLException,
        IOException
    {
        Connection	conn	=	null;
        try {
        	Class.forName("oracle.jdbc.OracleDriver") ;
        } catch (Exception cce) {
            cce.printStackTrace();
        	throw new SQLException("Could not load JDBC driver class: oracle.jdbc.OracleDriver");
        }
        
        String	url	=	getDbUrl();
        
        try {
        	conn = DriverManager.getConnection(url, login, password);
        } catch (SQLException sqlE) {
            if (sqlE.getErrorCode()==1017) {
            	throw new JccSecurityException(sqlE.getMessage());
            } else {
            	throw new SQLException("Problem connecting to the following" +
            	        "JDBC URL: "+url+": "+sqlE.getMessage()+". Please, check " +
            			"the JDBC connection properties of the JChem Server.");
            }
        }
        return conn;
    }
    
    private void hostPreCheck() throws IOException, ServerNotActiveException {
		/* host is specified once for the Client requests, it would be strange if
		otherwise the host name in the connection request is not the same host as 
		was defined for the Oracle Server. */
		if (JccConfig.getInstance().getProperty("url")==null) {
			Properties	serverProps	=	JccConfig.getInstance();
			
			String	propHost	=	serverProps.getProperty("oracle.server.host");
			String	clientHost	=	UnicastRemoteObject.getClientHost();
			
			InetAddress	propHostAddr	=	InetAddress.getByName(propHost);
			InetAddress	clientHostAddr	=	InetAddress.getByName(clientHost);
			
	        if (logger.isLoggable(Level.FINER)) logger.finer("propHostAddr="+propHostAddr+", clientHostAddr="+clientHostAddr);
	        
			if (!propHostAddr.equals(clientHostAddr)) {
				// a loopback address on one side and a site local address on the other is accepted,
				// any other mismatch is a problem
				if (
					!(
						propHostAddr.isLoopbackAddress() && 
						clientHostAddr.isSiteLocalAddress()
					) 
					&&
					!(
						clientHostAddr.isLoopbackAddress() && 
						propHostAddr.isSiteLocalAddress()
					)
				) {
				throw	new RuntimeException(
					"Inconsistent oracle.server.host setting for JChemServer: " +
					propHost +
					" resolves to " + 
					propHostAddr +
					", but client oracle server is hosted on " +
					clientHost +
					" (which resolves to " +
					clientHostAddr +
					")");
				}
			}
		}
	}
	
	
    /**
     * If host and instance info was received from the client, checks that it
     * matches the host and instance the given connection points to.
     * @param con
     * @param userInfo
     * @throws Exception
     */
    private void checkHostAndInstance(Connection con, UserInfo userInfo) 
        throws Exception
    {
    	if (userInfo instanceof ExUserInfo) {
    		// see if host name+instance is set as property
    		String host = JccConfig.getInstance().getProperty("oracle.server.host");
    		if (host==null) {
	    		if (logger.isLoggable(Level.FINE)) {
	    			logger.fine("oracle.server.host not set. Assuming url has been set for Oracle RAC...");
	    		}
    			return;
    		}
            ExUserInfo exUserInfo = (ExUserInfo)userInfo;
            /* the client might not have sent the host name */
            String incomingHost = exUserInfo.getHostName();
            if (incomingHost!=null) {
	        	JcMetaDataFunctions metaData = new JcMetaDataFunctions(new ClientSideSession(con));
	        	String[] outgoing = metaData.getHostAndInstanceName();
	        	if (outgoing != null) {
	            	String incomingInstance = exUserInfo.getInstanceName();
	
	        		String outgoingHost = outgoing[0];
	        		String outgoingInstance = outgoing[1];
	        		if (logger.isLoggable(Level.FINER)) {
	        			logger.finer("Incoming connection from [host="+incomingHost+", instance="+incomingInstance+"] / outgoing connection to [host="+outgoingHost+", instance="+outgoingInstance+"]");
	        		}
	        		if (!incomingHost.equals(outgoingHost) || !incomingInstance.equals(outgoingInstance)) {
	                	throw	new RuntimeException(
	                			"Please, check the oracle.server.host and oracle.server.instance setting for JChemServer. " +
	                			"(Incoming connection from [host="+incomingHost+", instance="+incomingInstance+"] / outgoing connection to [host="+outgoingHost+", instance="+outgoingInstance+"]"
	                	);
	        		}
	        	}
            }
    	}
    }

    
    /**
     * Checks that the login is allowed to specify credentials.
     * @param login
     * @throws IOException
     */
    private void checkAllowedToChange(String login) throws IOException {
        JccConfig jccConfig = JccConfig.getInstance();
        final String key = "allowed.to.specify.credentials";
		final String separator = ",";
        String allowedToSpecCredList = jccConfig.getProperty(key);
		if (logger.isLoggable(Level.FINER)) logger.finer("Checking "+login+" in "+allowedToSpecCredList);
        if (allowedToSpecCredList==null) {
            // not configured, or everybody can change password, no need to throw exception
            return;
        }
		final StringTokenizer tok = new StringTokenizer(allowedToSpecCredList, separator);
		while (tok.hasMoreTokens()) {
			final String e = tok.nextToken().toUpperCase();
			if (e.equals(login.toUpperCase())) return;
		}
		throw new JccSecurityException("Not in the " + key + " list.");
    }
    
	public synchronized void	changeUserInfo(final UserInfo userInfo) throws Exception {
	    if (userInfo.getPassword()!=null && setPwLogger.isLoggable(Level.FINE)) {
			setPwLogger.fine("Attempt to set password for "+userInfo.getUserName());
	    }
        checkAllowedToChange(userInfo.getUserName());
	    if (userInfo.getUserName()==null) {
	        throw new JccSecurityException("Login not specified");
	    }
	    if (userInfo.getPassword()==null) {
	        throw new JccSecurityException("Password not specified");
	    }

		String	login	= StringConverter.megfejt(userInfo.getUserName());
		String oldPassword	=	this.userPasswords.get(login);
		String      password    = StringConverter.megfejt(userInfo.getPassword());

		if (logger.isLoggable(Level.FINE)) logger.fine("userName='"+login+"'");

		if	(password.equals(oldPassword))	return;

		userInfo.setUserName(login);
		userInfo.setPassword(password);

		Connection	conn = null;

        /* creating a new connection will check it and put the password into */
        /* the cache of valid passwords, so nothing else has to be done here */
		conn = getConnectionUc(login, password, new Callable<Object>() {
            public Object call() throws Exception {
                checkConnectionSanity(userInfo);
                return null;
            }
		});
		
		conn.close();
	}


	public	void	reinitializeAll() throws Exception
	{
		for (Iterator<JCartDataSource> iterator = this.userConnPoolMap.values().iterator(); iterator.hasNext(); ) {
			final JCartDataSource oraPool = iterator.next();
			oraPool.reinitialize();
		}
	}


	/**
	 * Reinitializes an Oracle connection cache.
	 *
	 * @param userName  User name
	 * @throws Exception
	 */
	public void reinitialize(String userName) throws Exception {
        JCartDataSource jcds = getOraCache(userName);
        if(jcds == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Cache not found: " + userName);
            }
        } else {
            jcds.reinitialize();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Cache reinitialized: " + userName);
            }
        }
    }

    
    private JCartDataSource getOraCache(String login) {
        return	(JCartDataSource)userConnPoolMap.get(login.toUpperCase());
    }

    
    /**
     * Tests if the connection is OK, that we can go ahead and use it.
     * A dead connection makes the test query throw a SQLException.
     * @param conn
     * @throws SQLException
     */
    public static void testConnection(Connection conn) throws SQLException {
    	if (logger.isLoggable(Level.INFO)) logger.info("Testing connection="+conn);
        Statement s = conn.createStatement();
        try {
            final String sql = "select 1 from dual";
            s.executeQuery(sql);
            // if it got here, it is OK
        } finally {
            s.close();
        }
    }


    /**
     * (Level setting) Based on the logging level setting, turn on/off SQL tracing for the connection.
     * @param conn
     * @param on
     * @throws SQLException
     */
    public static void setSqlTrace(Connection conn, boolean on) throws SQLException {
        if (sqlLogger.isLoggable(Level.FINEST)) {
            Statement st = conn.createStatement();
            try {
                st.execute("alter session set sql_trace = " + (on?"true":"false"));
            } finally {
                st.close();
            }
        }
    }


    /**
     * Purges the connection caches of the given user, or all of them if userName is null.
     */
    public void	purgeCache(String userName)	throws SQLException
    {
    	for (Iterator<JCartDataSource> iterator = this.userConnPoolMap.values().iterator(); iterator.hasNext(); ) {
			final JCartDataSource jcds = iterator.next();
	        if (userName == null) {
	            jcds.purge(false);
	        } else if (userName.toUpperCase().equals(jcds.getLogin())) {
	            // if pool should be purged of Connections of only one user, then this must be it:
	        	jcds.purge(false);
	        }
		}
    }


    /* UnsupportedOperationException methods */

	public PrintWriter getLogWriter() throws SQLException {
		throw new UnsupportedOperationException();
	}


	public int getLoginTimeout() throws SQLException {
		throw new UnsupportedOperationException();
	}


	public void setLogWriter(PrintWriter out) throws SQLException {
		throw new UnsupportedOperationException();
	}


	public void setLoginTimeout(int seconds) throws SQLException {
		throw new UnsupportedOperationException();
	}


    public void setConnection(final ConnectionHandler connectionHandler) throws SQLException {
        Connection conn = getConnection(connectionHandler.getLoginName(),connectionHandler.getPassword());
        connectionHandler.setConnection(conn);
    }

}
