/*
 * Upgrades the cartridge objects in the owner schema by loading the new version into a temporary
 * staging schema, comparing the two and applying the resulting plan to the owner. upgrade runs the
 * steps in order: create the staging user, fill it and compute the plan, reload the code into the
 * owner, then apply the RMI address, the cache id, the last anonymous block of jchem_cart.sql_i,
 * and the synonyms and grants. The staging schema exists only for one upgrade call and is dropped
 * in a finally block. Creating and removing it both need the DBA login; without that login both
 * steps are skipped.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.install.schema.UpgradePlan;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Upgrader extends Installer {
    private static final Logger logger = Logger.getLogger(Upgrader.class.getName());
    
    /**
     * A temporary Oracle schema
     */
    private Schema stagingSchema;
    
    /**
     * Constructs an Upgrader object. 
     * @param up UpgradeParameters 
     */
    public Upgrader(UpgradeParameters up) {
        super(up);
        // The staging schema takes the server host, listener port, instance and owner username
        // from the shared parameters and only its own name and password from the upgrade
        // parameters. The port text goes through Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException here.
        stagingSchema = new Schema(up.oracleHost.getUserInput(), 
                                   Integer.parseInt(up.oracleListenerPort.getUserInput()), 
                                   up.oracleInstanceName.getUserInput(), 
                                   up.stagingSchema.getUserInput(), 
                                   up.stagingSchemaPassword.getUserInput(), 
                                   jcartOwnerSchema.getUsername(),
                                   false);
    }
    
    /**
     * The public entry point always runs the full upgrade, including the RMI address, public
     * synonyms and privilege grants.
     */
    public void upgrade() throws Exception {
        upgrade(false);
    }
    
    /**
     * Upgrades the JChem cartridge objects in the Oracle schema passed to 
     * the constructor.
     * @throws Exception any exception.
     */
    private void upgrade(boolean codeOnly) throws Exception {
        // Creation sits outside the try, so if it throws, the finally that drops the staging user
        // is never reached; every later step is inside the try.
        createStagingSchema();
        try {
            // When the plan-only option is set, this returns before the plan is executed, yet the
            // steps below still run.
            upgradeSchemaObjects();

            // The new code is loaded into the owner schema after its objects have been brought in
            // line with the staging copy.
            loadJCartIntoOracle(jcartOwnerSchema);
            // With codeOnly set, the RMI address, synonyms and grants are left as they were, while
            // the cache id and both SQL steps still run.
            if (!codeOnly)
                setNewRmiUrl();
            upgradeCacheId();
            execFinalAnonymousBlock();
            execNotInFinalAnonymousBlock();
            if (!codeOnly) {
                createPublicSynonyms();
                grantBasicJccPrivileges(ip.basicJccRole.getUserInput());
            }
        }
        finally {
            // Runs after success or after any failure above, so an aborted upgrade does not leave
            // the staging user behind when a DBA login exists.
            dropStagingSchema();
        }
    }
    
    private void upgradeSchemaObjects() throws Exception {
        // Both schemas are read back only after staging has been filled, so the plan compares the
        // owner's current objects against the complete new version.
        populateNewVersionStage();
        stagingSchema.buildFromDatabase();
        jcartOwnerSchema.buildFromDatabase();
        
        // The plan is built on the owner schema with staging as the target. It is written to disk
        // before any change is made, so it can be inspected even when execution fails.
        UpgradePlan upgradePlan = jcartOwnerSchema.createUpgradePlan(stagingSchema);
        dumpUpgradePlan(upgradePlan.toString());
        
        if (upgradePlanOnly())
            return;
        
        // After execution the owner is checked against staging; verifyBasedOn runs only when the
        // plan was executed.
        upgradePlan.execute(jcartOwnerSchema);
        jcartOwnerSchema.verifyBasedOn(stagingSchema);
    }
    
    private void createStagingSchema() throws SQLException {
        // Without a DBA login nothing is created, and later steps connect with the staging
        // credentials as given.
        if (dbaSchema == null) {
            if (logger.isLoggable(Level.INFO))
                logger.info("No DBA login available, skipping staging schema creation");
            return;
        }
        if (logger.isLoggable(Level.INFO))
            logger.info("Creating staging schema...");
        InstallUtil.createUser(dbaSchema, stagingSchema);   
    }
    
    private void dropStagingSchema() throws SQLException {
        if (dbaSchema == null) {
            if (logger.isLoggable(Level.INFO))
                logger.info("No DBA login available, skipping staging schema removal");
            return;
        }
        if (logger.isLoggable(Level.INFO)) 
            logger.info("Dropping staging schema...");
        InstallUtil.dropUser(dbaSchema, stagingSchema);
    }
    
    /**
     * Populates the staging schema with objects belonging to the new 
     * version of the JChem cartridge.
     * @throws Exception
     */
    private void populateNewVersionStage() throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Populating the staging schema with the objects of" +
                    " the new JChem Cartridge version...");
        }
        
        loadJCartIntoOracle(stagingSchema);
        // The owner, not the DBA, issues this grant on its jchem_sessionid_sq sequence to the
        // staging user, and it comes before the PL/SQL is loaded into staging.
        jcartOwnerSchema.executeSql("grant select on jchem_sessionid_sq to " + 
                stagingSchema.getUsername());
        
        loadCorePlSql(stagingSchema);
        loadOtherPlSql(stagingSchema);
    }

    private void dumpUpgradePlan(String string) throws IOException {
        // The relative name resolves against the working directory, and FileWriter replaces any
        // earlier plan file. The file holds the current date on its first line, followed by the
        // plan text.
        File f = new File("upgrade-plan.txt");
        Writer fw = new FileWriter(f);
        try {
            fw.write(new Date().toString());
            fw.write(System.getProperty("line.separator"));
            fw.write(string);
        }
        finally {
            fw.close();
        }
        
        if (logger.isLoggable(Level.INFO))
            logger.info("Upgrade plan has been stored in " + f.getCanonicalPath());
    }

    public boolean upgradePlanOnly() {
        // A missing value means false. Otherwise y, yes or true in any letter case select
        // plan-only mode, so Y or TRUE count but 1 or on do not.
        String ui = ((UpgradeParameters) ip).upgradePlanOnly.getUserInput();
        if (ui == null)
            return false;
        return ui.equalsIgnoreCase("y") || 
               ui.equalsIgnoreCase("yes") || 
               ui.equalsIgnoreCase("true");
    }

    /**
     * Sets the RMI server URL of the cartridge from the jchemServerHost and 
     * jchemServerPort input parameters.
     * 
     * @throws SQLException
     */
    private void setNewRmiUrl() throws SQLException {
        // Host and port are joined with a colon, so host dbsrv and port 1099 give dbsrv:1099,
        // which is stored as the master property rmi.server.1.
        String newRmiUrl =  ip.jchemServerHost.getUserInput() + 
                            ':' + 
                            ip.jchemServerPort.getUserInput();
        if (newRmiUrl != null) {
            // quotes are doubled so the value stays inside the SQL string literal
            String sql = "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '" + 
                    newRmiUrl.replace("'", "''") + "')";
            jcartOwnerSchema.executeSql(sql);
        }
    }
    
    protected void upgradeCacheId() throws Exception {
        UpgradeParameters up = (UpgradeParameters) ip;
        String oldId = up.oldStructureCacheId.getUserInput();
        String newId = up.structureCacheId.getUserInput();
        if (logger.isLoggable(Level.FINE))
            logger.fine("oldId=" + oldId + ", newId=" + newId);
        // Registration happens when there was no old id or when the ids differ. For old A and new
        // B it calls registerCacheIdForJcc with B, then A; equal ids leave the cache id untouched.
        if (oldId == null || !newId.equals(oldId)) {
            CacheIdManagement cim = new CacheIdManagement();
            cim.registerCacheIdForJcc(jcartOwnerSchema.getConnection(), newId, oldId);
        }
    }
    
    /**
     * Executes the last anonymous PL/SQL block in jchem_cart.sql_i, 
     * starting with the last line which begins with 'declare' and 
     * ending before the next line which begins with '/'.
     * @throws IOException 
     * @throws SQLException 
     */
    private void execFinalAnonymousBlock() throws IOException, SQLException {
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        String filePath = new File(cartHomeDir, "jchem_cart.sql_i").getCanonicalPath();
        ArrayList<String> lines = new ArrayList<String>();
        boolean foundDeclare = false;
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        try {
            String l = reader.readLine();
            int lineNo = 1;
            while (l != null) {
                // The match is case-sensitive and needs declare at the very start of the line.
                // Each such line clears what was collected, so only the lines from the last
                // declare through the end of the file remain.
                if (l.startsWith("declare")) {
                    foundDeclare = true;
                    lines.clear();
                }
                if (foundDeclare)
                    lines.add(l);
                l = reader.readLine();
                ++lineNo;
            }
        }
        finally {
            reader.close();
        }
        
        if (foundDeclare) {
            StringBuffer sb = new StringBuffer();
            for (int ix = 0; ix < lines.size(); ix++) {
                String l = lines.get(ix);
                // Only a slash at the start of a line ends the block; without one, every collected
                // line up to the end of the file is sent.
                if (l.startsWith("/"))
                    break;
                // Lines are rejoined with newlines, and the whole block goes to executeSql as one
                // statement.
                sb.append(l).append("\n");
            }
            jcartOwnerSchema.executeSql(sb.toString());
        }
        else if (logger.isLoggable(Level.WARNING)) {
            logger.warning("No anonymous block found in jchem_cart.sql_i");
        }
    }
    
    /**
     * Calls jc_set_default_property, which is executed outside of the final 
     * anonymous block.
     * @throws SQLException 
     */
    private void execNotInFinalAnonymousBlock() throws SQLException {
        jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
    }
    
    /**
     * Exposes the inherited DBA schema, which may be null; the staging steps above check for that.
     */
    public Schema getDbaSchema() {
        return dbaSchema;
    }
    
    public ArrayList getTasksLeftForUser() {
        return tasksLeftForUser;
    }
    
}
