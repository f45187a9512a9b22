package beldetia.sss;

/**
 * The interface that contains the constant fields used by the substructure search
 */
public interface SearchConstants {
	/** No preliminary screen before the matching. */
	public static final int NO_SCREEN = 0;
	/** No additional atom/atom list checking after the screen. */
	public static final int NO_ABAS = 1;
	/** There is no special additional requirement for the target molecule. */
	public static final int SUBSTRUCTURE = 2;
	/** Dissimilarity search mode. */
	public static final int DISSIMILARITY = 3;
	/** Similarity search mode. */
	public static final int SIMILARITY = 3;
	/** Requires complete 2D/3D compatibility between query and target. */
	public static final int FULL = 4;
	/** Requires complete 2D/3D compatibility between query and target. */
	public static final int EXACT = 4;
	/** Full-Full. */
	public static final int DUPLICATE = 5;
	/** Full-Full. */
	public static final int PERFECT = 5;
	/** Target is superstructure. */
	public static final int SUPERSTRUCTURE = 6;
	/** Full compatibility and all query atoms must be found. */
	public static final int FULL_FRAGMENT = 7;
	/** Full compatibility and all query atoms must be found. */
	public static final int EXACT_FRAGMENT = 7;
	/** 
	 * Special search mode for Markush-queries. The target and the query
	 * has a common part (perhaps empty) and possibly some different part
	 * connected to the common part. 
	 */
	public static final int MARKUSH_MCS = 8;

	/** Stereo specific matching. */
	public static final int STEREO_SPECIFIC = 0;
	/** Stereo information is ignored. */
	public static final int STEREO_IGNORE = 1;
	/** Exact stereo matching. */
	public static final int STEREO_EXACT = 2;
	/** Diastereomer matching. */
	public static final int STEREO_DIASTEREOMER = 3;
	/** Enantiomer matching. */
	public static final int STEREO_ENANTIOMER = 4;

	/** Search mode names. */
	public static final String[] SEARCH_MODE_NAMES = {"NO_SCREEN", 
		"NO_ABAS", "SUBSTRUCTURE", "SIMILARITY", "FULL", "DUPLICATE", "SUPERSTRUCTURE", "FULL_FRAGMENT"};
	/** Default similarity threshold. */
	public static final float DEFAULT_SIMILARITY_THRESHOLD = 0.7F;
	/** Default dissimilarity threshold. */
	public static final float DEFAULT_DISSIMILARITY_THRESHOLD = 0.3F;
	/** Property-name of the dissimilarity score. */
	public static final String DISSIMILARITY_PROPERTY_NAME = "dissimilarity";

	// The following variables are used as special atom-query-properties.
	/** Automatic H-count matching; will be converted to one of the types below. */
	public static final int HCOUNT_MATCHING_AUTO = 0;
	/** Requires the H-count of the target atom to be equal to the query-atom's H-count. */
	public static final int HCOUNT_MATCHING_EQUAL = 1;
	/** Requires the H-count of the target atom to be greater or equal to the query-atom's H-count. */
	public static final int HCOUNT_MATCHING_GREATER_OR_EQUAL = 2;

	/** Obeying the stereo-table. */
	public static final int ABS_STEREO_TABLE_OPTION = 0;
	/** Obeying the stereo-chiral-flag. */
	public static final int ABS_STEREO_CHIRAL_FLAG = 1;
	/** Always-on absolute stereo matching. */
	public static final int ABS_STEREO_ALWAYS_ON = 2;
	
	/** The number of possible search options. */
	public static final int SEARCH_OPTIONS_LENGTH = 13;
	/** Option-index for keep-query-order option. */
	public static final int OPTION_KEEP_QUERY_ORDER = 0;
	/** Enables automatic query atom ordering. */
	public static final int REARRANGE_QUERY = 0;
	/** Disables automatic query atom ordering. */
	public static final int KEEP_QUERY_ORDER = 1;

	/** Option-index for checking the cardinality of the target molecule. */
	public static final int OPTION_EXACT_FRAGMENT = 1;
	/** Exact fragment querying is disabled. */
	public static final int EXACT_FRAGMENT_OFF = 0;
	/** Special querying option - the target molecule's cardinality is determined. */
	public static final int EXACT_FRAGMENT_ON = 1;

