package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Unknown group: any connected fragment, rings included. The first atom added becomes the
 * critical part, and the group grows from it along any bond.
 */
public class UnknownMatcher extends HomologyMatcher {

    public UnknownMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
        lazyInit = true;
        multiOptional = false;
    }

    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return true;
    }

    protected boolean isExpansionBond(int parent, int currAtom) {
        return true;
    }

    /**
     * Only atoms that can not belong to the group, or belong to another critical part, end the
     * expansion; rings do not.
     */
    protected boolean isOutWardConnection(int parent, int currAtom, int c) {
        int critInd = getCritical(currAtom);
        if (critInd == c) {
            return false;
        }
        return !isHgMappable(currAtom) || critInd > -1;
    }
}
