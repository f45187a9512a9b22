package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.PlSqlLoader;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Automates the installation of the JChem Cartridge in an Oracle database.
 */
public class Installer
{
  private static final Logger logger = Logger.getLogger(Installer.class.getName());
  
  
  /**
   * The name of the copy of the <code>jchem_cart.sql</code>
   * script prepared for the JChem Cartridge owner.
   */
  public final static String HACKED_JCHEM_CART_SQL_FILE = "jchem_cart.sql_i";
  
  /**
   * The scripts other than <code>jchem_cart.sql</code>
   * which need to be loaded in addition to the core PL/SQL code.
   */
  public final static String[] OTHER_PLSQL_SCRIPTS =
    new String[] {
  	"jchem_util.sql",
  	"jchem_opti.sql",
  	"idx_analyse.sql",
  	"privman.sql"
  };

  /**
   * Things that have to be done by the user.
   */
  protected ArrayList<String> tasksLeftForUser = new ArrayList<String>();


  protected InstallParameters ip;


  /**
   * The DBA's schema; may be <code>null</code>.
   */
  protected Schema dbaSchema;

  /**
   * The JChem Cartridge Owner's schema.
   */
  protected Schema jcartOwnerSchema;


  public Installer(InstallParameters ip) 
  {
    this.ip = ip;
    // Set the DBA's schema if necessary
    if (ip.dbaLogin.hasUserInput() && !ip.dbaLogin.getUserInput().equals("!"))
    {
      this.dbaSchema = InstallUtil.createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
    }

    jcartOwnerSchema = InstallUtil.createSchema(ip, ip.jcartOwnerLogin, ip.jcartOwnerPassword, false);
  }


  /**
   * Performs the actual installation.
   * @throws Exception any error
   */
  public void install() throws Exception
  {
    if (hasDba())
    {
      dbaSchema.connect();
    }
    
    try
    {
      // Connects the owner directly first; only when that fails with ORA-01017 (invalid username
      // or password) and a DBA login exists is the owner schema created and connected through the
      // DBA. Any other error, or no DBA, is rethrown.
      jcartOwnerSchema.connect();
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 1017 && hasDba()) // invalid username/password and we have a DBA login
      {
        logger.log(Level.FINE, "First attempt to connect to " + jcartOwnerSchema.getUsername() + " failed.", sqle);
        createConnectJCartOwnerSchema();
      }
      else
      {
        throw sqle;
      }
    }

    // The JChem Server must answer before loading, because the PL/SQL calls made later in this
    // method go to it.
    patientlyCheckJChemServer();

    loadJCartJar();

    // The jar is loaded before the core PL/SQL, and the core PL/SQL before the other scripts,
    // which are loaded in the order of OTHER_PLSQL_SCRIPTS.
    loadCorePlSql(jcartOwnerSchema);

    loadOtherPlSql(jcartOwnerSchema);
      
    // make an arbitrary JCHEM_CORE_PKG call
    jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");

    // Public synonyms and grants come last, after test() has confirmed the version, so a mismatch
    // aborts before any other schema is touched.
    registerRmiLocator();

    registerCacheId();

    test();

    createPublicSynonyms();

