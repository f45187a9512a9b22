/*
 * Builds the non-indexed-scan operation for an SQL operator name and configures it through setters
 * before returning it. The choices are structure search, similarity or dissimilarity, and
 * evaluation classes. Options are parsed into CxOptions for every operator except "evaluate",
 * whose options string is a chemical term instead; the parsed options, or null, are then set on
 * the chosen operation. A single shared factory is created lazily by instance(), and release does
 * nothing.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.util.CxOptions;

/**
 * Non indexed scan operation factory.
 */
public class NonIdxScanOperationFactory {

	private static NonIdxScanOperationFactory instance;

	public NonIdxScanOperation get(final String sqlOperator, final String options)
			throws Exception {

		NisOperationBase operation = null;
		CxOptions cxOptions = null;

		// Parse failures are reported as IllegalOptionException; errors thrown later while
		// building the operation, such as a non-numeric threshold, pass through unconverted.
		if (!sqlOperator.equals("evaluate")) {
			// parses the options, could be time-consuming
			// evaluate does not have any options
			try {
				cxOptions = getParseDoSearchOptions(options);
			} catch (IllegalArgumentException iae) {
				// Converting to oracle resident exception
				throw new IllegalOptionException(iae.getMessage());
			}
		}

		if (sqlOperator.equals("contains")) {
			// substructure search
			operation = new NisStructureSearch();
			setSearchType(operation, 2);

		} else if (sqlOperator.equals("equals")) {
			// exact structure search
			operation = new NisStructureSearch();
			setSearchType(operation, 5);

		} else if (sqlOperator.equals("matchcount")) {
			operation = new NisStructureSearch();
			setSearchType(operation, 2);
			((NisStructureSearch) operation).setReportMatchCount(true);

		} else if (sqlOperator.equals("compare")) {
			operation = getGeneric(cxOptions);

		} else if (sqlOperator.equals("similarity")) {
			operation = getDissimilarity(cxOptions, false);

		} else if (sqlOperator.equals("dissimilarity")) {
			operation = getDissimilarity(cxOptions, true);

		} else if (sqlOperator.equals("evaluate")) {
			operation = new NisEvaluate();
			// The options parameter is a chemical term, not JCartOptions.
			((NisEvaluate) operation).setChemTerm(options);

		} else if (sqlOperator.equals("evaluate_x")) {
			// built-in function: evaluate_x
			operation = new NisEvaluate();
			setResultType(operation, 1);
			
		} else if (sqlOperator.equals("t_evaluate")) {
			
			operation = new NisEvaluate();
			setResultType(operation, 2);
			
		} else {
			throw new IllegalArgumentException("Unexpected operation type: " + sqlOperator);
		}

		// Runs for every accepted operator, so "evaluate" operations receive null options.
		operation.setCxOptions(cxOptions);

		return operation;
	}

	private void setResultType(NisOperationBase operation, final int resType) {
		((NisEvaluate) operation).setResultType(resType);
	}

	private void setSearchType(NisOperationBase operation, final int substructure) {
		((NisStructureSearch) operation).setSearchType(substructure);
	}

	/**
	 * Picks the descriptor-based subclass when a descriptorName option is present, otherwise the
	 * plain one; diss is true for the dissimilarity operator and false for similarity.
	 */
	private NisDissimilarity getDissimilarity(final CxOptions cxOptions,
											  final boolean diss) {
		NisDissimilarity nisSimilarity = null;

		// Molecular descriptor based dissimilarity if a descriptor is named

		if ((null != cxOptions) &&
				(null != cxOptions.getStringValue("descriptorName"))) {

			nisSimilarity = new NisMdDissimilarity();
		} else {
			nisSimilarity = new NisDissimilarity();
		}

		nisSimilarity.setDiss(diss);

		return nisSimilarity;
	}

	private NisOperationBase getGeneric(final CxOptions cxOptions)
			throws NonIdxScanException {

		NisOperationBase operation;
		// The option value is compared case-insensitively, so "R" and "r" behave alike. A missing
		// "t", or any value other than "r" or "t", yields a structure search whose searchType is
		// never set here and so stays -1.
		String searchTypeOptionValue = cxOptions.getStringValue("t");

		if (searchTypeOptionValue == null) {
			operation = new NisStructureSearch();
			
		} else {
			searchTypeOptionValue = searchTypeOptionValue.toLowerCase();

			if (searchTypeOptionValue.equals("r")) {
				operation = getSuperStructureSearchForGeneric(cxOptions);
				
			} else if (searchTypeOptionValue.equals("t")) {
				operation = getDissimilarityForGeneric(cxOptions);
				
			} else {
				// "d" or other values
				operation = new NisStructureSearch();
			}
		}

		return operation;
	}

	private NisOperationBase getSuperStructureSearchForGeneric(final CxOptions cxOptions)
			throws NonIdxScanException {

		// Always throws, so compare with t:r is rejected on this non-indexed path.
		throw new NonIdxScanException(
				"The 't:r' option for superstructure search can be " +
				"used only for search in indexed tables. " +
				"Use substructure search with inverted query and target arguments instead.");
	}

	private NisOperationBase getDissimilarityForGeneric(final CxOptions cxOptions) {
		// The threshold is read before the operation is built, so a missing threshold fails before
		// any object is created.
		double dissimThreshold = getDissimThreshold(cxOptions);
		NisDissimilarity operation = getDissimilarity(cxOptions, true);
		operation.setDissimThreshold(dissimThreshold);
		return operation;
	}

	private double getDissimThreshold(final CxOptions cxOptions) {
		// dissimilarityThreshold wins when both are given; otherwise simThreshold is converted,
		// e.g. simThreshold 0.8 gives 1 - 0.8, about 0.2. Non-numeric values throw
		// NumberFormatException from Double.parseDouble.
		String dissimThresholdValue = cxOptions
											.getStringValue("dissimilarityThreshold");

		if (dissimThresholdValue == null) {
			// similarity threshold must be present then
			String simThresholdValue = cxOptions.getStringValue("simThreshold");

			if (simThresholdValue == null) {
				throw new IllegalArgumentException(
						"'t:t' option requires either the 'simThreshold'" +
						" or the 'dissimilarityThreshold' option");
			}

			return 1 - Double.parseDouble(simThresholdValue);
		}

		return Double.parseDouble(dissimThresholdValue);
	}

	private CxOptions getParseDoSearchOptions(final String options) {

		// The CTFILTER and QUERYFILTER: options are rejected with IllegalArgumentException, which
		// get converts to IllegalOptionException.
		final CxOptions cxOptions = new CxOptions(options);

		// Checking whether the user uses jc_search to evaluate a chemical term
		// which requires jc_evaluate instead

		if (cxOptions.getStringValue("CTFILTER") != null) {
			throw new IllegalArgumentException(
					"To use chemical terms filter in non-scan access mode, use jc_evaluate");
		}

		if (cxOptions.getStringValue("QUERYFILTER:") != null) {
			throw new IllegalArgumentException(
					"query filter cannot be used in non-scan access mode");
		}

		return cxOptions;
	}

	public void release(final NonIdxScanOperation nisOperation) {
	}

	/**
	 * Returns non idx scan operation factory object.
	 */
	public static synchronized NonIdxScanOperationFactory instance() {

		// Synchronized lazy creation lets concurrent first callers share one factory.
		if (instance == null) {
			instance = new NonIdxScanOperationFactory();
		}
		
		return instance;
	}
}
