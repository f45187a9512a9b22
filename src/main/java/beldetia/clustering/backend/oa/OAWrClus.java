package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RangeIntegerSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write the clusters onto the output.
 * <p>
 * <b>format</b> Format of the written clusters, constructed by the
 * {@link FormatFactory}.
 * <p>
 * <b>file param like *.txt</b> Specification of an output file. See description 
 * of {@link FilePS} for details. Default is "-".
 * <p>
 * <b>options joined by ';'</b>
 * - <b>ascs:</b> ascending order by size
 * - <b>descs:</b> descending order by size
 * - <b>s&lt;range&gt;:</b> range of cluster sizes to write
 * - <b>id&lt;range&gt;:</b> range of cluster IDs to write
 * - anything else is parsed as a level selection by {@link OALevelSelect}
 * <p>
 * Without an ordering option the natural order of the clusters is used.
 */

public class OAWrClus implements OutputAction {
	Log log = LogFactory.getLog(OAWrClus.class);
	/** Where to write the information */
	CreatePS<PrintStream> cps;
		/** Actual formatter*/
	Format<String> f;
	/** Ordering 0 natural, 1 asc size, 2 desc size*/
	int order; 
	/** Range of cluster sizes*/
	RangeIntegerSet clustersizes;
	/** Range of cluster IDs*/
	RangeIntegerSet clusterids;
	/** Output format factory */
	FormatFactory<Molecule, String> ff;
	/** Level select */
	OALevelSelect ls;

	/**
	 * Constructor.
	 */
	public OAWrClus() {
		cps = null;
		f = null;
		order = 0;
		clustersizes = null;
		clusterids = null;
		ff = null;
		ls = null;
	}
	
	/**
	 * Constructor.
	 * @throws OAException Error parsing parameters
	 */
	public OAWrClus (FormatFactory<Molecule, String> ff, String[] params) throws OAException {
		if (log.isDebugEnabled())
			log.debug("Construct OAWrClus ff: " + ff.toString() + " params: " + U.sel(params));
		cps = null;
		order = 0;
		clustersizes = null;
		clusterids = null;
		ls = null;
		this.ff = ff;

		// Parse wrclus options
		if (params.length > 0) {
			// A format name that the factory does not know yields null and is reported with the
			// full parameter list.
			f = ff.construct(params[0]);
			if (f == null)
				throw new OAException("Unknown wrclus format \"" + params[0] + "\" in -o wrclus " + U.sel(params));
		} else 
			f = ff.construct(null);

		// An absent or empty file parameter falls back to "-".
		if (params.length > 1 && params[1] != null && params[1].length() > 0)
			cps = ff.getPS(params[1]);
		else
			cps = ff.getPS("-");
		
		if (params.length > 2) {
			String[] o = params[2].split(";");
			for (int i = 0; i < o.length; i++) {
				if (o[i].equals("ascs"))
					order = 1;
				else if (o[i].equals("descs"))
					order = 2;
				else if (o[i].startsWith("s"))
					clustersizes = new RangeIntegerSet(o[i].substring(1));
				else if (o[i].startsWith("id")) 
					clusterids = new RangeIntegerSet(o[i].substring(2));
				else {
					ls = OALevelSelect.parseStatement(o[i]);
					if (ls == null)
						throw new OAException("Unknown wrclus option \"" + o[i]+ "\" in -o wrclus " + U.sel(params));
				}
			}
		}

		// More than three parameters are rejected only after the first three have been parsed, so
		// errors in those are reported first.
		if (params.length > 3) 
			throw new OAException("Too many wrclus parameters in -o wrclus " + U.sel(params));

	}

	/**
	 * {@inheritDoc}
	 */
	public void perform(Clustor cl, VLog vlog) throws IOException {
		Clustor<Molecule, String> clust = cl;
		f.setClustor(clust);

		if (vlog != null) 
			vlog.verbose(toString());

		// All clusters go to one stream, so every wildcard in the file pattern is replaced by '_'.
		cps.setMaxParamCount(0);
		PrintStream ps = cps.getPS();
		// ls is set either by an option or by setupClustor, so perform relies on setupClustor
		// being called first when no level option was given.
		int level = ls.getLevel(clust.getHC().getLevelCount());
		RAIterator<EntityGroup> groups = null;
		// An order outside 0..2 leaves groups null; the constructor only ever sets 0, 1 or 2.
		switch (order) {
		case 0:
			groups = clust.getHC().getGroups(level, null);
			break;
		case 1:
			groups = clust.getHC().getGroups(level, new Comparator<EntityGroup>() {
				public boolean isGreater(EntityGroup t1, EntityGroup t2) {
					return t1.size() > t2.size();
				}
			});
			break;
		case 2:
			groups = clust.getHC().getGroups(level, new Comparator<EntityGroup>() {
				public boolean isGreater(EntityGroup t1, EntityGroup t2) {
					return t1.size() < t2.size();
				}
			});
			break;
		}

		while (groups.hasNext()) {
			EntityGroup g = groups.next();
			if (clustersizes == null || clustersizes.contains(g.size())) {
				// Cluster IDs here are positions in the iteration order, so with a size ordering
				// the same ID selects a different cluster than in natural order.
				if (clusterids == null || clusterids.contains(groups.indexOf(g))) {
					String s = f.getCluster(g);
					ps.print(s);
				}
			}
		}
	}

	/**
	 * This implementation doesn't need leaves
	 */
	public boolean isLeavesRequested() {
		return false;
	}

	/**
	 * Return a simple identifier to the wrclus action.
	 */
	public String getShortName() {
		return "wrclus";
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Write clusters to ");
		b.append(cps.toString());
		b.append(" in format ");
		b.append(f.toString());
		b.append(" in order ");
		switch(order) {
		case 0:
			b.append("natural");
			break;
		case 1:
			b.append("asc by size");
			break;
		case 2:
			b.append("desc by size");
			break;
		}
		if (clustersizes != null) {
			b.append(" sizes: ");
			b.append(clustersizes.toString());
		}
		if (ls != null) {
			b.append(" level: ");
			b.append(ls.toString());
		}
		return b.toString();
	}

	/**
	 * Request storing the cluster representant intermediates and use the
	 * preferred level of the clustor if no level was given.
	 * @param clust
	 */
	public void setupClustor(Clustor clust) {
		// The representant intermediates are required by the cluster formatter, so storing is
		// requested before clustering runs.
		clust.setStoreClusterRepresentantIntermediate();
		if (ls == null)
			ls = clust.getPreferredLevel();
	}

	/**
	 * In the current setup we don't need to set up anything in the FormatFactory.
	 */
	public void setupFF(FormatFactory ff) {
	}
}
