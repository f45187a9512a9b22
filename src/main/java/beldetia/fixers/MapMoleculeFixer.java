/*
 * Gives every atom in the molecule an atom map equal to its index plus one, so the maps run from 1
 * to the atom count and replace any existing ones.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Adds Atom mapping to molecule.
 */
@Fixes(StructureCheckerErrorType.MISSING_ATOM_MAP)
public class MapMoleculeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            molecule.getAtom(i).setAtomMap(i + 1);
        }
        return true;
    }
}
