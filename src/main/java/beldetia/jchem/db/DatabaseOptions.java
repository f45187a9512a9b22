package beldetia.jchem.db;

import beldetia.jchem.db.sql.DataType;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds general options related to the database. This class is used
 * when creating, registering and updating information about a specific
 * search table.
 * More information about specific options can be found in the corresponding
 * public fields.
 * <dl><dt><b>JChem cartridge options:</b></dt>
 * <dd>
 * <br>registrationCode: cartridge registration code. Without valid registration
 * code the cartridge usage is restricted on the number of stored structures.
 * <br>clusterRegistrationCode: Clustering registration code.
 * <br>cartridgeRegistrationCode: cartridge registration code.
 * <br>doNotCompressStructureField: should we avoid compressing Molecule structures?
 * <br>commitInterval: commit interval specified during registration and update of tables.
 * </dd>
 * </dl>
 */
public class DatabaseOptions {
    private static final int BASE_PRIM_FOR_REGISTRATION_CODE = 997;
    private static final int BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE = 991;
    private static final int CURRENT_VERSION = 0;
    private static final int[] CODES_FOR_VERSIONS = {
        499, 503, 509, 521, 523, 541, 547, 557, 563, 569, 571
    };
    /**
     * Index 0 is a placeholder and is never used as a divisor; indexes 1..20 are the primes tested
     * in getCategoryFromRegistrationCode.
     */
    private static final int[] CODES_FOR_CATEGORIES = {
        0/*Unlimited*/, 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41,
        43, 47, 53, 59, 61, 67, 71
    };
    /**
     * Indexed by category and must line up entry for entry with CODES_FOR_CATEGORIES.
     */
    private static final int[] SEARCH_COUNTS_FOR_CATEGORIES = {
        1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 25, 30, 35, 40, 50, 60, 80, 100,
        125, 150, Integer.MAX_VALUE
    };
    /**
     * The registration code for a cartridge.
     * Without a valid registration code the cartridge functionality is limited. <br>
     * Default: <b>0</b>
     */
    public long registrationCode = 0;
    /**
     * Registration code for using the clustering tool module of the cartridge.
     * The code enables clustering of at most 1000 structures only, to use the
     * clustering module without restriction on the number of structures it has
     * to be registered. <br>
     * Default: <b>0</b>
     */
    public long clusterRegistrationCode = 0;
    /**
     * The cartridge registration code. <br>
     * Default: <b>0</b>
     */
    public String cartridgeRegistrationCode = "0";
    /**
     * Should we avoid compressing Molecule structure fields. <br>
     * Default: <b>true</b>
     */
    public boolean doNotCompressStructureField = true; // structure field are not compressed...
    /**
     * Structures are inserted and updated in an SQL transaction. Some databases
     * support larger commit intervals than 1 for more efficient processing.
     * This setting specifies the number of structures inserted and updated
     * between two subsequent commit calls, allowing faster processing for
     * several RDBMS-es. <br>
     * Default: <b>50</b>
     */
    public int commitInterval = 50;
    /**
     * The maximum count of clusterable records by the demo version.
     */
    public static final int MAX_COUNT_CLUSTERING_DEMO = 1000;
    /**
     * Constant for the default commit interval set in magic table.
     */
    public static final int DEFAULT_COMMIT_INTERVAL = 50;
    // database types:
    public static final int UNKNOWN = 0;
    public static final int ORACLE = 1;
    public static final int MSSQLSERVER = 2;
    public static final int MYSQL = 3;
    public static final int ACCESS = 4;
    public static final int INTERBASE = 5;
    public static final int DB2 = 6;
    public static final int POSTGRESQL = 7;
    public static final int HSQLDB = 8;
    public static final int DERBY = 9;
    public static final int COMPOSITE = 10;
    public static final String[] DBMSNAMES = {
        "UNKNOWN", "ORACLE", "MICROSOFT SQL SERVER", "MYSQL", "ACCESS",
        "INTERBASE", "DB2", "POSTGRESQL", "HSQL", "APACHE DERBY",
        "COMPOSITE"
    };
    /**
     * Special placeholder for defining autoincrement property by trigger
     */
    public static final String DUMMY_TRIGGER = "built-in value";
    // Automatic ID handling.
    public boolean isAutoIncrementProperty = false; // or trigger or manually?
    public boolean isAutoIncrementByTrigger = false; // Property or trigger?
    public String autoIncrementPropertyName = null; // autoincrement property's name
    public String autoIncrementTriggerCreation = null; // if triggerisnecessary, this is it.
    public String autoIncrementTriggerCleanup = null; // code for removing the feature
    public boolean constraintNeededForPrimaryKey = false;
    // Does BITAND exist and if so, is it operator or function?
    public boolean existsBitwiseAND = false;
    public boolean existsBitwiseANDOperator = false;
    public String nameOfBitwiseANDFunction = "BITAND";
    public String propertyTableName;
    // These are various generator codes for INTERBASE and ORACLE respectively.
    public static final String INTERBASE_TRIGGER_CREATION = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
    public static final String INTERBASE_TRIGGER_CLEANUP = "DELETE FROM RDB$GENERATORS\n WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
    /**
     * The ";;" sequences separate statements within one template. {TABLE}, {COLUMN} and
     * {START_VALUE} are placeholders that must be substituted before execution. On insert, an
     * explicit id larger than the sequence value advances the sequence until it catches up, and on
     * update any change to the id column raises error -20000.
     */
    public static final String ORACLE_TRIGGER_CREATION = "CREATE SEQUENCE {TABLE}_SQ\nINCREMENT BY 1 START WITH {START_VALUE};;\n\n"
            + "CREATE TRIGGER {TABLE}_TR\n"
            + "   BEFORE INSERT OR UPDATE ON {TABLE}\n"
            + "   FOR EACH ROW\n"
            + "   DECLARE\n"
            + "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n"
            + "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n"
            + "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
            + "   BEGIN\n"
            + "       IF INSERTING THEN\n"
            + "           IF :NEW.{COLUMN} IS NULL THEN\n"
            + "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "               :NEW.{COLUMN} := ICOUNTER;\n"
            + "           ELSE\n"
            + "               BEGIN\n"
            + "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n"
            + "               EXCEPTION\n"
            + "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n"
            + "               END;\n"
            + "               IF :NEW.{COLUMN} > ICURRENT THEN\n"
            + "                   LOOP\n"
            + "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
            + "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n"
            + "                   END LOOP;\n"
            + "               END IF;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "       IF UPDATING THEN\n"
            + "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n"
            + "               RAISE CANNOT_CHANGE_VALUE;\n"
            + "           END IF;\n"
            + "       END IF;\n"
            + "   EXCEPTION\n"
            + "       WHEN CANNOT_CHANGE_VALUE THEN\n"
            + "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n"
            + "   END;\n";
    public static final String ORACLE_TRIGGER_CLEANUP = "DROP TRIGGER {TABLE}_TR;;\n"
            + "DROP SEQUENCE {TABLE}_SQ\n";
    /**
     * Drops the older per-column trigger and sequence names, which differ from the {TABLE}_TR and
     * {TABLE}_SQ names used by the current template.
     */
    public static final String OLD_ORACLE_TRIGGER_CLEANUP = "DROP TRIGGER {TABLE}_TR_{COLUMN};;\n"
            + "DROP SEQUENCE {TABLE}_SEQ_{COLUMN}\n";