	/** Option-index for cardinality of the markush group in query. */
	public static final int OPTION_MARKUSH_HIT = 2;
	/** Hits on the ambiguous atoms are the atoms of the original atom block. */
	public static final int MARKUSH_HIT_ORIGINAL = 0;
	/** Hits on the ambiguous atoms are the atoms of the attachments. */
	public static final int MARKUSH_HIT_INNER = 1;

	/** Tautomer matching is disabled. */
	public static final int TAUTOMER_SEARCH_OFF = 0;
	/** Tautomer matching is used. */
	public static final int TAUTOMER_SEARCH_ON = 1;
	/** Default tautomer matching. */
	public static final int TAUTOMER_SEARCH_DEFAULT = 2;

	/** Option-index for isotope matching option. */
	public static final int OPTION_ISOTOPE_MATCHING = 4;
	/** Use the default isotope matching. */
	public static final int ISOTOPE_MATCHING_DEFAULT = 0;
	/** Isotopes must match exactly. */
	public static final int ISOTOPE_MATCHING_EXACT = 1;
	/** Ignore isotope settings during substructure matching. */
	public static final int ISOTOPE_MATCHING_IGNORE = 2;

	/** Option-index for atomic charge matching option. */
	public static final int OPTION_CHARGE_MATCHING = 5;
	/** Use the default charge matching. */
	public static final int CHARGE_MATCHING_DEFAULT = 0;
	/** Charges must match exactly. */
	public static final int CHARGE_MATCHING_EXACT = 1;
	/** Ignore atomic charges during substructure matching. */
	public static final int CHARGE_MATCHING_IGNORE = 2;

	/** Option index for valence matching option. Turns on/off valence check.*/
	public static final int OPTION_VALENCE_MATCHING = 6;
	/** Valence check is turned on. */
	public static final int VALENCE_MATCHING_ON = 0;
	/** Turns off valence check. */
	public static final int VALENCE_MATCHING_IGNORE = 1;

	/** Option-index for radical matching option. */
	public static final int OPTION_RADICAL_MATCHING = 7;
	/** Use the default radical matching. */
	public static final int RADICAL_MATCHING_DEFAULT = 0;
	/** Radicals must match exactly. */
	public static final int RADICAL_MATCHING_EXACT = 1;
	/** Ignore radical settings during substructure matching. */
	public static final int RADICAL_MATCHING_IGNORE = 2;

	/** Option-index for Markush handling option. */
	public static final int OPTION_MARKUSH_ENABLED = 8;
	/** Markush-combination handling (MCS) option is enabled. */
	public static final int MARKUSH_ENABLED = 1;
	/** Disables Markush-combination handling (MCS). */
	public static final int MARKUSH_DISABLED = 0;

	/** Option-index for ambiguous bond matching option. */
	public static final int OPTION_VAGUE_BOND = 9;
	/** Ambiguous bond matching is off. */
	public static final int VAGUE_BOND_OFF = 1;
	/** Ambiguous bond matching level 1. */
	public static final int VAGUE_BOND_LEVEL1 = 0;
	/** Ambiguous bond matching half level. */
	public static final int VAGUE_BOND_LEVEL_HALF = 5;
	/** Default ambiguous bond matching, same as VAGUE_BOND_LEVEL1. */
	public static final int VAGUE_BOND_DEFAULT = 0;
	/** Ambiguous bond matching level 2. */
	public static final int VAGUE_BOND_LEVEL2 = 2;
	/** Ambiguous bond matching level 3. */
	public static final int VAGUE_BOND_LEVEL3 = 3;
	/** Ambiguous bond matching level 4. */
	public static final int VAGUE_BOND_LEVEL4 = 4;

	/** Option-index for Markush aromaticity handling option. */
	public static final int OPTION_MARKUSH_AROM = 10;
	/** Final aromaticity check is performed in MCS comparison. */
	public static final int MARKUSH_AROM_FINAL_CHECK = 0;
	/** Final aromaticity check is not performed. */
	public static final int MARKUSH_AROM_NO_FINAL_CHECK = 1;
	/** Markush aromaticity handling is off. */
	public static final int MARKUSH_AROM_OFF = 2;
	
