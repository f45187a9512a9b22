/*
 * Deletes each reported atom from the molecule. An atom with atomic number 137 first has every
 * multicenter S-group ungrouped whose central atom it is, and every atom is then removed with flag
 * 16.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Fixes errors by removing invalid atoms from the molecule.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM, StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE, StructureCheckerErrorType.ATTACHED_DATA, StructureCheckerErrorType.ATOM_VALUE, StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP, StructureCheckerErrorType.MULTI_CENTER, StructureCheckerErrorType.STAR, StructureCheckerErrorType.EXPLICIT_LONE_PAIR, StructureCheckerErrorType.ATOM_TYPE, StructureCheckerErrorType.SOLVENT})
public class RemoveAtomFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();

        for (MolAtom atom : result.getAtoms()) {
            // Only atoms with atomic number 137 are compared against the molecule's S-groups.
            if (atom.getAtno() == 137) {
                // remove multicenter sgroups
                for (int i = 0; i < molecule.getSgroupCount(); i++) {
                    // A group is ungrouped only if it is multicenter and its central atom is this
                    // exact atom object, compared by reference.
                    Sgroup sg = molecule.getSgroup(i);
                    if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == atom) {
                        molecule.ungroupSgroup(sg);
                    }
                }
            }
            // Every reported atom is removed whether or not a group matched, and the method always
            // returns true.
            molecule.removeAtom(atom, 16);
        }
        return true;
    }
}
