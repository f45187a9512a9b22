/*
 * Holds the parsed data of one name ending: its type code, its value string, its locants,
 * multiplicity, the number of tokens it used, its radical order and an optional attached
 * structure. SuffixFactory fills these fields from lexer tokens. The leading characters of the
 * value string encode a bond order, which getRadicalMultiplicity reads. buildStructure turns the
 * value into a SimpleStructure unless the value starts with "|".
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * Root class for all other ending classes. Stores all
 * relevant data of a suffix. For more details see
 * IUPAC nomenclature. 
 */

public class Suffix{

	/**
	 * Type codes stored in type; NOT_SET stays when SuffixFactory.getSuffixType matches none of
	 * its cases.
	 */
	public static final int NOT_SET = -1;
    public static final int ACID = 0;
    public static final int AMINE = 1;
    public static final int RADICAL = 2;
    public static final int SALT = 3;
    public static final int ACETATE = 4;
    public static final int AMIDE = 5;
    public static final int POLYRINGSYSTEM = 6;
    public static final int ION = 7;
    public static final int FROMSTRUCTURE = 8;
    protected int type;
    protected String value;
    /**
     * Starts as an empty list, and the constructors merge any given locants into it, so it is
     * non-null unless setLocant is called with null.
     */
    protected LocantList locant = new LocantList();
    protected int multiplicity;
    /**
     * Count of lexer tokens this ending was built from; SuffixFactory passes the size of its
     * consumed-token list.
     */
    protected int tokenCount;
    protected boolean locantCalculated = false;
    protected String name;
    protected Structure structure = null;

    /**
     * Defaults to 1; SuffixFactory replaces it with the order read from the value markers.
     */
    protected int radical = 1;
    protected boolean spaceSeparated = false;

    /**
     * A null locant list leaves the locant list empty rather than null.
     */
    public Suffix(String value, LocantList locant, int multiplicity, int type, int tokenCount) {
        this.value = value;
        if (locant != null) {
            this.locant.tryAddLocant(locant);
        }
        this.multiplicity = multiplicity;
        this.type = type;
        this.tokenCount = tokenCount;
    }

    public Suffix(String value, LocantList locant, int multiplicity, int type, int tokenCount, int radical) {
        this(value, locant, multiplicity, type, tokenCount);
        this.radical = radical;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocantList getLocant() {
        return locant;
    }

    public void setLocant(LocantList locant) {
        this.locant = locant;
    }

    /**
     * The given list is expanded to the current locant count and adopted only when the result has
     * exactly that many entries; otherwise the existing locants stay and false is returned.
     */
    public boolean setLocantIfExpectedSize(LocantList locant) {
        LocantList ret = locant.expandOMP(this.locant.size());
        if(ret.size() == this.locant.size()){
            this.locant = ret;
            return true;
        }
        return false;
    }

    /**
     * Replaces any previous locants with a fresh list holding only this one.
     */
    public void setLocant(Locant locant) {
        this.locant = new LocantList();
        this.locant.addLocant(locant);
    }

    public void addLocant(Locant locant) {
        this.locant.tryAddLocant(locant);
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    public boolean isLocantCalculated() {
        return locantCalculated;
    }

    public void setLocantCalculated(boolean locantCalculated) {
        this.locantCalculated = locantCalculated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Compares against the stored name, which SuffixFactory stores with a trailing "e" removed, so
     * it is false while the name is unset.
     */
    public boolean is(String s) {
        return s.equals(name);
    }

    public boolean is(String s, int multiplicity) {
        return is(s) && (this.multiplicity == multiplicity);
    }

    public int tokenCount() {
        return tokenCount;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    /**
     * The copy takes value, locants, multiplicity, type, token count, radical and name;
     * spaceSeparated, locantCalculated and structure are not carried over.
     */
    public Suffix cloneSuffix() {
        Suffix ret = new Suffix(value, locant, multiplicity, type, tokenCount, radical);
        ret.setName(getName());
        return ret;
    }

    /**
     * Also treats a null list as having no locants, since setLocant(LocantList) accepts null.
     */
    public boolean hasLocant() {
        return !(getLocant() == null || getLocant().size() == 0);
    }

    public int getLocantCount() {
        if (getLocant() != null) {
            return getLocant().size();
        }
        return 0;
    }

    public String toString() {
        // Structure-derived suffixes print their structure instead of name and value.
        if (type == FROMSTRUCTURE) {
            return (locant +" "+structure);
        }
        return (locant +" "+name +" "+value);
    }

    /**
     * Prefix markers take priority over the stored radical: "=" or "|=" gives 2, "#" or "|#" gives
     * 3, "&" gives 0, and only then does type ION give -1; for example value "=O" yields 2
     * whatever radical holds.
     */
    protected int getRadicalMultiplicity() {
        int ret = getRadical();
        if (value.startsWith("=")|| value.startsWith("|=")) {
            ret = 2;
        }
        else if (value.startsWith("#")|| value.startsWith("|#")) {
            ret = 3;
        }
        else if (value.startsWith("&")) {
            ret = 0;
        }
        else if (type == ION){
            ret = -1;
        }
        return ret;
    }

    /**
     * used for suffixes, which have radical following them e.g. 'ylid' or 'ylidene'.
     * If a radical is given, then in getParentStructure() this will be the parent of the radical
     * having a radical substituent: C(...)(...)
     * @return Structure Stores the parent structure if possible.
     */
    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    /**
     * Returns null for a missing value or one starting with "|", which getSuffixType classifies as
     * RADICAL.
     */
    SimpleStructure buildStructure() {
        String value = getValue();
        if (value == null || value.startsWith("|")) {
            return null;
        }
        return new SimpleStructure(value, getName());
    }

    /**
     * Cyclic parent structure changes some suffixes. For example in case when there is a
     * cyclic parent structure this suffix: 'oyl' represents a radical.
     */
    public void parentIsCyclic() {
        // Only the "oyl" ending changes: its value becomes a carbonyl fragment with a single open
        // bond.
        if (is("oyl")) {
            value = "C(=O)";
            radical = 1;
        }
    }
}
