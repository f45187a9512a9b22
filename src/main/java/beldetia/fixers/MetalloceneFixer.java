package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes errors by converting all metal-cyclopentadienyl bonds into multicenter sgroups.
 */
@Fixes(StructureCheckerErrorType.METALLOCENE)
public class MetalloceneFixer extends AbstractStructureFixer {

    @Override
    @SuppressWarnings("unchecked")
    public boolean fix(StructureCheckerResult result) {

        Molecule molecule = result.getMolecule();
        // The atom list is consumed by remove calls below, so the result's list is modified.
        List<MolAtom> list = result.getAtoms();

        // the first atom is the metal, the rest are the ring atoms
        MolAtom m = list.remove(0);

        MolAtom x;
        List<MolAtom> ring;

        // Splits the remaining atoms into rings of up to five by walking bonded neighbours.
        while (list.size() > 0) {
            x = list.remove(0);
            ring = new ArrayList<MolAtom>();
            ring.add(x);

            while (list.size() > 0 && ring.size() < 5) {
                // A single leftover atom is added without a bond check.
                if (list.size() == 1) {
                    ring.add(list.remove(0));
                    break;
                } else {
                    x = getNeighbourAtom(list, x);
                    // If no remaining atom bonds to the last one, the fix stops and reports
                    // failure; sgroups built so far stay in place.
                    if (x == null) { // we shouldn't reach this part of the code
                        return false;
                    }
                    ring.add(x);
                }
            }

            // build a multicenter sgroup from the ring atoms
            MulticenterSgroup multi;
            // Closes the ring with the modulo, e.g. with five atoms index 4 bonds back to index 0;
            // a missing bond here would throw.
            for (int i = 0; i < ring.size(); i++) {
                ring.get(i).getBondTo(ring.get((i + 1) % ring.size())).setType(MolBond.AROM); // set aromatic bonds
            }
            multi = new MulticenterSgroup(molecule);
            for (MolAtom a : ring) {
                multi.add(a);
            }
            multi.addCentralAtom();

            molecule.addSgroup(multi, true);
            // Type 9 is the bond to the sgroup's central atom.
            molecule.add(new MolBond(m, multi.getCentralAtom(), 9)); // add bond between central and metal atom
        }
        for (MolBond bond : result.getBonds()) {
            molecule.removeBond(bond);
        }

        return true;
    }


    /**
     * Removes and returns the first list atom bonded to the given atom, or null when none is.
     */
    private MolAtom getNeighbourAtom(List<MolAtom> list, MolAtom atom) {
        for (int i = 0; i < list.size(); i++) {
            MolAtom tmp = list.get(i);
            if (tmp.getBondTo(atom) != null) {
                list.remove(tmp);
                return tmp;
            }
        }
        return null;
    }
}
