package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Tells how saturated a ring skeleton is. A skeleton is saturated (code 1) without multiple
 * bonds, unsaturated (code 2) when it is named from its mancude form (the most non-cumulative
 * double bonds, at most one atom of an odd system left out), its saturated atoms expressed by
 * hydro prefixes and indicated hydrogen, and of code 3 when no mancude form has its multiple
 * bonds (a triple bond, cumulated double bonds).
 */
final class SaturationAnalyser {

    static final int SATURATED = 1;
    static final int MANCUDE = 2;
    static final int NO_MANCUDE_FORM = 3;

    private SaturationAnalyser() {
    }

    static int saturation(Molecule m) {
        if (isSaturated(m)) {
            return SATURATED;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            int doubleBonds = 0;
            for (int j = 0; j < m.getAtom(i).getBondCount(); j++) {
                int t = m.getAtom(i).getBond(j).getType();
                if (t == 3 || t == 2 && ++doubleBonds > 1) {
                    return NO_MANCUDE_FORM;
                }
            }
        }
        return MANCUDE;
    }

    /**
     * Whether the skeleton has the most non-cumulative double bonds: at most one atom of an odd
     * conjugated system without a multiple bond.
     */
    static boolean isMancude(Molecule m) {
        int n = m.getAtomCount();
        int saturated = saturatedAtoms(m).size();
        int able = 0;
        for (int i = 0; i < n; i++) {
            // the atoms of the conjugated system: those with a multiple bond (a pyridine-type N)
            // and those without one that could have one
            if (canBeUnsaturated(m.getAtom(i)) || hasMultipleBond(m.getAtom(i))) {
                able++;
            }
        }
        return !isSaturated(m) && saturated <= able % 2;
    }

    /**
     * No double, triple or aromatic bond.
     */
    static boolean isSaturated(Molecule m) {
        for (int i = m.getBondCount(); --i >= 0;) {
            int t = m.getBond(i).getType();
            if (t == 2 || t == 3 || t == MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Atoms without a multiple bond that could have one (carbon, or an atom bearing hydrogen that
     * is not a chalcogen).
     */
    static IntVector saturatedAtoms(Molecule m) {
        IntVector result = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (!canBeUnsaturated(a)) {
                continue;
            }
            if (!hasMultipleBond(a)) {
                result.add(i);
            }
        }
        return result;
    }

    private static boolean hasMultipleBond(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            int t = a.getBond(j).getType();
            if (t == 2 || t == 3 || t == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static boolean canBeUnsaturated(MolAtom a) {
        int atno = a.getAtno();
        if (atno == 8 || atno == 16 || atno == 34 || atno == 52) {
            return false;
        }
        return atno == 6 || atno == 14 || a.getImplicitHcount() > 0;
    }

    /**
     * Registers the saturated atoms of the part with the modifiers, so that they are named by hydro
     * prefixes or indicated hydrogen; nothing for a fully saturated part that has a saturated name
     * (oxolane, morpholine).
     */
    static void analyse(SimplePart part, Modifiers modifiers) {
        Molecule m = part.originalMolecule;
        if (isSaturated(m) && (part instanceof Monocycle
                || part instanceof RingSystem.Retained && !((RingSystem.Retained) part).perhydro)) {
            return;
        }
        IntVector sat = saturatedAtoms(m);
        if (sat.size() > 0) {
            modifiers.addSaturatedAtoms(sat.toArray());
        }
    }

    /**
     * Same for a component of a larger system: the atoms are given as atom indexes of the whole
     * system (through atomIndexMap); the spiro atoms (local indexes) are left out, since they are
     * saturated by construction.
     */
    static void analyse(SimplePart part, int[] atomIndexMap, IntVector localSpiroAtoms, Modifiers modifiers) {
        Molecule m = part.originalMolecule;
        if (isSaturated(m)) {
            return;
        }
        IntVector sat = saturatedAtoms(m);
        IntVector global = new IntVector();
        for (int i = 0; i < sat.size(); i++) {
            int local = sat.get(i);
            if (localSpiroAtoms != null && localSpiroAtoms.indexOf(local) != -1) {
                continue;
            }
            global.add(atomIndexMap[local]);
        }
        if (global.size() > 0) {
            modifiers.addSaturatedAtoms(global.toArray());
        }
    }
}
