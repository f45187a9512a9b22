/*
 * Runs a structure match between one target and one query through the MolSearchServer RMI proxy.
 * It returns "1" or "0" for a match, or the match count as a decimal string when reportMatchCount
 * is set. The two execute forms differ only in where they take their settings: the first reads
 * them from JChemProperties and the options, the second from the target's index descriptor.
 * searchType and reportMatchCount are set on the instance before execute, and reset restores them
 * to -1 and false.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.interop.core.InteropUtil;

public class NisStructureSearch extends NisOperationBase {

	private static JCartLogger logger = JCartLogger.getLogger(NisStructureSearch.class);

	/**
	 * Passed unchanged to MolSearch.search; it stays -1 until setSearchType is called, and the
	 * match-count path never reads it.
	 */
	private int searchType = -1;
	private boolean reportMatchCount;

	public Object execute(JChemProperties jp, byte[] target, byte[] query) throws Exception {

		// A missing target or query counts as no match, and even in match-count mode the result is
		// "0" without contacting the server.
		if ((null == target) || (null == query)) {
			return "0";
		} else {

			final int structureType = InteropUtil.getStructureType(cxOptions, true);

			boolean targetStdrNeeded = true; // only for RMI operation
			boolean absoluteStereo = jp.isAbsoluteStereo(cxOptions);
			// This flag is passed in two argument positions of each server call.
			boolean calcGenTautomers = jp.isTautomerDuplicateFiltering();

			boolean matching;

			// getting RMI server instance as a proxy.
			final MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");

			// Match-count mode returns early, so search is never called on this path.
			if (reportMatchCount) {
				return String.valueOf(molSearch.matchCount(structureType, query,
						   						  		   jp.getStandardizerConfig(),
						   						  		   true,
						   						   		   calcGenTautomers,
						   						   		   (cxOptions == null) ? null : cxOptions.toString(),
						   						   		   absoluteStereo,
						   						   		   target,
						   						   		   targetStdrNeeded,
						   						   		   calcGenTautomers,
						   						   		   jp.isProtectTautomerChirality()));
			}

			matching = molSearch.search(structureType, searchType, query,
											jp.getStandardizerConfig(),
											true, // tautomer-insensitive query match
											calcGenTautomers,
											(cxOptions == null) ? null : cxOptions.toString(),
											absoluteStereo,
											target,
											targetStdrNeeded,
											calcGenTautomers,
											jp.isProtectTautomerChirality());

			return matching ? "1" : "0";
		}
	}

	public Object execute(IdxBasedTarget target, byte[] query) throws Exception {

		if ((null == target.getTarget()) || (null == query)) {
			return "0";
		} else {

			final int structureType = target.getJccIdxDesc().getTableType();
			
			// targetStdrNeeded stays false for targets taken from the index and becomes true for
			// every other target.
			boolean targetStdrNeeded = false;	// only for RMI, false by default
			boolean absoluteStereo = target.getJccIdxDesc().isAbsoluteStereo(cxOptions);
			boolean calcGenTautomers = target.getJccIdxDesc().isTautomerDuplicateFiltering();
			
			// For targets not read from the index, the descriptor's stereo setting is replaced.
			// absoluteStereo becomes true only when the row's cd_flags column is present and its
			// decoded text contains 'c'; a null column gives false.
			if (!target.isTargetFromIndex()) {
				targetStdrNeeded = true;

				final byte[] cdFlags = target.getColByRowid("cd_flags");
				absoluteStereo = (null != cdFlags) &&
								 (-1 != JFunctions.decodeDbString(cdFlags).indexOf('c'));
			}

			// getting RMI server instance as a proxy.
			final MolSearch molSearch = (MolSearch) RmiDirectory.instance().getServer("MolSearchServer");
			boolean matching;

			if (reportMatchCount) {
				return String.valueOf(molSearch.matchCount(structureType, query,
						   				  				   target.getJccIdxDesc().getStandardizerConfig(),
						   				  				   true,
						   				   				   calcGenTautomers,
						   				   				   (cxOptions == null) ? null : cxOptions.toString(),
						   				   				   absoluteStereo,
						   				   				   target.getTarget(),
						   				   				   targetStdrNeeded,
						   				   				   calcGenTautomers,
						   				   				   target.getJccIdxDesc().isProtectTautomerChirality()));
			}

			matching = molSearch.search(structureType, searchType, query,
	   									target.getJccIdxDesc().getStandardizerConfig(),
	   									true,
	   									calcGenTautomers,
	   									(cxOptions == null) ? null : cxOptions.toString(),
	   									absoluteStereo,
	   									target.getTarget(),
	   									targetStdrNeeded,
	   									calcGenTautomers,
	   									target.getJccIdxDesc().isProtectTautomerChirality());

			return matching ? "1" : "0";
		}
	}

	public void setSearchType(final int searchType) {
		this.searchType = searchType;
	}

	public void setReportMatchCount(final boolean toggle) {
		reportMatchCount = toggle;
	}

	@Override
	public void reset() {
		// Restores the field defaults so the instance can be set up again for another operator.
		this.searchType = -1;
		this.reportMatchCount = false;
	}
}
