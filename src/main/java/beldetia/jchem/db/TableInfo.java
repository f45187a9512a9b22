package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableInfo implements Licensable {

    private static final Logger logger = Logger.getLogger(TableInfo.class.getName());

    private static String licenseEnvironment = "";

    /** Field selection format. */
    public static final int IMPORT = 0;
    /** Field selection format. */
    public static final int EXPORT = 1;
    /** Field selection format. */
    public static final int DELETE = 2;
    /** Field selection format. */
    public static final int REGENERATE = 3;
    /** Field selection format. */
    public static final int OPTIONS = 4;


    /** Default length of the cd_smiles column when creating
     *  a structure table. */
    private static final int DEFAULT_SMILES_LENGTH = 1000;

    /**
     * Default length of the "cd_smiles" column in an Oracle structure table.
     */
    private static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;

    /**
     * Maximum length of a suffix added to a column name.
     */
    public static final int MAX_SUFFIX_LENGTH = 4;

    /**
     * Maximum allowed column name length in Oracle databases.
     */
    public static final int MAX_ORACLE_NAME_LENGTH = 30;

    /**
     * Minimum length of a descriptor name that can be stored in a column name.
     */
    public static final int MIN_DESCRIPTOR_NAME_LENGTH = 1;

    /**
     * Maximum length of the update_info column in the JChem log table.
     */
    public static final int UPDATE_INFO_LENGTH = 120;

    /**
     * Empty structure in molfile format, as a String and as a byte[].
     */
    public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0"
        + "            999 V2000\nM  END";
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
        EMPTY_STRUCTURE_AS_STRING.getBytes();

    FieldInfo idField = null;
    FieldInfo structureField = null;
    FieldInfo smilesField = null;
    FieldInfo formulaField = null;
    FieldInfo sortableFormulaField = null;
    FieldInfo molWeightField = null;
    FieldInfo hashField = null;
    FieldInfo flagsField = null;
    FieldInfo dateField = null;

    int counter = 0;
    Vector<FieldInfo> vector = new Vector<FieldInfo>(10);
    String tableName;
    Properties settings;    //import properties
    Connection con;
    public static final String DEFAULT_STANDARDIZER_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"

        +      "<StandardizerConfiguration Version =\"1.0\">\n"

        +      "\t<Actions>\n"
        +      "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n"
        +      "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n"

        +      "\t</Actions>\n"
        +      "</StandardizerConfiguration>";


    protected TableInfo(String tableName, Properties settings, ConnectionHandler conh)
    throws SQLException {
        this.tableName = tableName;
        this.settings = settings;

        con = conh.getConnection ();

        java.sql.Statement stmt = con.createStatement ();

        // The always-false condition returns no rows, so only column metadata is read; column
        // names are upper-cased so comparisons with the stored Chemical Terms column names match.
        java.sql.ResultSet rs = stmt.executeQuery ("SELECT * FROM " + tableName
                + " WHERE 1=2");

        java.sql.ResultSetMetaData rsmd = rs.getMetaData ();

        try {
            DatabaseProperties dbProps = new DatabaseProperties(conh);
            String ctBasedColNames[] = dbProps.getChemTermColumns(tableName);
            List ctBasedColNameList = Arrays.asList(ctBasedColNames);
            
            for (int i = 1; i <= rsmd.getColumnCount (); i++) {
                String name = rsmd.getColumnName (i).toUpperCase();
                int type = rsmd.getColumnType (i);
                String typeName = rsmd.getColumnTypeName(i);
                FieldInfo fi = new FieldInfo (name, type, typeName);
                addElement (fi);
                
                // if column name is on the Chemical Terms columns list
                if (ctBasedColNameList.contains(name)) {
                    fi.setChemTermBased(true);
                    // Chemical Terms columns carry their expression as the other name, so import
                    // connection leaves them alone.
                    String chemTermExpr = dbProps.getChemTermForColumn(tableName, name);
                    fi.setOtherName(chemTermExpr);
                }
            }
        }
        finally {
            rs.close ();
            stmt.close ();
        }
    }


    /**
     * The license environment is static, so setting it on one instance affects license checks for
     * all of them.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
                               "Markush Search", licenseEnvironment);
    }


    /**
     * Sets the license environment used for license check.
     * @param env
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    private static void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment);
    }


    /**
     * Adds a field and updates the references to the fixed fields.
     *
     * @param fieldInfo the new element to be added to the vector.
     */
    public void addElement (FieldInfo fieldInfo) {
        vector.addElement (fieldInfo);
        checkFixFields (fieldInfo);
    }


    /**
     * Connect fields to imported values. If there is a field with same name
     * it is connected to it.
     *
     * @param fileFields the names from the file
     * @param settings import properties
     */
    public void autoConnectFieldsForImport(Vector<String> fileFields,
                                           Properties settings) {

        connectFieldsForImport(fileFields, settings, true);
    }


    /**
     * Connect fields to imported values in the conventional way.
     *
     * @param fileFields the names from the file
     * @param settings import properties
     * @param makePairsByName make pairs by names if true.
     *        (i.e. name, cd_name in file and table will be put together)
     */
    public void connectFieldsForImport(Vector<String> fileFields, Properties settings,
                                       boolean makePairsByName) {

        Enumeration<FieldInfo> eTable = this.elements ();

        while (eTable.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) eTable.nextElement ();
            
            // skipping to connect Chemical Terms based table column (if any) 
            if (fieldInfo.isChemTermBased()) {
                continue;
            }

            String capTableField = fieldInfo.getName ().toUpperCase ();

            // Every non-Chemical-Terms field is reset first, so a field that matches nothing ends
            // up "[Not connected]".
            fieldInfo.setOtherName("[Not connected]");

            if (fieldInfo == getStructureField ()) {
                fieldInfo.setOtherName ("[Structure]");
                continue;
            } else if (fieldInfo == getSmilesField ()) {
                fieldInfo.setOtherName ("[Smiles]");
                continue;
            } else if (fieldInfo == getFormulaField ()) {
                fieldInfo.setOtherName ("[Formula]");
                continue;
            } else if (fieldInfo == getSortableFormulaField ()) {
                fieldInfo.setOtherName ("[Sortable formula]");
                continue;
            } else if (fieldInfo == getMolWeightField ()) {
                fieldInfo.setOtherName ("[Molweight]");
                continue;
            } else if (fieldInfo.isFingerprint ()) {
                fieldInfo.setOtherName ("[Fingerprint]");
                continue;
            } else if (fieldInfo.isHash ()) {
                fieldInfo.setOtherName ("[Hash code]");
                continue;
            } else if (fieldInfo.isFlags ()) {
                fieldInfo.setOtherName ("[Flags]");
                continue;
            } else if (fieldInfo.isDate ()) {
                fieldInfo.setOtherName ("[Timestamp]");
                continue;
            } else if (fieldInfo.isPrecalculated ()) {
                fieldInfo.setOtherName ("[Is precalculated]");
                continue;
            }

            boolean lookForPairs = makePairsByName;

            // id field is handled as autoincrement
            if (fieldInfo == getIdField ()) {
                fieldInfo.setOtherName ("[Auto incrementing]");
                lookForPairs = false;
            }

            // A mapping saved in the settings wins over name matching, but only if that file field
            // is present.
            String fromSettings = settings.getProperty ("import.ConnectFields.Field." +
                                  fieldInfo.getName ());

            if (fromSettings != null &&
                    fileFields.contains (fromSettings)) {
                        fieldInfo.setOtherName (fromSettings);
                        continue;
            }

            if (lookForPairs) {

                Enumeration<String> eFile = fileFields.elements ();

                while (eFile.hasMoreElements ()) {
                    String fileField = (String) eFile.nextElement ();

                    String capFileField = fileField.toUpperCase ();

                    // Name match ignores case, and the first matching file field wins.
                    if (capTableField.equals (capFileField)) {
                        fieldInfo.setOtherName (fileField);

                        break;
                    }
                }
            }
        }
    }



    /**
     * Automatically connect FieldInfo elements to Database values using its names.
     */
    public void autoConnectFieldsForExport() {

        Enumeration<FieldInfo> eTable = this.elements ();

        while (eTable.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) eTable.nextElement ();

            if (fieldInfo.isStructure ()) {
                fieldInfo.setOtherName ("[Structure]");
            } else if (fieldInfo.isFingerprint ()) {
                fieldInfo.setOtherName ("[Fingerprint]");
            } else {
                fieldInfo.setOtherName (fieldInfo.getName ());
            }
        }
    }




    /**
     * Select only the fields in flist.
     * @param flist list of column names to have in export.
     */
    public void selectFields (ArrayList flist) {
        ArrayList fields = new ArrayList ();

        // Copy the elements
        Enumeration fenum = elements ();

        while (fenum.hasMoreElements ()) {
            FieldInfo fi = (FieldInfo) fenum.nextElement ();
            fields.add (fi);
        }

        /* Add selected elements */
        clear ();

        for (int x = 0; x < fields.size (); x++) {
            FieldInfo fi = (FieldInfo) fields.get (x);
            String fieldName = fi.getName ().toUpperCase ();

            boolean needed = false;

            // Does the list contain this field name
            for (int y = 0; y < flist.size (); y++) {
                String selectedName = flist.get (y).toString ().toUpperCase ();

                if (selectedName.equals (fieldName)) {
                    needed = true;

                    break;
                }
            }

            // The structure column is always kept
            if (fieldName.equals ("CD_STRUCTURE")) {
                needed = true;
            }

            // Add the field
            if (needed) {
                addElement (fi);
            }
        }
    }


    /**
     * Convenience method. Select only the fields in fieldList.
     *
     * @param fieldList space delimited list of column names to have in export.
     */
    public void selectFields (String fieldList) {
        ArrayList flist = new ArrayList ();
        java.util.StringTokenizer st = new java.util.StringTokenizer (fieldList);

        while (st.hasMoreTokens ()) {
            flist.add (st.nextToken ());
        }

        selectFields (flist);
    }


    /**
     * Select filed list for importing or exporting.
     *
     * @param format one of the TableInfo constants
     * @see TableInfo#IMPORT
     * @see TableInfo#EXPORT
     * @see TableInfo#DELETE
     * @see TableInfo#REGENERATE
     * @see TableInfo#OPTIONS
     */
    public void selectDefaults (int format) {
        ArrayList fields = new ArrayList ();

        // Copy the elements
        Enumeration fenum = elements ();

        while (fenum.hasMoreElements ()) {
            FieldInfo fi = (FieldInfo) fenum.nextElement ();
            fields.add (fi);
        }

        /* Add selected elements */
        clear ();

        for (int x = 0; x < fields.size (); x++) {
            FieldInfo fi = (FieldInfo) fields.get (x);
            String name = fi.getName ();
            name = name.toLowerCase ();

            //Remove cd_ fields, but not cd_id or cd_structure
            if (name.startsWith ("cd_") && !fi.isId ()
                    && !fi.isStructure ()) {
                        continue;
            }

            //Keep only the structure when regenerating
            if (format == REGENERATE) {
                if (!fi.isStructure ()) {
                    continue;
                }
            }

            addElement (fi);
        }
    }


    /**
     * A field sets at most one fixed-field reference; a later field of the same kind replaces the
     * earlier one, and clearing the vector leaves the references in place.
     */
    public void checkFixFields (FieldInfo fieldInfo) {
        if (fieldInfo.isId ()) {
            idField = fieldInfo;
        } else if (fieldInfo.isStructure ()) {
            structureField = fieldInfo;
        } else if (fieldInfo.isSmiles ()) {
            smilesField = fieldInfo;
        } else if (fieldInfo.isFormula ()) {
            formulaField = fieldInfo;
        } else if (fieldInfo.isSortableFormula()) {
            sortableFormulaField = fieldInfo;
        } else if (fieldInfo.isMolWeight ()) {
            molWeightField = fieldInfo;
        } else if (fieldInfo.isHash ()) {
            hashField = fieldInfo;
        } else if (fieldInfo.isFlags ()) {
            flagsField = fieldInfo;
        } else if (fieldInfo.isDate ()) {
            dateField = fieldInfo;
        }
    }


    /**
     * Clear all values in fields. Set all values to null.
     */
    public void clearValues () {
        // The counter counts cleared rows and is not reset here.
        counter++;

        Enumeration<FieldInfo> eTable = this.elements ();

        while (eTable.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) eTable.nextElement ();
            fieldInfo.setValue (null);
        }
    }


    public Enumeration<FieldInfo> elements () {
        return vector.elements ();
    }


    public FieldInfo fieldAt (int index) {
        return (FieldInfo) vector.elementAt (index);
    }


    public FieldInfo getFieldByName (String name) {
        Enumeration<FieldInfo> e = vector.elements ();

        while (e.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) e.nextElement ();

            boolean condition = fieldInfo.getName ().equalsIgnoreCase (name);

            if (condition) {
                return fieldInfo;
            }
        }

        return null;
    }


    /**
     * With no match the last field is returned rather than null, and null for an empty table; a
     * field with a null other name throws.
     */
    public FieldInfo getFieldByOtherName (String name) {
        FieldInfo fieldInfo = null;

        Enumeration<FieldInfo> e = elements ();

        while (e.hasMoreElements ()) {
            fieldInfo = (FieldInfo) e.nextElement ();

            boolean condition = fieldInfo.getOtherName ().equals (name);

            if (condition) {
                break;
            }
        }

        return fieldInfo;
    }


    public String removeMolNameField () {
        int i = 0;

        Enumeration<FieldInfo> e = vector.elements ();

        while (e.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) e.nextElement ();

            //skip Molecule Name
            if (fieldInfo.isMolName ()) {
                vector.remove (i);

                return fieldInfo.getName ();
            } else {
                i++;
            }
        }

        return null;
    }


    public final synchronized void insertElementAt (FieldInfo fieldInfo, int index) {
        vector.insertElementAt (fieldInfo, index);
        checkFixFields (fieldInfo);
    }




    /**
     * Structure and fingerprint columns are not saved, since import fills them itself.
     */
    public void save (Properties settings) {
        //only for import!
        Enumeration<FieldInfo> eTable = this.elements ();

        while (eTable.hasMoreElements ()) {
            FieldInfo fieldInfo = (FieldInfo) eTable.nextElement ();

            if (!fieldInfo.isStructure () && !fieldInfo.isFingerprint ()) {
                settings.put ("import.ConnectFields.Field." +
                              fieldInfo.getName (), fieldInfo.getOtherName ());
            }
        }
    }


    public int size () {
        return vector.size ();
    }


    public void clear () {
        vector.clear ();
    }


    public FieldInfo getIdField () {
        return idField;
    }

    public FieldInfo getStructureField () {
        return structureField;
    }

    public FieldInfo getSmilesField () {
        return smilesField;
    }

    public FieldInfo getFormulaField () {
        return formulaField;
    }

    public FieldInfo getSortableFormulaField() {
        return sortableFormulaField;
    }

    public FieldInfo getMolWeightField () {
        return molWeightField;
    }

    public FieldInfo getHashField () {
        return hashField;
    }

    public FieldInfo getFlagsField () {
        return flagsField;
    }

    public FieldInfo getDateField () {
        return dateField;
    }

    /**
     * Creates a new table information.
     * @param conh the connection handler for the database
     * @param settings import properties
     * @param table the name of the table in the database
     */
    public static TableInfo getTableInfo (ConnectionHandler conh,
            Properties settings, String table)
    throws SQLException {
        return new TableInfo (table, settings, conh);
    }


    /**
     * If absolute stereo is enabled this method returns true,
     * otherwise it returns false. The absoluteStereo property must be set
     * in the <code>property</code> table for this <code>table</code>.
     *
     * @param conh database connection handler
     * @param tableName name of table
     *
     * @return true if the 'absolute stereo' property for this table is enabled
     * @throws java.sql.SQLException
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh,
            String tableName)
    throws SQLException {
        return isAbsoluteStereo(conh, tableName, false);
    }


    /**
     * If absolute stereo is enabled this method returns true,
     * otherwise it returns false. The absoluteStereo property must be set
     * in the <code>property</code> table for this <code>table</code>.
     *
     * @param conh database connection handler
     * @param tableName name of table
     * @param indexTable if true, <code>tableName</code> is a cartridge index table
     *
     * @return true if the 'absolute stereo' property for this table is enabled
     * @throws java.sql.SQLException
     */
    public static boolean isAbsoluteStereo(ConnectionHandler conh,
            String tableName, boolean indexTable)
    throws SQLException {
        DatabaseProperties dbprop = new DatabaseProperties(conh);

        String prefix = indexTable ? "idxtable." : "table.";
        String key = prefix + tableName + ".absoluteStereo";
        String value = dbprop.getProperty(key);

        // A missing property counts as enabled; only a value present and not "true" (ignoring
        // case) disables absolute stereo.
        if ((value != null) && !value.equalsIgnoreCase("true")) {
            return false;
        }

        return true;
    }


    /**
     *
     * @see isTableEmpty(Connection, String)
     */
    private static boolean isTableEmpty2(Connection con, String tableName,
    String funcName)
    throws SQLException {
        boolean isEmpty = true;
        Statement stmt = con.createStatement();
        String countSql = "SELECT " + funcName + "(" + "cd_id" +
        ") FROM " +  tableName;

        try {
            ResultSet rs = stmt.executeQuery(countSql);
            try {
                boolean hasRow = rs.next();
                if (hasRow) {
                    Object value = rs.getObject(1);
                    if (value != null) {
                        try {
                            // The aggregate may come back as a decimal such as "12.0", which fails
                            // integer parsing and is retried as a float; a null aggregate leaves
                            // the table reported as empty.
                            if (Integer.parseInt(value.toString()) > 0) {
                                isEmpty = false;
                            }
                        // the value may be returned in a decimal form
                        } catch (NumberFormatException exx) {
                            if (Float.valueOf(value.toString()) > 0) {
                                isEmpty = false;
                            }
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return isEmpty;
    }


    /**
     * Checks whether the table is empty.
     * 
     * @param con Database connection.
     * @param tableName Table name.
     * @return true if the table is empty, false otherwise.
     */
    public static boolean isTableEmpty(Connection con, String tableName)
    throws SQLException {
        // MAX(cd_id) is used as the emptiness test, so a table whose ids are all 0 or negative is
        // reported as empty.
        return isTableEmpty2(con, tableName, "MAX");
    }


    /**
     * Returns the definition of the auto incrementing id column in the form
     * [COLLUMN TYPE] [CONSTRAINS] [NULL TYPE] [KEYS] i.e.
     * 'INT NOT NULL PRIMARY KEY'
     *
     * @param dbmsType dabase management system type
     * @param dbOptions database options
     * @param tc the type converter
     * @param tableName name of the table
     * @return the definition of the column
     */
    public static String getAutoIncrementIntDefinition(int dbmsType,
    DatabaseOptions dbOptions, TypeConverter tc, String tableName) {
        StringBuffer sb = new StringBuffer();
        String idType = null;
        // DBMS type 7 uses serial for the id, so the auto-increment keyword is skipped for it.
        if (dbmsType == 7) {
            idType = "serial";
        } else {
            idType = tc.getLocalTypeByCode(Types.INTEGER);
        }

        sb.append(idType + " ");

        if (dbOptions.isAutoIncrementProperty &&
        !dbOptions.isAutoIncrementByTrigger &&
        (dbmsType != 7)) {
            sb.append(dbOptions.autoIncrementPropertyName + " ");
        }

        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;

        if (constraintNeeded) {
            sb.append("CONSTRAINT " + "Costraint_" + tableName + "_PK" + " ");
        }

        sb.append(" NOT NULL ");
        sb.append("PRIMARY KEY");

        return sb.toString();
    }


    /**
     * Creates a table for registering in-memory cache table modifications
     * @param conh
     * @param registrationTableName name of table
     * @throws SQLException
     */
    public static void createCacheRegistrationTable(ConnectionHandler conh,
        String registrationTableName)
    throws SQLException {

        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        int dbmsType = DatabaseOptions.getDBMSType(con);
        StringBuffer sb = new StringBuffer("CREATE ");

        // DBMS type 8 gets CACHED tables; the primary key name carries a random number so repeated
        // creations in one schema do not clash.
        if (dbmsType == 8) {
            sb.append("CACHED ");
        }
        
        Random randomNumGenerator = new Random();
        String pkName = "cache_" + Math.abs(randomNumGenerator.nextInt()) + "_pk";
        
        sb.append("TABLE ").append(registrationTableName).append(" (\n");

        sb.append("cache_id").append(" ");
        sb.append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(")
            .append(32).append(") NOT NULL,\n");

        sb.append("registration_time").append(" ");
        sb.append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(")
            .append(30)
                .append(") NOT NULL,\n");

        sb.append("is_protected").append(" ");
        sb.append(tc.getLocalTypeByCode(Types.BIT));

        // Access (type 4) gets no DEFAULT clause on BIT columns.
        if (dbmsType != 4) {
            sb.append(" DEFAULT ").append("0");
        }

        sb.append(" NOT NULL,\n");

        sb.append(" CONSTRAINT ").append(pkName).append(" PRIMARY KEY (")
            .append("cache_id").append("))\n");

        if (dbmsType == 3) {
            sb.append(" ENGINE=INNODB;");
        }

        executeSql(con, sb.toString());
    }
    
    
    /**
     * Creates a table for registering in-memory cache table modifications at the
     * table name stored in the property table; if the property is not set a new
     * table name is generated and stored in the property table
     * 
     * @param conh
     * @throws SQLException
     */
    public static void createCacheRegistrationTableWithProperty (
        ConnectionHandler conh)
    throws SQLException {
        
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        
        String regTableName = dbProp.getCacheRegistrationTableName();
        // A missing registration table name is generated and stored first; the table is then
        // created only if it does not exist yet.
        if (regTableName == null) {
            regTableName = dbProp.setCacheRegistrationTableName();
        }
        
        if (! isTableExists(conh, regTableName)) {
            createCacheRegistrationTable(conh, regTableName);
        }
    }


    /**
     * Creates jchem table sql
     * @param options table generation options
     * @return the creation statement for a table
     */
    public static String createCreateTableStatement(ConnectionHandler conh,
    StructureTableOptions options, DatabaseOptions dbOptions)
    throws SQLException {
        Connection con = conh.getConnection();
        TypeConverter tc = new TypeConverter(con);
        String auxStr = null;
        String type = null;
        String size = null;
        int dbmsType = DatabaseOptions.getDBMSType(con);

        //Sortable formula's length
        int sortableFormulaLength = 255;

        if (dbmsType == 1) {
            sortableFormulaLength = 500;
        }

        StringBuffer sb = new StringBuffer("CREATE ");

        if (dbmsType == 8) {
            sb.append("CACHED ");
        }

        sb.append("TABLE " + options.name + "(\n"); //without quotas

        //cd_id
        auxStr = getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, options.name);
        sb.append("\t" + "cd_id" + " ");
        sb.append(auxStr);
        sb.append(",\n");

        //cd_structure
        int structureColumnType = options.structureColumnType;

        // 0: not specified, use the default type of the DBMS
        if (structureColumnType == 0) {
            if (dbmsType == 1) {
                structureColumnType = Types.BLOB;
            } else {
                structureColumnType = Types.LONGVARBINARY;
            }
        }

        switch (structureColumnType) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.LONGVARBINARY:
                break;

            default:
                throw new IllegalArgumentException (
                    "Unsupported SQL type: " + structureColumnType);
        }

        size = "";
        if (dbmsType == 6) {
            size = "(1M)";
        }
        type = tc.getLocalTypeByCode(structureColumnType);
        sb.append("\t" + "cd_structure" + " " + type + size);
        sb.append(" NOT NULL,\n");

        //cd_markush
        if (options.tableType == 3) {
            type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\t" + "cd_markush" + " " + type);
            sb.append(",\n");
        }

        //cd_smarts
        if (options.tableType == 4) {
            type = tc.getLocalTypeByCode(Types.BLOB);
            sb.append("\t" + "cd_smarts" + " " + type);
            sb.append(",\n");
        } else {

            //cd_smiles
            if (dbmsType == 3) {
                sb.append("\t" + "cd_smiles" + " TEXT");
            } else if (dbmsType == 4) {
                sb.append("\t" + "cd_smiles" + " MEMO");
            } else {
                sb.append("\t" + "cd_smiles" + " ");
                sb.append(tc.getLocalTypeByCode(Types.VARCHAR));

                if (dbmsType == 1) {
                    sb.append("(" + DEFAULT_ORACLE_SMILES_LENGTH + ")");
                } else {
                    sb.append("(" + DEFAULT_SMILES_LENGTH + ")");
                }
            }

            sb.append(",\n");
        }

        //cd_formula
        sb.append ("\t" + "cd_formula" + " "
            + tc.getLocalTypeByCode (Types.VARCHAR) + "("
            + 100 + ")");
        sb.append (",\n");

        //cd_sortable_formula
        sb.append ("\t" + "cd_sortable_formula" + " "
            + tc.getLocalTypeByCode (Types.VARCHAR) + "("
            + sortableFormulaLength + ")");
        sb.append (",\n");

        //cd_molweight NUMERIC
        sb.append("\t" + "cd_molweight" + " ");
        sb.append(tc.getLocalTypeByCode(Types.DOUBLE));
        sb.append(",\n");

        //cd_hash
        sb.append("\t" + "cd_hash" + " ");
        sb.append(tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL,\n");

        //cd_flags
        sb.append ("\t" + "cd_flags" + " "
            + tc.getLocalTypeByCode (Types.VARCHAR) + "("
            + 20 + ")");
        sb.append (",\n");

        //TIMESTAMP
        sb.append("\t" + "cd_timestamp" + " ");
        sb.append(tc.getLocalTypeByCode(Types.TIMESTAMP));
        sb.append(" NOT NULL,\n");

        //IS_PRECALCULATED BOOLEAN
        sb.append("\t" + "cd_pre_calculated" + " ");
        sb.append(tc.getLocalTypeByCode(Types.BIT));

        if (dbmsType != 4) {
            sb.append(" DEFAULT ").append("0");
        }

        sb.append(" NOT NULL,\n");

        // cd_fp_numberOfInts
        int fpCount = options.fp_numberOfInts;
        if (options.structuralKeyConfig != null) {
            fpCount += options.structuralKeyConfig.getNumberOfIntegersNeeded();
        }


        // All three fingerprint options must be positive, otherwise no statement is built and an
        // IllegalArgumentException is thrown; the column count fpCount also includes structural
        // key ints, so 16 fingerprint ints plus 2 key ints give columns cd_fp1 to cd_fp18.
        if ((options.fp_numberOfInts > 0) && (options.fp_numberOfEdges > 0) &&
                (options.fp_numberOfOnes > 0)) {
            for (int i = 1; i <= fpCount; i++) {
                if (i > 1) {
                    sb.append(",\n");
                }

                sb.append("\t" + "cd_fp" +
                          i + " " + tc.getLocalTypeByCode(Types.INTEGER) +
                          " NOT NULL");
            }

            //extra column definitions (optional)
            String extraCols = options.extraColumnDefinitions;

            if (extraCols != null) {
                extraCols = extraCols.trim();

                if (extraCols.length() > 0) {
                    // A leading comma is added only when the extra definitions lack one, so "x
                    // INT" and ", x INT" both produce valid SQL after the last cd_fp column.
                    if (! extraCols.startsWith(",")) {
                        sb.append(',');
                    }
                    sb.append(extraCols);
                }
            }

            sb.append("\n)\n");

            if (dbmsType == 3) {
                // A mysqlTableType value other than 0, 1 or 2 writes "ENGINE=" with nothing after
                // it.
                if (options.mysqlTableType != 0) {
                    sb.append("ENGINE=");

                    switch (options.mysqlTableType) {
                    case 1:
                        sb.append("INNODB;");

                        break;

                    case 2:
                        sb.append("MyISAM;");

                        break;
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("fp_number options must be " +
                "greater than 0 in StructureTableOptions");
        }

        return sb.toString();
    }



    private static String createCreateLogTableStatement(
            String tableName,
            DatabaseOptions dbOptions,
            Connection con,
            StructureTableOptions options) throws SQLException {
        String auxStr = null;
        TypeConverter tc = new TypeConverter(con);

        int dbmsType = DatabaseOptions.getDBMSType(con);

        StringBuffer sb = new StringBuffer("CREATE ");

        if (dbmsType == 8) {
            sb.append("CACHED ");
        }

        sb.append("TABLE " + tableName + " (update_id ");

        //Different types for some DBMS
        if (dbmsType == 4) {
            sb.append("counter NOT NULL PRIMARY KEY");
        } else {
            auxStr = getAutoIncrementIntDefinition(dbmsType, dbOptions, tc, tableName);
            sb.append(auxStr);
        }


        sb.append(", update_info ").append(tc.getLocalTypeByCode(Types.VARCHAR));
        sb.append("(").append(UPDATE_INFO_LENGTH).append(") NOT NULL,");
        sb.append("cache_id").append(" ");
        sb.append(tc.getLocalTypeByCode(Types.VARCHAR)).append("(")
            .append(32).append(") NOT NULL)\n");

        if ((dbmsType == 3) && (options != null)) {
            if (options.mysqlTableType != 0) {
                sb.append(" ENGINE=");

                switch (options.mysqlTableType) {
                case 1:
                    sb.append("INNODB;");

                    break;

                case 2:
                    sb.append("MyISAM;");

                    break;
                }
            }
        }

        return sb.toString();
    }


    /**
     * Returns SQL statement for hash code index creation
     */
    public static String createCreateIndexOnHashStatement(Connection con,
    String tableName)
    throws SQLException {
        // at PostgreSQL index name should be schema unqualified
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                indexName = tableName.substring(dotPos + 1);
            }
        } 
        
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX " + indexName + "_hx ON " + tableName +
                  " (" + "cd_hash" + ")");

        return sb.toString();
    }
    
    
    /**
     * Returns SQL statement for sortable field code index creation
     */
    public static String createCreateIndexOnSortableFormulaStatement(Connection con,
    String tableName) throws SQLException {
        
        // at PostgreSQL index name should be schema unqualified
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                indexName = tableName.substring(dotPos + 1);
            }
        } 
        
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX " + indexName + "_fx ON " + tableName +
                  " (" + "cd_sortable_formula" + ")");

        return sb.toString();
    }
    
    
    /**
     * Returns SQL statement for precalculated field index creation
     */
    public static String createCreateIndexOnPreCalculatedStatement(Connection con,
    String tableName) throws SQLException {
        
        // at PostgreSQL index name should be schema unqualified
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                indexName = tableName.substring(dotPos + 1);
            }
        } 
        
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX " + indexName + "_px ON " + tableName +
                  " (" + "cd_pre_calculated" + ")");

        return sb.toString();
    }
    
    
    /**
     * Returns SQL statement for cache_id index creation at
     * JChem table log table
     */
    public static String createCreateIndexOnCacheIdStatement(Connection con,
    String tableName) throws SQLException {
        
        // at PostgreSQL index name should be schema unqualified
        String indexName = tableName;
        if (DatabaseOptions.getDBMSType(con) == 7) {
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                indexName = tableName.substring(dotPos + 1);
            }
        } 
        
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE INDEX " + indexName + "_cx ON " + getLogTableName(tableName) + 
                  " (" + "cache_id" + ")");

        return sb.toString();
    }


    protected static void executeSql(Connection con, String sql)
            throws SQLException {
        Statement stmt = con.createStatement ();

        try {
            stmt.executeUpdate (sql);
        } finally {
            stmt.close ();
        }
    }


    public static void decipherAndExecute(Connection con, String sqls,
    String tableName, String colName)
    throws SQLException {
        decipherAndExecute(con, sqls, tableName, colName, 1);
    }


    public static void decipherAndExecute(Connection con, String sqls,
    String tableName, String colName, int startValue)
    throws SQLException {
        // Null or blank scripts are a no-op, which lets callers pass an unset trigger script from
        // the database options.
        if ((sqls == null) || sqls.trim().equals("")) {
            return;
        }

        //Replace tags
        sqls = StringUtil.replaceString(sqls, "{TABLE}", tableName);
        // Tags are replaced before splitting, so the separator must not appear inside a table or
        // column name.
        sqls = StringUtil.replaceString(sqls, "{START_VALUE}", startValue + "");
        sqls = StringUtil.replaceString(sqls, "{COLUMN}", colName + "");

        //One by one
        String query = ";;";
        int beginIndex = 0;

        // Statements are separated by ";;" and run one at a time, so "A;;B" runs A then B; a
        // trailing ";;" ends the loop without running an empty statement, but an empty piece
        // between two separators is still executed.
        do {
            int endIndex = sqls.indexOf(query, beginIndex);

            if (endIndex == -1) {
                endIndex = sqls.length();
            }

            String sql = sqls.substring(beginIndex, endIndex);

            executeSql(con, sql);

            beginIndex = endIndex + query.length();
        } while (beginIndex < sqls.length());
    }


    /**
     * Normalizes a table name to be used in jchem property and metadata queries.
     * 
     * @param con the database connection
     * @param tableName <code>tableName</code> parameter value that was passed 
     *        in when the JChem table was created 
     * @throws java.sql.SQLException
     * @return table name in the format expected by JCHEM_PROPERTY table
     */
	public static String getTableNameWithSchema(Connection con, String tableName)
    throws SQLException {
        tableName = tableName.trim();
        
        // if table name isn't schema qualified, try to prefix it with current
        // schema name
        if (tableName.indexOf('.') == -1
            && con.getMetaData().supportsSchemasInDataManipulation()) {
            
            String schemaPrefix = null;
            if (DatabaseOptions.getDBMSType(con) == 7) {
                schemaPrefix = getPgSchemaName(con, tableName);
                if (schemaPrefix == null) {
                    // On DBMS type 7 the schema is looked up in the system catalog and a missing
                    // one is an error; elsewhere the user name is used and a failure to read it is
                    // ignored.
                    throw new SQLException("No schema name found. Please, " +
                            "contact support@vendor.example");
                }
            } else {
                try {
                    schemaPrefix = con.getMetaData().getUserName().trim();
                } catch(Exception ex) {
                }
            }
            
            String fullName = tableName;
            if (schemaPrefix != null) {
                fullName = schemaPrefix + "." + fullName;
            }
            
            // if the schema qualified name leads to an existing table, use schema
            // qualified form of name, otherwise keep tableName
            if (TableNames.isTable(con, fullName)) {
                tableName = fullName;
            }
        }
        
    	// fix case if necessary
        DatabaseMetaData dbmd = con.getMetaData();
        String tName;

        // Case is folded to match how the database stores unquoted identifiers, so property keys
        // built from this name match what the database reports.
        if (dbmd.storesUpperCaseIdentifiers()) {
            tName = tableName.toUpperCase ();
        } else if (dbmd.storesLowerCaseIdentifiers()) {
            tName = tableName.toLowerCase ();
        } else {
            tName = tableName;
        }

        return tName;
    }


    public static String getTableNameWithoutSchema(String tableName) {
        // With no dot indexOf returns -1, so the whole name is returned; "s.t" gives "t".
        return tableName.substring(tableName.indexOf(".") + 1);
    }
    

    /**
     * Reads schema name for the specified table from the PostgreSQL system
     * tables.
     * 
     * @param con database connection
     * @param tableName schemaless table name
     * @return schema name of the table or null if none found
     * @throws SQLException
     */
    public static String getPgSchemaName(Connection con, String tableName)
    throws SQLException {
        
        String sql = "SELECT nspname FROM pg_class c, pg_namespace n " +
            "WHERE relnamespace = n.oid AND c.oid = " +
            "(select ?::regclass::oid)";
        PreparedStatement stmt = con.prepareStatement(sql);
        ResultSet rs = null;
        
        try {
            stmt.setString(1, tableName);
            rs = stmt.executeQuery();
            
            if (! rs.next()) {
                return null;
            }
            
            // Creation properties are keyed by the schema-qualified, case-folded name, so later
            // lookups must use the same normalized form.
            String schemaPrefix = rs.getString(1).trim(); 
            if (rs.next()) {
                throw new SQLException("Too many schema names returned. Please, " +
                        "contact support@vendor.example");
            }
            
            return schemaPrefix;
            
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }
    }


    private static void saveCreationProperties(ConnectionHandler conh,
    StructureTableOptions options) throws SQLException {
        Connection con = conh.getConnection();
        final String tableName = getTableNameWithSchema(con, options.name);
        int structuralKeyColumnCount = 0;
        String structuralKeyConfig = null;

        if (options.structuralKeyConfig != null) {
            structuralKeyColumnCount = options.structuralKeyConfig.getNumberOfIntegersNeeded();
            structuralKeyConfig = options.structuralKeyConfig.getConfig();
        }

        DatabaseProperties prop = new DatabaseProperties(conh);
        boolean indexTable = options.cartridgeIndexTable;

        // Versions are deduced after the other properties are written, since the deduction reads
        // them back from the property table.
        setTableCreationTimestamp(conh, tableName, indexTable);
        resetTableValidityTimestamp(prop, tableName, indexTable);
        prop.setProperty("table." + tableName + ".standardizerConfig",
                options.standardizerConfig);
        prop.setProperty("table." + tableName + ".absoluteStereo",
                "" + options.absoluteStereo);
        prop.setProperty("table." + tableName + ".tableType",
                "" + options.tableType);
        prop.setProperty("table." + tableName + ".tautomerDuplicateFiltering",
                "" + options.tautomerDuplicateChecking);
        prop.setProperty("table." + tableName + ".JChemVersion",
                "" + VersionInfo.JCHEM_VERSION);
        prop.setProperty("table." + tableName + "." + "duplicateFiltering",
                "" + options.duplicateFiltering);

        //chemTermColumns entries
        saveChemTermColNamesAndExprs(conh, prop, tableName, options.chemTermColsConfig);
        
        prop.setProperty("table." + tableName + "." + "version",
                ""+RegenerationChecker.deduceTableVersion(
                tableName, prop, 2));

        prop.setProperty("table." + tableName + "." + "ctVersion",
                ""+RegenerationChecker.deduceTableVersion(
                tableName, prop, 1));

        prop.setProperty("table." + tableName + "." + "mdVersion",
                "" + RegenerationChecker.deduceTableVersion(
                tableName, prop, 3));

        //clear the property table from the old update.%.% key(s)
        String sql = "DELETE FROM " + conh.getPropertyTable() + " WHERE " +
            "prop_name" + " LIKE 'update." + tableName + ".%'";

        Statement stmt = con.createStatement();

        stmt.executeUpdate(sql);
        stmt.close();

        // Fingerprint length is stored in bits, 32 per int, so 16 ints are saved as 512.
        FingerprintHandler.save(conh, tableName, options.fp_numberOfInts * 32,
                                options.fp_numberOfOnes, options.fp_numberOfEdges,
                                structuralKeyColumnCount, structuralKeyConfig);
    }// saveCreationProperties
    
    
    /**
     * Validates and saves to the PROPERTY table the information about additional
     * table columns created during JChem table creation.
     * 
     * @param conh
     * @param prop
     * @param tableName
     * @param chemTermColsCfg map contains as key() the column names with
     *                        Chemical Terms expressions as values 
     * @throws java.sql.SQLException
     */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh,
            DatabaseProperties prop, String tableName, Map chemTermColsCfg)
    throws SQLException {
        String colName = null;
        String expression = null;
        
        if (chemTermColsCfg == null || chemTermColsCfg.size() == 0) {
            return;
        }
        
        Iterator iter = chemTermColsCfg.keySet().iterator();
        try {
            Evaluator evaluator = new Evaluator();
            MolContext context = new MolContext();
            // Each expression is trial-evaluated on methane, so an expression that fails to parse
            // or yields an unusable value is rejected before it is recorded.
            context.setMolecule(new MolHandler("C").getMolecule());
                    
            while (iter.hasNext()) {
                colName = (String)iter.next();
                expression = (String)chemTermColsCfg.get(colName);
                
                // quick check for column existence (to fail easily)
                String sql = "SELECT " + colName + " FROM " + tableName;
                ResultSet rs = null;
                Statement stmt = conh.getConnection().createStatement();
                try {
                    rs = stmt.executeQuery(sql);
                } catch(SQLException sqlE) {
                    throw new IllegalArgumentException("Column '" + colName + 
                            "' (to hold values for the Chemical Terms expression " + 
                            expression + ") does not seem to exist.");
                } finally {
                    if (rs != null) {
                        rs.close();  
                    }
                    stmt.close();
                }
	            
                if (FieldInfo.isReservedColumnName(colName)) {
                    throw new IllegalArgumentException(colName + " is name " +
                            "of a JChem table column reserved for internal use by JChem");
                }

                ChemJEP jep = evaluator.compile(expression, MolContext.class);

                UpdateHandler.checkChemTermColValue(jep.evaluate(context));

                prop.setChemTermForColumn(tableName, colName.toUpperCase(), expression);
            }
        } catch(ParseException pe) {
            // A ParseException with no column yet read can only come from setting up the evaluator
            // rather than from a user expression.
            if (colName == null) {
                throw new RuntimeException("Error creating Evaluator instance: " + pe.getMessage(), pe);
            } else {
                throw new IllegalArgumentException("Error while testing Chemical Terms '" + 
                        expression + "' for column '" + colName + "': " + pe.getMessage(), pe);
            }
        } catch (MolFormatException mfe) {
            throw new RuntimeException (mfe.getMessage());
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Error with Chemical Terms evaluation "+
                       "for column " + colName + ": " + iae.getMessage(), iae);
        }
    }


    /**
     *
     * @param dbOptions
     * @param tableName
     */
    public static void createLogTable(Connection con,
                               DatabaseOptions dbOptions,
                               String tableName,
                               StructureTableOptions options
                               ) throws SQLException {
        tableName = tableName.trim();
        String logTableName = getLogTableName(tableName);

        String sqlCreateLogTable = TableInfo.createCreateLogTableStatement(
            logTableName, dbOptions, con, options);

        executeSql(con, sqlCreateLogTable);
        
        //TRIGGER
        if (DatabaseOptions.getDBMSType(con) == 5) {
            createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
        }
        
        //INDEX
        executeSql(con, createCreateIndexOnCacheIdStatement(con, tableName));
    }


    /**
     * Creates a new Table in the database. On Oracle this table will have the
     * following default structure:
     * <pre>
     *  CREATE TABLE name (
     *     CD_ID INTEGER NOT NULL PRIMARY KEY,
     *     CD_STRUCTURE BLOB NOT NULL,
     *     CD_SMILES VARCHAR2(4000),
     *     CD_FORMULA VARCHAR2(100),
     *     CD_SORTABLE_FORMULA VARCHAR2(500),
     *     CD_MOLWEIGHT NUMBER,
     *     CD_HASH INTEGER NOT NULL,
     *     CD_FLAGS VARCHAR2(20),
     *     CD_TIMESTAMP DATE NOT NULL,
     *     CD_PRE_CALCULATED BIT NOT NULL,
     *     CD_FP1 INTEGER NOT NULL,
     *     ....
     *     CD_FPn INTEGER NOT NULL
     *   )
     * </pre>
     *
     * @throws SQLException - If a database error occurs.
     * @param conh
     * @param options structure table generation options
     */
    public static void createTable (ConnectionHandler conh,
            StructureTableOptions options) throws SQLException {
        createTable (conh, options, null);
    }


    /**
     *
     * @param conh
     * @param options
     * @param createTableSQL  if NULL: JChem creates a CREATE TABLE sql string
     * @throws java.sql.SQLException
     * @throws beldetia.license.LicenseException if Markush table is created with no Markush license.
     */
    public static void createTable (ConnectionHandler conh,
            StructureTableOptions options,
            String createTableSQL
            ) throws SQLException, LicenseException {

        if (options.tableType == 3) {
            checkLicense();
        }

        // For table type 1 the fingerprint must be a positive multiple of 16 ints, so 16 ints
        // gives 512 bits and 24 ints is rejected.
        if ((options.tableType == 1)
            && ((options.fp_numberOfInts <= 0) || (options.fp_numberOfInts % 16 != 0))) {
                throw new IllegalArgumentException(
                    "Fingerprint length must be multiple of 16 integers (512 bits).");
        }

        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        Connection con = conh.getConnection ();
        boolean isAutoCommit = con.getAutoCommit();
        int dbmsType = DatabaseOptions.getDBMSType (conh);

        options.name = options.name.trim();

        String tableName = options.name;
        // Limit of 25 rather than 30 leaves room for suffixes such as "_USQ" and "_UL" appended to
        // the table name when sequences and the log table are created.
        final int maxOracleTableNameLength = 25;

        if ((dbmsType == 1 ||
                dbmsType == 10) &&
                getTableNameWithoutSchema(tableName).length() > maxOracleTableNameLength) {
            throw new IllegalArgumentException ("Table name '"
                                    + tableName + "' is too long. The maximum allowed length is "
                                    + maxOracleTableNameLength + ".");
        }

        if ((dbmsType == 4)
            && (options.tableType == 3)) {
            throw new IllegalArgumentException("Markush table type is not "
                + "allowed for Access dbms system");
        }

        // This check runs after the length check, so a too-long name on type 10 reports the length
        // error rather than this one.
        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support table "
            + "creation for Composite Databases.");
        }

        if (createTableSQL == null) {
            createTableSQL = createCreateTableStatement(conh, options, dbOptions);
        }

        // Table and log table are created first, before autocommit is forced on; on DBMS type 7
        // with manual commit a failure is rolled back so the connection is not left in an aborted
        // transaction.
        try {
            executeSql (con, createTableSQL);
            createLogTable(con, dbOptions, options.name, options);
        } catch (SQLException e) {

            if ((dbmsType == 7) && !isAutoCommit) {
                con.rollback();
            }

            throw e;
        }
        
        // the JChem cache registration table
        createCacheRegistrationTableWithProperty(conh);

        try {
            // Autocommit is forced on so each index, trigger and property statement commits on its
            // own; the finally block restores manual commit only if the caller had it off.
            con.setAutoCommit (true);

            String sqlCreateIndexOnHash =
                createCreateIndexOnHashStatement(conh.getConnection(), tableName);
            executeSql (con, sqlCreateIndexOnHash);
            
            String sqlCreateIndexOnSortableFormula =
                createCreateIndexOnSortableFormulaStatement(conh.getConnection(), tableName);
            executeSql (con, sqlCreateIndexOnSortableFormula);
            
            String sqlCreateIndexOnPreCalculated =
                createCreateIndexOnPreCalculatedStatement(conh.getConnection(), tableName);
            executeSql (con, sqlCreateIndexOnPreCalculated);
            
            //TRIGGER
            createTriggerIfNeeded(con, dbOptions, tableName, "cd_id");

            //SEQUENCE, created with START WITH 2
            if (dbmsType == 1) {
                String sql = "CREATE SEQUENCE " + tableName +
                    "_USQ " + "INCREMENT BY 1 START WITH 2";

                Statement stmt = con.createStatement();

                stmt.execute(sql);
                stmt.close();
            }

            //save properties in the property table
            saveCreationProperties(conh, options);
        } catch (Throwable ex) {
            ex.printStackTrace();

            try {
                deleteTable(conh, tableName);
            } catch (Exception e2) {
            }

            throw new RuntimeException(ex);
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }//createTable


    public static void createTriggerIfNeeded(Connection con,
            DatabaseOptions dbOptions, String tableName, String column)
    throws SQLException {
        if (dbOptions.isAutoIncrementProperty &&
            dbOptions.isAutoIncrementByTrigger) {
            try {
                int dbmsType = DatabaseOptions.getDBMSType(con);
                String sql;

                if (dbmsType == 1) {
                    // Inserted rows with a null id take the next sequence value; an explicit
                    // larger id advances the sequence past it, so later generated ids do not
                    // collide; updating the id raises error -20000.
                    sql =
                            "CREATE SEQUENCE {TABLE}_SQ\n" +
                            "INCREMENT BY 1 START WITH {START_VALUE};;\n" +
                            "\n" +
                            "CREATE TRIGGER {TABLE}_TR\n" +
                            "   BEFORE INSERT OR UPDATE ON {TABLE}\n" +
                            "   FOR EACH ROW\n" +
                            "   DECLARE\n" +
                            "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n" +
                            "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n" +
                            "       CANNOT_CHANGE_VALUE EXCEPTION;\n" +
                            "   BEGIN\n" +


                            "       IF INSERTING THEN\n" +
                            "           IF :NEW.{COLUMN} IS NULL THEN\n" +
                            "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "               :NEW.{COLUMN} := ICOUNTER;\n" +
                            "           ELSE\n" +
                            "               BEGIN\n" +
                            "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n" +
                            "               EXCEPTION\n" +
                            "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n" +
                            "               END;\n" +
                            "               IF :NEW.{COLUMN} > ICURRENT THEN\n" +
                            "                   LOOP\n" +
                            "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n" +
                            "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n" +
                            "                   END LOOP;\n" +
                            "               END IF;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +


                            "       IF UPDATING THEN\n" +
                            "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n" +
                            "               RAISE CANNOT_CHANGE_VALUE;\n" +
                            "           END IF;\n" +
                            "       END IF;\n" +


                            "   EXCEPTION\n" +
                            "       WHEN CANNOT_CHANGE_VALUE THEN\n" +
                            "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n" +
                            "   END;\n";
                } else if (dbmsType == 5) {
                    // DBMS type 5 only creates a generator here; cleanupTrigger removes it by
                    // deleting its row from RDB$GENERATORS.
                    sql = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
                } else {
                    sql = dbOptions.autoIncrementTriggerCreation;
                }
                decipherAndExecute(con, sql, tableName, column);

            } catch (SQLException e) {
                System.err.println("Auto-increment trigger creation failed");
                throw e;
            }
        }
    }


    /**
     * Deletes an existing Table in the database.
     * @throws SQLException - If a database error occurs.
     * @param conh database connection handler
     * @param tableName the name of the table to delete
     */
    public static void deleteTable (ConnectionHandler conh, String tableName)
    throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType (conh);

        if (dbmsType == 10) {
            throw new IllegalArgumentException("JChem does not support " +
            "drop table for Composite Databases.");
        }

        String propertyTableName = conh.getPropertyTable();

        boolean isAutoCommit = con.getAutoCommit();
        String errorText = "";

        // Each cleanup step has its own catch so one failure does not stop the rest; failures are
        // collected and printed, and only dropping the main table or deleting its properties
        // propagates an error.
        try {
            con.setAutoCommit(true);

            try {
                MDTableHandler mdth = new MDTableHandler(conh, tableName);
                String[] mdTables = mdth.getMDTables();
                for (int x = 0; x < mdTables.length; x++) {
                    DBUtil.dropTable (con, mdTables[x]);
                }
            } catch (SQLException e) {
                errorText += "Descriptor table cleanup failed for table " +
                    tableName + " .\n";
            }

            try {
                cleanupTrigger(conh, tableName, "cd_id");
            } catch (Exception ex) {
                errorText += "Trigger cleanup failed for table " +
                    tableName + " .\n";
            }

            try {
                //SEQUENCE created together with the table
                if (dbmsType == 1) {
                    String sql = "DROP SEQUENCE " + tableName + "_USQ";
                    Statement stmt = con.createStatement();

                    stmt.execute(sql);
                    stmt.close();
                }

            } catch (Exception ex) {
                errorText += "Sequence cleanup failed for table " +
                    tableName + " .\n";
            }
            
            try {
                // dropping log table and (for DBMS type 5) removing the
                // generator of its trigger
                String logTableName = getLogTableName(tableName);
                DBUtil.dropTable (con, logTableName );
                if (DatabaseOptions.getDBMSType(con) == 5) {
                    cleanupTrigger(conh, logTableName, "update_id");
                }
            } catch (Exception e) {
                errorText += "Log table cleanup failed for table " +
                    tableName + " .\n";
            }

            DBUtil.dropTable (con, tableName);

            if (errorText != null && errorText.length() > 0) {
                System.err.println(errorText);
            }

            //delete table property entries
            String sql = "DELETE FROM " + propertyTableName + " WHERE " +
                "prop_name" + " LIKE 'table." + tableName + ".%'";

            Statement stmt = con.createStatement ();

            try {
                stmt.executeUpdate (sql);
            } finally {
                stmt.close ();
            }

            sql = "DELETE FROM " + propertyTableName + " WHERE " +
                "prop_name" + " LIKE 'update." + tableName + ".%'";

            stmt = con.createStatement ();

            try {
                stmt.executeUpdate (sql);
            } finally {
                stmt.close ();
            }

            // On DBMS type 7 the serial column's sequence may already be gone with the table, so
            // failure is ignored.
            if (DatabaseOptions.getDBMSType (con) == 7) {
                try {
                    Statement s = con.createStatement ();

                    s.executeUpdate ("drop sequence " + tableName + "_cd_id_seq");
                    s.close ();
                } catch (SQLException e) {
                    // the sequence may not exist
                }
            }
        } finally {
            if (!isAutoCommit) {
                con.setAutoCommit(false);
            }
        }
    }


    public static String getJChemVersion(ConnectionHandler ch,
                                         String tableName)
                                  throws SQLException {
        DatabaseProperties dp = new DatabaseProperties (ch);

        String version = dp.getProperty("table."+tableName+".JChemVersion");

        if (version == null) {
            version = "";
        }

        return version;
    }


    /**
     * Returns the version of the table as stored in the property table.
     *
     * @throws SQLException - If a database error occurs.
     * @param ch database connection handler
     * @param tableName name of the table
     * @return the version code or -1 if not set
     */
    public static int getTableVersion(ConnectionHandler ch, String tableName)
    throws SQLException {
        return getTableVersion(ch, tableName, false);
    }


    /**
     * Returns the version of the table as stored in the property table.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     *
     * @return the version code or -1 if not set
     * @throws java.sql.SQLException
     */
    public static int getTableVersion(ConnectionHandler ch,
            String tableName, boolean indexTable)
    throws SQLException {
        DatabaseProperties dp = new DatabaseProperties (ch);

        String prefix = indexTable ? "idxtable." : "table.";
        String versionString = dp.getProperty(prefix + tableName + ".version");

        int version = 0;

        // An absent version gives -1; a non-numeric stored value throws NumberFormatException.
        if (versionString == null) {
            version = -1;
        } else {
            version = Integer.parseInt(versionString);
        }

        return version;
    }


    /**
     * Returns the table validity timestamp.
     *
     * @param dbProp DatabaeProperties object to use for property table access.
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     *
     * @return the timestamp string or null if not set
     * @throws java.sql.SQLException
     */
    public static String getTableValidityTimestamp(DatabaseProperties dbProp,
            String tableName, boolean indexTable)
    throws SQLException {

        String prefix = indexTable ? "idxtable." : "table.";

        return dbProp.getProperty(prefix + tableName + ".validityTimestamp");
    }


    /**
     * Updates the table validity timestamp to the current time.
     *
     * @param dbProp DatabaseProperties object to use for property access
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     *
     * @throws java.sql.SQLException
     */
    public static void resetTableValidityTimestamp(DatabaseProperties dbProp,
            String tableName, boolean indexTable)
    throws SQLException {
        String prefix = indexTable ? "idxtable." : "table.";
        String timeString = (new Timestamp(System.currentTimeMillis())).toString();

        dbProp.setProperty(prefix + tableName + ".validityTimestamp", timeString);
    }


    /**
     * Saves the creation timestamp of the table into the property table.
     * 
     * @param ch database connection handler
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     * 
     * @throws java.sql.SQLException
     */
    public static void setTableCreationTimestamp(ConnectionHandler ch,
            String tableName, boolean indexTable)
    throws SQLException {
        
        DatabaseProperties dp = new DatabaseProperties(ch);
        String prefix = indexTable ? "idxtable." : "table.";
        String timeString = (new Timestamp(System.currentTimeMillis())).toString();
        dp.setProperty(prefix + tableName + ".creationTime", timeString);
    }


    /**
     * Check equality of timestamps. Returns true if both timestamps equals
     * or both are null.
     *
     * @param stamp1 timestamp string or null
     * @param stamp2 timestamp string or null
     *
     * @return true if both timestamps equal o both are null
     */
    public static final boolean checkTimeStamp(String stamp1, String stamp2) {
        if (stamp1 == null) {
            if (stamp2 == null) {
                return true;
            } else {
                return false;
            }
        } else if (stamp2 == null) {
            // stamp1 == null already ruled out
            return false;
        }

        return stamp1.equals(stamp2);
    }


    /**
     * Reads the standardizer configuration for a table as stored in the
     * property table of the database.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     *
     * @return the standardizer configuration for this table or null if not set
     * @throws java.sql.SQLException
     */
    public static String getStandardizerConfig(ConnectionHandler ch,
            String tableName)
    throws SQLException {
        return getStandardizerConfig(ch, tableName, false);
    }


    /**
     * Reads the standardizer configuration for a table as stored in the
     * property table of the database.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     *
     * @return the standardizer configuration for this table or null if not set
     * @throws java.sql.SQLException
     */
    public static String getStandardizerConfig(ConnectionHandler ch,
            String tableName, boolean indexTable)
    throws SQLException {
        DatabaseProperties dp = new DatabaseProperties (ch);

        String prefix = indexTable ? "idxtable." : "table.";
        String propName = prefix + tableName + ".standardizerConfig";

        return dp.getProperty(propName);
    }


    /**
     * Sets up a standardizer according to the table options.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     *
     * @return a Standardizer suitable for the table
     * @throws java.sql.SQLException
     * @throws beldetia.reaction.StandardizerException
     */
    public static Standardizer getStandardizer(ConnectionHandler ch,
            String tableName)
    throws SQLException, StandardizerException {
        return getStandardizer(ch, tableName, false);
    }


    /**
     * Sets up a standardizer according to the table options.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     *
     * @return the Standardizer suitable for the table
     * @throws java.sql.SQLException
     * @throws beldetia.reaction.StandardizerException
     */
    public static Standardizer getStandardizer(ConnectionHandler ch,
            String tableName, boolean indexTable)
            throws SQLException, StandardizerException {
        return getStandardizers(ch, tableName, indexTable, 1)[0];
    }


    /**
     * Sets up standardizers according to the table options.
     * A separate instance is created for each of the <code>count</code> users.
     *
     * @param ch database connection handler
     * @param tableName name of the table
     * @param indexTable if true, tableName is a cartridge index table
     * @param count number of standardizers needed
     *
     * @return standardizer instances suitable for use with the table
     * @throws java.sql.SQLException
     * @throws beldetia.reaction.StandardizerException
     */
    public static Standardizer[] getStandardizers(
            ConnectionHandler ch, String tableName, boolean indexTable, int count)
            throws SQLException, StandardizerException {
        Standardizer[] standardizers = new Standardizer[count];

        String standardizerConfig = getStandardizerConfig(ch, tableName, indexTable);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("standardizerConfig=" + standardizerConfig);
        }

        for (int x = 0; x < count; x++) {
            // A fresh Standardizer is built per slot, so each caller gets its own instance; tables
            // with no stored config get the default aromatize and explicit-H removal
            // configuration.
            if (standardizerConfig != null) {
                standardizers[x] = new Standardizer(standardizerConfig);
            } else {
                standardizers[x] = new Standardizer(DEFAULT_STANDARDIZER_CONFIG);
            }
        }

        return standardizers;
    }


    public static void standardize(beldetia.struc.Molecule mol,
                                   Standardizer standardizer,
                                   boolean optionals) {
        if (standardizer != null) {
            try {
                // Targets run with explicit hydrogen removal enabled; queries disable that task so
                // explicit hydrogens in a query are kept. Standardizer errors are printed and the
                // molecule is left as it stands.
                if (optionals) {
                    standardizer.setActiveGroup("target");
                    standardizer.removeInactiveTasks("removeexplicith");
                } else {
                    standardizer.setActiveGroup("query");
                    standardizer.addInactiveTasks("removeexplicith");
                }

                standardizer.standardize(mol);
            } catch (beldetia.sss.search.SearchException e) {
                e.printStackTrace();
            }
        } else {

            // no standardizer: implicitize hydrogens and aromatize only
            if (optionals) {
                mol.implicitizeHydrogens(0);
            }

            mol.aromatize();
        }
    }


    public static void standardize(MolHandler mh, Standardizer standardizer,
                                   boolean optionals) {
        beldetia.struc.Molecule mol = mh.getMolecule();

        standardize(mol, standardizer, optionals);
    }


    private static void cleanupTrigger(ConnectionHandler conh, 
            String tableName, String columnName)
    throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);

        // Mirrors createTriggerIfNeeded: nothing is dropped unless the options use trigger-based
        // auto increment.
        if (dbOptions.isAutoIncrementProperty &&
                dbOptions.isAutoIncrementByTrigger) {
            int dbmsType = DatabaseOptions.getDBMSType (con);
            String sql;

            if (dbmsType == 1) {
                sql =
                        "DROP TRIGGER {TABLE}_TR;;\n" +
                        "DROP SEQUENCE {TABLE}_SQ\n";
            } else if (dbmsType == 5) {
                sql =
                        "DELETE FROM RDB$GENERATORS\n" +
                        " WHERE RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
            } else {
                sql = dbOptions.autoIncrementTriggerCleanup;
            }
            decipherAndExecute(con, sql, tableName, columnName);
        }
    }


    public static boolean containsColumn(ConnectionHandler conh, String tName,
                                         String colName)
                                  throws SQLException {
        Connection con = conh.getConnection();
        String sql = "SELECT * from " + tName + " where 1=2";
        java.sql.Statement stmt = con.createStatement();
        java.sql.ResultSet rs = stmt.executeQuery(sql);
        java.sql.ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();

        boolean found = false;

        for (int x = 0; x < count; x++) {
            String name = rsmd.getColumnName(x + 1);

            if (name.equalsIgnoreCase(colName)) {
                found = true;

                break;
            }
        }

        rs.close();
        stmt.close();

        return found;
    }


    public static boolean hasLogTable(ConnectionHandler conh, String tName)
                               throws SQLException {
        Connection con = conh.getConnection();
        String sql = "SELECT * from " + getLogTableName(tName) + " where 1=2";
        java.sql.Statement stmt = con.createStatement();
        boolean success = true;

        try {
            // Any SQL error, not only a missing table, is reported as no log table.
            stmt.executeQuery(sql);
        } catch (SQLException e) {
            success = false;
        }

        stmt.close();

        return success;
    }


    /**
     * Returns list of column names of the log table of the given JChem table
     * (column names transformed to lower case) or null if the table
     * doesn't exist.
     * 
     * @param conh database connection handler 
     * @param tableName name of the JChem table
     * @return the column names or null
     * @throws java.sql.SQLException
     */
    public static List<String> getLogTableColumns(ConnectionHandler conh, String tableName)
    throws SQLException {
        List<String> columns = new ArrayList();
        String sql = "SELECT * from " + getLogTableName(tableName) + " where 1=2";
        java.sql.Statement stmt = conh.getConnection().createStatement();
        ResultSet rs = null;
        
		try {
			rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			
			for (int i = 1; i < rsmd.getColumnCount() + 1; i++) {
				columns.add(rsmd.getColumnName(i).toLowerCase());
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
    	}
		
		return columns;
    }

    
    public static boolean isTableExists(ConnectionHandler conh, String tableName)
    throws SQLException {
    	String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
    	Statement stmt = conh.getConnection().createStatement();
    	
    	try {
    		stmt.executeQuery(sql);
    	} catch(SQLException e) {
    		return false;
    	} finally {
    		stmt.close();
    	}
    	
    	return true;
    }


    /**
     * Returns the name of auxilliary JChem log table which corresonds to
     * <code>jchemTableName</code>.
     * 
     * @param jchemTableName name of the JChem table
     * @return name of the log table
     */
    public static String getLogTableName(String jchemTableName) {
        // Log table names are the JChem table name plus "_UL", keeping any schema prefix: "s.t"
        // gives "s.t_UL".
        return jchemTableName + "_UL";
    }


    /**
     * Only SMARTS tables (type 4) screen on must-have fragments alone.
     */
    static final boolean hasOnlyMustFragmentForScreen(int tableType) {
        return tableType == 4;
    }


    static final boolean isFPusedinHashCode(int tableType) {
        // Fingerprints feed the hash code for every table type except 1 and 3.
        boolean notUsed = (tableType == 3) ||
                          (tableType == 1);

        return !notUsed;
    }

}
