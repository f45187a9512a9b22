package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Finds the matches of a reaction's reactant side (product side in reverse mode) on a
 * set of reactants. Each reaction component is searched as a substructure in the
 * reactant of the same index, and <code>find()</code> steps through every combination
 * of the component hits. In transform mode the single reactant is changed in place
 * after each hit, so it is searched again on every step (at most
 * <code>Reactor.DEF_MAX_TRANSFORM_COUNT</code> times), leaving out the atoms the
 * earlier steps created and, when overlapping hits are excluded, the atoms matched by
 * the earlier steps.
 */
class ReactionSearcher implements Serializable {

    private final Reaction reaction;

    private ReactorOptions options;

    private String searchOptionsString = null;

    private int doubleBondStereoMatchingMode = -1;

    private transient MolSearchOptions searchOptions = null;

    private transient MolSearch[] searchers = null;

    private transient Molecule[] targets = null;

    /** the hits of each component, filled on the first find() */
    private transient int[][][] hits = null;

    /** the current hit index of each component */
    private transient int[] current = null;

    private transient HitData[] hitData = null;

    private transient ArrayList<HashSet<MolAtom>> excluded = null;

    private transient int transformCount = 0;

    ReactionSearcher(Reaction reaction, ReactorOptions options) {
        this.reaction = reaction;
        this.options = options;
    }

    void setOptions(ReactorOptions options) {
        this.options = options;
        searchers = null;
        searchOptions = null;
        restart();
    }

    boolean isReverse() {
        return options.isReverse();
    }

    void setSearchOptions(String optionString) {
        searchOptionsString = optionString;
        searchers = null;
        searchOptions = null;
        restart();
    }

    void setDoubleBondStereoMatchingMode(int mode) {
        doubleBondStereoMatchingMode = mode;
        searchers = null;
        searchOptions = null;
        restart();
    }

    /**
     * Returns the search options of the component searches: substructure search with the
     * search attributes of the options, then the option string of the reaction or the
     * reactor, then the double bond stereo matching mode.
     */
    MolSearchOptions getSearchOptions() {
        if (searchOptions == null) {
            MolSearchOptions mso = new MolSearchOptions();
            mso.setSearchType(MolSearchOptions.SUBSTRUCTURE);
            SearchAttributes attributes = options.getSearchAttributes();
            if (attributes != null) {
                mso.setStereoSearch(attributes.isStereoSearch());
                mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
                mso.setSubgraphSearch(attributes.isSubgraphSearch());
                boolean exact = attributes.isExactAtomMatching();
                mso.setRadicalMatching(exact ? 1 : 0);
                mso.setChargeMatching(exact ? 1 : 0);
                mso.setIsotopeMatching(exact ? 1 : 0);
                mso.setExactQueryAtomMatching(exact);
                mso.setExactStereoMatching(attributes.isExactStereoMatching());
            }
            if (options.getSearchOptionsString() != null) {
                mso.setOptions(options.getSearchOptionsString());
            }
            if (searchOptionsString != null) {
                mso.setOptions(searchOptionsString);
            }
            if (doubleBondStereoMatchingMode != -1) {
                mso.setDoubleBondStereoMatchingMode(doubleBondStereoMatchingMode);
            }
            searchOptions = mso;
        }
        return searchOptions;
    }

    /**
     * Returns one searcher per reaction component of the searched side, with the
     * component as query.
     */
    MolSearch[] getSearchers() {
        if (searchers == null) {
            Molecule[] queries = isReverse() ? reaction.getProducts() : reaction.getReactants();
            MolSearch[] s = new MolSearch[queries.length];
            for (int i = 0; i < s.length; i++) {
                s[i] = new MolSearch();
                s[i].setLicenseEnvironment(ReactionPerformer.STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
                s[i].setSearchOptions(getSearchOptions());
                s[i].setQuery(queries[i]);
            }
            searchers = s;
        }
        return searchers;
    }

    void setTargets(Molecule[] targets) {
        this.targets = targets;
        excluded = null;
        restart();
    }

    /**
     * Forgets the hits found so far; the next find() starts again with the first
     * combination.
     */
    void restart() {
        hits = null;
        current = null;
        hitData = null;
        transformCount = 0;
    }

    /**
     * Leaves the given atom out of later searches in the target of the given index.
     */
    void exclude(int index, MolAtom atom) {
        if (excluded == null) {
            excluded = new ArrayList<HashSet<MolAtom>>();
        }
        while (excluded.size() <= index) {
            excluded.add(new HashSet<MolAtom>());
        }
        excluded.get(index).add(atom);
    }

    /**
     * Steps to the next match of the reaction on the targets.
     * @return true if there is one; its hit data are given by getHitData()
     */
    boolean find() throws SearchException {
        if (targets == null) {
            return false;
        }
        MolSearch[] s = getSearchers();
        if (s.length != targets.length) {
            return false;
        }
        if (options.isTransform()) {
            return findTransform(s);
        }
        if (hits == null) {
            hits = new int[s.length][][];
            for (int i = 0; i < s.length; i++) {
                hits[i] = search(s[i], i);
                if (hits[i] == null || hits[i].length == 0) {
                    hitData = null;
                    return false;
                }
            }
            current = new int[s.length];
        } else {
            if (current == null) {
                return false;
            }
            // odometer step, the last component changes fastest
            int i = s.length - 1;
            while (i >= 0) {
                if (++current[i] < hits[i].length) {
                    break;
                }
                current[i] = 0;
                i--;
            }
            if (i < 0) {
                current = null;
                hitData = null;
                return false;
            }
        }
        setHitData();
        return true;
    }

    /**
     * Transform mode: searches the (changed) targets again and takes the first hit.
     */
    private boolean findTransform(MolSearch[] s) throws SearchException {
        if (transformCount >= Reactor.DEF_MAX_TRANSFORM_COUNT) {
            hitData = null;
            return false;
        }
        hits = new int[s.length][][];
        current = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            s[i].setTarget(targets[i], getExcludedIndexes(i));
            int[] hit = s[i].findFirst();
            if (hit == null) {
                hitData = null;
                return false;
            }
            hits[i] = new int[][] {hit};
        }
        if (options.isExcludeOverlappingHits()) {
            for (int i = 0; i < s.length; i++) {
                for (int a : hits[i][0]) {
                    if (a >= 0 && a < targets[i].getAtomCount()) {
                        exclude(i, targets[i].getAtom(a));
                    }
                }
            }
        }
        transformCount++;
        setHitData();
        return true;
    }

    private int[][] search(MolSearch s, int index) throws SearchException {
        s.setTarget(targets[index], getExcludedIndexes(index));
        return s.findAll();
    }

    private int[] getExcludedIndexes(int index) {
        if (excluded == null || excluded.size() <= index || excluded.get(index).isEmpty()) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (MolAtom atom : excluded.get(index)) {
            int a = targets[index].indexOf(atom);
            if (a >= 0) {
                list.add(a);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        int[] res = new int[list.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = list.get(i);
        }
        return res;
    }

    private void setHitData() {
        hitData = new HitData[hits.length];
        for (int i = 0; i < hits.length; i++) {
            hitData[i] = reaction.convert(hits[i][current[i]], i, isReverse());
        }
    }

    /**
     * Returns the hit data of the current match, one per component.
     */
    HitData[] getHitData() {
        return hitData;
    }
}
