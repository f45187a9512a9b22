/*
 * Works out, one at a time, which schema upgrades or data recalculations a structure database
 * still needs, and then runs the one the caller accepts. getNextUpdateInfo advances a step counter
 * through up to thirteen fixed checks and returns an UpdateInfo for the first check that finds
 * work. It also remembers that check's entity list. performCurrentUpdate dispatches on the same
 * counter and hands the remembered list to the matching static action method, so the two calls
 * must alternate: one getNextUpdateInfo, then at most one performCurrentUpdate. Every check and
 * action goes through the shared ConnectionHandler. An optional table list narrows the checks to
 * the named structure tables.
 */
package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This class creates UpdateInfo objects sequentially that describe
 * the actions required for the database to be up to date.
 *
 */
public class Updater {

    /**
     * Connection source used by every check and action. The static helpers receive it as a
     * parameter rather than reading this field.
     */
    private ConnectionHandler conh = null;

    /**
     * Number of the last check examined by getNextUpdateInfo; 0 means no check has run yet.
     * performCurrentUpdate switches on this same value, which is why it acts on the check that
     * produced the most recent UpdateInfo.
     */
    private int currentStep = 0;
    /**
     * Upper bound of the step loop. Only steps 1 to 13 have a case, so after step 13 the loop
     * counts through the rest without finding anything and stops at 30, where every later call
     * returns null at once.
     */
    private static final int MAX_STEPS = 30;
    
    /**
     * Entity list of the most recent UpdateInfo, kept so performCurrentUpdate can act on the same
     * tables or properties without the caller passing them back. It is set to null when a call
     * finds nothing.
     */
    private String[] lastEntityList = null;

    /**
     * Describes one pending action for the caller to show and confirm. It is a non-static inner
     * class, so each instance carries a reference to the Updater that built it. Only step 13 sets
     * isRegeneration, and only steps 10 to 13 set regenerationType; every other check leaves them
     * at false and -1.
     */
    public class UpdateInfo implements Serializable {
        /**
         * The message that needs to be displayed to the user.
         */
        public String message = null;

        /**
         * The names of the tables/properties that need to be modified
         */
        public String[] entityList = null;

        /**
         * This message will be displayed on the processing dialog
         */
        public String processingMessage = null;

        /**
         * Indicates whether this operation is recalculation
         */
        public boolean isRegeneration = false;

        /**
         * Indicates whether this operation supports progress monitoring
         */
        public boolean isProgressMonitoringSupported = false;

        /**
         * The type of recalculation, corresponding to the regeneration types
         * of RegenerationChecker.
         */
        public int regenerationType = -1;

        /**
         * Indicates whether the operation is required.
         * The 'isUpdateNeededForTable' method only considers operations
         * where this field is true and progress monitoring is not supported.
         */
        public boolean isOperationRequired = true;
    }

    /**
     * Filter applied by intersectTables. It is null when the one-argument constructor is used, and
     * then every structure table is considered. Matching uses List.contains, so a name must be
     * exactly equal, including case and any schema prefix.
     */
    private List <String> tablesToLookAt;

    /**
     * Creates an Updater that considers all structure tables
     * @param conh Specifies a database to be checked for update, or upgrade.
     */
    public Updater (ConnectionHandler conh) {
        this.conh = conh;
        currentStep = 0;
    }

    /**
     * Creates an Updater that considers a list of tables
     * @param conh Specifies a database to be checked for update, or upgrade.
     * @param tablesToConsider This <b>list</b> of tables will be checked for update, or upgrade.
     */
    public Updater(ConnectionHandler conh, List<String> tablesToConsider) {
        this(conh);
        // The caller's list is stored by reference, not copied. Changes made to it later therefore
        // change which tables the remaining checks consider.
        tablesToLookAt = tablesToConsider;
    }

    /**
     * Returns with information about the next update that needs to be performed.
     * @return the next update that needs to be performed, if there is no update needed,
     * it returns null;
     * @throws SQLException
     **/
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        UpdateInfo ui = null;

