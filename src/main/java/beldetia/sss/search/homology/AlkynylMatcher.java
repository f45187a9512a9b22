package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Alkynyl group: an acyclic carbon chain with at least one carbon-carbon triple bond.
 */
public class AlkynylMatcher extends ChainMatcher {

    public AlkynylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isChainBondType(int type) {
        return type == 1 || type == 2 || type == 3 || type == 5 || type == 6 || type == 7;
    }

    protected int getRequiredBondType() {
        return 3;
    }
}
