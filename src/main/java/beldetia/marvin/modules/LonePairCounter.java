package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Counts the lone electron pairs of the atoms of a molecule, and tells the ionic type of a
 * charged atom (for naming). Main group elements only; other atoms have no lone pairs.
 * <p>
 * The lone pairs of an atom: (valence electrons - charge - bond orders - implicit hydrogens
 * - radical electrons) / 2, at least 0.
 */
public class LonePairCounter extends MarvinModule implements CallbackIface {

    public LonePairCounter() {
    }

    /** The lone pair counts of the atoms of the molecule graph given. */
    public Object modfunc(Object sth) {
        return sth instanceof MoleculeGraph ? getLonePairCount((MoleculeGraph) sth) : null;
    }

    /** Command "getLonePairCount" with a molecule graph: its atoms' lone pair counts (int[]). */
    public Object callback(String command, Object arg) {
        if ("getLonePairCount".equals(command) && arg instanceof MoleculeGraph) {
            return getLonePairCount((MoleculeGraph) arg);
        }
        return null;
    }

    private static int[] getLonePairCount(MoleculeGraph mg) {
        int[] r = new int[mg.getAtomCount()];
        for (int i = 0; i < r.length; i++) r[i] = lonePairs(mg.getAtom(i));
        return r;
    }

    /** Number of valence electrons of a main group element, -1 for the others. */
    private static int valenceElectrons(int atno) {
        if (atno <= 0 || atno > 118) return -1;
        int g = PeriodicSystem.getColumn(atno);
        if (g == 1 || g == 2) return g;
        if (g >= 13 && g <= 18) return g == 18 && atno == 2 ? 2 : g - 10;
        return -1;
    }

    /** Twice the sum of bond orders (aromatic 1.5) and implicit hydrogens. */
    private static int twiceBonds(MolAtom a) {
        return a.twicesumbonds(true, false) + 2 * a.getImplicitHcount();
    }

    private static int lonePairs(MolAtom a) {
        int v = valenceElectrons(a.getAtno());
        if (v < 0) return 0;
        int free = 2 * (v - a.getCharge() - a.getRadicalCount()) - twiceBonds(a);
        return Math.max(0, free / 4);
    }

    /** The usual number of bonds of the neutral element (0 if not a main group element). */
    private static int normalValence(int atno) {
        int v = valenceElectrons(atno);
        if (v < 0) return 0;
        return v <= 4 ? v : 8 - v;
    }

    /**
     * The ionic type of a charged atom, by its bonds compared with the neutral element:
     * 2 more bonds and positive (onium, "ium"), 1 fewer bonds and positive ("ylium"),
     * 3 as many bonds and positive ("ium" and "ylium"), -1 more bonds and negative ("uide"),
     * -2 fewer bonds and negative ("ide"), 0 otherwise.
     */
    public static int getIonicType(MoleculeGraph mol, MolAtom atom) {
        int c = atom.getCharge();
        if (c == 0) return 0;
        int d = twiceBonds(atom) - 2 * normalValence(atom.getAtno());
        if (c > 0) return d > 0 ? 2 : d < 0 ? 1 : 3;
        return d > 0 ? -1 : d < 0 ? -2 : 0;
    }
}
