package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Fused heterocycle: a ring system of more than one ring with at least one heteroatom.
 */
public class FusedHeteroMatcher extends CyclicMatcher {

    public FusedHeteroMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isAllowedAtom(int atomNum) {
        return HeteroCycleMatcher.isPossibleAtom(atomNum);
    }

    protected boolean isAllowedRing(int[] ring) {
        return isFused(ring) && countHeteroAtoms(ring) > 0;
    }
}
