package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Carbon tree: any acyclic carbon chain, saturated or not.
 */
public class CarbonTreeMatcher extends ChainMatcher {

    public CarbonTreeMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isChainBondType(int type) {
        return type == 1 || type == 2 || type == 3 || type == 5 || type == 6 || type == 7;
    }
}
