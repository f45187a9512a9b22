package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.NodeGroups;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * This is needed for the case when we change multiple atoms.
 */
public class MultiAtomMapping {
	IntSet hpatoms = null;
	Vector hpperm = null;
	Vector indepgroups = null;
	int[] fuseAtoms, anchors, anchorDirectors;
	int[] hparr = null;

  /**
   * Marks the permutations that are geometrically equivalent to an earlier
   * unmarked permutation.
   */
  public BitSet findAutoisomorphs(myMolecule rawmol, double[][] coords) {
    // Bit i set means permutation i matches an earlier permutation j that was itself unmarked;
    // permutation 0 is never marked.
    BitSet result = new BitSet(getHPPermCount());
    Substructure3DSearch query = new Substructure3DSearch();
    query.setQuery(rawmol.getOriginalMolCopy());
    query.setTarget(rawmol.getOriginalMolCopy());
    int[] match = new int[coords.length];
    for (int i = 0; i < match.length; i++)
      match[i] = -1;
    // The high priority atoms are frozen onto themselves, so only the rest of the molecule may be
    // remapped while geometry is compared.
    for (int i = 0; i < hpatoms.getWeight(); i++)
      match[hpatoms.get(i)] = hpatoms.get(i);
    query.setFrozenMatch(match);
    // Geometry is compared here with a 0.1 tolerance, unlike the constructor's search, which
    // ignores geometry constraints.
    query.setIgnoreGeometryMatching(false, 0.1d);
    double[][] q = new double[coords.length][3];
    double[][] t = new double[coords.length][3];
    // Each permutation is compared only against earlier unmarked ones, so exactly one member of
    // every equivalent set stays unmarked: the first.
    for (int i = 1; i < getHPPermCount(); i++) {
      U.copyTo(coords, q, getHPPerm(i));
      query.setQueryCoordinates(q);
      for (int j = 0; j < i; j++) {
        if (!result.get(j)) {
          U.copyTo(coords, t, getHPPerm(j));
          query.setTargetCoordinates(t);
          if (query.findFirst()) {
            result.set(i);
            break;
          }
        }
      }
    }
    return result;
  }

	/**
	 * Gets unique permutations for the given high priority atom set. Locates
	 * independent symmetric groups of anchor atoms.
	 */
	public MultiAtomMapping(myMolecule rawmol, int[] fusedAtoms, int[] anchorAtoms, int[] anchorDirectorAtoms) {
    fuseAtoms = fusedAtoms;
    anchors = anchorAtoms;
    anchorDirectors = anchorDirectorAtoms;
    debugPrintout dp = CleanArgs.getDebug();
    if (dp != null)
      dp.incLevel("new MultiAtomMapping()");
    if (CleanArgs.doVerbose()) {
      CleanArgs.verbose("FuseAtoms: " + U.sel(fusedAtoms));
      CleanArgs.verbose("Anchors: " + U.sel(anchorAtoms));
      CleanArgs.verbose("AnchorDirectors: " + U.sel(anchorDirectorAtoms));
    }
    // hpatoms must be filled before the permutation search, because the matcher is told to give
    // these atoms priority.
    hpatoms = new IntSet(rawmol.a);
    hpatoms.add(fuseAtoms);
    if (dp != null)
      rawmol.placeApplet("final setAtoms", U.sel(hpatoms.get()));
    if (CleanArgs.doVerbose())
      CleanArgs.verbose("setAtoms: " + U.sel(hpatoms.get()));
		Substructure3DSearch matcher = new Substructure3DSearch();
		Molecule raw = rawmol.getOriginalMolCopy();
		matcher.setMolecules(raw, raw);
		matcher.setIgnoreExactMatching(false);
		matcher.setIgnoreGeometryConstraints(true);
		matcher.setHighPriorityQueryAtoms(hpatoms.get());
		hpperm = new Vector();
		// Every match of the molecule onto itself is stored, with the high priority atoms handled
		// first; if none is found, hpperm stays empty.
		if (matcher.findFirst())
			do {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Permutation: " + U.sel(matcher.getResult()));
				hpperm.add(matcher.getResult());
			} while (matcher.findNext());
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Identify marked eqgroups");

		// det eq groups based on marks
		int[][] focus = new int[hpatoms.getWeight()][1];
		for (int i = 0; i < focus.length; i++)
			focus[i][0] = hpatoms.get(i);
		NodeGroups eqgroups = new NodeGroups(
				Equivalences.getMorganLabels(rawmol, focus));
		if (dp != null)
			eqgroups.placeApplet(rawmol, "Eq groups");
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("Identify independent anchor groups", U
					.toString(focus));

		// independent groups of anchor atoms
		indepgroups = new Vector();
		// referenced anchor region
		IntSet anchorSet = new IntSet(anchorAtoms);
		for (int i = 0; i < eqgroups.getGroupCount(); i++) {
			int[] g = eqgroups.getGroup(i);
			// if the group lies fully within the anchors
			if (anchorSet.contains(g)) {
				// skip groups overlapping the high priority atoms
				if (!hpatoms.containsAny(g)) {
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Group " + i + " found: " + U.sel(g));
					if (dp != null)
						rawmol.placeApplet("Group " + i, U.sel(g));
					// add group
					indepgroups.add(g);
					if (CleanArgs.doVerbose())
						CleanArgs.verbose("Added.");
				}
			} else {
				// if group has some part of the anchor, than add this part as a group
				if (anchorSet.containsAny(g)) {
					int[] ii = U.and(g, anchorSet.get());
					indepgroups.add(ii);
					if (CleanArgs.doVerbose()) {
						CleanArgs.verbose("Parial anchor group match added: " + U.sel(ii));
					}
				}
			}
		}
		if (dp != null)
			dp.decLevel();
	}

