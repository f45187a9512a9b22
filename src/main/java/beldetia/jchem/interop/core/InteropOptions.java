/*
 * Maps table-type names to integer codes and back, and lists search option names.
 */
package beldetia.jchem.interop.core;

public class InteropOptions {
	/**
	 * This code has no row in tableTypeNameMap, so neither lookup recognises it and
	 * tableTypeToString(10000) throws.
	 */
	public static final int TABLE_TYPE_FINGERPRINTS = 10000;
	
	/**
	 * Both lookups scan these rows in order and return the first match, so codes must stay unique
	 * for tableTypeToString to give one name per code.
	 */
	private static final Object[][] tableTypeNameMap = // The string values are plural; the singular form is accepted too
			{	{ "anyStructures",         new Integer(2) },
				{ "molecules",             new Integer(0) }, 
				{ "reactions",             new Integer(1) }, 
				{ "queries",               new Integer(4) }, 
				{ "markush",               new Integer(3) }, 
			};

	public static int tableTypeStringToInt(String ttString) {
		for (int i = 0; i < tableTypeNameMap.length; ++ i) {
			Object[] pair = tableTypeNameMap[i];
			String ttName = (String)pair[0];
			// The singular is the name minus its last character, so "reactions" gives "reaction",
			// and "Reaction" then matches case-insensitively and returns 1.
			String stName = ttName.substring(0, ttName.length() - 1); // singular form
			if (ttString.equalsIgnoreCase(ttName) || ttString.equalsIgnoreCase(stName))
				return (Integer)pair[1];
		}

		// A null ttString fails earlier, with NullPointerException on equalsIgnoreCase.
		throw new IllegalArgumentException("Invalid type: " + ttString);
	}

	
	public static String tableTypeToString(int tableType) {
		for (int i = 0; i < tableTypeNameMap.length; ++ i) {
			Object[] pair = tableTypeNameMap[i];
			int ttype = (Integer)pair[1];
			if (ttype == tableType)
				return (String)pair[0];
		}

		throw new IllegalArgumentException("Unknown table type: " + tableType);
	}


	public static final String[] allowedSearchOptions = {
		"t",
		"queryType",
		"absoluteStereo",
		"exactQueryAtomMatching",
		"exactRadicalMatching",
		"exactIsotopeMatching",
		"exactChargeMatching",
		"doubleBondStereo",
		"HCountMatching",
		"ctFilter",
		"filterQuery", 
		"simThreshold",
		"exactStereoMatching",
		"stereoSearch",
		"maxHitCount",
		"maxTime",
		"ignoreMixtureBrackets",
		"exactRadicalMatchingOption",
		"exactIsotopeMatchingOption",
		"exactChargeMatchingOption",
		"dissimilarityMetric",
		"tautomerSearch",
		"earlyResults",
		"vagueBond",
	};

	
    public static void main(String[] args) {
		// Prints 1.
		System.out.println(tableTypeStringToInt("reaction"));
	}
}
