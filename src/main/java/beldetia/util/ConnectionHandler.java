package beldetia.util;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The inherited exception field holds the last failure caught by connect_NE or close_NE;
 * setConnected clears it.
 */
public class ConnectionHandler extends ErrorHandler implements Serializable {

    private Connection con = null;

    /**
     * jdbc url
     */
    private String url;
    /**
     * jdbc driver
     */
    private String driver;
    /**
     * login name
     */
    private String loginName;
    /**
     * password
     */
    private String password;
    /**
     * default property table name
     */
    public static final String DEFAULT_PROPERTY_TABLE =
            "JChemProperties";

    private String propertyTableName = DEFAULT_PROPERTY_TABLE;

    /**
     * for {@link #storeValuesToProperties storeValuesToProperties()}
     */
    private boolean rememberPassword;

    private PropertyChangeSupport propertySupport;

    public ConnectionHandler() {
        propertySupport = new PropertyChangeSupport(this);
    }

    /**
     * Copies the settings only. The copy has no connection and its own listener support.
     */
    public ConnectionHandler(ConnectionHandler ch) {
        propertySupport = new PropertyChangeSupport(this);
        url = ch.url;
        driver = ch.driver;
        loginName = ch.loginName;
        password = ch.password;
        propertyTableName = ch.propertyTableName;
        rememberPassword = ch.rememberPassword;
    }


    /**
     * getInstance
     *
     * @param dbType type of database
     * @param host host name (or IP address) of database server
     * @param port port number, negative for the default port
     * @param database name of the database
     * @param username name of user
     * @param password password of the user
     *
     * @return a ConnectionHandler object initialized with the given parameters,
     * or null for an unknown database type
     */
    public static ConnectionHandler getInstance(int dbType,
                                                String host, int port,
                                                String database,
                                                String username,
                                                String password) {

        String cDriver = "";
        String cUrl = "";
        switch (dbType) {
            case 0: // Oracle
                // A negative port selects the default for this case. Cases 3, 4, 5, 6, 8 and 9
                // never put the port into the URL.
                if (port < 0) {
                    port = 1521;
                }
                cDriver = "oracle.jdbc.driver.OracleDriver";
                cUrl = "jdbc:oracle:thin:@" + host + ":" + port +
                       ":" + database;
                break;
            case 1: // MS SQL Server, old driver
                if (port < 0) {
                    port = 1433;
                }
                cDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
                cUrl = "jdbc:microsoft:sqlserver://" + host + ":" +
                       port + ";DatabaseName=" + database +
                       ";SelectMethod=cursor";
                break;
             case 2: // MS SQL Server, new driver
                 if (port < 0) {
                     port = 1433;
                 }
                 cDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                 cUrl = "jdbc:sqlserver://" + host + ":" +
                        port + ";databaseName=" + database +
                        ";SelectMethod=cursor";
                 break;

            case 3: // MySQL
                cDriver = "com.mysql.jdbc.Driver";
                cUrl = "jdbc:mysql://" + host + "/" + database;
                break;
            case 4: // ODBC data source
                cDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
                cUrl = "jdbc:odbc:" + database;
                break;
            case 5: // InterBase
                cDriver = "interbase.interclient.Driver";
                cUrl = "jdbc:interbase://" + host + "/" + database;
                break;
            case 6: // DB2
                cDriver = "COM.ibm.db2.jdbc.net.DB2Driver";
                cUrl = "jdbc:db2://" + host + "/" + database;
                break;
            case 7: // PostgreSQL
                if (port < 0) {
                    port = 5432;
                }
                cDriver = "org.postgresql.Driver";
                cUrl = "jdbc:postgresql://" + host + ":" + port + "/" +
                       database;
                break;
            case 8: // HSQLDB
                cDriver = "org.hsqldb.jdbcDriver";
                cUrl = "jdbc:hsqldb:hsql://" + host + "/" + database;
                break;
            case 9: // embedded Derby
                cDriver = "org.apache.derby.jdbc.EmbeddedDriver";
                cUrl = "jdbc:derby:" + database + ";create=true";
                break;
            default:
                return null;
        }
        // The property table stays at the default and rememberPassword stays false.
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(cDriver);
        ch.setUrl(cUrl);
        ch.setLoginName(username);
        ch.setPassword(password);
        return ch;
    }

    /**
     * gets the JDBC driver name
     *
     * @return the JDBC driver name
     */
    public String getDriver() {
        return driver;
    }

    /**
     * setDriver
     *
     * @param driver JDBC driver classname
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }


    /**
     * getUrl
     *
     * @return JDBC connection URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * setUrl
     *
     * @param url JDBC connection URL
     */
    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * gets the name of the user for DBMS logon
     *
     * @return the name of the user
     */
    public String getLoginName() {
        return loginName;
    }


    /**
     * setLoginName
     *
     * @param loginName user name for DBMS login
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }


    /**
     * gets the password of the user
     *
     * @return the password of the user
     */
    public String getPassword() {
        return password;
    }


    /**
     * setPassword
     *
     * @param password password for DBMS login
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * gets the name of the property table
     *
     * @return name of the property table
     */
    public String getPropertyTable() {
        return propertyTableName;
    }

