/*
 * Holds one license record made of seven labelled fields stored by fixed slot, a map of
 * restriction names to values, a signature and a validation state. A static table maps each field
 * label to its slot, and a reverse array gives the label for each slot. The label setters and
 * getters, and the index accessors, therefore all share the same positions. getLicenseData renders
 * fields and restrictions as sorted "label=value" lines, while toString and getRestrictions
 * produce "label: value" text. clone copies the value array and restriction map so that a copy can
 * be edited on its own.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class License implements Cloneable {

    /**
     * Must equal the number of labels registered in the static block, since fieldNames and
     * fieldValues are sized from it and each registered slot index must lie below it.
     */
    private static final int FIELD_COUNT = 7;
    
    public static final String ROOT = "BeldeTia";
    public static final String LICENSE_TAG = "License";
    public static final String NOTE = "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.";

    /**
     * Of these labels, only SOFTWARE, LICENSE_TERM, LICENSEE, LICENSED_UNIT_COUNT, EXPIRATION_DATE
     * and SUPPORT_EXPIRATION_DATE, plus COMMENT below, are registered as field slots. Any other
     * label passed to setField or getFieldValue(String) finds no slot.
     */
    public static final String SOFTWARE                  = "Software";
    public static final String LICENSE_TERM              = "License Term";
    public static final String LICENSEE                  = "Licensee";
    public static final String LICENSED_UNIT_COUNT       = "Number of Users";
    public static final String EXPIRATION_DATE           = "Expiration Date";
    public static final String SUPPORT_EXPIRATION_DATE   = "Support Expiration Date";
    public static final String RESTRICTION               = "Restriction";
    public static final String SINGLE_BATCH_RESTRICTION  = "Single/Batch";
    public static final String BSP_RESTRICTION           = "B/S/P";
    public static final String BSPE_RESTRICTION          = "B/S/P/E";
    public static final String SEARCH_PER_MIN_RESTRICTION = "Search/Min";
    public static final String PASSWORD_ALLOWED          = "Password Allowed";
    public static final String PASSWORD_NOT_ALLOWED      = "Password Not Allowed";
    public static final String HELD_CONTENT              = "Held Content Only";
    public static final String INTEGRATION_NOT_ALLOWED   = "Integration Not Allowed";
    public static final String INTEGRATED                = "Integrated With";
    public static final String SERVER_USE                = "Server Use";

    // EDITIONS
    public static final String BASIC                = "Basic";
    public static final String STANDARD             = "Standard";
    public static final String PROFESSIONAL         = "Professional";
    public static final String ENTERPRISE           = "Enterprise";
    // END OF EDITIONS

    // LICENSE TERM
    public static final String LICENSE_TERM_ANNUAL          = "Annual";
    public static final String LICENSE_TERM_PERPETUAL       = "Perpetual";
    public static final String LICENSE_TERM_EVALUATION      = "Evaluation";
    public static final String LICENSE_TERM_ACADEMIC_RESEARCH = "Academic Research";
    public static final String LICENSE_TERM_ACADEMIC          = "Academic";
    // END OF LICENSE TERM

    public static final String COMMENT   = "Comment";
    public static final String SIGNATURE = "Signature";

    public static final String DEFAULT_LICENSED_UNIT_COUNT = "Unlimited";
    public static final String SEARCH_PER_MIN_UNLIMITED = "Unlimited";
    public static final String NEVER_EXPIRES = "Never";

    // VALUES
    public static final String SERVER_USE_ALLOWED = "Allowed";
    public static final String SERVER_USE_NOT_ALLOWED = "Not Allowed";
    // END OF VALUES

    public static final String VALIDATION = "Validation";
    public static final String VALID = "Valid";
    public static final String INVALID = "Invalid";
    public static final String EXPIRED = "Expired";
    public static final String ABOUT_TO_EXPIRE = "About to Expire";

    // validation states
    public static final int VALID_ID = 1;
    public static final int INVALID_ID = 2;
    public static final int EXPIRED_ID = 3;
    public static final int ABOUT_TO_EXPIRE_ID = 4;
    // validation states

    private static HashMap<String, Integer> fields = new HashMap<String, Integer>();
    private static String[] fieldNames = new String[FIELD_COUNT];
    /**
     * Sets how many slots the loops in getLicenseData and toString scan. fieldValues is sized from
     * the starting value, so it keeps FIELD_COUNT slots even after setFieldCount. A null slot
     * means the field is unset and is skipped in output.
     */
    private int fieldCount = FIELD_COUNT;
    private String[] fieldValues = new String[fieldCount];
    /**
     * Iteration order of this HashMap is not defined, so only getLicenseData, which sorts, gives a
     * fixed order.
     */
    private HashMap<String, String> restrictions = new HashMap<String, String>();
    private String signature = null;

    // validation related members 
    private int state = INVALID_ID;
    boolean validated = false;
    long lastStateUpdate = 0;

    static {
        fields.put(SOFTWARE,                 0);
        fields.put(LICENSE_TERM ,            1);
        fields.put(LICENSEE, 2);
        fields.put(LICENSED_UNIT_COUNT,      3);
        fields.put(EXPIRATION_DATE,          4);
        fields.put(SUPPORT_EXPIRATION_DATE,  5);
        fields.put(COMMENT,                  6);
        // Iteration order does not matter, because each label writes only its own slot; for
        // example, COMMENT fills fieldNames[6].
        for (String key : fields.keySet()) {
            int value = fields.get(key).intValue();
            fieldNames[value] = key;
        }
    }

    @Override
    public License clone() throws CloneNotSupportedException {
        // super.clone copies references, so both objects would share the array and map. Replacing
        // them with copies keeps setField and setRestriction on the clone from changing the
        // original. The Strings themselves are immutable and can be shared.
        License license = (License)super.clone();
        license.fieldValues = this.fieldValues.clone();
        license.restrictions = (HashMap)this.restrictions.clone();
        return license;
    }

    /**
     * Collects one "label=value" line per non-null slot below fieldCount and one per restriction,
     * sorts whole lines, and joins them with a trailing newline. For example, Software "A" and
     * restriction "Server Use" set to "Allowed" give "Server Use=Allowed\nSoftware=A\n", since 'e'
     * sorts before 'o'. Signature and state are not included, and an empty license gives "".
     */
    public String getLicenseData() {
        ArrayList<String> items = new ArrayList<String>();
        String licenseData = "";
        for (int i = 0; i < fieldCount; ++i) {
            if (fieldValues[i] != null) {
                items.add(fieldNames[i] + "=" + fieldValues[i]);
            }
        }
        
        for (String restriction : restrictions.keySet()) {
            items.add(restriction + "=" + restrictions.get(restriction));
        }
        
        Collections.sort(items);

        for (int i = 0; i < items.size(); ++i) {
            licenseData += items.get(i) + "\n";
        }
        
        return licenseData;
    }

    /**
     * Lists fields in slot order, from Software through Comment, then restrictions in HashMap
     * order, without sorting.
     */
    public String toString() {
        String licenseData = "";
        for (int i = 0; i < fieldCount; ++i) {
            if (fieldValues[i] != null) {
                licenseData += fieldNames[i] + ": " + fieldValues[i] + "\n";
            }
        }
        
        for (String restriction : restrictions.keySet()) {
            licenseData += restriction + ": " + restrictions.get(restriction) + "\n";
        }

        return licenseData;
    }

    public int getFieldCount() {
        return this.fieldCount;
    }

    /**
     * Keep the value within 0..FIELD_COUNT, because fieldValues does not grow: a larger value
     * makes the scanning loops index past the array.
     */
    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public String getFieldValue(int index) {
        return fieldValues[index];
    }

    /**
     * indexOf returns -1 for an unregistered label, so this access, like the one in setField,
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getFieldValue(String key) {
        return fieldValues[indexOf(key)];
    }

    public void setField(String key, String value) {
        fieldValues[indexOf(key)] = value;
    }

    private int indexOf(String key) {
        return fields.containsKey(key) ? fields.get(key).intValue() : -1;
    }

    /**
     * The named accessors pass registered labels, so their lookups always find a slot.
     */
    public String getSoftware() {
        return getFieldValue(SOFTWARE);
    }

    public void setSoftware(String software) {
        setField(SOFTWARE, software);
    }

    public String getLicenseTerm() {
        return getFieldValue(LICENSE_TERM);
    }

    public void setLicenseTerm(String licenseTerm) {
        setField(LICENSE_TERM, licenseTerm);
    }

    public String getLicensee() {
        return getFieldValue(LICENSEE);
    }

    public void setLicensee(String licensee) {
        setField(LICENSEE, licensee);
    }

    public String getLicensedUnitCount() {
        return getFieldValue(LICENSED_UNIT_COUNT);
    }

    public void setLicensedUnitCount(String licensedUnitCount) {
        setField(LICENSED_UNIT_COUNT, licensedUnitCount);
    }

    public String getExpirationDate() {
        return getFieldValue(EXPIRATION_DATE);
    }

    public void setExpirationDate(String expirationDate) {
        setField(EXPIRATION_DATE, expirationDate);
    }

    public String getSupportExpirationDate() {
        return getFieldValue(SUPPORT_EXPIRATION_DATE);
    }

    public void setSupportExpirationDate(String supportExpirationDate) {
        setField(SUPPORT_EXPIRATION_DATE, supportExpirationDate);
    }

    public String getSignature() {
        return this.signature;
    }

    /**
     * The signature is stored apart from fieldValues; it is not part of getLicenseData, toString
     * or equals.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Accepts any name; setting the same name again replaces the earlier value, and a null value
     * is printed as "null".
     */
    public void setRestriction(String restriction, String restrictionValue) {
        restrictions.put(restriction, restrictionValue);
    }

    /**
     * Returns the map's live keySet view, so removing a name through it also removes that
     * restriction.
     */
    public Set getRestrictionNames() {
        return restrictions.keySet();
    }

    public String getRestriction(String restriction) {
        return restrictions.get(restriction);
    }

    /**
     * Unlike toString, each line here has a space before its newline.
     */
    public String getRestrictions() {
        String restrictionString = "";
        for (String restriction : restrictions.keySet()) {
           restrictionString += restriction + ": " + restrictions.get(restriction) + " \n";
        }
        return restrictionString;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The default label shares the INVALID_ID branch, so any unknown code reads as "Invalid". Case
     * order does not matter, since every branch returns.
     */
    public String getStateText() {
        switch (state) {
            case VALID_ID : {
                return VALID;
            }
            case INVALID_ID : 
            default :{
                return INVALID;
            }
            case EXPIRED_ID : {
                return EXPIRED;
            }
            case ABOUT_TO_EXPIRE_ID : {
                return ABOUT_TO_EXPIRE;
            }
        }
    }

    /**
     * Compares fieldCount, every slot of fieldValues and the restrictions map; signature, state,
     * validated and lastStateUpdate are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        License license = (License) o;

        if (fieldCount != license.fieldCount) return false;
        if (!Arrays.equals(fieldValues, license.fieldValues)) return false;
        if (restrictions != null ? !restrictions.equals(license.restrictions) : license.restrictions != null)
            return false;

        return true;
    }

    /**
     * Combines each member with the usual multiply-by-31 scheme, folding the long timestamp into
     * an int by XOR-ing its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = fieldCount;
        result = 31 * result + (fieldValues != null ? Arrays.hashCode(fieldValues) : 0);
        result = 31 * result + (restrictions != null ? restrictions.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + state;
        result = 31 * result + (validated ? 1 : 0);
        result = 31 * result + (int) (lastStateUpdate ^ (lastStateUpdate >>> 32));
        return result;
    }
}
