/*
 * A cyclic homology matcher that admits a ring only when the inherited aromaticity test passes it.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Aryl group: an aromatic carbocyclic ring system.
 */
public class ArylMatcher extends CyclicMatcher {

    public ArylMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    /**
     * Only the ring test is overridden here; atom acceptance stays inherited.
     */
    protected boolean isAllowedRing(int[] ring) {
        return isAromatic(ring);
    }
}
