/*
 * Extends the install parameters with the extra inputs an upgrade needs (old installation paths,
 * staging schema credentials, rebuild and plan-only switches, and the old cache id) and with
 * checks run against them. initParamProperties adds these entries after the inherited ones. The
 * checks verify the owner login, that the staging schema is empty and has the owner privileges,
 * and that the old home holds lib/jchem.jar. constructPathToOldJcc derives the old cartridge
 * directory that isOldJChem50OrLater then examines.
 */
package beldetia.jchem.cartridge.install.params;

import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.schema.Schema;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeParameters extends InstallParameters {
    public static final Logger logger = Logger.getLogger(UpgradeParameters.class.getName());

    public ParamProperties pathToOldJChem;
    public ParamProperties oldJccDir;
    // The cartridge directory from the old JChem installation.
    public ParamProperties pathToOldJcc;
    public ParamProperties stagingSchema;
    public ParamProperties stagingSchemaPassword;
    public ParamProperties rebuildIndexes;
    public ParamProperties skipRebuildAutoCalcCt;
    public ParamProperties oldStructureCacheId;
    public ParamProperties upgradePlanOnly;
    
    // The SQL*Plus major version.
    public int sqlPlusMajorVersion;
    
    
    public UpgradeParameters() throws Exception {
        super();
    }
    
    
    // add the parameters used by the upgrade program
    @Override
    protected void initParamProperties() {
        // The inherited entries are created first, and each new entry starts with only its name
        // set.
        super.initParamProperties();
        
        pathToOldJChem   = new ParamProperties("path.to.old.jchem");
        oldJccDir        = new ParamProperties("old.jcc.dir");
        pathToOldJcc     = new ParamProperties("path.to.old.jcc");
        stagingSchema    = new ParamProperties("staging.schema");
        stagingSchemaPassword = new ParamProperties("staging.password");
        rebuildIndexes        = new ParamProperties("rebuild.indexes");
        skipRebuildAutoCalcCt = new ParamProperties("skip.rebuild.autocalcct");
        oldStructureCacheId   = new ParamProperties("old.structure.cache.id");
        upgradePlanOnly       = new ParamProperties("upgrade.plan.only");
    }

    /**
     * This override checks the owner login and password directly; the host is logged only at
     * FINEST level.
     */
    @Override
    public void checkJCartOwnerLogin() throws SQLException {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("oracle.server.host=" + oracleHost.getUserInput());
        checkLogin(jcartOwnerLogin, jcartOwnerPassword);
    }
    
    public void checkStagingSchema() throws SQLException {
        // The emptiness check runs before connecting. The connection is then used only for the
        // privilege check, which is skipped when skipPrivilegeChecks is set, and it is closed in
        // finally.
        checkSchemaIsEmpty(stagingSchema, stagingSchemaPassword);
        Schema s = InstallUtil.createSchema(this, stagingSchema, 
                stagingSchemaPassword, false);
        s.connect();
        try {
            if (!skipPrivilegeChecks)
                InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
        }
        finally {
            s.disconnect();
        }
    }

    public void checkOldJChemHome() throws IOException {
        File oldJChemHome = new File(pathToOldJChem.getUserInput());
        // The old home must be an existing directory; for example, /opt/old passes only if
        // /opt/old/lib/jchem.jar exists and is not a directory.
        if (!oldJChemHome.exists() || !oldJChemHome.isDirectory())
            throw new IllegalArgumentException(oldJChemHome.getCanonicalPath() + 
                " doesn't either exist or is not a directory");
        
        File libDir = new File(oldJChemHome, "lib");
        File jchemJarFile = new File(libDir, "jchem.jar");
        if (!jchemJarFile.exists() || jchemJarFile.isDirectory())
            throw new IllegalArgumentException(oldJChemHome.getCanonicalPath() + 
                " doesn't appear to be a JChem home directory.");
    }
    
    public boolean isOldJChem50OrLater() throws IOException {
        // This reads the stored pathToOldJcc value, so constructPathToOldJcc or the user must have
        // set it. The result is true only when the property file location from
        // jccPropFileInJccHome is a regular file.
        File cartProp = InstallParameters.jccPropFileInJccHome(new File(pathToOldJcc.getUserInput()));
        return cartProp.isFile();
    }
    
    public void constructPathToOldJcc() throws IOException {
        // The old cartridge directory is resolved under the old home, so /opt/old with cartridge
        // gives the canonical form of /opt/old/cartridge.
        File jc = new File(pathToOldJChem.getUserInput(), oldJccDir.getUserInput());
        pathToOldJcc.setUserInput(jc.getCanonicalPath());
    }
}
