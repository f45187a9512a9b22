package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * FieldInfo object containing all the relevant informations about the field in the table
 */

public class FieldInfo {
    
    private String name;
    private int type;
    private String typeName;
    private String otherName;
    private Object value;

    private boolean chemTermBased;
    
    //name based recognition of field types
    public final static String idFieldName = "cd_id";
    public final static String structureFieldName = "cd_structure";
    /**
     * The name of the field which will contain the binary representation of
     * the Markush structure. 
     */
    public final static String markushFieldName = "cd_markush";
    public final static String fpFieldPrefix = "cd_fp";
    public final static String smilesFieldName = "cd_smiles";
    public final static String smartsFieldName = "cd_smarts";
    public final static String formulaFieldName = "cd_formula";
    
    /**
     * The field containing the sortable formula of each molecule.
     */
    public final static String sortableFormulaFieldName = "cd_sortable_formula";
    public final static String molWeightFieldName = "cd_molweight";
    public final static String hashFieldName = "cd_hash";
    /**
     * The field holding the concatenated flags of the molecules.
     */
    public final static String flagsFieldName = "cd_flags";
    public final static String dateFieldName = "cd_timestamp";
    public final static String preCalculatedFieldName = "cd_pre_calculated";
    
    //fixed names
    public static final String notConnected = "[Not connected]"; 
    public static final String autoIncrement = "[Auto incrementing]"; 
    public static final String molNameField = "[Molecule name]"; 
    
    public static final String otherNameForStructureField = "[Structure]";

    public static final String otherNameForFingerprint = "[Fingerprint]";

    public static final String otherNameForSmilesField = "[Smiles]";
    public static final String otherNameForFormulaField = "[Formula]";

    /**
     * The otherName for the sortable formula.
     */
    public static final String otherNameForSortableFormulaField = "[Sortable formula]";
    public static final String otherNameForMolWeightField = "[Molweight]";
    public static final String otherNameForHashField = "[Hash code]";

    /**
     * The display name for the "cd_flags" field.
     */
    public static final String otherNameForFlagsField = "[Flags]";
    
    public static final String otherNameForDateField = "[Timestamp]";
    public static final String otherNameForPrecalculatedField = "[Is precalculated]";
    
    //JChem database's field size limits
    public static final int FORMULA_LENGTH = 100;
    
    public static final int SORTABLE_FORMULA_LENGTH = 255;

    /**
     * The size of a sortable formula field in Oracle databases.
     */
    public static final int SORTABLE_FORMULA_LENGTH_ORACLE = 500;

    /** The length of the "cd_flags" field. */
    public static final int FLAGS_LENGTH = 20;

    /**
     * Discovers all the reserved column names by scanning this classes
     * public static final *FieldName and otherNameFor* fields.
     *
     * @return a list of reserved names in uppercase
     */
    private static List getReservedColumnNames() {
    	// The list is rebuilt by reflection on every call. Only public static final String fields
    	// whose names end in "FieldName" or start with "otherNameFor" count. So fpFieldPrefix,
    	// notConnected, autoIncrement and molNameField are not included.
    	List list = new ArrayList();
    	Field[] fields = FieldInfo.class.getFields();
    	for (int i=0; i<fields.length; i++) {
			Field field = fields[i];
			int modifiers = field.getModifiers();
			String fieldName = field.getName();
			if (! Modifier.isPublic(modifiers)) continue;
			if (! Modifier.isFinal(modifiers)) continue;
			if (! Modifier.isStatic(modifiers)) continue;
			if (! field.getType().equals(String.class)) continue;
			// found the fields that contain a reserved name
			// Note: this depends on the naming scheme!
			if (! fieldName.endsWith("FieldName") &&
				! fieldName.startsWith("otherNameFor"))
					continue;
			try {
				// Values are stored uppercased so that the upper-cased name in
				// isReservedColumnName matches regardless of case.
				list.add(((String)field.get(null)).toUpperCase());
			} catch (IllegalAccessException iae) {
				throw new RuntimeException(
					"Error while trying to discover reserved column names: "
					+iae.getMessage());
			}
		}
    	return list;
    }
    
