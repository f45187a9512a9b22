/*
 * Limits the inherited carbon chain matching to saturated bonds.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Alkyl group: a saturated acyclic carbon chain.
 */
public class AlkylMatcher extends ChainMatcher {

    public AlkylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    /**
     * Rejecting types 2 and 3 keeps carbons with a double or triple bond to carbon out of the
     * initial atoms and out of chain expansion.
     */
    protected boolean isChainBondType(int type) {
        return type == 1 || type == 5 || type == 6;
    }
}