    /**
     * setPropertyTable
     *
     * @param propertyTableName property table name
     */
    public void setPropertyTable(String propertyTableName) {
        this.propertyTableName = propertyTableName;
    }


    /**
     * getRememberPassword
     *
     * @return boolean
     */
    public boolean getRememberPassword() {
        return rememberPassword;
    }


    /**
     * setRememberPassword
     *
     * @param rememberPassword  if it is true then the password
     * will be stored by {@link #storeValuesToProperties storeValuesToProperties()}.
     */
    public void setRememberPassword(boolean rememberPassword) {
        boolean oldRememberPassword = this.rememberPassword;
        this.rememberPassword = rememberPassword;
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        propertySupport.firePropertyChange("rememberPassword",
                                           oldRememberPassword,
                                           rememberPassword);
    }


    /**
     * isConnected
     *
     * @return boolean
     */
    public boolean isConnected() {
        boolean connected = false;
        try{
            // A failure while checking isClosed is rethrown unchecked, so callers never see a
            // SQLException from here.
            if(con!=null && !con.isClosed()){
                connected = true;
            }
        }catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return connected;
    }

    /**
     * setConnected
     *
     * @param connected boolean
     */
    public void setConnected(boolean connected) throws  SQLException,
            ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Clears the previous error first. Failures here propagate and are not stored in it.
        exception = null;
        if (connected) {
            connectToDatabase();
        } else {
            disconnect();
        }
    }

    /**
     * gets the database connection of the handler.
     *
     * @return the Connection object
     */
    public Connection getConnection() {
        return con;
    }


    /**
     * setConnection
     *
     * @param con an open Connection
     */
    public void setConnection(Connection con) {
        // The previous connection is dropped without being closed, so whoever opened it must close
        // it. The stored settings are cleared, so afterwards the handler only wraps the given
        // connection and connectToDatabase has no driver name to load.
        this.con = null;
        url = null;
        driver = null;
        loginName = null;
        password = null;
        this.con = con;
    }

    /**
     * Opens the underlying database connection.
     *
     * @throws SQLException if an error occurs while connecting to the database
     *
     */
    public void connect() throws SQLException, ClassNotFoundException,
            InstantiationException,
            IllegalAccessException {
        connectToDatabase();
    }

    /**
     * connectToDatabase
     *
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public void connectToDatabase() throws SQLException,
            ClassNotFoundException {
        // Loading the driver class lets it register itself with DriverManager before the
        // connection is requested.
        Class.forName(driver);
        // Any connection already held is replaced without being closed.
        con = DriverManager.getConnection(url,
                                          loginName, password);

    }

    /**
     * Closes the connection with the target database
     *
     * @throws SQLException if an error occures during disconnecting
     */
    public void disconnect() throws SQLException {
        // If close throws, con is left set; the _NE variants clear it on failure.
        if (con != null)
            con.close();
        con = null;
    }

    /**
     * Opens the underlying database connection if possible.
     * If an error occurs, information about the error will be
     * available via {@link #getException()}.
     */
    public void connect_NE() {
        try {
            connect();
        } catch (Throwable e) {
            exception = e;
            con = null;
        }
    }

    /**
     * Closes the the underlying database connection.
     *
     * @throws SQLException if an error occurs while closing
     * the connection
     */
    public void close() throws SQLException {
        if (con != null) {
            con.close();
            con = null;
        }
    }

    /**
     * Closes the the underlying database connection if possible.
     * If an error occurs, information about the error will be
     * available via {@link #getException()}.
     */
    public void close_NE() {
        try {
            close();
        } catch (Throwable e) {
            exception = e;
            con = null;
        }
    }


    /**
     * loadValuesFromProperties
     *
     * @param settings  object containing the connection settings
     *
     * @return true if the driver and the URL settings exist,
     * otherwise false.
     */
    public boolean loadValuesFromProperties(Properties settings) {
        driver = settings.
                 getProperty("connection.jdbcDriver");
        url = settings.getProperty("connection.jdbcUrl");
        loginName = settings.
                    getProperty("connection.login");
        password =
                settings.getProperty("connection.password");
        propertyTableName = settings.
                            getProperty("connection.propertyTable");
        // A missing table key falls back to the default instead of staying null.
        if (propertyTableName == null) {
            propertyTableName = ConnectionHandler.DEFAULT_PROPERTY_TABLE;
        }
        // Whether the password is remembered depends only on the password key being present. A
        // load followed by a store therefore keeps the password exactly when it was stored before.
        rememberPassword = password != null;
        if (driver != null && url != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * storeValuesToProperties
     *
     * @param settings  object containing the connection settings
     */
    public void storeValuesToProperties(Properties settings) {
        // Properties rejects null values, so each of these settings must be non-null when storing.
        settings.put("connection.jdbcDriver", driver);
        settings.put("connection.jdbcUrl", url);
        settings.put("connection.login", loginName);
        settings.put("connection.propertyTable",
                     propertyTableName);
        if (rememberPassword) {
            settings.put("connection.password", password);
        } else {
            // Removes a previously stored password rather than leaving it in the settings.
            settings.remove("connection.password");
        }
    }

}
// end of class ConnectionHandler