    /**
     * Empty constructor. Does not fill any fields or set any default value.
     */
    public DatabaseOptions() {
    }

    /**
     * Creates a new options
     * @param conh <code>ConnectionHandler</code> for the connection used to access
     * the database saved.
     * @throws SQLException
     */
    public DatabaseOptions(ConnectionHandler conh) throws SQLException {
        setDefaultOptions(conh);
    }

    /**
     * Returns the options saved for a database.
     * @param conh <code>ConnectionHandler</code> for a <code>Connection</code> to be
     * used to access the database.
     * @return a new <code>DatabaseOptions</code> instance which holds the parameters for
     * the database.
     * @throws SQLException if not succeeded to get the options from the database
     * or not suceeded to create default options for the database.
     */
    public static DatabaseOptions getFromDatabase(ConnectionHandler conh) throws SQLException {
        // The constructor first fills in the DBMS-specific defaults, and the stored properties
        // then overwrite the persisted fields.
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        DatabaseProperties prop = new DatabaseProperties(conh);
        dbOptions.registrationCode = getRegistrationCode(prop);
        dbOptions.clusterRegistrationCode = getClusterRegistrationCode(prop);
        dbOptions.cartridgeRegistrationCode = getCartridgeRegistrationCode(prop);
        dbOptions.doNotCompressStructureField = isStructureCompressionDisabled(prop);
        dbOptions.commitInterval = getCommitInterval(prop);     
        // getCartridgeRegistrationCode already maps null to "0", so this is a second guard against
        // null for the same field.
        if (dbOptions.cartridgeRegistrationCode == null) {
            dbOptions.cartridgeRegistrationCode = "0";
        }
        return dbOptions;
    }

