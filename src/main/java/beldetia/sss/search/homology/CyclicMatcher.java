package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.util.IntVector;

/**
 * Base of the ring groups (aryl, cycloalkyl, heteroaryl, heterocyclyl, fused hetero, any cycle,
 * ring segment): each ring system of the matched molecule whose atoms may all belong to the
 * group and that has the kind of the group is a critical part; chains on it are its optional
 * atoms.
 */
abstract class CyclicMatcher extends HomologyMatcher {

    CyclicMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
        lazyInit = false;
        multiOptional = false;
    }

    /**
     * @return whether an atom of this atomic number may be in the ring system
     */
    protected boolean isAllowedAtom(int atomNum) {
        return atomNum == 6;
    }

    /**
     * @param ring the atoms of a ring system (indexes of the matched molecule)
     * @return whether the ring system is of the kind of the group
     */
    protected abstract boolean isAllowedRing(int[] ring);

    public boolean isInitialAtom(int atomNum, int atomIdx) {
        if (atomNum == 1 || atomNum == 6) {
            return true;
        }
        return isAllowedAtom(atomNum) && searcher.countRingBonds(atomIdx) > 0;
    }

    protected void findCriticals() {
        criticalParts = null;
        int n = searcher.getAtomCountMatched();
        IntVector done = new IntVector();
        for (int i = 0; i < n; i++) {
            if (!isHgMappable(i)) {
                continue;
            }
            int r = searcher.getRingIndex(i);
            if (r < 0 || done.contains(r)) {
                continue;
            }
            done.add(r);
            int[] ring = searcher.getRing(r);
            boolean ok = ring.length > 0;
            for (int k = 0; ok && k < ring.length; k++) {
                ok = isHgMappable(ring[k]) && isAllowedAtom(getAtNoOfAtom(ring[k]));
            }
            if (ok && isAllowedRing(ring)) {
                addNewCritical(ring);
            }
        }
    }

    int countHeteroAtoms(int[] ring) {
        int c = 0;
        for (int i = 0; i < ring.length; i++) {
            int atno = getAtNoOfAtom(ring[i]);
            if (atno != 6 && atno != 1) {
                c++;
            }
        }
        return c;
    }

    /**
     * @return whether every atom of the ring system has an aromatic bond
     */
    boolean isAromatic(int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            if (!hasAromaticBond(ring[i], true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether no atom of the ring system has an aromatic bond
     */
    boolean isAliphatic(int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            if (hasAromaticBond(ring[i], true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the ring system has more than one ring (an atom with three ring bonds)
     */
    boolean isFused(int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            if (searcher.countRingBonds(ring[i]) >= 3) {
                return true;
            }
        }
        return false;
    }
}
