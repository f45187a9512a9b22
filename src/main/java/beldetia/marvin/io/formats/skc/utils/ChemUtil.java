/*
 * Maps between integer atom type codes and element or query-atom symbols for SKC import, using a
 * periodic table hashtable that the static initializer fills once. getAtomSymbolByType and
 * getAtomTypeBySymbol first check a fixed set of special codes and symbols, then fall back to that
 * table. Alongside the table are fixed symbol lists, a byte stub and shift-based arithmetic
 * helpers. skcDataArray is a flat array of int triples, and getSkcDataSectionArray lazily builds
 * an index from each triple's first value to the triple's offset, once per class.
 */
package beldetia.marvin.io.formats.skc.utils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Helper class.
 */
public class ChemUtil {

    /** Base value shifted by getMinContrastValue. */
    private static final int MIN_FACTOR_NUMBER = 8;
    
    /** Base value shifted by getMaxContrastValue. */
    private static final int MAX_FACTOR_NUMBER = 1000;
    
    /* atom collections for beilstein format */
    public static final List<String> beilsteinGenericsAtoms = Arrays.asList("AH", "QH", "M", "MH", "XH", "G", "GH", "G*", "GH*", 
            "ACY", "ACH", "ABC", "ABH", "AYL", "AYH", "ALK", "ALH", "AEL", "AEH", "AHC", 
            "AHH", "AOX", "AOH", "CYC", "CYH", "CBC", "CBH", "ARY", "ARH", "CAL", "CAH",
            "CEL", "CEH", "CHC", "CHH", "HAR", "HAH", "CXX", "CXH");
    
    /**
     * Like the Beilstein list above, this comes from Arrays.asList, so it has a fixed size: add or
     * remove throws UnsupportedOperationException, while set writes through to the backing array.
     */
    public static final List<String> pseudoAtoms = Arrays.asList("H+", "H2", "D", "T", "R", "X", "Gly", "Ala", "Val", "Leu", "Ile", "Ser",
            "Thr", "Asp", "Asn", "Glu", "Gln", "Lys", "Hyl", "His", "Arg", "Phe", "Tyr",
            "Trp", "Thy", "Cys", "Cst", "Met", "Pro", "Hyp", "Pol");
    