        // Each call resumes after the last step examined and stops at the first check that returns
        // non-null. For example, if steps 1 to 3 find nothing and step 4 finds two tables without
        // cd_hash, the call returns with currentStep 4, and the next call starts at step 5.
        while(ui == null && currentStep < MAX_STEPS) {
            currentStep++;
            switch (currentStep) {
            case 1:
                ui = getUpdateInfoForMissingPgSchemaPrefix();
                break;

            case 2:
                ui = getUpdateInfoForPropertyTableUpdate();
                break;

            case 3:
                ui = getUpdateInfoForProperties();
                break;

            case 4:
                ui = getUpdateInfoForAddingHashColumn();
                break;

            case 5:
                ui = getUpdateInfoForCacheTables();
                break;

            case 6:
                ui = getUpdateInfoForAddingSortableFormulaColumn();
                break;

            case 7:
                ui = getUpdateInfoForUpdatingSortableFormulaColumn();
                break;
                
            case 8:
                ui = getUpdateInfoForAddingPreCalculatedColumn();
                break;
                
            case 9:
                ui = getUpdateInfoForPreCalculatedData();
                break;                
                
            case 10:
                ui = getUpdateInfoForRegeneratingMDTables();
                break;
                
            case 11:
                ui = getUpdateInfoForRegeneratingCTColumns();
                break;
                
            case 12:
                ui = getUpdateInfoForRegeneratingWithoutCTColumns();
                break;
            
            case 13:
                ui = getUpdateInfoForRegeneratingTables();
                break;                
                
            }
            
        }
        // The entity list is recorded here rather than in each check, so the stored list always
        // belongs to the info being returned, including the null case.
        storeEntityList(ui);
        return ui;
 
    }

    /**
     * Returns true if updating the given table is necessary. Recalculation is not considered
     * to be 'update needed'. This means, sometimes this method will not return true even if
     * the database is out of date.
     */
    public boolean isUpdateNeededForTable(String tableName) throws SQLException {
        // Both this name and each entity are reduced to a lowercase name without schema before
        // comparing. For example, "S.Mols" matches an entity "mols".
        tableName = TableInfo.getTableNameWithoutSchema(tableName).toLowerCase();
        UpdateInfo ui;
        // This loop consumes steps from the same counter as getNextUpdateInfo, so after it
        // returns, later calls continue after the last step it looked at instead of starting
        // again.
        while ((ui = getNextUpdateInfo()) != null) {
           //is update needed? Note that regeneration is not required.
           if (ui.isOperationRequired && !ui.isProgressMonitoringSupported) {
               // A null list means the action affects no single table. Steps 2 and, when the cache
               // registration table is missing, 5 return such lists, and then the answer is true
               // for any table.
               if (ui.entityList == null) {
                   return true;
               } else {
                   for (String entity : ui.entityList) {
                       entity = TableInfo.getTableNameWithoutSchema(entity).toLowerCase();
                       if (entity.equals(tableName)) return true;
                   }
               }
           }
        }
        return false;
    }

    /**
     * This method performs the most recently created UpdateInfo
     * @throws SQLException
     */
    public String performCurrentUpdate() throws SQLException {
        // Without a ProgressWriter, the recalculation steps run with no progress display and no
        // way to cancel.
        return performCurrentUpdate(null);
    }

    /**
     * Runs the action for the current step on lastEntityList and returns a message for the user.
     * Only steps 9 to 13 receive the ProgressWriter. If no step has run yet, or the steps are
     * exhausted, the default branch returns null.
     */
    public String performCurrentUpdate(ProgressWriter pw) throws SQLException {
        switch (currentStep) {
        case 1:
            return addPgSchemaPrefix(conh, lastEntityList);

        case 2:
            // The property table upgrade works on the property table itself, so it ignores the
            // stored list, which is null for this step.
            return updatePropertyTable(conh);

        case 3:
            return updateProperties(conh, lastEntityList);

        case 4:
            return addHashColumn(conh, lastEntityList);

        case 5:
            // Here lastEntityList may be null. In that case createCacheTables skips the per-table
            // log tables and only creates the registration table and clears the stored counters.
            return createCacheTables(conh, lastEntityList);

        case 6:
            return addSortableFormulaColumn(conh, lastEntityList);

        case 7:
            // Step 7 drops cd_sortable_formula and then re-adds it through
            // addSortableFormulaColumn, so the column gets its current type and index again.
            return dropSortableFormulaColumn(conh, lastEntityList);
        
        case 8:
            return addPreCalculatedColumn(conh, lastEntityList);

        case 9:
            return applyPreCalculatedData(conh, lastEntityList, pw);            
            
        case 10:
            return regenerateMDTables(conh, lastEntityList, pw);

        case 11:
            return regenerateCTColumns(conh, lastEntityList, pw);

        case 12:
            return regenerateAllButCTColumns(conh, lastEntityList, pw);
        
        case 13:
            return regenerateTables(conh, lastEntityList, pw);

        default:
            return null;
        }

    }
    
    /**
     * This method reduces the list of tables
     * to those that are present in tablesToLookAt.
     * Return is null, if the intersection is empty
     */
    private String[] intersectTables(List<String> oldTables) {
        // Callers test for null rather than for an empty array, so an empty input returns null
        // before any allocation.
        if (oldTables.isEmpty()){
            return null;
        }        
        ArrayList <String> l = new ArrayList<String>();
        int count = oldTables.size();
        for(int x = 0; x < count; x++) {
            String table = oldTables.get(x);
            // Example: with oldTables [a, b, c] and tablesToLookAt [b, d], only b is kept. With no
            // filter, all three are kept, in their original order.
            if (tablesToLookAt == null || tablesToLookAt.contains(table)) {
                l.add(table);
            }
        }
        // An input that the filter empties also gives null, so callers treat "nothing to do" the
        // same way in both cases.
        if (l.size() == 0) return null;
        String tables[] = new String[l.size()];
        l.toArray(tables);
        return tables;
    }

    private void storeEntityList(UpdateInfo ui) {
        if(ui == null) {
            lastEntityList = null;
        } else {
            lastEntityList = ui.entityList;
        }
    }

    private UpdateInfo getUpdateInfoForPropertyTableUpdate() throws SQLException {

        // Returns null, meaning nothing to do, when propertyTableUpdateNeeded finds the expected
        // column count.
        if (!propertyTableUpdateNeeded(conh)) {
            return null;
        }

        String propTable = conh.getPropertyTable();

        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
            "JChem has detected that property table \"" + propTable + "\" was created with an older version of JChem.\n" +
            "Do you want JChem to upgrade the table now?\n" +
            "Before you select YES, please stop all other JChem applications.\n" +
            "NOTE: You must have the sufficient rights to ALTER this table.";

        // No entityList is set, so performCurrentUpdate receives null for this step and
        // isUpdateNeededForTable treats it as affecting every table.
        ui.processingMessage = "Upgrading property table \"" + propTable + "\"";

        return ui;
    }

    private UpdateInfo getUpdateInfoForProperties() throws SQLException {
        UpdateInfo ui = new UpdateInfo();
        // Only this one property name is checked, and updateProperties only knows how to restore
        // this name.
        String generalPropertiesToCheck [] = {
                "propertytable.identifier"
        };
        List <String> missingProps = new ArrayList<String>();
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        for (String prop : generalPropertiesToCheck) {
            // A property counts as missing only when getProperty returns null for it.
            if (dbProps.getProperty(prop) == null) {
                missingProps.add(prop);
            }
        }
        if (missingProps.size() == 0) return null;
        ui.message = "\nJChem has detected that some important properties are missing from the property table.\n" +
        "Do you want JChem to add these properties now?\n" +
        "NOTE: You must have the sufficient rights to UPDATE the property table.";
        ui.processingMessage = "Adding new properties";
        ui.entityList = missingProps.toArray(new String [0]);
        // The step is offered but not required, so isUpdateNeededForTable skips it.
        ui.isOperationRequired = false;
        return ui;
    }

    private UpdateInfo getUpdateInfoForAddingHashColumn() throws SQLException {
        // Tables lacking cd_hash get three columns at once in addHashColumn: cd_hash, cd_flags and
        // cd_timestamp.
        ArrayList <String> oldTables = getTablesWithColumnMissing(conh, "cd_hash");
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
        "JChem has detected that some tables were created with an older version of JChem, and should be altered to be usable with this version.\n" +
        "Do you want JChem to upgrade these tables now?\n" +
        "Before you select YES, please stop all other JChem applications.\n" +
        "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }

    /**
     * Searches for tables which have an old type of cd_sortable_formula column.
     */
    private static ArrayList <String> getTablesWithWrongSortableFormulaColumn(ConnectionHandler conh) throws SQLException {
        ArrayList <String> oldTables = new ArrayList<String>();
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // The check applies only to DBMS type 3 with a major version below 5. For every other type
        // or version the list stays empty.
        if (dbmsType == 3) {
            DatabaseMetaData metaData = con.getMetaData();
            int dataBaseVersion = 0;
            // A driver whose DatabaseMetaData lacks getDatabaseMajorVersion raises
            // AbstractMethodError here. That case is treated as having no affected tables.
            try{
                dataBaseVersion = metaData.getDatabaseMajorVersion();
            }catch (AbstractMethodError e){
                return new ArrayList<String>();
            }
            if (dataBaseVersion < 5){
                DatabaseProperties dp = new DatabaseProperties(conh);
                Vector<String> tables = dp.getStructureTableNames();
                for(int x = 0; x < tables.size(); x++) {
                    String tName = tables.get(x);
                    int version = TableInfo.getTableVersion(conh, tName);
                    // Only tables whose recorded version is exactly 107 are selected. Tables at
                    // any other version are left alone.
                    if (version == 107){
                        oldTables.add(tName);
                    }
                }
            }
        }
        return oldTables;
    }

    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn() throws SQLException {
        // This runs as step 7, after step 6 has added any missing cd_sortable_formula column. The
        // drop in dropSortableFormulaColumn therefore acts on tables that have the column.
        ArrayList <String> oldTables = getTablesWithWrongSortableFormulaColumn(conh);
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
        "JChem has detected that some tables were created with an older version of JChem, and the column type \"of cd_sortable_formula\" has changed in this version.\n" +
        "Do you want JChem to upgrade these tables now?\n" +
        "Before you select YES, please stop all other JChem applications.\n" +
        "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }

    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn() throws SQLException {
        ArrayList <String> oldTables = getTablesWithColumnMissing(conh, "cd_sortable_formula");
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
        "JChem has detected that some tables were created with an older version of JChem, and the column \"cd_sortable_formula\" should be added to be usable with this version.\n" +
        "Do you want JChem to upgrade these tables now?\n" +
        "Before you select YES, please stop all other JChem applications.\n" +
        "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }
    
    private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn() throws SQLException {
        ArrayList <String> oldTables = getTablesWithColumnMissing(conh, "cd_pre_calculated");
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "\n" +
        "JChem has detected that some tables were created with an older version of JChem, and the column \"cd_pre_calculated\" should be added to be usable with this version.\n" +
        "Do you want JChem to upgrade these tables now?\n" +
        "(this may take several minutes for large tables)\n" +
        "Before you select YES, please stop all other JChem applications.\n" +
        "NOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = tables;
        return ui;
    }    

    private UpdateInfo getUpdateInfoForCacheTables() throws SQLException {
        // Lists tables whose log table has no column list or lacks any of update_id, update_info
        // or cache_id.
        List<String> oldTables = getTablesForWrongLogTables(conh);
        String [] tables = intersectTables(oldTables);
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        String regTableName = dbProps.getCacheRegistrationTableName();

        // Returns null only when no listed tables remain and the registration table name is known
        // and exists. A missing registration table alone is enough to produce an info, with a null
        // entity list.
        if(tables == null && regTableName != null &&
                TableInfo.isTableExists(conh, regTableName)) return null;

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem, and cache tables should be created for them to be usable with this version.\n" +
        "Do you want JChem to create these cache tables now?\n" +
        "Before you select YES, please stop all JChem operations and searches.\n" +
        "NOTE: You must have the CREATE TABLE right for this.";
        ui.processingMessage = "Creating log tables";
        ui.entityList = tables;
        return ui;
    }
    
    private UpdateInfo getUpdateInfoForPreCalculatedData() throws SQLException {
        // Concatenates the lists for regeneration types 0, 1 and 2. A table listed under more than
        // one type appears once per list, since neither the concatenation nor intersectTables
        // removes duplicates.
        List <String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 0);
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, 1));        
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, 2));
        
        ArrayList <String> preCalcTables = new ArrayList<String>();
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : oldTables){
            // Only tables with stored pre-regenerated data are offered. applyPreCalculatedData
            // checks this again before applying anything.
            if (pr.preRegeneratedDataExist(table) ) {
               preCalcTables.add(table);
            }           
        }
        String [] tables = intersectTables(preCalcTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were precalculated with this version of JChem.\n" +
                " Do you want JChem to apply these changes ?\n" +
                "(this may take some time, depending on the size of your database)\n" +
                "If you select NO, recalculation may be needed on the live system.\n";
        ui.processingMessage = "Applying precalculated data";
        ui.entityList = tables;
        // Marked as progress-monitored and not required, so isUpdateNeededForTable never counts
        // this step.
        ui.isProgressMonitoringSupported = true;
        ui.isOperationRequired = false;
        return ui;
    }    

    private UpdateInfo getUpdateInfoForRegeneratingTables() throws SQLException {
        // Type 0 is the broadest recalculation. It runs last, as step 13, after the narrower types
        // 3, 1 and 2 in steps 10 to 12.
        List <String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 0);
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version " +
                "of JChem,\n" +
                "and may contain obsolete calculated values or Chemical Terms data that need\n" +
                "full recalculation.\n" +
                "Do you want JChem to recalculate these tables ?\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        // This is the only check that sets isRegeneration, alongside regenerationType 0.
        ui.isRegeneration = true;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 0;
        return ui;
    }
    
    private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns() throws SQLException {
        // Selects tables for regeneration type 2, which performCurrentUpdate handles with
        // regenerateAllButCTColumns.
        List <String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 2);
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version " +
                "of JChem,\n" +
                "and may contain obsolete calculated values that need recalculation.\n" +
                "Do you want JChem to recalculate these tables ?\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 2;
        return ui;
    }    


    private UpdateInfo getUpdateInfoForRegeneratingCTColumns() throws SQLException {
        // Selects tables for regeneration type 1, which performCurrentUpdate handles with
        // regenerateCTColumns.
        List <String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 1);
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version " +
                "of JChem,\n" +
                "and may contain obsolete Chemical Terms data that need to be recalculated.\n" +
                "Do you want JChem to recalculate these tables ?\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select NO, search results will be inaccurate for these tables.\n";
        ui.processingMessage = "Recalculating chemical terms in structure tables";
        ui.entityList = tables;
        ui.isProgressMonitoringSupported = true;
        ui.regenerationType = 1;
        return ui;
    }

    private UpdateInfo getUpdateInfoForRegeneratingMDTables() throws SQLException {
        // Selects tables for regeneration type 3, which performCurrentUpdate handles with
        // regenerateMDTables.
        List <String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 3);
        String [] tables = intersectTables(oldTables);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version " +
                "of JChem,\n" +
                "and may contain obsolete Molecular Decriptors that need to be recalculated.\n" +
                "Do you want JChem to recalculate these tables ?\n" +
                "(this may take some time, possibly hours, depending on the size of your database)\n" +
                "If you select NO, search results will be inaccurate for these tables.\n";
       ui.processingMessage = "Recalculating molecular descriptors";
       ui.entityList = tables;
       ui.isProgressMonitoringSupported = true;
       ui.regenerationType = 3;
       return ui;
    }

    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix() throws SQLException {
        // The schema-prefix check runs only for DBMS type 7. For any other type, step 1 yields
        // nothing without reading the table list.
        if (DatabaseOptions.getDBMSType(conh.getConnection()) != 7) return null;

        ArrayList <String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh);
        String [] tables = intersectTables(tablesToProcess);
        if(tables == null) return null;
        UpdateInfo ui = new UpdateInfo();
        ui.message =
                "JChem has detected that some tables were created with an older version of JChem,\n" +
                "and their names in the JChemProperties table are not schema-prefixed.\n" +
                " In order for these tables to work properly with the current version of JChem, \n"+
                "the names of these tables must be prefixed with the proper schema name.\n" +
                "Do you want JChem to add the schema-prefixes now?\n" +
                "Before you select YES, please stop all other JChem applications.\n";
       ui.processingMessage = "Prefixing names of structure tables";
       ui.entityList = tables;
       return ui;
    }

    private static boolean propertyTableUpdateNeeded(ConnectionHandler conh) throws SQLException {
        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();
        // The always-false condition returns no rows, so the query costs little and only its
        // column metadata is used.
        String sql = "SELECT * FROM " + propTable + " WHERE 1=2";
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean result = true;

        // A property table with exactly 3 columns needs no upgrade.

        if(rsmd.getColumnCount() == 3) {
            result = false;
        }

        rs.close();
        stmt.close();

        return result;
    }

    private static String updatePropertyTable(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        // Uses the local type name for LONGVARBINARY. DBMS type 6 also needs an explicit size, so
        // "(1M)" is appended.
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        if(dbmsType == 6) {
            typeName = typeName + "(1M)";
        }

        String sql = "ALTER TABLE " + propTable + " ADD " + "prop_value_ext" + " " + typeName;

        // An explicit NULL is added for every DBMS type except 5 and 6.
        if(dbmsType != 6 &&
                dbmsType != 5) {
            sql += " NULL";
        }

        Statement stmt = con.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();

        return "Property table " + propTable + " has been upgraded successfully";
    }

    private static String updateProperties(ConnectionHandler conh, String [] properties) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        // Names other than propertytable.identifier are passed over without any action.
        for (String prop : properties) {
            if (prop.equals("propertytable.identifier")) {
                DatabaseOptions.setPropertyTableIdentifier(dbProps);
            }
        }
        return "Properties have been added successfully";
    }

    private static ArrayList <String> getTablesWithColumnMissing(ConnectionHandler conh, String colName) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector <String> tables = dp.getStructureTableNames();
        ArrayList <String> oldTables = new ArrayList<String>();
        for(int x = 0; x < tables.size(); x++) {
            String tName = tables.get(x);
            boolean containsColumn = false;
            // A table whose column check throws is logged and skipped. It is not reported as
            // missing the column, so it is not altered.
            try {
                containsColumn = TableInfo.containsColumn(conh, tName, colName);
            } catch (SQLException e) {
                System.err.println ("Error for table " + tName);
                e.printStackTrace();
                continue;
            }
            if(!containsColumn) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }

    private static String addHashColumn(ConnectionHandler conh, String [] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        // The timestamp expression depends on the DBMS type. It serves both as the column default
        // and for filling existing rows.
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);

        Statement stmt = con.createStatement();

        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            TypeConverter tc = new TypeConverter(con);
            String typeName = tc.getLocalTypeByCode(Types.INTEGER);
            String hashDef = "cd_hash " + typeName;
            // For DBMS type 7 cd_hash is added without constraints and made NOT NULL later. Type 4
            // gets NOT NULL with no DEFAULT, and all other types get DEFAULT 0 NOT NULL.
            if(dbmsType != 7) {
                if(dbmsType != 4) {
                    hashDef += " DEFAULT 0 ";
                }
                hashDef += " NOT NULL";
            }

            // cd_flags is a 20-character VARCHAR. It is nullable, with NULL spelled out except for
            // DBMS types 5 and 6.
            String flagsDef = "cd_flags " + tc.getLocalTypeByCode(Types.VARCHAR) +
                    "(" + 20 + ")";

            if(dbmsType != 6 &&
                    dbmsType != 5) {
                flagsDef += " NULL";
            }

            String timeStampDef = "cd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP);
            // The timestamp column gets a DEFAULT only for types other than 3, 4 and 7. Type 7
            // also defers NOT NULL, like cd_hash.
            if(dbmsType != 7) {
                if(dbmsType != 3 &&
                        dbmsType != 4) {
                    timeStampDef += " DEFAULT " + timeStamp;
                }
                timeStampDef += " NOT NULL";
            }

            String sql = null;
            // DBMS types 4 to 7 take one ALTER per column, with type 4 adding the COLUMN keyword.
            // Other types add all three in one statement, in parentheses except for type 2. For
            // example, type 1 gives "ALTER TABLE t ADD (cd_hash ..., cd_flags ..., cd_timestamp
            // ...)".
            if(dbmsType == 4 ||
                    dbmsType == 5 ||
                    dbmsType == 6 ||
                    dbmsType == 7) {
                String column = (dbmsType == 4) ? "COLUMN " : "";
                sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
                stmt.executeUpdate(sql);

                sql = "ALTER TABLE " + tableName + " ADD " + column + flagsDef;
                stmt.executeUpdate(sql);

                sql = "ALTER TABLE " + tableName + " ADD " + column + timeStampDef;
                stmt.executeUpdate(sql);
            } else {
                sql = "ALTER TABLE " + tableName + " ADD ";
                if(dbmsType != 2) sql += "(";
                sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
                if(dbmsType != 2) sql += ")";
                stmt.executeUpdate(sql);
            }

            // The types that got no timestamp default (3, 4 and 7), plus type 5, have existing
            // rows filled with the timestamp expression explicitly.
            if(dbmsType == 3 ||
                    dbmsType == 4 ||
                    dbmsType == 7 ||
                    dbmsType == 5) {
                sql = "UPDATE " + tableName + " SET " + "cd_timestamp" + "=" + timeStamp;
                stmt.executeUpdate(sql);
            }

            // For type 7 the NOT NULL constraints are applied only after the columns exist and
            // cd_timestamp has been filled.
            if(dbmsType == 7) {
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " +
                    "cd_hash" + " SET NOT NULL"; 
                stmt.executeUpdate(sql);
                sql = "ALTER TABLE " + tableName + " ALTER COLUMN " +
                    "cd_timestamp" + " SET NOT NULL"; 
                stmt.executeUpdate(sql);
            }

            // Removes the old index named after the table with "_fp". Type 2 qualifies the index
            // with the table name, and types 3 and 4 add "ON table". A failure is printed and
            // ignored, so a missing index does not stop the upgrade.
            try{
                sql = "DROP INDEX ";
                if(dbmsType == 2) sql += tableName + ".";
                sql += tableName + "_fp";
                if(dbmsType == 3 ||
                        dbmsType == 4) {
                    sql += " ON " + tableName;
                }
                stmt.execute(sql);
            } catch(SQLException e) {
                e.printStackTrace();
            }

            // The replacement index statement comes from TableInfo, which receives the connection
            // for the table.
            sql = TableInfo.createCreateIndexOnHashStatement(con, tableName);
            stmt.execute(sql);

            // DBMS type 1 additionally gets a sequence named after the table plus "_USQ", starting
            // at 1.
            if(dbmsType == 1) {
                sql = "CREATE SEQUENCE " + tableName + "_USQ\n" +
                "INCREMENT BY 1 START WITH 1"; 

                stmt.execute(sql);
            }
        }

        stmt.close();

        return "New columns have been added successfully to structure tables";
    }

    /**
     * Drops, and recreates cd_sortable_formula column. This is done because
     * sometimes the type of cd_sortable_formula is modified.
     * @param conh
     * @param oldTables
     * @return A message displayed on the gui.
     * @throws SQLException
     */
    private static String dropSortableFormulaColumn(ConnectionHandler conh, String [] oldTables) throws SQLException {
        String message = "";
        // An empty array returns an empty message without opening a statement.
        if(oldTables.length == 0 ) {
            return message;
        }
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            String sql = null;

            // Every listed table loses the column before any is re-added. A failure part way
            // through leaves the earlier tables without the column.
            sql = "ALTER TABLE " + tableName + " DROP COLUMN " + "cd_sortable_formula";
            stmt.executeUpdate(sql);

        }
        stmt.close();
        // The re-add creates the column with the current length and rebuilds its index, and its
        // message becomes the result.
        message = addSortableFormulaColumn(conh, oldTables);
        return message;
    }

    private static String addSortableFormulaColumn(ConnectionHandler conh, String [] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        Statement stmt = con.createStatement();

        // The column is a VARCHAR of 255 characters, or 500 for DBMS type 1.
        int sortableFormulaLength = 255;
        if (dbmsType == 1) {
            sortableFormulaLength = 500;
        }

        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            TypeConverter tc = new TypeConverter(con);
            String fieldDef =
                "cd_sortable_formula" + " " + tc.getLocalTypeByCode(Types.VARCHAR) +
                "(" + sortableFormulaLength + ")";

            String sql = null;
            // Only DBMS type 4 needs the COLUMN keyword after ADD.
            String column = (dbmsType == 4) ? "COLUMN " : "";
            sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;
            stmt.executeUpdate(sql);

            sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName);
            stmt.execute(sql);
        }

        stmt.close();

        return "Column \"" + "cd_sortable_formula" + "\" has been added successfully to structure tables";
    }
    
    private static String addPreCalculatedColumn(ConnectionHandler conh, String [] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        Statement stmt = con.createStatement();
        
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            TypeConverter tc = new TypeConverter(con);
            // A BIT column that is always NOT NULL. It has DEFAULT 0 except for DBMS type 4, which
            // gets no default clause.
            String fieldDef =
                "cd_pre_calculated" + " " + tc.getLocalTypeByCode(Types.BIT)           
                        + (dbmsType == 4 ? "" : " DEFAULT 0") + " NOT NULL";


            String column = (dbmsType == 4) ? "COLUMN " : "";            
            String sql = "ALTER TABLE " + tableName + " ADD " + column + fieldDef;

            stmt.executeUpdate(sql);

            // Each table gets the column and then its index before the next table is processed.
            sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName);
            stmt.execute(sql);
        }

        stmt.close();

        return "Column \"" + "cd_pre_calculated" + "\" has been added successfully to structure tables";
    }    

    private static List<String> getTablesForWrongLogTables(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector <String> tables = dp.getStructureTableNames();
        ArrayList <String> oldTables = new ArrayList<String>();

        String neededColumns[] = { "update_id", "update_info", "cache_id"};
        for(String tName : tables) {
            List <String> columns = TableInfo.getLogTableColumns(conh, tName);
            // A null column list or any missing required column marks the table for log table
            // recreation.
            if (columns == null || !columns.containsAll(Arrays.asList(neededColumns))) {
                oldTables.add(tName);
            }
        }

        return oldTables;
    }

    private static String createCacheTables(ConnectionHandler conh, String [] oldTables) throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);

        // The array is null when the step was offered only because the registration table was
        // missing.
        if(oldTables != null) {

            for (String tableName : oldTables) {
                // Drop an existing log table so that it can be recreated.
                if (TableInfo.isTableExists(conh, TableInfo.getLogTableName(tableName))) {
                    // An existing log table is dropped first, so createLogTable builds it with the
                    // current columns.
                    DBUtil.dropTable(con, TableInfo.getLogTableName(tableName));
                }
                TableInfo.createLogTable(con, dbOptions, tableName, null);
            }
        }

        // The registration table is created on every run of this step, whether or not any log
        // tables were rebuilt.
        TableInfo.createCacheRegistrationTableWithProperty(conh);

        String propTable = conh.getPropertyTable();

        String msg = "Cache tables have been created successfully";

        try {
            Statement stmt = con.createStatement();

            // Remove the stored update counters and update properties.

            String sql = "DELETE FROM " + propTable + " WHERE " +
                    "prop_name" + " LIKE 'table.%.updateCounter' OR " +
                    "prop_name" + " LIKE 'update.%'";

            stmt.execute(sql);
            stmt.close();
        } catch (SQLException e) {
            // A failed delete does not abort the step. Its error text is put before the success
            // message instead.
            msg = e.getMessage() + "\n" + msg;
        }

        return msg;
    }
    
    private static String applyPreCalculatedData(ConnectionHandler conh, String [] preCalculatedTables, ProgressWriter pw) throws SQLException {
        boolean success = true;
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : preCalculatedTables) {
           // The stored data is checked again per table, so a table listed twice or already
           // handled is skipped.
           if (pr.preRegeneratedDataExist(table)) {
              if (pw != null) {
                  pw.reset();
                  pw.setText("Applying precalculated data for " + table + "...\n");
              }
              pr.applyRegeneratedData(table);

              // recalculating modified columns
              int regenType = pr.getPreRegenerationType(table);
              if (regenType == -1) {
                  System.err.println("Recalculation type not found for table: " + table);
              } else  {
                  try {
                    if (regenType == 0) {
                         if( !UpdateHandler.recalculateTable(conh, table, false, null, null, null, pw, 2) )  {
                              success = false;
                         }
                    } else if (regenType == 2) {
                         if( !UpdateHandler.recalculateWithoutCTColumns(conh, table, false, null, null, pw, 2) ) {
                             success = false;
                         }
                    } else if (regenType == 1) {
                         if ( !UpdateHandler.recalculateCTColumns(conh, table, pr.getDbProperties().getChemTermColumns(table),  pw, 2) ) {
                             success = false;
                         }
                    }

                    // success is never reset inside the loop. After the first failed
                    // recalculation, removeTempTable is no longer called for any table.
                    if (success) pr.removeTempTable(table);
 
                 }  catch (Exception e) {
                    // Any exception is printed and rethrown as an SQLException carrying only its
                    // message, which ends the loop for the remaining tables.
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                 }   

                  // Cancellation is checked after each table that had data and a known type. The
                  // remaining tables are then left as they are, and the message shows whether
                  // errors occurred before the cancel.
                  if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (success) return "Applying precalculation results cancelled";
                    else return "Applying precalculation results canceled. Please, " +
                        "check the console output because errors have occured during recalculation";
                  }
              }
           }
        }
        if (pw != null) pw.close();
        // The final message reflects whether every recalculation returned true.
        if (success) return "Precalculation results have been set successfully";
        else return "Errors have occurred during the application of precalculated results, " +
            "please, check the console output for details";
    }

    
    private static String regenerateTables(ConnectionHandler conh, String [] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }

            try {
                // A false return is remembered but does not stop the loop. Only an exception or a
                // cancel ends it early.
                if(!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, pw) ) {
                    success = false;
                }
                // Cancellation is checked after each table finishes, so the table in progress is
                // completed before the method returns.
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (!success) {
                        return "Recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    } else {
                        return "Recalculation cancelled";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Tables have been recalculated successfully";
        } else {
            return "Errors have occurred during recalculation, please, check the console output for details";
        }
    }
    
    private static String regenerateAllButCTColumns(ConnectionHandler conh, String [] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating " + tableName + "...\n");
            }

            try {
                if(!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, pw) ) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (!success) {
                        return "Recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    } else {
                        return "Recalculation cancelled";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Tables have been recalculated successfully";
        } else {
            return "Errors have occurred during recalculation, please, check the console output for details";
        }
    }    
    
    private static String regenerateCTColumns(ConnectionHandler conh, String [] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;
        // One DatabaseProperties instance supplies the column list for every table in the loop.
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Chemical Terms of " + tableName + "...\n");
            }
            try {
                // Each table is recalculated only for the columns that getChemTermColumns returns
                // for it.
                if( !UpdateHandler.recalculateCTColumns(conh, tableName, dbProp.getChemTermColumns(tableName), pw) ) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (!success) {
                        return "Chemical Terms recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    } else {
                        return "Chemical Terms recalculation cancelled";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Chemical Terms columns have been recalculated successfully";
        } else {
            return "Errors have occurred during Chermical Terms recalculation, please, check the console output for details";
        }
    }
    
    private static String regenerateMDTables(ConnectionHandler conh, String [] oldTables, ProgressWriter pw) throws SQLException {
        boolean success = true;
        for(int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];

            if (pw != null) {
                pw.reset();
                pw.setText("Recalculating Molecular Descriptors of " + tableName + "...\n");
            }

            try {
                // Same loop, cancel and error handling as regenerateTables, with each table passed
                // to recalculateMDTables.
                if(!UpdateHandler.recalculateMDTables(conh, tableName, pw) ) {
                    success = false;
                }
                if (pw != null && pw.isCanceled()) {
                    pw.close();
                    if (!success) {
                        return "Molecular Descriptors recalculation cancelled. Please, check the console output because errors have occured during recalculation";
                    } else {
                        return "Molecular Descriptors recalculation cancelled";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
        if (pw != null) {
            pw.close();
        }
        if (success) {
            return "Molecular Descriptors have been recalculated successfully";
        } else {
            return "Errors have occurred during Molecular Descriptors recalculation, please, check the console output for details";
        }
    }    
    

    private static ArrayList <String> getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        Vector <String> tables = dp.getStructureTableNames();
        ArrayList <String> tablesWithMisingPrefix = new ArrayList<String>();

        for(int x = 0; x < tables.size(); x++) {
            String tName = tables.get(x);
            // Only names without a dot are examined, because a dotted name already carries a
            // prefix.
            if (tName.indexOf('.') == -1) {
                String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
                // A table is listed when getPgSchemaName returns a schema for its unprefixed name.
                if (schemaName != null) {
                    tablesWithMisingPrefix.add(tName);
                }
            }
        }
        return tablesWithMisingPrefix;
    }
    
    
    private static String addPgSchemaPrefix(ConnectionHandler conh, String [] tables) throws SQLException {
        Connection con = conh.getConnection();

        // Property names are matched in upper case, so the rename is applied whatever the stored
        // case.
        String sqlSelect = "select " + "prop_name" + " from " + conh.getPropertyTable() +
            " where upper(" + "prop_name" + ") like ?";

        PreparedStatement psSelect = con.prepareStatement(sqlSelect);
        try {
        
            String sqlUpdate = "update " + conh.getPropertyTable() +
                " set " + "prop_name" + " = ?" +
                " where " + "prop_name" + " = ?";
        
            PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);
            try {         
       
                for (int x = 0; x<tables.length; x++ ) {
                    String tableName = tables[x];
                    String schemaName = TableInfo.getPgSchemaName(con, tableName);
        
                    // For table "mols" the pattern becomes "TABLE.MOLS%", which selects every
                    // property stored under that table's name.
                    String propNamePattern = "table." + tableName + "%";
                    propNamePattern = propNamePattern.toUpperCase();
        
                    psSelect.setString(1, propNamePattern);
        
                    ResultSet rs = psSelect.executeQuery();
                    try {
                        while (rs.next()) {
                            String oldPropName = rs.getString(1);
                            StringBuffer propName = new StringBuffer(oldPropName);
                            // The schema is inserted after the first dot. For example, with schema
                            // "s", "table.mols.x" becomes "table.s.mols.x".
                            int firstDotPos = propName.indexOf(".");
                            propName.insert(firstDotPos+1, schemaName + ".");
                            psUpdate.setString(1, propName.toString());
                            psUpdate.setString(2, oldPropName);
                            psUpdate.execute();
                        }
                    } finally {
                        rs.close();
                    }
                }
                // The commit is issued once, after all listed tables have been processed.
                con.commit();
            } finally {
                // The nested finally blocks close the update and select statements, and each
                // result set inside the loop, even when a statement fails.
                psUpdate.close();
            }
        } finally {
            psSelect.close();
        }
        return "Schema-prefixes have been added successfully";
    }
}