	/**
	 * Gets the subset of the given atoms that are anchor directors. If no
	 * atoms are given as input then the atom array of length 0 is returned.
	 */
	public int[] getAnchorDirectors(int[] g) {
		if (CleanArgs.doVerbose())
			CleanArgs.verbose("getAnchorDirectors()", "g: " + U.sel(g)
					+ "<BR>anchorDirectos: " + U.sel(anchorDirectors));

		// An empty g returns a new empty array without consulting anchorDirectors.
		if (g.length == 0)
			return new int[0];
		else
			return U.and(g, anchorDirectors);
	}

	/**
	 * Gets the anchor group that appears in the given group of atoms. The
	 * reason for this is that on first cleaning the anchor must not change.
	 * I.e the atom GROUP that it is a member of must not change position in
	 * space. However until the anchor is changed, repeated changes on the
	 * same atom group may try to make the equivalent atoms end up in different
	 * locations in space. This method intelligently returns an independent
	 * group of atoms that can not change position in space when changing the
	 * atom list.
	 * @return empty array if the anchor atom is not part of the atom list.
	 */
	public int[] getOverlappingAnchorGroup(int[] g) {
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("getOverlappingAnchorGroup( " + U.sel(g) + ")");
			for (int i = 0; i < getIndepgroupCount(); i++)
				CleanArgs.verbose("IndepGroup " + i + ": " + U.sel(getIndepGroup(i)));
			CleanArgs.verbose("Anchors: " + U.sel(anchors));
		}
		int[] retAll = null;
		// check indep fragments
		int hit = -1;
		for (int i = 0; i < getIndepgroupCount(); i++) {
			int[] gi = getIndepGroup(i);
			if (U.hasCommon(g, gi)) {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("IndepGroup hit. i=" + i + " gi=" + U.sel(gi));
				// g may overlap at most one independent group. A second overlap is reported as
				// IndexOutOfBoundsException rather than choosing between them.
				if (retAll != null) {
					throw new IndexOutOfBoundsException("Multiple independent group overlap error");
				} else {
					retAll = gi;
					hit = i;
				}
			}
		}
		// check single anchors
		for (int i = 0; i < anchors.length; i++) {
			if (U.contains(g, anchors[i])) {
				if (CleanArgs.doVerbose())
					CleanArgs.verbose("Single anchor overlap hit. a[" + i + "]=" + anchors[i]);
				// A single anchor alone is allowed only when no independent group was hit; after a
				// group hit, every anchor in g must lie inside that group.
				if (hit == -1) {
					if (retAll != null) {
						throw new IndexOutOfBoundsException("Multiple single anchor overlap error");
					} else {
						retAll = new int[] {anchors[i]};
					}
				} else {
					int[] gi = getIndepGroup(hit);
					if (!U.contains(gi, anchors[i])) { // anchor is not within the hit group
						throw new IndexOutOfBoundsException("Multiple single anchor/independent group overlap error");
					}
				}
			}
		}		
		// Callers get a shared internal array when a group matched, and a new empty array when
		// nothing matched.
		return retAll == null ? new int[0] : retAll;
	}

	/**
	 * The number of independent atom groups that is subject for anchor check.
	 */
	public int getIndepgroupCount() {
		return indepgroups.size();
	}

	/**
	 * The array of atoms set references to indicate the independent group.
	 */
	public int[] getIndepGroup(int i) {
		return (int[]) indepgroups.get(i);
	}

	/**
	 * The number of relevant permutations under the fixing of multiple 
	 * focus point.
	 */
	public int getHPPermCount() {
		return hpperm.size();
	}

	/**
	 * A relevant permutation under the fixing of multiple location. Permutation
	 * means that match[i] is the index of the atom in rawmol that will be
	 * given a new position, i=0,1,2,...NATOMS.
	 */
	public int[] getHPPerm(int i) {
		return (int[]) hpperm.get(i);
	}

	/**
	 * The number of high priority atoms that will be treated at once during
	 * the search.
	 */
	public int getHPAtomCount() {
		return hpatoms.getWeight();
	}

	/**
	 * The indexes of the high priority atoms.
	 */
	public int[] getHPAtoms() {
		// The array is read from hpatoms once and then cached; hpatoms is not changed after
		// construction in this class.
		if (hparr == null)
			hparr = hpatoms.get();
		return hparr;
	}
}
