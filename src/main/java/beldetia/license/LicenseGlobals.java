/*
 * Defines public string constants that name licensable items, grouped under top-level products,
 * plugins and other features. Each is a compile-time constant, so Java copies its value into every
 * class that references it, and a changed value takes effect there only after those classes are
 * recompiled.
 */
package beldetia.license;

/**
 * This class defines the license related global constants.
 */
public class LicenseGlobals {
	////////////////////////////////////
	// TOP LEVEL PRODUCTS
	////////////////////////////////////

	public final static String MARVIN_APPLETS = "Marvin Applets";

	/**
	 * Only the string value is seen at runtime; the constant name is just a handle for it in
	 * source code.
	 */
	public final static String MARVIN_BEANS = "Marvin Beans";

	public final static String INSTANT_JCHEM = "Instant JChem";

	public final static String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";

	/**
	 * The value here differs from the constant name; string comparisons see only the value.
	 */
	public final static String JCHEM = "JChem Base";

	public final static String CARTRIDGE = "JChem Cartridge";

	public final static String STANDARDIZER = "Standardizer";

	public final static String SCREEN = "Screen";

	public final static String REACTOR = "Reactor";

	public final static String FRAGMENTER = "Fragmenter";

	public final static String JKLUSTOR = "JKlustor";

	public final static String METABOLIZER = "Metabolizer";

	public final static String MARKUSH_SEARCH = "Markush Search";

	public final static String NAME_TO_STRUCTURE = "Name to Structure";

	public final static String JCHEM_FOR_EXCEL = "JChem for Excel";

	public final static String CALCULATIONS_PACK = "Calculations Pack";

	/**
	 * Value and constant name differ here, so searching for the name's wording will not find
	 * matching text.
	 */
	public final static String SOAP = "Web Services Server";

	public final static String STRUCTURE_CHECKER = "Structure Checker";

	public final static String ALIGNMENT = "3D Alignment";

	public final static String SCREEN_3D = "3D Screen";

	/**
	 * Maximum common edge substructure.
	 */
	public final static String MCES = "MCES";

	public final static String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";

	/**
	 * Extended-connectivity fingerprint and Functional-connectivity fingerprint.
	 */
	public final static String ECFP_FCFP = "ECFP/FCFP";

	////////////////////////////////////
	// PLUGINS
	////////////////////////////////////

	public final static String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";

	/**
	 * Values ending in "Plugin Group" name a group, while those further down ending in "Plugin"
	 * name a single plugin.
	 */
	public final static String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";

	public final static String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";

	public final static String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";

	public final static String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";

	public final static String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";

	public final static String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";

	public final static String REFRACTIVITY_PLUGIN = "Refractivity Plugin";

	public final static String HBDA_PLUGIN = "HBDA Plugin";

	public final static String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";

	public final static String SOLUBILITY_PLUGIN = "Solubility Plugin";

	public final static String STRUCTURE_TO_NAME_PLUGIN = "Structure to Name Plugin";

	public final static String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";

	public final static String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";

	public final static String PREDICTOR_PLUGIN = "Predictor Plugin";

	/**
	 * Grouped with the plugins, although its value names no specific plugin.
	 */
	public final static String FREE_PLUGIN = "Free Plugin";

	////////////////////////////////////
	// OTHER FEATURES
	////////////////////////////////////

	public final static String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";

	public final static String SYNTHESIZER = "Synthesizer";

	public final static String OPTIMIZE_METRICS = "Optimize Metrics";

	public final static String LIBRARY_MCS = "Library MCS";

	/**
	 * The value is in sentence case, unlike most values here; case-sensitive comparisons must
	 * match it exactly.
	 */
	public final static String MOLSEARCH = "Structure search";


}
