package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Ring segment: atoms of a ring system, of any atoms.
 */
public class RingSegmentMatcher extends CyclicMatcher {

    public RingSegmentMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isAllowedAtom(int atomNum) {
        return atomNum > 1;
    }

    protected boolean isAllowedRing(int[] ring) {
        return true;
    }
}
