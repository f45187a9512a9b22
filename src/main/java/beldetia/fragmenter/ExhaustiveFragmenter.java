package beldetia.fragmenter;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to perform all possible fragmentations.
 * <p>The fragmentation can be configured by an XML configuration passed to the constructor(s).
 */
public class ExhaustiveFragmenter extends Fragmenter
{
    /**
     * Thrown only to unwind the recursion in findCuts once the set count limit is reached.
     */
    static class FragmentSetLimitException extends Exception {
        public FragmentSetLimitException() {
            super();
        }

        public FragmentSetLimitException(String m) {
            super(m);
        }
    }

    /**
     * Integer.MAX_VALUE means no practical limit on the number of stored sets.
     */
    private int maxsetcount = Integer.MAX_VALUE;
    private boolean extensive = false;
    /**
     * Each entry is one search hit (an atom index array); cutlist entries refer to it by position.
     */
    private ArrayList hitlist = new ArrayList();
    /**
     * Each entry is {search index, cut index within that search, hit index}, one per cut of every
     * hit.
     */
    private ArrayList cutlist = new ArrayList();
    /**
     * Stored cut sets, each a sorted array of cutlist indices.
     */
    private ArrayList cutsets = new ArrayList();
    /**
     * Working stack of cutlist indices for the set being built; its length caps the cuts per set.
     */
    private int[] cutset = null;
    private String fragmentset = null;