    /* base reaction data stub for import SKC files */
    public static final byte[] baseReactionData = new byte[] {
        0x4D, 0x00, (byte)0xA4, (byte)0xFB, 0x06, 0x00, (byte)0xF3, (byte)0x99, (byte)0x83, 0x7C, (byte)0xA0, 0x01,
        (byte)0x81, 0x7C, 0x01, 0x00, 0x0A, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, (byte)0xC0, 0x00, 0x00, 0x00, 0x00,
        0x41, 0x72, 0x69, 0x61, 0x6C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2B,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
    /**
     * Keyed by atomic number; each entry is added once by initPeriodicTable during class
     * initialization, and after that the lookup methods only read it.
     */
    private static Hashtable<Integer, ChemAtomData> chemAtomDatas = new Hashtable<Integer, ChemAtomData>(200);

    static {
        // Field initializers and static blocks run in textual order, so the hashtable created
        // above already exists here and is still empty on class load.
        if (chemAtomDatas.isEmpty()) {
            initPeriodicTable();
        }
    }
    
    /**
     * Returned by getAtomTypeBySymbol for "H+", so that symbol yields -1, the same value used for
     * unknown symbols, and the table entry 156 "H+" is never reached through that method.
     */
    private static int HPLUS = -1;
    
    /**
     * Returns MIN_FACTOR_NUMBER shifted left by the given amount, minus the offset.
     * @param shift The shift value.
     * @param offset The offset subtracted from the shifted value.
     */
    static public int getMinContrastValue(int shift, int offset) {
    	// Example: shift 2, offset 3 gives (8 << 2) - 3 = 32 - 3 = 29. Java uses only the low five
    	// bits of an int shift distance, and results wrap once 8 << shift passes the int range
    	// (from shift 28).
    	return (MIN_FACTOR_NUMBER << shift) - offset;
    }
    
    static public int getFactorValue(int shift) {
    	// Equals 2 to the power shift + 1; shift 3 gives 16, and shift 32 acts as shift 0 and
    	// gives 2, because only the low five bits of the distance are used.
    	return 2 << shift;
    }
    
    static public int getFactorValue(int shift, int offset) {
    	// Example: shift 3, offset 1 gives 16 - 1 = 15.
    	return (2 << shift) - offset;
    }
    
	static public int getMaxContrastValue(int shift) {
		// Example: shift 2 gives 4000; 1000 << 21 still fits in an int, but shift 22 and above
		// wrap into negative or wrong values.
		return MAX_FACTOR_NUMBER << shift;
	}

    
    /**
     * The null check is made without locking, and initMappingData repeats it under the class lock,
     * so the index is built once even when threads race here.
     */
    static public int [] getSkcDataSectionArray() {
    	if (skcDataSectionArray == null) {
    		initMappingData();
    	}
    	// Returns the shared array itself, not a copy, so a caller writing into it changes the
    	// index for every later caller.
    	return skcDataSectionArray;
    }
    
    /**
     * Null until initMappingData assigns it; slot k holds the offset in skcDataArray of the triple
     * whose first value is k, or -1 when no triple starts with k.
     */
    static private int [] skcDataSectionArray;
    
    /**
     * Builds the index from the first value of each triple in skcDataArray to the triple's position.
     */
    static private void initMappingData() {
        // Locks on the class object, so two threads that both saw null build the array only once;
        // the recheck below skips the work for the second thread.
        synchronized(ChemUtil.class) {
            if (skcDataSectionArray == null) {
                // Starts at 0, so negative first values such as the closing -1 do not shrink the
                // array; with the shown table the largest first value is 263, giving 264 slots.
                int maxI = 0;
                
                // Steps by 3 because each record is a triple and only its first value is an index
                // key.
                for (int i = 0; i < skcDataArray.length; i += 3) {
                    maxI = Math.max(maxI, skcDataArray[i]);
                }
                // filled locally and published at the end, as readers check the field without locking
                int [] sections = new int[maxI + 1];
                
                // Slot maxI is skipped here, but the next loop fills it because maxI came from a
                // first value; if every first value is negative, the single slot keeps its default
                // 0.
                for (int i = 0; i < maxI; i++) {
                	sections[i] = -1;
                }
                
                // Example: the triple 122, -2, 4 at offset 0 sets sections[122] = 0, and 133, -2,
                // 4 at offset 3 sets sections[133] = 3. If a first value repeats, the later
                // triple's offset overwrites the earlier one.
                for (int i = 0; i < skcDataArray.length; i += 3) {
                	int ii = skcDataArray[i];
                	// Skips the closing -1, -1, 0 triple and any other negative key, which would
                	// otherwise index out of bounds.
                	if (ii >= 0) {
                		sections[ii] = i;
                	}
                }
                
                // Assigned only after every slot is written, so the unlocked reader in
                // getSkcDataSectionArray sees either null or a complete array from this thread's
                // writes.
                skcDataSectionArray = sections;
            }
        }
    }
    
    /**
     * Read as consecutive triples; the index is built from first values once, so changing a first
     * value after getSkcDataSectionArray has run is not reflected in the index.
     */
    public static int [] skcDataArray = {
        122, -2, 4, 133, -2, 4,  134, -2, 4,  135,  -2, 4, 123,  -2, 4,  165,  -2, 4,  124,  -2, 4,  125,
		     -2, 4, 150, -2, 4, 153,  -2, 4, 126,  -2, 4, 127,  -2, 4, 172,  -2, 4, 173,  -2, 4, 128,  -2,
		      4, 129, -2, 4, 130,  -2, 4, 151,  -2, 4, 154,  -2, 4, 131,  -2, 4, 166, -2, 4, 167,  -2, 4,
		    168, -2, 4, 169, -2, 4, 170,  -2, 4, 171,  -2, 4, 100,  -2, 4, 197,  -2, 4, 199,  -2, 4, 102,
		     -2, 4, 103, -2, 4, 104,  -2, 4, 105,  -2, 4, 198,  -2, 4, 106, -2, 4, 107,  -2, 4, 108, -2, 4, 110,
	         -2, 4, 111, -2, 4, 112,  -2, 4, 113,  -2, 4, 115,  -2, 4, 117, -2, 4, 116, -2, 4, 118,  -2, 4,
		    174, -2, 4, 119, -2, 4, 120, -2, 4, 121,  -2, 4, 132,  -2, 4, 147, -2, 4, 148, -2, 4, 149,  -2,
		      4, 152, -2, 4, 155, -2, 4, 156, -2, 4, 157,  -2, 4, 158,  -2, 4, 159, -2, 4, 160,  -2, 4, 161,
		     -2, 4, 136, -2, 4, 137, -2, 4, 138,  -2, 4, 142,  -2, 4, 139,  -2, 4, 144, -2, 4, 140,  -2, 4,
		    145, -2, 4, 141, -2, 4, 146,  -2, 4, 143,  -2, 4, 175, -2, 4, 176,  -2, 4, 177,  -2, 4, 178,  -2,
	    	  4, 179, -2, 4, 180, -2, 4, 181,  -2, 4, 182, -2, 4, 183,  -2, 4, 184,  -2, 4, 185,  -2, 4, 186, -2,
		      4, 187, -2, 4, 114,  -2, 4, 188,  -2, 4, 189,  -2, 4, 190,  -2, 4, 191, -2, 4, 192,  -2, 4, 193,
		     -2, 4, 194, -2, 4, 195,  -2, 4, 196,  -2, 4, 200,  -2, 4, 201, -2, 4, 210, -2, 4, 211,  -2, 4,
		    212, -2, 4, 213,  -2, 4, 214,  -2, 4, 215,  -2, 4, 216,  -2, 4, 217, -2, 4, 218,  -2, 4, 219,
		     -2, 4, 162, -2, 4, 163,  -2, 4, 237,  -2, 4, 238, -2, 4, 239,  -2, 4, 240, -2, 4,
        
	     1, -1, 0, 64, -1, 0, 65, -1, 0,  2,  -1, 0,  97, -1, 0, 92,  -1, 0,   228, -1, 0,  3, -1, 0,  4, -1, 0,  5, -1,
	     0,	231, -1, 0,  6, -1, 0, 84, -1, 0,  7, -1, 0, 86, -1, 0, 88, -1, 0,  56, -1, 0, 57,  -1,
	     0,	229, -1, 0, 220, -1, 0,230, -1, 0,  8, -1, 0, 9, -1, 0, 10, -1, 0,  87, -1, 0, 89,  -1,
	     0, 11, -1, 0, 12, -1, 0,48, -1, 0, 13, -1, 0, 14, -1, 0, 15, -1, 0, 261,  2, 0, 262,  3,
	     0,	263,  6, 0, 16,  7, 0, 260,   7, 0, 17, -1,  0, 18, -1, 0, 205, -1, 0, 243, -1, 0, 21,
	    -1,  0, 22, 33, 1, 78,  33,  1, 223,   33, 1, 23,  33, 1, 232, 33, 1, 24, 33, 1, 25, 33, 1,
	    60,  33,  1,  26,  33, 1, 96, 33, 1, 27, 33, 1, 28, 33, 1, 29, 33, 1, 30, 33, 1, 31, 33, 1,
	    32,  33, 1, 33, 33, 1, 34, 33, 1, 35, 33, 1, 36, 33, 1, 37, 33, 1, 38, 33, 1,
	    98,  33, 1, 62, 33, 1, 63, 33, 1, 79, 33, 1, 80, 33, 1, 208, 33, 1, 224, 33, 1,
	   225,  33, 1, 233,  33, 1, 90, 33, 1, 91, 33, 1, 235, 33, 1, 39, 32,  2, 40, 32,  2,
	    41,  32, 2, 82, 32, 2, 42,  32, 2, 43,  32, 2, 44,  32, 2, 45,  32,  2, 46, 32, 2,
	    47,  32, 2, 81, 32, 2, 207, 32, 2, 206, 32, 2, 49,  17, 0, 50,  20,  0, 51, 34, 3,
	   164,  34, 3, 256, 34, 3, 52, 34, 3, 54, 34, 3, 61, 34, 3, 55, 34, 3, 202, 34, 3, 226, 34, 3,
	   249,  34, 3, 241, 34, 3, 242, 34, 3, 244, 34, 3, 245, 34, 3, 246, 34, 3, 247, 34, 3, 248, 34, 3, 
	    53,  33, 1, 257,  33, 1,  59, 12, 3, 58, 11, 0, 85,  -1,  0, 66, 33, 1, 67, 66, 5,  68, 66,  5,
	    69,  66, 5, 70,  68, 5, 71,  68, 5, 72,  69, 5, 73,  70,  5, 236, 70, 5, 74, 62, 5, 75, 63,  5,  
	   234,  63, 5, 83,  63, 5, 76,  50, 5, 227, 72, 5, 77, 71,  5, 203, 26, 0, 204, 26, 0, 250, 35, 3,
	   251,  35, 3, 252, 35, 3, 253, 35, 3, 254, 35, 3, 255, 35, 3, 258, -1, 0, 259, -1, 0, 19, -1, 0,
	    20,  -1, 0, -1, -1, 0
    };
   
    /*****************************************************************************/
    /****************      METHODS FOR CHEMATOMDATA         **********************/
    /*****************************************************************************/

    /**
     * Adds data to the internal data structure.
     * @param avg A ChemAtomData.
     */
    private static void addChemAtomData(ChemAtomData avg) {
        // Hashtable.put replaces any entry that has the same atomic number, so adding a code twice
        // keeps the last ChemAtomData.
        chemAtomDatas.put(avg.getAtomicNumber(), avg);
    }
    
    private static ChemAtomData getChemAtomDataByAtomNumber(int n) { 
        // The int key is boxed for the lookup; a code with no table entry returns null, which the
        // caller turns into an empty name.
        return chemAtomDatas.get(n);
    }
    
    public static String getAtomSymbolByType(int type) {
        String ret = "";

        // Special codes are matched before the table; 270 and 271 both fall through to "L", and
        // 153 returns "X" directly, the same name its table entry holds.
        switch (type) {
        case -1:
            return "?";
        case 275:
            return "R#";
        case 276:
            return "LP";
        case 153:
            return "X";
        case 278:
            return "M";
        case 279:
            return "~X";
        case 280:
            return "~M";
        case 281:
            return "AH";
        case 282:
            return "QH";
        case 283:
            return "XH";
        case 284:
            return "MH";
        case 270:
        case 271:
            return "L";
        case 257:
            return "Q";
        case 258:
            return "A";
        case 259:
            return "*";
        default:
            break;
        }

        // Example: type 6 reaches here and returns the table name "C", while a type such as 500
        // with no entry leaves ret as the empty string.
        ChemAtomData avg = getChemAtomDataByAtomNumber(type);
        if (avg != null) {
            ret = avg.getName();
        }

        return ret;
    }

    /**
     * Returns the atom type based on the atom symbol.
     * @param at atom symbol string
     * @return atom type int
     */
    public static int getAtomTypeBySymbol(String at) {

        int ret = -1;
        // A null symbol throws NullPointerException here, since length() is called before any
        // check.
        int sl = at.length();
        char c1, c2, c3;

        // Empty strings and symbols longer than three characters return -1 at once, the same value
        // as an unknown symbol.
        if (sl < 1 || sl > 3) {
            return ret;
        }

        if (sl == 1) {
            // Uppercasing makes lower-case input such as "c" or "x" hit the same fast paths as "C"
            // or "X".
            c1 = Character.toUpperCase(at.charAt(0));

            switch (c1) {
            case 'X':
                return 153;
            case 'L':
                return 270;
            case 'Q':
                return 257;
            case 'M':
                return 278;
            case 'A':
                return 258;
            case '*':
                return 259;
            case '?':
                // "?" maps explicitly to -1, the same code getAtomSymbolByType turns back into
                // "?".
                return -1;
            case 'H':
                return 1;
            case 'C':
                return 6;
            case 'N':
                return 7;
            case 'O':
                return 8;
            default:
                break;
            }

            // Hashtable iteration order is not specified, so the first match wins; the shown
            // one-letter names all have different first letters, so at most one entry matches.
            for (ChemAtomData avg : chemAtomDatas.values()) {
                if (avg.getNameLength() == 1 && c1 == avg.getC1()) {
                    ret = avg.getAtomicNumber();
                    break;
                }
            }

            return ret;
        }

        if (sl == 2) {
            c1 = Character.toUpperCase(at.charAt(0));
            c2 = Character.toUpperCase(at.charAt(1));

            // Both characters are uppercased above, so "r#", "lp", "ah", "~x" and similar match
            // these special codes as well.
            if (c1 == 'R' && c2 == '#') {
                return 275;
            }

            if (c1 == 'L' && c2 == 'P') {
                return 276;
            }

            if (c1 == 'H' && c2 == '+') {
                return HPLUS;
            }

            if (c1 == 'A' && c2 == 'H') {
                return 281;
            }

            if (c1 == 'Q' && c2 == 'H') {
                return 282;
            }

            if (c1 == 'X' && c2 == 'H') {
                return 283;
            }

            if (c1 == 'M' && c2 == 'H') {
                return 284;
            }

            if (c1 == '~' && c2 == 'X') {
                return 279;
            }

            if (c1 == '~' && c2 == 'M') {
                return 280;
            }

            // Only entries with two-letter names are compared, both input characters uppercased,
            // against getC1 and getC2 of each entry; no match leaves ret at -1.
            for (ChemAtomData avg : chemAtomDatas.values()) {
                if (avg.getNameLength() == 2 && c1 == avg.getC1() && c2 == avg.getC2()) {
                    ret = avg.getAtomicNumber();
                    break;
                }
            }

            return ret;
        }

        if (sl == 3) {
            c1 = Character.toUpperCase(at.charAt(0));
            c2 = Character.toUpperCase(at.charAt(1));
            c3 = Character.toUpperCase(at.charAt(2));

            // Of the shown table entries, "Pol" (code 159) is the only three-letter name this loop
            // can match.
            for (ChemAtomData avg : chemAtomDatas.values()) {
                if (avg.getNameLength() == 3 && c1 == avg.getC1() && c2 == avg.getC2() && c3 == avg.getC3()) {
                    ret = avg.getAtomicNumber();
                    break;
                }
            }

            return ret;
        }

        // Not reached, since lengths 1 to 3 each return above and other lengths return earlier,
        // but the compiler needs a return after the if chain.
        return ret;
    }

    /**
     * Initialization of periodic table data
     */
    private static void initPeriodicTable() {
        // Codes 1 to 109 are consecutive here; the later entries jump to 151 to 156 and 159, so
        // 110 to 150, 157 and 158 have no name and getAtomSymbolByType returns "" for them.
        addChemAtomData(new ChemAtomData(1, "H"));
        addChemAtomData(new ChemAtomData(2, "He"));
        addChemAtomData(new ChemAtomData(3, "Li"));
        addChemAtomData(new ChemAtomData(4, "Be"));
        addChemAtomData(new ChemAtomData(5, "B"));
        addChemAtomData(new ChemAtomData(6, "C"));
        addChemAtomData(new ChemAtomData(7, "N"));
        addChemAtomData(new ChemAtomData(8, "O"));
        addChemAtomData(new ChemAtomData(9, "F"));
        addChemAtomData(new ChemAtomData(10, "Ne"));
        addChemAtomData(new ChemAtomData(11, "Na"));
        addChemAtomData(new ChemAtomData(12, "Mg"));
        addChemAtomData(new ChemAtomData(13, "Al"));
        addChemAtomData(new ChemAtomData(14, "Si"));
        addChemAtomData(new ChemAtomData(15, "P"));
        addChemAtomData(new ChemAtomData(16, "S"));
        addChemAtomData(new ChemAtomData(17, "Cl"));
        addChemAtomData(new ChemAtomData(18, "Ar"));
        addChemAtomData(new ChemAtomData(19, "K"));
        addChemAtomData(new ChemAtomData(20, "Ca"));
        addChemAtomData(new ChemAtomData(21, "Sc"));
        addChemAtomData(new ChemAtomData(22, "Ti"));
        addChemAtomData(new ChemAtomData(23, "V"));
        addChemAtomData(new ChemAtomData(24, "Cr"));
        addChemAtomData(new ChemAtomData(25, "Mn"));
        addChemAtomData(new ChemAtomData(26, "Fe"));
        addChemAtomData(new ChemAtomData(27, "Co"));
        addChemAtomData(new ChemAtomData(28, "Ni"));
        addChemAtomData(new ChemAtomData(29, "Cu"));
        addChemAtomData(new ChemAtomData(30, "Zn"));
        addChemAtomData(new ChemAtomData(31, "Ga"));
        addChemAtomData(new ChemAtomData(32, "Ge"));
        addChemAtomData(new ChemAtomData(33, "As"));
        addChemAtomData(new ChemAtomData(34, "Se"));
        addChemAtomData(new ChemAtomData(35, "Br"));
        addChemAtomData(new ChemAtomData(36, "Kr"));
        addChemAtomData(new ChemAtomData(37, "Rb"));
        addChemAtomData(new ChemAtomData(38, "Sr"));
        addChemAtomData(new ChemAtomData(39, "Y"));
        addChemAtomData(new ChemAtomData(40, "Zr"));
        addChemAtomData(new ChemAtomData(41, "Nb"));
        addChemAtomData(new ChemAtomData(42, "Mo"));
        addChemAtomData(new ChemAtomData(43, "Tc"));
        addChemAtomData(new ChemAtomData(44, "Ru"));
        addChemAtomData(new ChemAtomData(45, "Rh"));
        addChemAtomData(new ChemAtomData(46, "Pd"));
        addChemAtomData(new ChemAtomData(47, "Ag"));
        addChemAtomData(new ChemAtomData(48, "Cd"));
        addChemAtomData(new ChemAtomData(49, "In"));
        addChemAtomData(new ChemAtomData(50, "Sn"));
        addChemAtomData(new ChemAtomData(51, "Sb"));
        addChemAtomData(new ChemAtomData(52, "Te"));
        addChemAtomData(new ChemAtomData(53, "I"));
        addChemAtomData(new ChemAtomData(54, "Xe"));
        addChemAtomData(new ChemAtomData(55, "Cs"));
        addChemAtomData(new ChemAtomData(56, "Ba"));
        addChemAtomData(new ChemAtomData(57, "La"));
        addChemAtomData(new ChemAtomData(58, "Ce"));
        addChemAtomData(new ChemAtomData(59, "Pr"));
        addChemAtomData(new ChemAtomData(60, "Nd"));
        addChemAtomData(new ChemAtomData(61, "Pm"));
        addChemAtomData(new ChemAtomData(62, "Sm"));
        addChemAtomData(new ChemAtomData(63, "Eu"));
        addChemAtomData(new ChemAtomData(64, "Gd"));
        addChemAtomData(new ChemAtomData(65, "Tb"));
        addChemAtomData(new ChemAtomData(66, "Dy"));
        addChemAtomData(new ChemAtomData(67, "Ho"));
        addChemAtomData(new ChemAtomData(68, "Er"));
        addChemAtomData(new ChemAtomData(69, "Tm"));
        addChemAtomData(new ChemAtomData(70, "Yb"));
        addChemAtomData(new ChemAtomData(71, "Lu"));
        addChemAtomData(new ChemAtomData(72, "Hf"));
        addChemAtomData(new ChemAtomData(73, "Ta"));
        addChemAtomData(new ChemAtomData(74, "W"));
        addChemAtomData(new ChemAtomData(75, "Re"));
        addChemAtomData(new ChemAtomData(76, "Os"));
        addChemAtomData(new ChemAtomData(77, "Ir"));
        addChemAtomData(new ChemAtomData(78, "Pt"));
        addChemAtomData(new ChemAtomData(79, "Au"));
        addChemAtomData(new ChemAtomData(80, "Hg"));
        addChemAtomData(new ChemAtomData(81, "Tl"));
        addChemAtomData(new ChemAtomData(82, "Pb"));
        addChemAtomData(new ChemAtomData(83, "Bi"));
        addChemAtomData(new ChemAtomData(84, "Po"));
        addChemAtomData(new ChemAtomData(85, "At"));
        addChemAtomData(new ChemAtomData(86, "Rn"));
        addChemAtomData(new ChemAtomData(87, "Fr"));
        addChemAtomData(new ChemAtomData(88, "Ra"));
        addChemAtomData(new ChemAtomData(89, "Ac"));
        addChemAtomData(new ChemAtomData(90, "Th"));
        addChemAtomData(new ChemAtomData(91, "Pa"));
        addChemAtomData(new ChemAtomData(92, "U"));
        addChemAtomData(new ChemAtomData(93, "Np"));
        addChemAtomData(new ChemAtomData(94, "Pu"));
        addChemAtomData(new ChemAtomData(95, "Am"));
        addChemAtomData(new ChemAtomData(96, "Cm"));
        addChemAtomData(new ChemAtomData(97, "Bk"));
        addChemAtomData(new ChemAtomData(98, "Cf"));
        addChemAtomData(new ChemAtomData(99, "Es"));
        addChemAtomData(new ChemAtomData(100, "Fm"));
        addChemAtomData(new ChemAtomData(101, "Md"));
        addChemAtomData(new ChemAtomData(102, "No"));
        addChemAtomData(new ChemAtomData(103, "Lr"));
        addChemAtomData(new ChemAtomData(104, "Db"));
        addChemAtomData(new ChemAtomData(105, "Jl"));
        addChemAtomData(new ChemAtomData(106, "Rf"));
        addChemAtomData(new ChemAtomData(107, "Bh"));
        addChemAtomData(new ChemAtomData(108, "Hn"));
        addChemAtomData(new ChemAtomData(109, "Mt"));
        // These codes above 109 let both lookup methods handle "D", "T", "R", "H2" and "Pol"
        // through the table; "X" is also caught earlier by the special cases in both directions.
        addChemAtomData(new ChemAtomData(151, "D"));
        addChemAtomData(new ChemAtomData(152, "T"));
        addChemAtomData(new ChemAtomData(153, "X"));
        addChemAtomData(new ChemAtomData(154, "R"));
        addChemAtomData(new ChemAtomData(155, "H2"));
        addChemAtomData(new ChemAtomData(156, "H+"));
        addChemAtomData(new ChemAtomData(159, "Pol"));
    }
}