    private void setDefaultOptions(ConnectionHandler conh) throws SQLException {
        // getDBMSType(Connection) throws instead of returning UNKNOWN, so the early return below
        // cannot fire from this call; an unsupported database makes the constructor throw.
        int dbmsType = getDBMSType(conh.getConnection());
        if (dbmsType == UNKNOWN) {
            return;
        }
        // This is the section on auto increment handling. Does it happen by property, by trigger
        // or does it happen manually?
        switch (dbmsType) {
            case ORACLE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                // Oracle and InterBase set trigger mode but leave the creation and cleanup SQL
                // null; the *_TRIGGER_* templates are kept separately as constants.
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case MSSQLSERVER:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case MYSQL:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "AUTO_INCREMENT";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case ACCESS:
                isAutoIncrementProperty = false;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case INTERBASE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case DB2:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED ALWAYS AS IDENTITY";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case POSTGRESQL:
                // With PostgreSQL the data type in the CREATE definition is said to be serial,
                // and that's it.
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                // An empty property name is used because the auto-increment comes from the column
                // type rather than from a clause appended after it.
                autoIncrementPropertyName = "";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case HSQLDB:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case DERBY:
                // With Derby the IDENTITY is said to be GENERATED BY DEFAULT ,
                // and that's it.
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = false;
                autoIncrementPropertyName = "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
            case COMPOSITE:
                isAutoIncrementProperty = true;
                isAutoIncrementByTrigger = true;
                autoIncrementPropertyName = null;
                autoIncrementTriggerCreation = null;
                autoIncrementTriggerCleanup = null;
                constraintNeededForPrimaryKey = false;
                break;
        }//switch

        // This is the section on bitand handling. Exists or not, and if so, call as function
        // or operator?
        switch (dbmsType) {
            case ORACLE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
            case MSSQLSERVER:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case MYSQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case ACCESS:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case INTERBASE:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case DB2:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case POSTGRESQL:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = true;
                nameOfBitwiseANDFunction = null;
                break;
            case HSQLDB:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
            case DERBY:
                existsBitwiseAND = false;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = null;
                break;
            case COMPOSITE:
                existsBitwiseAND = true;
                existsBitwiseANDOperator = false;
                nameOfBitwiseANDFunction = "BITAND";
                break;
        }//switch
    }

