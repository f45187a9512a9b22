package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * No defined output 
 */
public class OAEmpty implements OutputAction {
	/**
	 * Output action that writes nothing; it serves where no output is requested.
	 */
	Log log = LogFactory.getLog(OAEmpty.class);

	public OAEmpty() {
	}
	
	/**
	 * Constructor; the arguments are only logged.
	 */
	public OAEmpty(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
		if (log.isDebugEnabled())
			log.debug("Construct OAEmpty ff: " + ff.toString() + " params: " + U.sel(params));
	}

	public void perform(Clustor clust, VLog vlog) {
		if (vlog != null)
			vlog.verbose("Empty output action; do nothing");
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "No output action";
	}

	/**
	 * Empty so no leaves needed
	 */
	public boolean isLeavesRequested() {
		// No leaves are requested, so the clustering need not keep member entities for this
		// action.
		return false;
	}

	public String getShortName() {
		return "none";
	}

	/**
	 * {@inheritDoc}
	 */
	public void setupClustor(Clustor clust) {
		// This implementation should not do anything to make it generic for new 
		// OA implementator. 
	}

	/**
	 * {@inheritDoc}
	 */
	public void setupFF(FormatFactory ff) {
		// This implementation should not do anything to make it generic for new 
		// OA implementator.
	}
}
