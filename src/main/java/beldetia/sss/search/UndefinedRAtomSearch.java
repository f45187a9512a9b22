package beldetia.sss.search;

import beldetia.sss.search.ratom.HeavyMatchFirstSorter;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;

/**
 * Search of a query with undefined R-atoms (R-atoms without R-group definition). The R-atoms
 * are left out of the query, the rest is searched in the target, and each hit is extended with
 * the target fragments the R-atoms stand for; hits with heavier R-atom fragments come first. A
 * query without undefined R-atoms is searched as it is. Hits are group hits in the indices of
 * the query as given.
 */
public class UndefinedRAtomSearch extends Search {

    private final QueryModifier modifier = new QueryModifier();
    private final HeavyMatchFirstSorter sorter = new HeavyMatchFirstSorter();
    private final StructureSearch searcher = new StructureSearch();
    private Molecule query = null;
    private int[] queryExclude = null;
    private Molecule target = null;
    private int[] targetExclude = null;
    private boolean queryDirty = true;
    private boolean targetDirty = true;

    public void setKeepGroupOrder(boolean keepGroupOrder) {
        modifier.setKeepGroupOrder(keepGroupOrder);
    }

    public void setQuery(Molecule query) {
        setQuery(query, null);
    }

    public void setQuery(Molecule query, int[] queryAtoms) {
        this.query = query;
        this.queryExclude = queryAtoms;
        queryDirty = true;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    public void setTarget(Molecule target, int[] targetAtoms) {
        this.target = target;
        this.targetExclude = targetAtoms;
        targetDirty = true;
    }

    public Molecule getTarget() {
        return target;
    }

    private void init() throws SearchException {
        searcher.setSearchOptions(searchOptions);
        modifier.setSearchOptions(searchOptions);
        if (queryDirty) {
            modifier.clear();
            Molecule modified = modifier.modify(query, queryExclude);
            searcher.setQuery(modified, modifier.modify(queryExclude));
            sorter.setQuery(query, queryExclude);
            queryDirty = false;
        }
        if (targetDirty) {
            modifier.setTarget(target, targetExclude);
            searcher.setTarget(target, targetExclude);
            sorter.setTarget(target);
            targetDirty = false;
        }
        searcher.clearMatch();
        if (preMatchLength > 0) {
            searcher.addMatch(modifier.modify(preMatchQueryAtoms, preMatchLength),
                              preMatchTargetAtoms, preMatchLength);
        }
        sorter.clear();
    }

    protected SearchHit findFirstHit() throws SearchException {
        init();
        return next(searcher.findFirstHit());
    }

    protected SearchHit findNextHit() throws SearchException {
        int[][] groupHit = sorter.pop();
        if (groupHit != null) {
            return new SearchHit(groupHit);
        }
        return next(searcher.findNextHit());
    }

    /**
     * Extends base hits of the reduced query until one gives a group hit.
     */
    private SearchHit next(SearchHit hit) throws SearchException {
        if (!modifier.modified()) {
            return hit;
        }
        while (hit != null) {
            sorter.setOrdering(true);
            boolean found = modifier.extendHitToGroups(sorter, hit);
            sorter.close();
            if (found) {
                int[][] groupHit = sorter.pop();
                if (groupHit != null) {
                    return new SearchHit(groupHit);
                }
            }
            hit = searcher.findNextHit();
        }
        return null;
    }

    public boolean isMatching() throws SearchException {
        return findFirstHit() != null;
    }

    public void stop() {
        searcher.stop();
    }
}