    /**
     * Test if a column name is a reserved one.
     * 
     * @param name the column name to test
     * @return true if it is a reserved name, false otherwise
     */
    public static boolean isReservedColumnName(String name) {
    	// A null name throws NullPointerException.
    	name = name.toUpperCase();
    	// The fingerprint prefix is not picked up by the scan, so it is checked here. Any name
    	// starting with CD_FP counts, e.g. CD_FP1 or CD_FP16.
    	return getReservedColumnNames().contains(name) ||
    		name.startsWith("CD_FP");
    }
       
    public FieldInfo(String name, int type, String typeName) {
        // Names are always stored uppercase. The is* checks lowercase the name before comparing it
        // with the lowercase constants.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = null;
        this.value = null;
    }

    public FieldInfo(String name, int type, String typeName, String otherName) {
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = otherName;
        this.value = null;
    }
    
    @Override
    public final boolean equals(Object other){
        if(other.getClass().getName().equals("String"))
            return ((String)other).equals(name);
        // Two FieldInfo objects compare by stored name only; type, typeName, otherName and value
        // are ignored.
        if(other.getClass().getName().equals(this.getClass().getName()))
            return ((FieldInfo)other).getName().equals(name);
        return false;
    }
    
    public final String getName() { return this.name; }
    public final String getOtherName() { return this.otherName; }
    public final int getType() { return this.type; }
    public final String getTypeName() { return this.typeName; }
    public final Object getValue() { return this.value; }
    
    /**
     * These three checks need otherName to be non-null. After the three-argument constructor it
     * stays null until setOtherName is called.
     */
    public final boolean isAutoIncremented() {
        return this.otherName.equals(autoIncrement);
    }
    public final boolean isConnected() {
        return ! this.otherName.equals(notConnected);
    }
    public final boolean isMolName() {
        return this.otherName.equals(molNameField);
    }
    
    /*Fingerprint getters*/
    public final boolean isFingerprint() {
        return this.name.toLowerCase().startsWith(fpFieldPrefix);
    }
    
    /*predefined fields getters*/
    
    public final boolean isId() {
        return this.name.toLowerCase().equals(idFieldName);
    }
    public final boolean isStructure() {
        return this.name.toLowerCase().equals(structureFieldName);
    }
    public final boolean isSmiles() {
        return this.name.toLowerCase().equals(smilesFieldName);
    }
    public final boolean isFormula() {
        return this.name.toLowerCase().equals(formulaFieldName);
    }
    
    /**
     * Checks whether the field is a cd_sortable_formula field.
     * @return true when the field is a cd_sortable_formula field.
     */
    public final boolean isSortableFormula() {
        return this.name.toLowerCase().equals(sortableFormulaFieldName);
    }
    
    public final boolean isMolWeight() {
        return this.name.toLowerCase().equals(molWeightFieldName);
    }
    public final boolean isHash() {
        return this.name.toLowerCase().equals(hashFieldName);
    }
    
    /**
     * Checks if the field is the database field that contains the concatenated
     * flags of the molecules.
     * 
     * @return true if field is the flags field
     */
    public final boolean isFlags() {
        return this.name.toLowerCase().equals(flagsFieldName);
    }
    public final boolean isDate() {
        return this.name.toLowerCase().equals(dateFieldName);
    }
    public final boolean isPrecalculated(){
        return this.name.toLowerCase().equals(preCalculatedFieldName);
    }

    /*setters*/
    public final void setOtherName(String name) { this.otherName = name; }
    public final void setValue(Object value) {
        this.value = value;
    }
    public final void setValue(String value, int sqlType) throws SQLException {
        // The string is converted to a Java value for the given java.sql.Types code. Conversion
        // failures surface as SQLException.
        this.value = TypeConverter.convert(value, sqlType);
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Tells whether this field is a ChemTerms pseudo field. Such fields are
     * skipped during import.
     */
    public synchronized boolean isChemTermBased() {
        // Synchronized, so a flag set on one thread is seen by another reading it through this
        // getter.
        return chemTermBased;
    }


    /**
     * Sets whether this field should be a ChemTerms pseudo field. Such fields
     * are skipped during import.
     * 
     * @param chemTermBased
     *            value of chemTermBased to set
     */
    public synchronized void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }

}
