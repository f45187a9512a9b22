/*
 * The widest cyclic homology group: it accepts every ring and every atom other than hydrogen.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Any cycle: any ring system, of any atoms.
 */
public class AnyCycleMatcher extends CyclicMatcher {

    public AnyCycleMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    /**
     * Any atomic number above 1 is accepted, so hydrogen (1) is the only element refused.
     */
    protected boolean isAllowedAtom(int atomNum) {
        return atomNum > 1;
    }

    /**
     * Every ring passes, with no aromaticity test as in the aryl matcher.
     */
    protected boolean isAllowedRing(int[] ring) {
        return true;
    }
}
