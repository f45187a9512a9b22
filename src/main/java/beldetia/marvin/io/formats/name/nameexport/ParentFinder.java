package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Seniority of ring systems (IUPAC P-44.2), used to choose the parent among rings and to order
 * ring components. A negative result means the first ring is senior.
 */
final class ParentFinder {

    /**
     * Hetero atoms in order of seniority for rings: N, then F, Cl, Br, I, O, S, Se, Te, P, As, Sb,
     * Bi, Si, Ge, Sn, Pb, B, Al, Ga, In, Tl.
     */
    private static final int[] HETERO_ORDER = {7, 9, 17, 35, 53, 8, 16, 34, 52, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13,
        31, 49, 81};

    private ParentFinder() {
    }

    static int compareCyclic(Part p1, Part p2) {
        int cmp = compareCyclic1(p1.originalMolecule, p2.originalMolecule, true);
        if (cmp != 0) {
            return cmp;
        }
        return -compareCyclic2(p1.originalMolecule, p2.originalMolecule);
    }

    /**
     * First criteria: a nitrogenous ring is senior; then (with hetero set) the ring with the
     * senior hetero atom; then the ring with more rings.
     */
    static int compareCyclic1(Molecule m1, Molecule m2, boolean hetero) {
        boolean n1 = count(m1, 7) > 0;
        boolean n2 = count(m2, 7) > 0;
        if (n1 != n2) {
            return n1 ? -1 : 1;
        }
        if (hetero) {
            int r1 = bestHeteroRank(m1);
            int r2 = bestHeteroRank(m2);
            if (r1 != r2) {
                return r1 < r2 ? -1 : 1;
            }
        }
        int rings1 = ringCount(m1);
        int rings2 = ringCount(m2);
        if (rings1 != rings2) {
            return rings1 > rings2 ? -1 : 1;
        }
        return 0;
    }

    /**
     * Later criteria, positive when the first ring is the bigger: more ring atoms, then more
     * hetero atoms, then a greater variety of hetero atoms.
     */
    static int compareCyclic2(Molecule m1, Molecule m2) {
        int a1 = m1.getAtomCount();
        int a2 = m2.getAtomCount();
        if (a1 != a2) {
            return a1 > a2 ? 1 : -1;
        }
        int h1 = heteroCount(m1);
        int h2 = heteroCount(m2);
        if (h1 != h2) {
            return h1 > h2 ? 1 : -1;
        }
        int v1 = heteroVariety(m1);
        int v2 = heteroVariety(m2);
        if (v1 != v2) {
            return v1 > v2 ? 1 : -1;
        }
        return 0;
    }

    private static int count(Molecule m, int atno) {
        int n = 0;
        for (int i = m.getAtomCount(); --i >= 0;) {
            if (m.getAtom(i).getAtno() == atno) {
                n++;
            }
        }
        return n;
    }

    private static boolean isHetero(MolAtom a) {
        int atno = a.getAtno();
        return atno != 6 && atno != 1 && atno < 110;
    }

    private static int heteroCount(Molecule m) {
        int n = 0;
        for (int i = m.getAtomCount(); --i >= 0;) {
            if (isHetero(m.getAtom(i))) {
                n++;
            }
        }
        return n;
    }

    private static int heteroVariety(Molecule m) {
        int n = 0;
        for (int atno : HETERO_ORDER) {
            if (count(m, atno) > 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Position of the senior hetero atom in HETERO_ORDER; one past the end for a carbocycle.
     */
    private static int bestHeteroRank(Molecule m) {
        for (int r = 0; r < HETERO_ORDER.length; r++) {
            if (count(m, HETERO_ORDER[r]) > 0) {
                return r;
            }
        }
        return HETERO_ORDER.length;
    }

    /**
     * Number of rings: bonds - atoms + connected pieces.
     */
    static int ringCount(Molecule m) {
        return m.getBondCount() - m.getAtomCount() + m.getFragCount();
    }
}
