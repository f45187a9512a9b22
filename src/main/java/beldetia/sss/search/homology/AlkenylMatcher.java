package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Alkenyl group: an acyclic carbon chain with at least one carbon-carbon double bond and no
 * triple bond.
 */
public class AlkenylMatcher extends ChainMatcher {

    public AlkenylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isChainBondType(int type) {
        return type == 1 || type == 2 || type == 5 || type == 6 || type == 7;
    }

    protected int getRequiredBondType() {
        return 2;
    }
}
