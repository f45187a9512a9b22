package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Aliphatic heterocyclyl group: a non-aromatic ring system with at least one heteroatom.
 */
public class HeteroCycleMatcher extends CyclicMatcher {

    /** Atomic numbers that may stand in a heterocyclic ring: B, C, N, O, Si, P, S, As, Se, Te. */
    public static final int[] possibleAtoms = {5, 6, 7, 8, 14, 15, 16, 33, 34, 52};

    public HeteroCycleMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    static boolean isPossibleAtom(int atomNum) {
        for (int i = 0; i < possibleAtoms.length; i++) {
            if (possibleAtoms[i] == atomNum) {
                return true;
            }
        }
        return false;
    }

    protected boolean isAllowedAtom(int atomNum) {
        return isPossibleAtom(atomNum);
    }

    protected boolean isAllowedRing(int[] ring) {
        return isAliphatic(ring) && countHeteroAtoms(ring) > 0;
    }
}
