/*
 * Recomputes 2D coordinates only around a reported problem. The reported atoms and both ends of
 * every reported bond may move, and the index of every other atom is passed to partialClean so
 * that those atoms stay fixed.
 */
package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls {@link beldetia.struc.Molecule#partialClean} on the detected fragment. The other atoms are fixed so the other parts of the molecule doesn't change.
 */
public class PartialCleanFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();

        // The list returned by getAtoms is extended in place with bond endpoints, and atoms
        // already present are skipped.
        List<MolAtom> atomList = result.getAtoms();
        for (MolBond bond : result.getBonds()) {
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            if (!atomList.contains(a1)) {
                atomList.add(a1);
            }
            if (!atomList.contains(a2)) {
                atomList.add(a2);
            }
        }

        List<Integer> indexList = new ArrayList<Integer>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            // Collects the indices of atoms outside the fragment in ascending order; for example,
            // with five atoms of which atoms 1 and 2 are reported, the array is [0, 3, 4].
            if (!atomList.contains(molecule.getAtom(i)) && !indexList.contains(i)) {
                indexList.add(i);
            }
        }
        int[] array = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            array[i] = indexList.get(i);
        }
        // Cleans in 2 dimensions whatever the molecule's current dimension, and returns
        // partialClean's result.
        return molecule.partialClean(2, array, null);
    }
}