    /**
     * Constructs a new ExhaustiveFragmenter class based on a configuration file.
     *
     * @param fragconfig XML file containing details of fragmentation
     * @see #ExhaustiveFragmenter(InputStream)
     *
     * @throws SearchException if problems occur initiating
     */
    public ExhaustiveFragmenter(File fragconfig) throws SearchException {
        try {
            FragmenterConfig fc = new FragmenterConfig(fragconfig);
            init(fc);
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs a new ExhaustiveFragmenter class based on an XML configuration string.
     *
     * @param xmlstr XML description of fragmentation
     * @see #ExhaustiveFragmenter(InputStream)
     *
     * @throws SearchException if problems occur initiating
     */
    public ExhaustiveFragmenter(String xmlstr) throws SearchException {
        try {
            FragmenterConfig fc = new FragmenterConfig(xmlstr);
            init(fc);
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs a new ExhaustiveFragmenter class based on a configuration stream.
     *
     * @param fis InputStream containing the XML file detailign fragmentation
     *
     * @throws SearchException if problems occur initiating
     */
    public ExhaustiveFragmenter(InputStream fis) throws SearchException
    {
        try {
            FragmenterConfig fc = new FragmenterConfig(fis);
            init(fc);
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs a new ExhaustiveFragmenter class using the supplied arrays of reactions
     * and the supplied standardizer.
     * No tags are configured. Most setting are default ones.
     *
     * @param reactions array of reactions containing matching patterns
     * @param stdizer standardizer containing pre-trreatment rules
     *
     * @throws SearchException
     */
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer stdizer) throws SearchException {
        this(reactions, stdizer, null);
    }

    private void init(FragmenterConfig fc) throws IOException, SearchException {
        // Order matters: the reactions and reviser are set up first, then the limits and tags that
        // apply to them.
        init(fc.getReactions(), fc.getStandardizer(), fc.getReviser());
        setParams(fc.getMaxFragmentCount(), fc.getMaxSetCount(), fc.isExtensive());
        setFragmentSetsTag(fc.getFragmentSetsTag());
        setCountTag(fc.getCountTag());
        collect(fc.getUidTag(), fc.getCutIdsTag(), fc.getCutCountsTag(), 
                fc.getCutSumTag(), fc.getReactionIDs());
    }

    /**
     * Constructs a new ExhaustiveFragmenter class using the supplied arrays of reactions
     * and CutBondReviser.
     *
     * @param reactions array of reactions containing matching patterns
     * @param stdizer standardizer containing pre-trreatment rules
     * @param cutbondreviser customizable class to control reactant pattern
     *      occurrences
     *
     * @throws SearchException
     */
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer stdizer, CutBondReviser cutbondreviser)
            throws SearchException {
        super(reactions, stdizer, cutbondreviser);
    }

    private void setParams(int maxfragcount, int maxsetcount, boolean extensive) {
        setMaxFragmentCount(maxfragcount);
        setMaxSetCount(maxsetcount);
        setExtensive(extensive);
    }

    /**
     * Maximum number of fragment sets to enumerate. Enumeration stops once
     * this many fragment sets have been stored.
     */
    public void setMaxSetCount(int maxsetcount) {
        this.maxsetcount = maxsetcount;
    }

    /**
     * Nested fragment sets (i.e. small fragment sets which are included in bigger sets) will
     * be eliminated unless this method is called with <code>true</code> parameter.
     */
    public void setExtensive(boolean extensive) {
        this.extensive = extensive;
    }

    /**
     * Finds all matches of CutBondSearch objects on the molecule to be fragmented
     * and enumerates the sets of cut bonds.
     * @throws SearchException in case of problems with pattern matching
     * @see #setExtensive(boolean)
     * @see #setMaxSetCount(int)
     */
    @Override
    protected void find() throws SearchException {
        int[][] hits = (int[][])null;

        // Every cut of every hit becomes one candidate; for example, 2 hits of a search with 3
        // cuts add 6 entries.
        for (int i = 0; i < cbs.length; i++) {
            CutBondSearch r = cbs[i];
            hits = r.searcher.findAll();
            if (hits != null) {
                for(int j = 0; j < hits.length; j++) {
                    for(int k = 0; k < r.cuts.length; k++)
                        cutlist.add(new int[]{i, k, hitlist.size()});
                    hitlist.add(hits[j]);
                }
            }
        }
        // at most maxfragmentcount - 1 cuts per set
        int n = cutlist.size();
        // n cuts give at most n + 1 fragments, so with maxfragmentcount 4 and 10 candidates the
        // set size is capped at 3.
        if (maxfragmentcount < n + 1)
            n = maxfragmentcount - 1;
        cutset = new int[n];

        try {
            findCuts(0);
        } catch (FragmentSetLimitException e) {
            // set count limit reached, keep the sets found so far
        }
    }

    /**
     * Recursively extends the current cut set from position <code>t</code>
     * and stores the resulting cut sets.
     */
    private int findCuts(int t) throws FragmentSetLimitException {
        // Checked on every call, so enumeration can stop in the middle of the recursion and keep
        // the sets stored so far.
        if (cutsets.size() >= maxsetcount)
            throw new FragmentSetLimitException();
        if (t == cutset.length) {
            if (!sameCutSet(t))
                storeCutSet(t);
            return t;
        }
        // s is computed but not used; the loop below tries every unused candidate, so each set is
        // reached in many orders and duplicates are filtered by sameCutSet.
        int s = (t == 0) ? 0 : cutset[t - 1] + 1;
        int size = cutlist.size();
        boolean extended = false;
        for (int i = 0; i < size; i++) {
            int j = 0;
            // Skips candidates already in the current partial set.
            for (; j < t && cutset[j] != i; j++);
            if (j >= t) {
                int[] cutinfo = (int[])cutlist.get(i);
                int cbsind = cutinfo[0];
                int cutind = cutinfo[1];
                int hitind = cutinfo[2];
                // A hit may be used only if none of its pattern bonds has already been cut by a
                // different hit.
                if (activeHit(hitind, cbsind)) {
                    CutBondSearch r = cbs[cbsind];
                    int[] hit = (int[])hitlist.get(hitind);
                    int atom1 = hit[r.cuts[cutind][0]];
                    int atom2 = hit[r.cuts[cutind][1]];
                    // A negative index means the cut atom is unmapped in this hit.
                    if (atom1 >= 0 && atom2 >= 0 &&  reviser.revise(atom1, atom2)) {
                        // set and setCutBond are paired with clear and clearCutBond after the
                        // recursion, so reviser state matches the cut bonds on return.
                        reviser.set(atom1, atom2);
                        setCutBond(atom1, atom2, hitind);
                        cutset[t] = i;
                        findCuts(t + 1);
                        reviser.clear(atom1, atom2);
                        clearCutBond(atom1, atom2);
                        extended = true;
                    }
                }
            }
        }
        // In extensive mode every distinct partial set is kept; otherwise only sets that could not
        // be extended and are not contained in a stored set are kept.
        if (extensive) {
            if (!sameCutSet(t))
                storeCutSet(t);
        } else {
            if (!extended && !subCutSet(t))
                storeCutSet(t);
        }

        return t;
    }

    private void storeCutSet(int n) {
        int[] currcutset = new int[n];
        System.arraycopy(cutset, 0, currcutset, 0, n);
        // Sorting puts the set in canonical form, which the subset tests below rely on.
        Arrays.sort(currcutset);
        // removing stored sets nested in the new one unless extensive
        if (!extensive) {
            // Iterates backwards so that remove(i) does not shift entries still to be checked.
            for (int i = cutsets.size() - 1; i >= 0; i--) {
                int[] c = (int[])cutsets.get(i);
                if (c.length <= n) {
                    // This is a merge over two sorted arrays that stops once the new set passes
                    // c[k]; it finds c to be a subset when all of c's elements are matched.
                    for (int j = 0, k = 0; j < n && currcutset[j] <= c[k]; j++) {
                        if (currcutset[j] == c[k]) {
                            k++;
                            if (k == c.length) {
                                // the c cut set is a subset from cutset
                                cutsets.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        cutsets.add(currcutset);
    }

    private boolean sameCutSet(int n) {
        for (int i = cutsets.size() - 1; i >= 0; i--) {
            int[] c = (int[])cutsets.get(i);
            if (c.length == n && subCutSet(n, c))
                return true;
        }
        return false;
    }

    /**
     * Tells whether the current partial set of length n is contained in any stored set.
     */
    private boolean subCutSet(int n) {
        for (int i = cutsets.size() - 1; i >= 0; i--) {
            int[] c = (int[])cutsets.get(i);
            if (subCutSet(n, c))
                return true;
        }
        return false;
    }

    /**
     * Because c is sorted, the scan for each x stops at the first element that is not smaller than
     * x.
     */
    private boolean subCutSet(int n, int[] c) {
        for (int j = 0; j < n; j++) {
            int x = cutset[j];
            int k = 0;
            for (; k < c.length && c[k] < x; k++);
            if (k == c.length || c[k] > x)
                return false;
        }
        return true;
    }

    private boolean activeHit(int hitind, int cbsind) {
        int[] hit = (int[])hitlist.get(hitind);
        CutBondSearch r = cbs[cbsind];
        for (int i = 0; i < r.bonds.length; i++) {
            int cuthitind =
                getCutBond(hit[r.bonds[i][0]], hit[r.bonds[i][1]]);
            // -1 means the bond is not cut; a bond cut by this same hit does not block it.
            if (cuthitind != -1 && cuthitind != hitind)
                return false;
        }
        return true;
    }

    /**
     * Creates fragments for each stored cut set and places them in
     * the <code>coll</code> list.
     * @param coll <code>List</code> to which fragments resulting from fragmentation
     *      will be added.
     * @see #setTags(Molecule)
     */
    @Override
    public void create(List coll) {
        int  size = cutsets.size();
        for (int i = 0; i < size; i++) {
            // Each stored set is applied to the molecule from scratch before its fragments are
            // created.
            clearCutBonds();
            int[] cutset = (int[])cutsets.get(i);
            for (int j = 0; j < cutset.length; j++) {
                int[] cutinfo = (int[])cutlist.get(cutset[j]);
                int cbsind = cutinfo[0];
                CutBondSearch r = cbs[cbsind];
                int cutind = cutinfo[1];
                int[] hit= (int[])hitlist.get(cutinfo[2]);
                setCutBond(hit[r.cuts[cutind][0]], hit[r.cuts[cutind][1]],
                           cbsind, r.maps[cutind][0], r.maps[cutind][1]);
            }
            if (fragmentsetsTag != null)
                fragmentset = String.valueOf(i  + 1);
            super.create(coll);
        }

        // Clears the state so the next molecule's find starts empty; calling create twice yields
        // nothing the second time.
        hitlist.clear();
        cutlist.clear();
        cutsets.clear();
    }

    @Override
    protected void setTags(Molecule frag) {
        super.setTags(frag);
        if (fragmentsetsTag != null) {
            String sets = frag.getProperty(fragmentsetsTag);
            // A fragment produced by several sets accumulates their numbers as a comma-separated
            // list, for example "1,3".
            if (sets == null)
                frag.setProperty(fragmentsetsTag, fragmentset);
            else
                frag.setProperty(fragmentsetsTag, sets + "," + fragmentset);
        }
    }
}
