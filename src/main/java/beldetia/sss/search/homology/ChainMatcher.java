package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Base of the acyclic carbon chain groups (alkyl, alkenyl, alkynyl, carbon tree): carbon atoms
 * out of rings (with their hydrogens) joined by the chain bond types of the group. The first
 * atom added becomes the critical part, and the chain grows from it along chain bonds.
 */
abstract class ChainMatcher extends HomologyMatcher {

    ChainMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
        lazyInit = true;
        latterBranchingCheck = true;
        multiOptional = false;
    }

    /**
     * @return whether a bond of this type (between two carbons) may be in the chain
     */
    protected abstract boolean isChainBondType(int type);

    /**
     * @return the bond type the chain must have at least once, 0 if none
     */
    protected int getRequiredBondType() {
        return 0;
    }

    /**
     * Hydrogens, and carbons out of rings whose bonds to carbons are chain bonds and whose other
     * bonds are single.
     */
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        if (atomNum == 1) {
            return true;
        }
        if (atomNum != 6) {
            return false;
        }
        if (searcher.countRingBonds(atomIdx) > 0) {
            return false;
        }
        int n = searcher.getBondCount(atomIdx, true);
        for (int i = 0; i < n; i++) {
            int type = searcher.getBondType(atomIdx, i, true);
            int neighbour = searcher.getNeighAtomMatched(atomIdx, i);
            if (searcher.getAtomTypeMatched(neighbour, true) == 6) {
                if (!isChainBondType(type)) {
                    return false;
                }
            } else if (type != 1 && type != 5 && type != 6) {
                return false;
            }
        }
        return true;
    }

    protected boolean isExpansionBond(int parent, int currAtom) {
        parent = parent < 0 ? -parent - 1 : parent;
        return isChainBondType(getBondType(parent, currAtom));
    }

    /**
     * Besides the properties of the group, the chain must have its required bond type.
     */
    public boolean finalCheck() {
        if (!super.finalCheck()) {
            return false;
        }
        int required = getRequiredBondType();
        if (required == 0 || criticalParts == null) {
            return true;
        }
        for (int i = 0; i < criticalParts.length; i++) {
            if (criticalParts[i].length > 0 && isHgMappable(criticalParts[i][0])) {
                return getQuantityOfBonds(i, required) > 0;
            }
        }
        return true;
    }
}
