/*
 * Builds a Markush structure by decomposing each target molecule against a query that has
 * undefined R-atoms. RGroupDecomposition is set up once in the constructor and carries the query,
 * options and standardizer. Call setQuery and setTargets first, then generate. generate makes
 * every ligand found into a member of the R-group on the matching query atom, drops duplicate
 * members, and records targets that fail to decompose. setQuery and setTargets clear that record.
 */
package beldetia.sss.search;

import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

/**
 * Builds a Markush structure from a query with undefined R-atoms and a set
 * of target molecules decomposed by that query.
 */
public class MarkushGenerator {

    private RGroupDecomposition rgdecomp = null;
    private Molecule[] targets = null;
    /**
     * Holds a flag per target index from the last generate call. It is null until generate runs
     * and again after any new query or targets.
     */
    private boolean[] skipped = null;
    private DuplicateCheck duplicateChecker = null;

    public final static String NO_UNDEF_RGROUP = "The query should contain at least one undefined R-atom.";

    public MarkushGenerator() {
        rgdecomp = new RGroupDecomposition();
        rgdecomp.getSearchOptions().setSearchType(4);
        rgdecomp.setAttachmentType(1);
    }

    public void setSearchOptions(SearchOptions options) {
        rgdecomp.setSearchOptions(options);
    }

    public MolSearchOptions getSearchOptions() {
        return rgdecomp.getSearchOptions();
    }
    public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
        rgdecomp.setStandardizer(st, bq, bt);
    }

    public void setQuery(final Molecule query) throws SearchException {
        if (!SearchUtil.hasUndefinedRAtom(query)) {
            throw new SearchException(NO_UNDEF_RGROUP);
        }
        rgdecomp.setQuery(query);
        skipped = null;
    }

    public Molecule getQuery() {
        return rgdecomp.getQuery();
    }

    public void setTargets(final Molecule[] targets) {
        this.targets = targets;
        skipped = null;
    }

    public Molecule[] getTargets() {
        if (targets == null) {
            return null;
        }
        // Copies only the array, so the Molecule objects are still shared with this generator.
        Molecule[] res = new Molecule[targets.length];
        System.arraycopy(targets, 0, res, 0, targets.length);
        return res;
    }

    /**
     * Generate Markush Tree
     * The indicies of target molecules without decomposition can be get by calling
     * {@link #getSkippedTargetIndexes()}.
     *
     * @return RgMolecule tree root is the query
     * @throws SearchException
     */
    public RgMolecule generate() throws SearchException {
        // Targets must be set before this call. The skip flags are reallocated on every run, so
        // results from an earlier run never leak in.
        skipped = new boolean[targets.length];
        final RgMolecule rgmol = new RgMolecule();
        final Molecule query = rgdecomp.getRGroupedQuery();
        for (int t = 0; t < targets.length; ++t) {
            rgdecomp.setTarget(targets[t]);
            Decomposition decomp = rgdecomp.findDecomposition();
            if (decomp == null) {
                skipped[t] = true;
            } else {
                Molecule[] rligands = decomp.getLigands();
                // Ligand index i lines up with query atom index i. A null entry means the
                // decomposition found no ligand for that atom.
                for (int i = 0; i < rligands.length; ++i) {
                    if (rligands[i] != null) {
                        // 134 is the atomic number of an R-atom
                        assert query.getAtom(i).getAtno() == 134;
                        final int rid = query.getAtom(i).getRgroup();
                        assert rid > 0;
                        addRgroupMember(rgmol, rid, rligands[i]);                        
                    }
                }
            }
        }
        // The root is set only after all R-group members have been added.
        rgmol.setRoot(query);
        CleanUtil.arrangeComponents(rgmol);
        return rgmol;
    }

    private boolean addRgroupMember(final RgMolecule rgmol, final int rid, final Molecule member) throws SearchException {
        // The checker is created lazily and then kept for later generate calls on this instance.
        if (duplicateChecker == null) {
            duplicateChecker = new DuplicateCheck();
        }
        if (duplicateChecker.containsRgroupMember(rgmol, rid, member)) {
            return false;
        }
        rgmol.addRgroup(rid, member);
        return true;
    }

    /**
     * Returns the indexes of the targets that can't decomposed by
     * the query.
     *
     * @return the sorted target indexes
     */
    public int[] getSkippedTargetIndexes() {
        // Returns null when generate has not run since the last setQuery or setTargets. Otherwise
        // flags {false, true, false, true} yield {1, 3}.
        if (skipped == null) {
            return null;
        }
        IntVector v = new IntVector();
        for (int i = 0; i < skipped.length; i++) {
            if (skipped[i]) {
                v.add(i);
            }
        }
        return v.toArray();
    }
}