    // A null role input skips the grants entirely.
    grantBasicJccPrivileges(this.ip.basicJccRole.getUserInput());
  } // install()
  
  
  /**
   * Checks the JChem Server service.
   */
  private void patientlyCheckJChemServer() throws Exception
  {
    // At most three attempts, one second apart. Only NoSuchObjectException and NotBoundException
    // are retried; any other exception escapes at once.
    int maxTryCount = 3;

    long sleepTime = 1000; // milliseconds

    Exception checkFailed = null;
    
    for (int count = 0; count < maxTryCount; count++)
    {
      try
      {
        InstallUtil.checkJChemServer(ip.jchemServerHost.getUserInput() + ":" + ip.jchemServerPort.getUserInput());
        // Cleared on success so the last failure of an earlier attempt is not thrown.
        checkFailed = null;
        break;
      }
      catch (NoSuchObjectException nsoe)
      {
        checkFailed = nsoe;
      }
      catch (NotBoundException nbe)
      {
        checkFailed = nbe;
      }
    
      // Also sleeps after the third failure, so a total failure takes about three seconds.
      Thread.sleep(sleepTime);
    }
    
    if (checkFailed != null)
    {
      throw checkFailed;
    }
  } // patientlyCheckJChemServer()

  protected void loadCorePlSql(Schema s) throws Exception
  {
    File cartHomeDir = new File(ip.jchemHome, "cartridge");

    File hackedJChemCartFile = new File(cartHomeDir, HACKED_JCHEM_CART_SQL_FILE);
    // The script is rewritten for the owner name in upper case into jchem_cart.sql_i, and that
    // copy is what gets loaded.
    ChUrl.prepareSqlScript(jcartOwnerSchema.getUsername().toUpperCase(), new File(cartHomeDir, "jchem_cart.sql"), hackedJChemCartFile);

    loadPlSql(s, hackedJChemCartFile.getCanonicalPath());
  } // loadCorePlSql(Schema)

  
  /**
   * @param s the schema into which the PL/SQL code will be loaded.
   */
  protected void loadOtherPlSql(Schema s) throws IOException, InterruptedException, Exception
  {
    File cartHomeDir = new File(ip.jchemHome, "cartridge");
    for (String scriptName : OTHER_PLSQL_SCRIPTS)
    {
      String scriptPath = cartHomeDir.getCanonicalPath() + File.separator + scriptName;
      loadPlSql(s, scriptPath);
    }
  } // loadOtherPlSql(Schema)
  

  private void loadPlSql(Schema s, String psFile) throws IOException, InterruptedException, Exception
  {
    InstallUtil.loadPlSql(ip.oracleHome.getUserInput(), ip.tnsName.getUserInput(), s.getUsername(), s.getPassword(), psFile);
    // Reconnects after the external load, then checks all compiled objects of the owner for
    // errors; the script path is prefixed to any error so the failing script is known.
    s.connect();
    try
    {
      PlSqlLoader.checkErrors(s.getConnection(), s.getUsername(), "%", "%", null);
    }
    catch (SQLException sqle)
    {
      throw new SQLException(psFile + ": " + sqle.getMessage());
    }
  } // loadPlSql(Schema, String)


  private void loadJCartJar() throws IOException, InterruptedException
  {
    loadJCartIntoOracle(jcartOwnerSchema);
  } // loadJCartJar()


  protected void loadJCartIntoOracle(Schema jcartOwnerSchema) throws IOException, InterruptedException
  {
    String jarfile = ip.jchemHome + File.separator + "cartridge" + File.separator + "jcart.jar";
    InstallUtil.loadJarFileIntoOracle(ip.oracleHome.getUserInput(), jarfile, jcartOwnerSchema);
  }

  
  /**
   * Registers the RMI Server location in Oracle.
   */
  private void registerRmiLocator() throws SQLException
  {
    String rmiLocator = ip.jchemServerHost.getUserInput() + ":" + ip.jchemServerPort.getUserInput();
    // The locator is concatenated into the SQL literal unescaped, so host and port must not
    // contain quotes.
    String sql = "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '" + rmiLocator + "')";
    jcartOwnerSchema.executeSql(sql);
  }

  /**
   * Registers the cache id in Oracle.
   */
  protected void registerCacheId() throws Exception
  {
    CacheIdManagement cim = new CacheIdManagement();
    cim.registerCacheIdForJcc(jcartOwnerSchema.getConnection(), ip.structureCacheId.getUserInput(), null); 
  }

  
  
  private boolean hasDba() {
    return dbaSchema != null;
  }
  

  private void createConnectJCartOwnerSchema() throws SQLException {
    if (logger.isLoggable(Level.INFO))
    {
      logger.info("Creating schema " + jcartOwnerSchema.getUsername());
    }
    InstallUtil.createUser(dbaSchema, jcartOwnerSchema);
    InstallUtil.grantJCartOwnerPrivileges(dbaSchema, jcartOwnerSchema);
    InstallUtil.grantJavaPermissions(dbaSchema, jcartOwnerSchema.getUsername(), ip.jchemServerHost.getUserInput(), ip.jchemServerPort.getUserInput(), ip.databaseVersion);
    jcartOwnerSchema.connect();
  }


  /**
   * Checks if things have been loaded successfully.
   */
  private void test() throws SQLException {
    if (logger.isLoggable(Level.INFO)) {
      logger.info("Testing with user " + jcartOwnerSchema.getUsername() + "...");
    }
    ArrayList<String> rows = new ArrayList<String>();
    // Sets the password in the package before getenvironment is queried.
    jcartOwnerSchema.executeSql("call jchem_core_pkg.use_password('" + jcartOwnerSchema.getPassword() + "')");

    String sql = "select jchem_core_pkg.getenvironment from dual";

    Statement stmt = jcartOwnerSchema.getConnection().createStatement();
    try {
      ResultSet rs = stmt.executeQuery(sql);
      while(rs.next()) {
        rows.add(rs.getString(1));
      }
    } finally {
      stmt.close();
    }

    String pname = "JChem version: ";
    // Assumes the query returns at least one row; otherwise an IndexOutOfBoundsException is
    // thrown.
    String firstRow = rows.get(0);
    // The first row holds newline-separated "name: value" lines; only the first line starting with
    // "JChem version: " is checked, and it must equal VersionInfo.JCHEM_VERSION exactly after
    // trimming.
    StringTokenizer tokzer = new StringTokenizer(firstRow, "\n");
    while(tokzer.hasMoreTokens()) {
      String tok = tokzer.nextToken();
      if (tok.startsWith(pname)) {
        String pvalue = tok.substring(pname.length()).trim();
        if (!pvalue.equals(VersionInfo.JCHEM_VERSION)) {
          throw new RuntimeException("Version mismatch: " + sql + " returned '" + pvalue + "'; expected '" + VersionInfo.JCHEM_VERSION + "'");
        }

        if (logger.isLoggable(Level.INFO)) {
          logger.info("Test OK!");
        }
        return; // return on success
      }
    }
    throw new RuntimeException(sql + " returned no JChem version info");
  } // test()


  /**
   * Creates public synonyms for the JChem Cartridge objects, or, without a DBA login,
   * records the statements the user has to run.
   */
  protected void createPublicSynonyms() throws SQLException {
    String dropSql = new StringBuilder()
      .append("call ").append(jcartOwnerSchema.getUsername()).append(".")
      .append("privman_pkg.drop_public_syns_for_jcobjs('").append(jcartOwnerSchema.getUsername()).append("')")
      .toString();

    String createSql = new StringBuilder()
      .append("call ").append(jcartOwnerSchema.getUsername()).append(".")
      .append("privman_pkg.public_syns_for_jcobjs('").append(jcartOwnerSchema.getUsername()).append("')")
      .toString();



    if (dbaSchema == null) {
      if (logger.isLoggable(Level.INFO))
      {
        logger.info("No DBA login available, skipping synonym creation");
      }
      
      String msg = "You must manually create public synonyms for the JChem Cartridge objects. You have to first drop the existing public synonyms:" + "\n\n" +
        "\t" + dropSql + "\n\n" +
        "; then create new ones:" + "\n\n" +
        "\t" + createSql;
      tasksLeftForUser.add(msg);
    } else {
      // Existing public synonyms are dropped before new ones are created.
      dbaSchema.executeSql(dropSql);

      dbaSchema.executeSql(createSql);
    }
  }



  /**
   * Grants the basic privileges on the JChem Cartridge objects and Java code
   * to the given target, if it is not null.
   * @param target The role (if any) to which the privileges will be granted.
   */
  public void grantBasicJccPrivileges(String target) throws Exception {
    if (target == null) {
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Skipping granting basic privileges to 'null'");
      }

      return;
    }

    //
    // grants privileges on the cartridge objects
    String sql = new StringBuilder()
      .append("call ").append(jcartOwnerSchema.getUsername()).append(".")
      .append("privman_pkg.grants_on_jcobjs('").append(jcartOwnerSchema.getUsername()).append("', '").append(target).append("')")
      .toString();
    jcartOwnerSchema.executeSql(sql);

    //
    // grants execute privileges on the jcart Java code
    String jcartJarFile = ip.jchemHome + File.separator + "cartridge" + File.separator + "jcart.jar";
    String[] arguments = new String[] {
      ip.oracleHome.getUserInput() + File.separator + "bin" + File.separator + "loadjava",
      "-grant", target,
      "-thin",
      "-user", (jcartOwnerSchema.getUsername() + "/" + jcartOwnerSchema.getPassword() + "@" + jcartOwnerSchema.getHostname() + ":" + jcartOwnerSchema.getPort() + ":" + jcartOwnerSchema.getDbinstance()),
      jcartJarFile
    };

    // Runs loadjava with -grant over a thin connection string of the form
    // user/password@host:port:instance to grant execute on the jar to the target.
    RuntimeUtils.exec(arguments);

    ////
    ///Further privileges need DBA privileges.
    //
    if (target.equals(ip.basicJccRole.getUserInput())) {
      if (dbaSchema != null) {
        // Grant the Java permissions to the role and the role to the owners of the jc_idxtype indexes
        InstallUtil.grantJavaPermissions(dbaSchema, ip.basicJccRole.getUserInput(), ip.jchemServerHost.getUserInput(), ip.jchemServerPort.getUserInput(), ip.databaseVersion);
        ArrayList<String[]> badIndexes = new ArrayList<String[]>();
        ArrayList<String[]> jcIndexes = dbaSchema.getJcIndexes(badIndexes);
        for (Iterator<String[]> iterator = jcIndexes.iterator(); iterator.hasNext(); )
        {
          // The first element of each index entry is its owner; an owner with several indexes gets
          // the grant several times.
          String idxOwner = iterator.next()[0];
          sql = "grant " + target + " to " + idxOwner;
          dbaSchema.executeSql(sql);
        }
        
        // Indexes that could not be processed are left for the user to check.
        addBadIndexesToCheck(badIndexes);
      } else {
        // Without a DBA login, just tell what has to be done
        StringBuffer buffer = new StringBuffer("Grant Java permissions to" + " " + ip.basicJccRole.getUserInput() + ":" + "\n");
        String[] stmts = InstallUtil.getJavaPermGrantStmts(target, ip.jchemServerHost.getUserInput(), ip.jchemServerPort.getUserInput(), ip.databaseVersion);
        for (int i = 0; i < stmts.length; i++) {
          String stmt = stmts[i];
          buffer.append(stmt).append("\n");
        }
        tasksLeftForUser.add(buffer.toString());

        
        // Grant the role to the owners of the JChem indexes.
        String msg = new StringBuilder()
        .append("Grant the")
        .append(" ")
        .append(ip.basicJccRole.getUserInput())
        .append(" ")
        .append("to all those jc_idxtype index owners")
        .append(" ")
        .append("who don't have it granted yet.")
        .toString();
        tasksLeftForUser.add(msg);
      }
    }
  } // grantBasicJccPrivileges()
  
  private void addBadIndexesToCheck(ArrayList<String[]> badIndexes)
  {
    for (int ix = 0; ix < badIndexes.size(); ix++)
    {
      String[] bi = badIndexes.get(ix);
      // Each bad index entry holds the index name first and the error message second.
      tasksLeftForUser.add("An error occurred while processing the index" + " "
          + bi[0] + ": " + bi[1]);
    }
  }
  
  public void installJChemServerAsService() {

  }

}
