package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write the cluster members to the output.
 * <p>
 * <b>format</b> Format of an entity, constructed by the {@link FormatFactory}.
 * <p>
 * <b>file param like *.txt</b> Specification of an output file. See description
 * of {@link FilePS} for details. At most two parameters are used:
 * <ul>
 * <li>first parameter: cluster index</li>
 * <li>second parameter: size of the cluster</li>
 * </ul>
 * <p>
 * <b>options joined by ';'</b>
 * <ul>
 * <li><b>s&lt;range&gt;:</b> Write output for the clusters with the given size
 * range</li>
 * <li><b>id&lt;range&gt;:</b> Write output for the clusters with the given
 * ID-s</li>
 * <li>anything else is parsed as a level selection by {@link OALevelSelect}</li>
 * </ul>
 */
public class OAWrMols implements OutputAction {
	Log log = LogFactory.getLog(OAWrMols.class);
	/**
	 * Specification of which entries to select: Default select all groups and
	 * entitytes
	 */
	RangeIntegerSet clusterIDsToWrite, clusterSizesToWrite;
	/** Output format */
	Format<String> f;
	/** Output file control */
	CreatePS<PrintStream> cps;
	/** Output format factory */
	FormatFactory ff;
	/** Level select */
	OALevelSelect ls;

	/**
	 * Constructor.
	 */
	public OAWrMols() {
		clusterIDsToWrite = new RangeIntegerSet("all");
		clusterSizesToWrite = new RangeIntegerSet("all");
		cps = null;
		f = null;
		ff = null;
		ls = null;
	}
	
	/**
	 * Constructor.
	 * @param ff
	 * @param params
	 * @throws OAException Error parsing parameters
	 */
	public OAWrMols(FormatFactory<Molecule, String> ff, String[] params) throws OAException {
		if (log.isDebugEnabled()) 
			log.debug("Construct OAWrMols ff: " + ff.toString() + " params: " + U.sel(params));
		clusterIDsToWrite = new RangeIntegerSet("all");
		clusterSizesToWrite = new RangeIntegerSet("all");
		cps = null;
		f = null;
		ls = null;
		this.ff = ff;

		// Parse wrmols options
		if (params.length > 0) {
			f = ff.construct(params[0]);
			if (f == null)
				throw new OAException("Unknown wrmols format \"" + params[0] + "\" in -o wrmols " + U.sel(params));
		} else 
			f = ff.construct(null);

		// Unlike wrclus, an empty file parameter is passed through to the factory here instead of
		// falling back to "-".
		if (params.length > 1)
			cps = ff.getPS(params[1]);
		else 
			cps = ff.getPS("-");

		if (params.length > 2) {
			String[] o = params[2].split(";");
			for (int i = 0; i < o.length; i++) {
				if (o[i].startsWith("s"))
					clusterSizesToWrite = new RangeIntegerSet(o[i].substring(1));
				else if (o[i].startsWith("id")) 
					clusterIDsToWrite = new RangeIntegerSet(o[i].substring(2));
				else {
					ls = OALevelSelect.parseStatement(o[i]);
					if (ls == null)
						throw new OAException("Unknown wrmols option \"" + o[i] + "\" in -o wrmols " + U.sel(params));
				}
			}
		}

		if (params.length > 3) 
			throw new OAException("Too many wrmols parameters in -o wrmols " + U.sel(params));
	}

	/**
	 * {@inheritDoc}
	 */
	public void perform(Clustor cl, VLog vlog) throws IOException {
		if (log.isDebugEnabled())
			log.debug("perform " + toString());
		Clustor<Molecule, String> clust = cl;
		f.setClustor(cl);

		if (vlog != null)
			vlog.verbose(toString());

		// Only cluster index and cluster size can fill file name wildcards; further wildcards
		// become '_'.
		cps.setMaxParamCount(2); // Cluster id, cluster size
		int maxparam = cps.getParamCount();
		if (log.isTraceEnabled())
			log.trace("maxparam: " + maxparam);
		PrintStream ps = null;
		// Without wildcards one stream is opened for all clusters; otherwise a stream is opened
		// per selected cluster below.
		if (maxparam == 0)  {
			if (log.isTraceEnabled())
				log.trace("Output all data to a single output");
			ps = cps.getPS(); // All data to a single output stream
		} else {
			if (log.isTraceEnabled())
				log.trace("Use multiple outputs");
		}

		int level = ls.getLevel(clust.getHC().getLevelCount());
		RAIterator<EntityGroup> groups = clust.getHC().getGroups(level, null); 

		HC.RetrievePropertyObject<String> grsmi = clust.getClusterRepresentantIntermediate();
		
		while (groups.hasNext()) {
			EntityGroup g = groups.next();
			// The representant intermediate is fetched for every group, including groups filtered
			// out below.
			String ms = grsmi.getPropertyObject(g.properties());
			int gindex = g.getIndex(); 
			int gsize = g.size();
			// The ID filter uses the group's own index, not its position in the iteration.
			if (clusterIDsToWrite.contains(gindex) &&
					clusterSizesToWrite.contains(gsize)) {
				if (vlog != null && vlog.isVVerboseEnabled()) 
					vlog.vverbose("Process group " + g);
				PrintStream lps = ps;
				if (lps == null) {
					// One wildcard is filled with the cluster index; with two, the second gets the
					// cluster size.
					if (maxparam == 1)
						lps = cps.getPS(gindex);
					else 
						lps = cps.getPS(gindex, g.size());
				}
				RAIterator<Entity> gi = g.iterator();
				while (gi.hasNext()) {
					Entity ei = gi.next();
					if (log.isTraceEnabled())
						log.trace("ei: " + ei.toString());
					// The group index is passed as the leaf index argument, so the format sees the
					// cluster index for every member.
					String s = f.getLeaf(gindex, g, ei);
					lps.print(s);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Write cluster members in format ");
		b.append(f.toString());
		b.append(" to ");
		b.append(cps.toString());
		b.append(" for cluster IDs ");
		b.append(clusterIDsToWrite.toString());
		b.append(" sizes ");
		b.append(clusterSizesToWrite.toString());
		if (ls != null) {
			b.append(" level: ");
			b.append(ls.toString());
		}
		return b.toString();
	}

	/**
	 * This implementation needs leaves
	 */
	public boolean isLeavesRequested() {
		return true;
	}

	/**
	 * Return a simple identifier to the wrmols action.
	 */
	public String getShortName() {
		return "wrmols";
	}

	/**
	 * Request these properties from the cluster.
	 */
	public void setupClustor(Clustor clust) {
		// Both the clustor and, in setupFF, the format factory must store intermediates, since
		// perform reads the cluster representant intermediate.
		clust.setStoreClusterRepresentantIntermediate();
		if (ls == null)
			ls = clust.getPreferredLevel();
	}

	/**
	 * Request storing of intermediates in the format factory.
	 */
	public void setupFF(FormatFactory ff) {
		ff.setStoreIntermediate();
	}
}
