package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Valence check of atoms: computes the implicit hydrogen count from the bonds, the charge and
 * the radical of the atom, and marks the atom if its bonds exceed every allowed valence.
 * <p>
 * The allowed valences of an element come from its oxidation states: the absolute value of the
 * negative state (the normal valence, like 4 for C, 3 for N, 2 for O) and the positive states
 * above it (like 4 and 6 for S). A charge changes the valence as for the isoelectronic neutral
 * atom (N+ like C, O- like F, C+ and C- valence 3). Metals, query and special atoms get no
 * implicit hydrogens; a valence property set on the atom overrides the rules.
 */
public final class ValenceCheck {

    private ValenceCheck() {
    }

    /**
     * Checks an atom: sets its implicit hydrogen count and its valence error flag, and marks it
     * as checked.
     */
    public static void check(MolAtom a) {
        int atno = a.getAtno();
        int bondsum = (a.twicesumbonds(true, false) + 1) / 2;
        int h;
        boolean error = false;
        int valenceProp = a.getValenceProp();
        if (valenceProp >= 0) {
            h = valenceProp - bondsum;
            if (h < 0) {
                h = 0;
                error = true;
            }
        } else if (atno <= 0 || atno >= MolAtom.LIST || a.isQuery()) {
            h = a.getNonQueryImplicitHcount();
            if (atno <= 0 || atno >= MolAtom.LIST) {
                h = 0;
            }
        } else if (PeriodicSystem.isMetal(atno) || PeriodicSystem.isNobleGas(atno)) {
            // metals and noble gases: no implicit hydrogens
            h = 0;
            int max = maxValence(atno, a.getCharge());
            // a charge beyond every oxidation state of the element is an error too ([Na++])
            error = max > 0 && (bondsum > max + Math.abs(a.getCharge()) || Math.abs(a.getCharge()) > max);
        } else {
            h = -1;
            int rad = radicalElectrons(a);
            int[] valences = valences(atno, a.getCharge());
            for (int i = 0; i < valences.length; ++i) {
                int free = valences[i] - rad - bondsum;
                if (free >= 0) {
                    h = free;
                    break;
                }
            }
            if (h < 0) {
                h = 0;
                error = true;
            }
        }
        a.setImplicitHcount(h);
        a.setValenceError(error);
        a.setFlags(MolAtom.VALENCE_CHECKED, MolAtom.VALENCE_CHECKED);
    }

    /**
     * Returns the number of unpaired electrons of the atom's radical state.
     */
    private static int radicalElectrons(MolAtom a) {
        switch (a.getRadical()) {
        case MolAtom.RAD1:
            return 1;
        case MolAtom.RAD2:
        case MolAtom.RAD2_SINGLET:
        case MolAtom.RAD2_TRIPLET:
            return 2;
        case MolAtom.RAD3:
        case MolAtom.RAD3_DOUBLET:
        case MolAtom.RAD3_QUARTET:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Returns the allowed valences of an element with a charge, in ascending order.
     */
    static int[] valences(int atno, int charge) {
        int col = PeriodicSystem.getColumn(atno);
        int electrons;
        if (atno == 1) {
            return new int[] {charge == 0 ? 1 : 0};
        } else if (col >= 13 && col <= 17) {
            electrons = col - 10;
        } else if (col == 1 || col == 2) {
            electrons = col;
        } else {
            electrons = -1;
        }
        if (electrons < 0) {
            int m = maxValence(atno, charge);
            return m > 0 ? new int[] {m} : new int[] {0};
        }
        int e = electrons - charge;
        if (e < 0) {
            return new int[] {0};
        }
        if (e > 8) {
            return new int[] {0};
        }
        int normal = e <= 4 ? e : 8 - e;
        if (atno == 1 || atno == 2) {
            return new int[] {normal};
        }
        // higher valences of the heavier elements: the positive oxidation states above the
        // normal one, shifted by the charge (S: 2, 4, 6; P: 3, 5; Cl: 1, 3, 5, 7)
        int[] tmp = new int[8];
        int n = 0;
        tmp[n++] = normal;
        if (PeriodicSystem.getRow(atno) >= 3) {
            int k = MolAtom.numoxstatesOf(atno);
            for (int i = 0; i < k; ++i) {
                int v = MolAtom.oxstateOf(atno, i);
                if (v > 0) {
                    int shifted = electrons <= 4 ? v - charge : v + charge;
                    if (shifted > normal && shifted <= 8 && insert(tmp, n, shifted)) {
                        ++n;
                    }
                }
            }
        }
        int[] r = new int[n];
        System.arraycopy(tmp, 0, r, 0, n);
        return r;
    }

    /**
     * Inserts a value into the sorted first n elements unless it is there already.
     */
    private static boolean insert(int[] a, int n, int v) {
        for (int i = 0; i < n; ++i) {
            if (a[i] == v) {
                return false;
            }
        }
        int i = n - 1;
        while (i >= 0 && a[i] > v) {
            a[i + 1] = a[i];
            --i;
        }
        a[i + 1] = v;
        return true;
    }

    private static int maxValence(int atno, int charge) {
        if (atno >= 128) {
            return 0;
        }
        return MolAtom.maxAbsOxStateOf(atno);
    }
}