	/** Option-index for mixed S-group matching option. */
	public static final int OPTION_MIX_SGROUP_MATCHING = 11;
	/** Search allows S-group compatible features. */
	public static final int MIX_SGROUP_MATCHING_ON = 0;
	/** Search is SGroup oriented. */
	public static final int MIX_SGROUP_MATCHING_OFF = 1;
	
	/** Option-index for stereo mode. */
	public static final int OPTION_STEREO_MODEL = 12;
	/** Stereo mode is default. */
	public static final int STEREO_MODEL_DEFAULT = 3;
	/** Stereo mode local. */
	public static final int STEREO_MODEL_LOCAL = 0;
	/** Stereo mode comprehensive. */
	public static final int STEREO_MODEL_COMPREHENSIVE = 1;
	/** Stereo mode global. */
	public static final int STEREO_MODEL_GLOBAL = 2;

	/** Default implicit H matching. */
	public static final int IMPLICIT_H_MATCHING_DEFAULT = 0;
	/** Means target structure of a query is compatible if contains an implicit hydrogen at this atom. */
	public static final int IMPLICIT_H_MATCHING_ENABLED = 1;
	/** Means no implicit H at the matching atom */
	public static final int IMPLICIT_H_MATCHING_DISABLED = 2;
	/** Ignores atom's implicit hydrogen attribute */
	public static final int IMPLICIT_H_MATCHING_IGNORE = 3;
	
	/**
	 * Means no matching options for R nodes - e.g original search mode 
	 */
	public static final int UNDEF_R_MATCHING_ALL = 0;
	/** Means enable matching against an R node - e.g. R1 = #6 */
	public static final int UNDEF_R_MATCHING_UNDEF_R = 1;
	/** Means enable matching against a group for of R node R1 = -Cl */
	public static final int UNDEF_R_MATCHING_GROUP = 2;
	/** Means enable matching against a group for of R node dependent on explicit H R1= -CH3 <-> -CH2Cl/-Cl */
	public static final int UNDEF_R_MATCHING_GROUP_H = 3;
	/** Means enable matching against exact one occurrence of a group for of R node dependent on explicit H R1= -CH3 <-> -CH3 */
	public static final int UNDEF_R_MATCHING_GROUP_H_EMPTY = 4;
	
	/** hit ordering type none */
	public static final int HIT_ORDERING_NONE = 0;
	/** hit ordering is undef-r group first */
	public static final int HIT_ORDERING_UNDEF_R_MATCHING_GROUP_FIRST = 1;
	
	/** Special code for R-atom hits. */
	public static final int HIT_R = Integer.MIN_VALUE + 1;
	/** Possible Multicentered atom-mapping. */
	public static final int HIT_MULTICENTER = Integer.MIN_VALUE + 2;
	/** The query atom doesn't have compatible target atom. */
	public static final int HIT_UNMAPABLE = Integer.MIN_VALUE + 3;
	/** Special code for lone pair hits. */
	public static final int HIT_LP = Integer.MIN_VALUE + 4;
	/** Special code for matching the empty R-group hit. */
	public static final int HIT_R_EMPTY_MATCH = Integer.MIN_VALUE + 5;
	/** Special code for non-R hits. */
	public static final int HIT_NON_R = Integer.MIN_VALUE + 6;
	/** Special code for excluded query atom hits. */
	public static final int HIT_EXCLUDEDQ = Integer.MIN_VALUE + 7;
	/** The R-atom field's value. */
	public static final int R_NODE_PLACEHOLDER = HIT_R;
	
	/** matching number between atom */
	public static final int MATCH_COUNT_BETWEEN = 0;
	/** matching number relative to other matches */
	public static final int MATCH_COUNT_RELATION = 1;
	/** flag to drop attached data check during matching */
	public static final int ATTACHED_DATA_MATCH_IGNORE = 0;
	/** flag to check to include attached data check during matching */
	public static final int ATTACHED_DATA_MATCH_GENERAL = 1;
	/** flag to check to include exact attached data check during matching */
	public static final int ATTACHED_DATA_MATCH_EXACT = 2;
}
