/*
 * Runs an upgrade of an existing cartridge installation from the command line, reusing the
 * prompting and checking machinery inherited from InstallCmdLine. Without an unattended parameter
 * file it asks the user for every value; with one it loads them all from the file. Both flows fill
 * one UpgradeParameters object, store it at the server config path and, unless --jcserver-only is
 * given interactively, hand it to Upgrader. After Upgrader, jc_idxtype indexes on regular
 * structure tables are rebuilt and JChem structure tables are recalculated, according to the
 * rebuildIndexes answer. Declined or failed steps go into tasksLeftForUser, which main prints at
 * the end.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.params.ParamProperties;
import beldetia.jchem.cartridge.install.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeCmdLine extends InstallCmdLine {
    /** <p>Logger object for the class.</p> */
    private static final Logger logger = Logger.getLogger(UpgradeCmdLine.class.getName());

    /**
     * The superclass parses the arguments first; ctrl is then replaced with the upgrade-specific
     * resource, so later prompts and confirmUserInput(ctrl, ...) use the upgrade texts.
     */
    public UpgradeCmdLine( String[] params) throws IOException {
        super(params);
        ctrl = ParamProperties.loadFromResource("upgrade-cmdline.properties");
    }

    /**
     * Returns false only when the user declines the final interactive confirmation.
     * stopJChemServer sits in a finally block, so it runs after success, after a decline and after
     * an exception alike.
     */
    public boolean upgrade() throws Exception  {
        UpgradeParameters up = new UpgradeParameters();
        try {
            // Copied before branching so both the interactive and the unattended path see the
            // switch.
            up.skipPrivilegeChecks = skipPrivilegeChecks;
            if (unattendedParamFile == null) {
                return interactiveUpgrade(up);
            } else {
                return nonInteractiveUpgrade(up);
            }
        } finally {
            stopJChemServer();
        }
    }

    /**
     * Everything comes from the parameter file, so nothing is prompted. --jcserver-only is
     * rejected only after the file and the Oracle home are loaded. The configuration is stored
     * before upgrade(up) runs, so it is written even when the upgrade later throws.
     */
    private boolean nonInteractiveUpgrade(UpgradeParameters up) throws Exception {
        up.loadUiFromFiles(unattendedParamFile);
        initOracleHome(up);
        if (jcServerOnly) {
            throw new IllegalArgumentException("--jcserver-only switch is not supported in unattended mode.");
        }
        up.store(ServerCtrl.getConfigFilePath());
        checkStartNewJChemServer(up, true, false);
        upgrade(up);
        return true;
    }

    /**
     * The old installation's path must be known first, because readParamsFromOldJCart reads
     * jcart.properties from it. For 5.0 or later, the old values become the inputs that the
     * interactive prompts then work with. With jcServerOnly the database upgrade is skipped, but
     * the service step and storing the configuration still happen.
     */
    private boolean interactiveUpgrade(UpgradeParameters up) throws Exception {
        getPathToOldJccHome(up);
        if (up.isOldJChem50OrLater()) {
            readParamsFromOldJCart(up);
            // Records the cache id of the installation being upgraded before the prompts can
            // change structureCacheId; getStructureCacheId later checks this recorded value
            // against the database.
            up.oldStructureCacheId.setUserInput(up.structureCacheId.getUserInput());
            checkLicenseDir(up);
        }
        getParamsInteractively(up);
        if (confirmUserInput(ctrl, "Upgrade")) {
            if (!jcServerOnly) {
                upgrade(up);
            }
            upgradeJChemServerService(up);
            up.store(ServerCtrl.getConfigFilePath());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing except on Windows. Service name and display name are reset to their defaults
     * first. If the user wants an upgrade, the loop repeats until the named service is found and
     * upgraded, or the user declines to give another name; in that case, or when no upgrade is
     * wanted, a new installation is offered instead.
     */
    private void upgradeJChemServerService(UpgradeParameters up)
        throws IOException, InterruptedException
    {
        ParamProperties pp = ParamProperties.createYesNo(
            "Do you want to upgrade JChemServer as an operating system service?", true);
        if (RuntimeUtils.isWindows()) {
            up.serviceName.useDefault();
            up.serviceDisplayName.useDefault();
            WindowsServiceInstaller wsi = new WindowsServiceInstaller(up);
            if (promptForYesNo(pp)) {
                for (;;) {
                    up.checkServiceName();
                    if (wsi.probeService()) {
                        wsi.upgradeService();
                        return;
                    }
                    err("The Windows Service " + up.serviceName.getUserInput()
                        + " doesn't appear to exist.");
                    ParamProperties diffName = ParamProperties.createYesNo(
                        "Do you want to specify a different service name?"
                        + " (Answer 'n', if you want to install a new service as "
                        + up.serviceName.getUserInput() + ".", false);
                    if (!promptForYesNo(diffName)) {
                        createNewJChemServiceMaybe(up, wsi);
                        return;
                    }
                }
            } else {
                createNewJChemServiceMaybe(up, wsi);
            }
        }
    }

    /**
     * Defaults to no, so just pressing Enter installs no service and only a message is printed.
     */
    private void createNewJChemServiceMaybe(UpgradeParameters up,
                WindowsServiceInstaller wsi) throws IOException, InterruptedException {
        ParamProperties newService = ParamProperties.createYesNo(
            "Do you want to install a new Windows Service for JChem Server as "
            + up.serviceName.getUserInput() + "?", false);
        if (promptForYesNo(newService)) {
            wsi.installService();
        } else {
            msg("No Windows Service will be installed.");
        }
    }

    /**
     * If the working directory's last path component is "cartridge", oldJccDir is set to it
     * without asking. For example, running from /opt/jc/cartridge gives "cartridge". Otherwise the
     * directory name is offered as the default, and a layout without jcart.properties aborts with
     * an exception. The loop repeats only when the user denies that a directory found under
     * "cartridge" is a pre-5.0 installation.
     */
    private void getPathToOldJccHome(UpgradeParameters up) throws IOException {
        for (;;) {
            String cwd = System.getProperty("user.dir");
            File cwDir = new File(cwd);
            String cwdName = cwDir.getName();
            promptForInput(up.pathToOldJChem);
            up.checkOldJChemHome();
            if (cwdName.equals("cartridge")) {
                up.oldJccDir.setUserInput("cartridge");
                up.constructPathToOldJcc();
            } else {
                up.oldJccDir.setDefaultValue(cwdName);
                promptForInput(up.oldJccDir);
                up.constructPathToOldJcc();
                if (!up.isOldJChem50OrLater()) {
                    throw new IllegalArgumentException("The directory " + up.pathToOldJcc.getUserInput()
                                                       + " must contains a jcart.properties file.");
                }
            }
            if (up.isOldJChem50OrLater()) {
                return;
            }
            String description = "The directory " +  up.pathToOldJcc.getUserInput()
                + " appears to hold " + "a JChem Cartridge version prior to 5.0. "
                + "Is this correct?";
            ParamProperties pp = ParamProperties.createYesNo(description, true);
            if (promptForYesNo(pp)) {
                return;
            }
        }
    }

    /**
     * loadUiFromFiles replaces user inputs with the old jcart.properties values. The two path
     * inputs are saved before and written back after, so the paths given in this run win over
     * anything the old file holds.
     */
    private void readParamsFromOldJCart(UpgradeParameters up) throws IOException,
            InterruptedException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException  {
        String pathToOldJChem = up.pathToOldJChem.getUserInput();
        String pathToOldJcc = up.pathToOldJcc.getUserInput();
        File jcartPropsFile = InstallParameters.jccPropFileInJccHome(
                                 new File(up.pathToOldJcc.getUserInput()));
        up.loadUiFromFiles(jcartPropsFile.getCanonicalPath());
        up.pathToOldJChem.setUserInput(pathToOldJChem);
        up.pathToOldJcc.setUserInput(pathToOldJcc);
    }

    /**
     * license.dir defaults to "licenses". At most one trailing '/' and then one trailing '\' are
     * cut, e.g. "lic/" becomes "lic", but "lic//" becomes "lic/". An absolute value is left alone.
     * A relative one is resolved against the old cartridge directory for the source and against
     * the current working directory for the target.
     */
    private void checkLicenseDir(UpgradeParameters up) throws IOException {
        String licDirProp = up.getExtraProperties().getProperty("license.dir");
        if (licDirProp == null) {
            licDirProp = "licenses";
        }
        if (licDirProp.trim().endsWith("/")) {
            int lastSlashPos = licDirProp.lastIndexOf('/');
            licDirProp = licDirProp.substring(0, lastSlashPos);
        }
        if (licDirProp.trim().endsWith("\\")) {
            int lastBackSlashPos = licDirProp.lastIndexOf('\\');
            licDirProp = licDirProp.substring(0, lastBackSlashPos);
        }
        File pathToOldLicenseDir = new File(licDirProp);
        // A path equal to its own absolute or canonical form is treated as absolute. For example,
        // "licenses" resolves to something longer, so it does not match.
        if (pathToOldLicenseDir.getAbsolutePath().equals(licDirProp)
                   || pathToOldLicenseDir.getCanonicalPath().equals(licDirProp)) {
            warn(licDirProp + " for licenses appears to be an absolute path."
                 + " Nothing to do there.");
            return;
        }

        File oldAbs = new File (up.pathToOldJcc.getUserInput(), licDirProp);
        if (!oldAbs.exists()) {
            warn("The directory " + oldAbs.getCanonicalPath()
                 +  ", where the old JChem Cartridge version expected "
                 + "the licenses files, doesn't exist.");
            return;
        }
        File newAbs = new File(licDirProp);
        String msg = "The license files in " + oldAbs.getCanonicalPath()
                + " will now be moved to " + newAbs.getCanonicalPath() + ".";
        if (!newAbs.isDirectory()) {
            msg += " The directory " + newAbs.getCanonicalPath() + " will be created.";
        }
        // Defaults to yes. Declining records a manual task instead of copying.
        if (promptForYesNo(msg, true)) {
            copyLicenses(oldAbs, newAbs);
        } else {
            addLicenseDirToManualTasks("", oldAbs);
        }
    }

    /**
     * Adds a single manual task naming the old license directory's canonical path.
     */
    private void addLicenseDirToManualTasks(String xmsg, File oldAbs)
            throws IOException {
        tasksLeftForUser.add("Store license files currently in "
                                + oldAbs.getCanonicalPath() + " in an appropriate place "
                                + "and set the license.dir property in jcart.properties " +
                                "accordingly");

    }

    /**
     * The caller has already checked that oldAbs exists. If the target cannot be created, a manual
     * task is recorded and nothing is copied. Only regular files at the top level are copied; each
     * subdirectory only produces a warning. Files with the same name already in the target are
     * overwritten, because FileOutputStream truncates them.
     */
    private void copyLicenses(File oldAbs, File newAbs) throws IOException {
        if (!newAbs.isDirectory()) {
            if (!newAbs.mkdirs()) {
                addLicenseDirToManualTasks("Directory " + newAbs.getCanonicalPath() + " could not be created. ",
                                           oldAbs);
                return;
            }
        }
        File[] oldFiles = oldAbs.listFiles();
        for (int i = 0; i < oldFiles.length; i++) {
            File oldFile = oldFiles[i];
            if (oldFile.isDirectory()) {
                warn(oldFile.getCanonicalPath()
                     + " is a directory; will not be copied. "
                     + "It's contents and subdirectories "
                     + "will not be copied either.");
            } else {
                String fname = oldFile.getName();
                File newFile = new File(newAbs, fname);
                copyFile(oldFile, newFile);
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The nested finally blocks close the
     * output, which flushes its buffer, before the input, and each close runs even if the other
     * step throws.
     */
    private void copyFile(File oldFile, File newFile) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(
                       new FileInputStream(oldFile));
        try {
            BufferedOutputStream bout = new BufferedOutputStream(
                                    new FileOutputStream(newFile));
            try {
                byte[] buffer = new byte[4096];
                int count = bin.read(buffer);
                while (count != -1) {
                    bout.write(buffer, 0, count);
                    count = bin.read(buffer);
                }
            } finally {
                bout.close();
            }
        } finally {
            bin.close();
        }
    }

    /**
     * parseInt throws NumberFormatException for a non-numeric listener port before any upgrade
     * work starts. When Upgrader only produces a plan, the method returns without collecting tasks
     * or rebuilding. Otherwise Upgrader's manual tasks are listed ahead of any index failures.
     */
    private void upgrade(UpgradeParameters up) throws Exception {
        int oracleListenerPort = Integer.parseInt(up.oracleListenerPort.getUserInput());
        String dbaLogin = up.dbaLogin.getUserInput();
        if (dbaLogin.equals("!")) {
            dbaLogin = null;
        }
        Upgrader ute = new Upgrader(up);
        ute.upgrade();
        if (ute.upgradePlanOnly()) {
            return;
        }
        tasksLeftForUser.addAll(ute.getTasksLeftForUser());
        rebuildIndices(up, ute);
    }

    /**
     * The order matters: the DBA login (skipped for jcServerOnly) and the owner login come before
     * the RMI URL is adjusted from the database. JChemServer parameters and the server start check
     * come before the early return for jcServerOnly. TNS name, role name and staging-schema
     * questions are asked only for a full upgrade. The casts require the argument to be an
     * UpgradeParameters.
     */
    @Override
    protected void getParamsInteractively(InstallParameters up) throws Exception {
        getOracleParamsInteractively(up);
        if (!jcServerOnly) {
            getCheckDbaLoginInteractively(up);
        }
        getCheckJCartOwnerLoginInteractively(up);
        up.adjustRmiUrlFromDb();
        ((UpgradeParameters)up).oldStructureCacheId.setUserInput(up.structureCacheId.getUserInput());
        getCheckJChemServerParamsInteractively(up);
        checkStartNewJChemServer(up, false);
        if (jcServerOnly) {
            return;
        }
        checkTnsNameInteractively(up);
        getBasicJccRoleNameInteractively(up);
        getUpgradeParamsInteractively((UpgradeParameters)up);
    }

    /**
     * With no recorded old id, the user simply enters a new one. Otherwise the ids registered in
     * the database are read through a cartridge-owner connection. An unregistered old id must be
     * confirmed (default no) or an IllegalStateException carrying the message is thrown.
     * Confirming only clears oldStructureCacheId. A registered id passes without any prompt.
     */
    @Override
    protected void getStructureCacheId(InstallParameters ip) throws Exception {
        UpgradeParameters up = (UpgradeParameters)ip;
        String oldCacheId = up.oldStructureCacheId.getUserInput();
        if (oldCacheId == null) {
            promptForInput(up.structureCacheId);
        } else {
            CacheIdManagement cim = new CacheIdManagement();
            ArrayList<String> cacheIds = cim.getAllJccCacheIds(
                                            ip.createConnection(ip.jcartOwnerLogin,
                                                           ip.jcartOwnerPassword));
            //if the cache id which we are going to upgrade is not in the registered ids list
            if (!cacheIds.contains(oldCacheId)) {
                String message = "The structure cache id of the installation being upgraded is set to "
                                 + oldCacheId + ", but it is not registered in the database.";
                String prompt = message + " Is this the correct id? "
                                 + "(If it is, it will be registered.) ";
                if (!promptForYesNo(prompt, false)) {
                    throw new IllegalStateException(message);
                } else { //will register
                    up.oldStructureCacheId.setUserInput(null);
                }
            }
        }
    }

    /**
     * Prints the check's message and reports false to the inherited login-check caller rather than
     * rethrowing.
     */
    @Override
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip, IllegalArgumentException iae) {
        err (iae.getMessage());
        return false;
    }

    /**
     * Without a DBA login, both the staging login and the staging schema check must pass, and the
     * user is asked again until they do. With a DBA login, a failing staging login is accepted and
     * the loop is left at once; if the login succeeds, the schema check must still pass.
     * rebuildIndexes is asked only when a DBA login exists, so otherwise it stays unset and the
     * rebuild mode is 0.
     */
    private void getUpgradeParamsInteractively(UpgradeParameters up) throws SQLException, IOException {
        promptCheckInput(up.stagingSchema);
        promptForPassword(up.stagingSchemaPassword);
        if (!up.dbaLogin.hasUserInput()) {
            for(;;) {
                try {
                    up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
                    up.checkStagingSchema();
                    break;
                } catch (IllegalArgumentException iae) {
                    warn("Error: " + iae.getMessage());
                    promptCheckInput(up.stagingSchema);
                    promptForPassword(up.stagingSchemaPassword);
                }
            }
        } else { //dba login has been provided, a failing staging schema login is accepted
            for(;;) {
                try {
                    // This inner catch takes only the login failure, so in the DBA case it never
                    // reaches the retrying outer catch.
                    try {
                        up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
                    } catch (IllegalArgumentException iae) {
                        break;
                    }
                    up.checkStagingSchema();
                    break;
                } catch (IllegalArgumentException iae) {
                    warn("Error: " + iae.getMessage());
                    promptCheckInput(up.stagingSchema);
                    promptForPassword(up.stagingSchemaPassword);
                }
            }
        }
        if (up.dbaLogin.hasUserInput()) {
            promptForInput(up.rebuildIndexes);
        }
    }

    /**
     * In mode 0, two manual tasks are recorded and nothing touches the database. Otherwise the DBA
     * schema gets Java permissions for the JChemServer host and port and reconnects. Indexes on
     * JChem tables are collected and handled after every regular index. A SQLException on one
     * index is printed and recorded, and the loop goes on; any other exception ends the rebuild.
     */
    private void rebuildIndices(UpgradeParameters up, Upgrader ute)
            throws Exception {
        int idxRebuild = getIndexRebuildMode(up);

        if (idxRebuild == 0) {
            String msg = "You must manually rebuild jc_idxtype indices created on regular"
                         + " structure tables with the previous cartridge version. Use the "
                         + "'upgradeOnly=y' parameter:\n\n"
                         + "\tALTER INDEX <index-name> REBUILD PARAMETERS('upgradeOnly=y')";
            tasksLeftForUser.add(msg);
            msg = "You must manually upgrade JChem structure tables "
                  + "using jcman or Instant JChem";
            tasksLeftForUser.add(msg);
            return;
        }

        Schema dbaSchema = ute.getDbaSchema();
        InstallUtil.grantJavaPermissions(dbaSchema, dbaSchema.getUsername(),
                                  up.jchemServerHost.getUserInput(),
                                  up.jchemServerPort.getUserInput(),
                                  up.databaseVersion);
        dbaSchema.reconnect();

        ArrayList<IdxUpgradeInfo> jchemTables = new ArrayList<IdxUpgradeInfo>();
        msg("Rebuilding indexes on regular structure tables...");
        IndexRebuilder idxRebuilder = new IndexRebuilder(dbaSchema);
        // Basic privileges are granted once per schema, and only after an index in it is
        // confirmed. For example, three indexes in schema A and one in B give two grant calls.
        Set<String> schemasWithRenewedPrivileges = new HashSet<String>();
        IdxUpgradeInfo idxUpgradeInfo = null;
        while ((idxUpgradeInfo = idxRebuilder.next()) != null) {
            JCartIndexDescriptor idxDesc = idxUpgradeInfo.getIdxDescriptor();
            if (idxDesc.isJChemTable()) {
                jchemTables.add(idxUpgradeInfo);
                continue;
            }

            String idxName = idxDesc.getIndexSchemaName()+"."+idxDesc.getIndexName();
            if ((idxRebuild == 1)
                && !confirmIdxRebuild(idxName, idxUpgradeInfo.isIndexDataRecalcRequired())) {
                continue;
            }

            String partitionName = idxDesc.getIndexPartitionName();
            String schemaName = idxDesc.getIndexSchemaName();
            if (!schemasWithRenewedPrivileges.contains(schemaName)) {
                ute.grantBasicJccPrivileges(schemaName);
                schemasWithRenewedPrivileges.add(schemaName);
            }

            try {
                idxRebuilder.rebuildIndex(idxName, partitionName,
                                          skipAutoCalcCt(up, idxRebuilder, idxDesc));
            } catch (SQLException sqlException) {
                String msg = "Upgrading the index " + idxDesc.getIndexSchemaName()
                             + "." + idxDesc.getIndexName() + "."
                             + idxDesc.getIndexPartitionName()
                             + " failed with the following exception: "
                             + sqlException.getMessage();
                msg(msg);
                tasksLeftForUser.add(msg);
            }
        } //while we have indices to rebuild

        regenerateJChemTables(up, jchemTables);
    }

    // 0: don't rebuild, 1: ask for each index, 2: rebuild all
    private int getIndexRebuildMode(UpgradeParameters up) {
        String irs = up.rebuildIndexes.getUserInput();
        if (irs == null) {
            return 0;
        }
        if (irs.equals("all")) {
            return 2;
        } else if (irs.equals("ask")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Defaults to yes. An index in schema A named IDX needing recalculation gives "Proceed with
     * rebuilding A.IDX (Index data recalculation is required)?".
     */
    private boolean confirmIdxRebuild(String idxName, boolean idxDataRecalcRequired)
        throws IOException {
        String p = "Proceed with rebuilding " + idxName.toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Index data recalculation is required)";
        }
        p += "?";

        return promptForYesNo(p, true);
    }

    /**
     * An explicit answer wins: exactly "y" or "true" skips, and any other given answer does not.
     * Without one, the user is asked only when the index has automatically calculated Chemical
     * Terms, defaulting to no. For example, terms logp and pka are shown as "logp,pka." after the
     * message.
     */
    private boolean skipAutoCalcCt(UpgradeParameters up, IndexRebuilder idxRebuilder,
                                   JCartIndexDescriptor idxDesc) throws Exception {
        if (up.skipRebuildAutoCalcCt.hasUserInput()) {
            String uInput = up.skipRebuildAutoCalcCt.getUserInput();
            return uInput.equals("y") || uInput.equals("true");
        }

        List<String> autoCalcCts = idxRebuilder.getAutoCalcCts(idxDesc);
        if ((autoCalcCts == null) || (autoCalcCts.size() == 0)) {
            return false;
        }

        String m = "The following Chemical Terms are automatically calucated "
                   + "as part of this index :";
        StringBuffer b = new StringBuffer();
        for (String ct : autoCalcCts) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(ct);
        }
        b.append(".");

        return promptForYesNo(m+b.toString(), false);
    }

    /**
     * Reached only in modes 1 and 2, since mode 0 returns earlier in rebuildIndices. In mode 1
     * each table is confirmed separately, and in mode 2 all collected tables are recalculated.
     */
    private void regenerateJChemTables(UpgradeParameters up, ArrayList<IdxUpgradeInfo> jchemTables)
        throws UpdateHandlerException, IOException, SQLException,
               ClassNotFoundException, InstantiationException, IllegalAccessException {
        msg("Recalculating JChem structure tables...");
        for (IdxUpgradeInfo idxUpgradeInfo: jchemTables) {
            if ((getIndexRebuildMode(up) == 1)
                && !confirmRegeneration(idxUpgradeInfo.getIdxDescriptor(),
                                        idxUpgradeInfo.isIndexDataRecalcRequired())) {
                continue;
            }
            regenerateTable(up, idxUpgradeInfo.getIdxDescriptor());
        }
    }

    /**
     * Defaults to yes and names the table in upper case, flagging the case where the data must be
     * recalculated.
     */
    private boolean confirmRegeneration(JCartIndexDescriptor idxDescriptor,
                             boolean idxDataRecalcRequired) throws IOException {
        String p = "Proceed with recalculating " + idxDescriptor.getIdxTableQName().toUpperCase();
        if (idxDataRecalcRequired) {
            p += " (Data recalculation is required)";
        }
        p += "?";

        return promptForYesNo(p, true);
    }

    /**
     * Opens its own thin-driver connection in host:port:instance form with the DBA credentials,
     * using the index's property table. The Updater is limited to this one table and applies each
     * pending update in the order getNextUpdateInfo yields them, until it returns null. The
     * connection is closed in finally, even when an update throws.
     */
    private void regenerateTable(UpgradeParameters up, JCartIndexDescriptor idxDescriptor)
        throws UpdateHandlerException, SQLException,
               ClassNotFoundException, InstantiationException, IllegalAccessException {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("oracle.jdbc.OracleDriver");
        ch.setUrl("jdbc:oracle:thin:@"+up.oracleHost.getUserInput()+":"+
                   up.oracleListenerPort.getUserInput()+":"+up.oracleInstanceName.getUserInput());
        ch.setLoginName(up.dbaLogin.getUserInput());
        ch.setPassword(up.dbaPassword.getUserInput());
        ch.setPropertyTable(idxDescriptor.getJcptName());
        ch.connect();
        try {
            List tablesToConsider = new ArrayList();
            tablesToConsider.add(idxDescriptor.getIdxTableQName());
            Updater u = new Updater(ch, tablesToConsider);
            Updater.UpdateInfo ui = u.getNextUpdateInfo();
            while (ui != null) {
                u.performCurrentUpdate();
                ui = u.getNextUpdateInfo();
            }
        } finally {
            ch.close();
        }
    }

    /**
     * The success banner is printed only when no manual tasks remain; otherwise the tasks are
     * listed. ManualUpgradeNeededException exits with status 1 after printing its message. Any
     * other Throwable is logged, its stack trace is printed, and the process exits with status 2.
     * Normal completion makes no System.exit call.
     */
    public static void main(String[] args) {
        try {
            UpgradeCmdLine u = new UpgradeCmdLine(args);
            if (u.upgrade()) {
                if (u.tasksLeftForUser.size() == 0) {
                    System.out.println("\n\n==============================\nUPGRADE SUCCESSFULLY COMPLETED.\n==============================\n\n");
                }else {
                    System.out.println("\n\nUpgrade completed with tasks left to be manually performed:");
                    u.printTasksLeftForUser();
                }
            } else {
                System.out.println("\n\nUpgrade skipped.");
            }
        } catch (ManualUpgradeNeededException manu) {
            err(manu.getMessage());
            System.exit(1);
        } catch (Throwable throwable) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", throwable);
            }
            throwable.printStackTrace();
            System.exit(2);
        }
    }
}
