package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies hydro prefixes and indicated hydrogen ("2H-", "1,2,3,4-tetrahydro", "dehydro") to the
 * aromatic form of a ring skeleton. Adding a hydrogen saturates an atom: its unsaturated ring
 * bonds become single, so the atom takes one more hydrogen and the rest of the system is
 * dearomatized around it. Removing hydrogens raises the bond between two saturated neighbours.
 */
public class Hydrogenizator {

    private Hydrogenizator() {
    }

    /**
     * Saturates the given atoms.
     */
    public static void addHydrogens(List<MolAtom> atoms, Structure structure) {
        for (MolAtom atom : atoms) {
            saturate(atom);
        }
    }

    /**
     * Adds count hydrogens without locants: each goes to the lowest numbered unsaturated atom that
     * still has room, neighbours of an already hydrogenized atom first so that the added
     * hydrogens come in adjacent pairs. Returns false if there were not enough such atoms.
     */
    public static boolean addHydrogens(Molecule mol, int count, ArrayList<MolAtom> hydrogenizedAtoms, Structure structure) {
        ArrayList<MolAtom> chosen = new ArrayList<MolAtom>();
        while (count > 0) {
            MolAtom next = null;
            if (chosen.size() % 2 == 1) {
                MolAtom last = chosen.get(chosen.size() - 1);
                for (int i = 0; i < last.getBondCount() && next == null; i++) {
                    MolAtom other = last.getBond(i).getOtherAtom(last);
                    if (canSaturate(other) && !chosen.contains(other)) {
                        next = other;
                    }
                }
            }
            for (int i = 0; i < mol.getAtomCount() && next == null; i++) {
                MolAtom a = mol.getAtom(i);
                if (canSaturate(a) && !chosen.contains(a)) {
                    next = a;
                }
            }
            if (next == null) {
                return false;
            }
            chosen.add(next);
            count--;
        }
        for (MolAtom a : chosen) {
            saturate(a);
        }
        hydrogenizedAtoms.addAll(chosen);
        return true;
    }

    /**
     * Removes one hydrogen from each given atom: two bonded atoms of the list get a double bond.
     */
    public static void remHydrogens(List<MolAtom> atoms) {
        ArrayList<MolAtom> done = new ArrayList<MolAtom>();
        for (MolAtom a : atoms) {
            if (done.contains(a)) {
                continue;
            }
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                MolAtom other = b.getOtherAtom(a);
                if (atoms.contains(other) && !done.contains(other) && b.getType() == MolBond.SINGLE) {
                    b.setType(MolBond.DOUBLE);
                    done.add(a);
                    done.add(other);
                    break;
                }
            }
        }
    }

    /**
     * Removes count hydrogens without locants, two at a time, by turning the first single bond
     * between two hydrogen-bearing atoms into a double bond.
     */
    public static boolean remHydrogens(Molecule mol, int count) {
        while (count > 0) {
            MolBond found = null;
            for (int i = 0; i < mol.getBondCount() && found == null; i++) {
                MolBond b = mol.getBond(i);
                if (b.getType() == MolBond.SINGLE && b.getAtom1().getImplicitHcount() > 0
                        && b.getAtom2().getImplicitHcount() > 0) {
                    found = b;
                }
            }
            if (found == null) {
                return false;
            }
            found.setType(MolBond.DOUBLE);
            count -= 2;
        }
        return true;
    }

    private static boolean canSaturate(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            int t = atom.getBond(i).getType();
            if (t == MolBond.AROMATIC || t == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    private static void saturate(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            int t = b.getType();
            if (t == MolBond.AROMATIC || t == MolBond.DOUBLE) {
                // an exocyclic double bond to oxygen (a ring ketone) stays
                if (t == MolBond.DOUBLE && b.getOtherAtom(atom).getAtno() == 8) {
                    continue;
                }
                b.setType(MolBond.SINGLE);
            }
        }
    }
}
