/*
 * Names of the molecule properties the metabolizer reads and writes, and output format strings
 * built from them; the private constructor keeps the class from being instantiated.
 */
package beldetia.metabolizer;

public class MetabolizerProperties {

	public static final String PROPERTY_METABOLIZER_EXACTMASS = "EXACT_MASS";
	public static final String PROPERTY_METABOLIZER_SYNTHESISCODE="Synthesis Code";
	public static final String PROPERTY_METABOLIZER_SPEED_CATEGORY="SPEED_CATEGORY";
	public static final String PROPERTY_METABOLIZER_PRODUCTION = "PRODUCTION";
	public static final String PROPERTY_METABOLIZER_ACCUMULATION = "ACCUMULATION";
    public static final String PARENTS = "PARENTS";
	public static final String PROPERTY_METABOLIZER_TRANSMISSIVITY="TRANSMISSIVITY";
	public static final String PROPERTY_METABOLIZER_METABOLIC_STABILITY ="STABILITY"; //degree of metabolic stability
	public static final String PROPERTY_METABOLIZER_PARENTSYNTHESISCODE = "METABOLIZER_PARENTSYNTHESISCODE";
	public static final String PROPERTY_METABOLIZER_SYNTHESISLEVEL = "METABOLIZER_SYNTHESISLEVEL";
	public static final String PROPERTY_METABOLIZER_CHILDDEPTH="CHILDDEPTH";
	public static final String PROPERTY_METABOLIZER_IGNORED="IGNORED";
	public static final String PROPERTY_METABOLIZER_TREE_ROOT_SYNTHESIS_CODE="METABOLIC_TREE_COUNT";
	/**
	 * A fixed prefix followed by eleven property names joined by colons. The ':' char literal
	 * still appends a colon because the left operand is already a String, and the space inside the
	 * synthesis-code name is kept as is.
	 */
	public static final String METABOLIZER_SMILES_OUTPUT_FILEFORMAT_WITH_DOMINANCE = "smiles:qT"+PROPERTY_METABOLIZER_SYNTHESISCODE+":"+PROPERTY_METABOLIZER_SYNTHESISLEVEL+":"+PROPERTY_METABOLIZER_PARENTSYNTHESISCODE+":"+PROPERTY_METABOLIZER_SPEED_CATEGORY
		                                                            + ":"+ PROPERTY_METABOLIZER_CHILDDEPTH +':'+ PROPERTY_METABOLIZER_PRODUCTION + ":" + PROPERTY_METABOLIZER_ACCUMULATION + ":" + PROPERTY_METABOLIZER_TRANSMISSIVITY
															+ ":" + PROPERTY_METABOLIZER_METABOLIC_STABILITY + ":" + PARENTS +":"+PROPERTY_METABOLIZER_TREE_ROOT_SYNTHESIS_CODE;

	/**
	 * The same field list with IGNORED added as a twelfth field; this is the format
	 * MetabolizerTemporaryFileStorage writes its output in.
	 */
	public static final String METABOLIZER_FILE_STORAGE_SMILES_OUTPUT_FILEFORMAT = METABOLIZER_SMILES_OUTPUT_FILEFORMAT_WITH_DOMINANCE+ ":" + PROPERTY_METABOLIZER_IGNORED;
	public static final String METABOLIZER_OUT_TEMP_FILE_NAME = "metabolizer_out";


	private MetabolizerProperties() {
	}
}