    /**
     * Saves this options to a database.
     * @param conh <code>ConnectionHandler</code> for a connection used to access the database.
     * @throws SQLException if not succeeded to save the options.
     */
    public void save(ConnectionHandler conh) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh);
        // Only compression, commit interval and the property table identifier are written; the
        // registration codes are read in getFromDatabase but never saved here.
        prop.setProperty("option.structureCompressionDisabled",
                "" + doNotCompressStructureField);
        setCommitInterval(prop, commitInterval);
        setPropertyTableIdentifier(prop);
    }

    private static boolean isDivisible(long dividend, int divisor) {
        // Integer division truncates, so this is true exactly when divisor divides dividend; for
        // example 10/3*3 = 9 != 10. A zero divisor throws ArithmeticException, which is why
        // CODES_FOR_CATEGORIES[0] is never passed here.
        return (dividend / divisor) * divisor == dividend;
    }

    /**
     * Checks a value whether it is a valid registration code.
     * @param rCode the registration code to be checked
     * @return true if the value is a registration code.
     */
    public static boolean isValidRegistrationCode(long rCode) {
        // A valid code is a multiple of 997 and of a version code, so with version 499 every valid
        // code is a multiple of 997 * 499 = 497503. Zero is divisible by everything and so passes
        // this check.
        if (!isDivisible(rCode, BASE_PRIM_FOR_REGISTRATION_CODE)) {
            return false;
        }
        // With CURRENT_VERSION at 0 only CODES_FOR_VERSIONS[0] (499) is tried; raising
        // CURRENT_VERSION lets codes built for earlier entries pass too. The index must stay below
        // the array length of 11.
        for (int i = CURRENT_VERSION; i >= 0; i--) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a value whether it is a valid registration code for clustering module.
     * @param rCode the registration code to be checked
     * @return true if the value is a registration code.
     */
    public static boolean isValidClusterRegistrationCode(long rCode) {
        // Same rule as for the main code but with 991, so with version 499 valid clustering codes
        // are multiples of 991 * 499 = 494509.
        if (!isDivisible(rCode, BASE_PRIM_FOR_CLUSTER_REGISTRATION_CODE)) {
            return false;
        }
        for (int i = CURRENT_VERSION; i >= 0; i--) {
            if (isDivisible(rCode, CODES_FOR_VERSIONS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a <code>String</code> whether it is a valid registration code.
     * @param rCodeString value converted to String
     * @return true if the string is a registration code.
     */
    public static boolean isValidRegistrationCode(String rCodeString) {
        try {
            // Any parse failure, including null or text out of long range, yields false rather
            // than an exception.
            long rCode = Long.parseLong(rCodeString);
            return isValidRegistrationCode(rCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a <code>String</code> whether it is a valid registration code for the clustering module.
     * @param rCodeString value converted to String
     * @return true if the string is a registration code.
     */
    public static boolean isValidClusterRegistrationCode(String rCodeString) {
        try {
            long rCode = Long.parseLong(rCodeString);
            return isValidClusterRegistrationCode(rCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a <code>String</code> whether it is a valid registration code for the cartridge.
     * @param rCodeString value converted to String
     * @return true if the string is a registration code.
     */
    public static boolean isValidCartridgeRegistrationCode(String rCodeString) {
        // Only an exact, case-sensitive match passes. A null argument throws NullPointerException
        // because equals is called on the argument.
        return (rCodeString.equals("CARTRIDGE_REGISTRATION_CODE_PLACEHOLDER"));
    }

    /**
     * Returns the registration code stored for this options.
     * @return the registration code as a <code>long</code> value,
     * 0 if there is no registration code parsable (or the code is missing).
     */
    public static long getRegistrationCode(DatabaseProperties prop) {
        // The stored value is read as an int and widened to long on return, so codes above
        // Integer.MAX_VALUE cannot round-trip through this property.
        int result = 0;
        try {
            result = prop.getIntProperty("registration.code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer.MIN_VALUE is treated as the marker for a missing property and is turned into 0,
        // meaning no registration.
        if (result == Integer.MIN_VALUE) {
            result = 0;
        }
        return result;
    }

    /**
     * @return the commit interval stored for this options, 50 if it is not set.
     * @throws SQLException if the commit interval can't be read from the magic table.
     */
    public static int getCommitInterval(DatabaseProperties prop) throws SQLException {
        //for older tables, where no commitInterval stored in the magic table...
        int result = 50;
        // Unlike the registration-code getters, this read is not wrapped in a try block, so a read
        // failure propagates as SQLException. The initial 50 is always overwritten.
        result = prop.getIntProperty("option.commitInterval");
        // A missing property (Integer.MIN_VALUE) falls back to the default of 50, matching
        // DEFAULT_COMMIT_INTERVAL.
        if (result == Integer.MIN_VALUE) {
            result = 50;
        }
        return result;
    }

    /**
     * Sets the commit interval between two subsequent transactions
     * for faster batch operations.
     * 
     * @param prop
     * @param commitInterval
     * @throws SQLException if not succeeded to update the magic table.
     * @throws IllegalArgumentException when the passed commitInterval is not valid
     */
    public static void setCommitInterval(DatabaseProperties prop, int commitInterval) throws SQLException {
        // The interval is validated before the write, so an invalid value throws
        // IllegalArgumentException and nothing is stored.
        ParallelStructTableUpdater.checkCommitInterval(commitInterval);
        prop.setProperty("option.commitInterval", "" + commitInterval);
    }

    public static void setPropertyTableIdentifier(DatabaseProperties prop) throws SQLException {
        // Each call stores a freshly generated random identifier, so every save replaces the
        // previous one.
        prop.setProperty("propertytable.identifier", "PT_ID_" + CacheRegistrationUtil.generateRandomID());
    }

    /**
     * Returns the clustering registration code stored for this options.
     * @return the clustering registration code as a <code>long</code> value,
     * 0 if there is no clustering registration code parsable (or the code is missing).
     */
    public static long getClusterRegistrationCode(DatabaseProperties prop) {
        int result = 0;
        try {
            result = prop.getIntProperty("registration.code.cluster");
        } catch (Exception e) {
            // error happened, but not shown...
        }
        if (result == Integer.MIN_VALUE) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns the cartridge registration code stored for this options.
     * @return the cartridge registration code as a <code>String</code>,
     * "0" if the code is missing or can't be read.
     */
    public static String getCartridgeRegistrationCode(DatabaseProperties prop) {
        String result = null;
        try {
            result = prop.getProperty("registration.code.cartridge");
        } catch (Exception e) {
            // error happened, but not shown...
        }
        if (result == null) {
            result = "0";
        }
        return result;
    }

    public static boolean isStructureCompressionDisabled(DatabaseProperties prop) {
        try {
            // Anything other than a case-insensitive "true", including a missing value or a read
            // error, counts as compression enabled.
            String ps = prop.getProperty("option.structureCompressionDisabled");
            if (ps != null && ps.equalsIgnoreCase("true")) {
                return true;
            }
        } catch (Exception e) {
            // error happened, but not shown...
        }
        return false;
    }

    public static int getCategoryFromRegistrationCode(long registrationCode) {
        // Zero is rejected explicitly because it would otherwise pass every divisibility test and
        // fall into category 1.
        if (registrationCode == 0
                || !isValidRegistrationCode(registrationCode)) {
            return 0;
        }
        int category = 1;
        boolean found = false;
        // The search starts at 1, skipping the 0 (unlimited) slot, and returns the first category
        // whose prime divides the code, so a code divisible by several category primes gets the
        // lowest index. For example 497503 * 3 gives category 2.
        while (!found && category < CODES_FOR_CATEGORIES.length) {
            if (isDivisible(registrationCode, CODES_FOR_CATEGORIES[category])) {
                found = true;
            } else {
                category++;
            }
        }

        // A valid code divisible by no category prime falls back to 0, the same as an invalid
        // code.
        return (found ? category : 0);
    }

    /**
     * Returns the limit for search hits according to the registration code.
     * @param registrationCode the registration code
     * @return the limit for search hits, <code>Integer.MAX_VALUE</code>
     * means no limit.
     */
    public static int getMaxSearchCountFromRegistrationCode(long registrationCode) {
        int category = getCategoryFromRegistrationCode(registrationCode);
        // The category indexes SEARCH_COUNTS_FOR_CATEGORIES directly, so both category arrays must
        // keep the same length (21). Category 0, meaning invalid or no match, allows 1 hit, and
        // only category 20 maps to Integer.MAX_VALUE.
        return SEARCH_COUNTS_FOR_CATEGORIES[category];
    }

    /**
     * Returns the type of the database.
     * @param conh
     * @return the type of the database.
     */
    public static int getDBMSType(ConnectionHandler conh) {
        try {
            Connection con = conh.getConnection();
            if (con == null) {
                // -1 is returned for both a null connection and an SQLException, and it lies
                // outside every type constant, so callers must not index DBMSNAMES with it.
                return -1;
            }
            return getDBMSType(con);
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Returns the type of the database.
     * @param con
     * @return the type of the database.
     */
    public static int getDBMSType(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        String dbmsName = dbmd.getDatabaseProductName().toUpperCase();
        // Product names beginning with HXSQL are mapped onto the HSQL entry so they resolve to
        // HSQLDB in the loop below.
        if (dbmsName.startsWith("HXSQL")) {
            dbmsName = "HSQL";
        }
        // Scans from index 1, so UNKNOWN (0) is never matched and DBMSNAMES order must stay in
        // step with the type constants. Matching is by prefix on the upper-cased product name, so
        // a name that starts with an earlier entry wins over a later one.
        for (int i = 1; i < DBMSNAMES.length; i++) {
            if (dbmsName.startsWith(DBMSNAMES[i])) {
                return i;
            }
        }
        // Any product name that matches no entry throws here, so this method never returns
        // UNKNOWN; only the ConnectionHandler overload returns a sentinel, and that is -1, not
        // UNKNOWN.
        throw new SQLException("Unknown or not supported database type: " + dbmsName);
    }

    public static Map<String, Integer> getLocalTypes(Connection con) throws SQLException {
        Map<String, Integer> typeList = new TreeMap<String, Integer>();
        TypeConverter tc = new TypeConverter(con);
        for (DataType dt : tc.getLocalTypes()) {
            String type = dt.getLocalType();
            // Keys are upper-cased, so local types differing only in case collapse and the later
            // code wins. Types with no local name are skipped.
            if (type != null) typeList.put(type.toUpperCase(), dt.getCode());
        }
        return typeList;
    }

    /**
     * Returns true when a foreign key is possible between a referenced table
     * and an update table. Such database types are Oracle, DB2,
     * SQL Server, PostgreSQL and Interbase.
     * @param dbmsType the database type
     * @return true when a foreign key is possible, false otherwise.
     */
    public static boolean usesForeignKey(int dbmsType) {

        // Any other type, including MySQL, HSQLDB, Derby and Composite, gets no foreign key.
        return dbmsType == ORACLE || dbmsType == DB2 || dbmsType == MSSQLSERVER ||
                dbmsType == POSTGRESQL || dbmsType == INTERBASE;
    }
    
    public static boolean isSubselectSupported(Connection con) throws SQLException {
    	boolean result = con.getMetaData().supportsSubqueriesInIns();
    	return result;
    }

    public static void setFetchSize(Statement stmt, int fetchSize, int rdbms) {
        try {
            stmt.setFetchSize(fetchSize);
        } catch (Throwable e) { // some db manager does not support this.
            // Failure to set the fetch size is ignored for every DBMS except PostgreSQL, where it
            // is rethrown wrapped in a RuntimeException.
            if (rdbms == DatabaseOptions.POSTGRESQL) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String getTimestamp(int dbms) {
        if (dbms == ORACLE) {
            return "SYSDATE";
        }
        if (dbms == MYSQL) {
            return "NOW()";
        }
        if (dbms == ACCESS) {
            return "NOW()";
        }
        if (dbms == MSSQLSERVER) {
            return "GETDATE()";
        }
        if (dbms == INTERBASE) {
            return "CURRENT_TIMESTAMP";
        }
        if (dbms == DB2) {
            return "CURRENT_TIMESTAMP";
        }
        if (dbms == HSQLDB) {
            return "NOW()";
        }
        if (dbms == POSTGRESQL) {
            return "NOW()";
        }
        if (dbms == DERBY) {
            return "CURRENT_TIMESTAMP";
        }
        if (dbms == COMPOSITE) {
            return "CURRENT_TIMESTAMP";
        }
        // Unrecognised values, including UNKNOWN and -1, fall back to NOW().
        return "NOW()";
    }
}
