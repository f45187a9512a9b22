package beldetia.jchem.cartridge.structs;

import beldetia.util.CxOptions;

/** Provides access to JChem properties such as the standardizer config. */
public interface JChemProperties {

	String BASEKEY_ABSOLUTE_STEREO = "absoluteStereo";
	Boolean ABSOLUTE_STEREO_DEFAULT = new Boolean(true);
	/**
	 * Used when indexing properties are absent: 512 bits, 2 ones, 6 edges.
	 */
	int[] DEFAULT_FINGERPRINT_PROPERTIES = {512, 2, 6};


/** Corresponds to the standardizerConfig property. */
	String getStandardizerConfig() throws Exception;
/** Whether absolute stereo is used. Defaults to true. */
	boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception;
/** Returns the fingerprint params used for indexing.
@returns an array of length 3, containing NumBits, NumOnes, NumEdges. */
	int[] getFingerPrintProps() throws Exception;
/** Tells whether tautomer duplicate filtering is used. */
	boolean isTautomerDuplicateFiltering() throws Exception;
/** Tells whether generic tautomers protect chirality. */
	boolean isProtectTautomerChirality() throws Exception;
}
