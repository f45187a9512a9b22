package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Heteroaryl group: an aromatic ring system with at least one heteroatom.
 */
public class HeteroArylMatcher extends CyclicMatcher {

    public HeteroArylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isAllowedAtom(int atomNum) {
        return HeteroCycleMatcher.isPossibleAtom(atomNum);
    }

    protected boolean isAllowedRing(int[] ring) {
        return isAromatic(ring) && countHeteroAtoms(ring) > 0;
    }
}
