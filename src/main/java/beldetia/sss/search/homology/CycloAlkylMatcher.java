/*
 * Matches cycloalkyl groups: ring atoms must all be carbon, as inherited, and the ring system must
 * be wholly non-aromatic.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Cycloalkyl group: an aliphatic carbocyclic ring system.
 */
public class CycloAlkylMatcher extends CyclicMatcher {

    public CycloAlkylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    protected boolean isAllowedRing(int[] ring) {
        // One atom with an aromatic bond rejects the whole ring system.
        return isAliphatic(ring);
    }
}
