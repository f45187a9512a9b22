/*
 * Repairs geometry errors such as bad bond angles, bad bond lengths, overlapping atoms or bonds,
 * or a three-dimensional layout by recomputing the molecule's coordinates, and returns whatever
 * the clean call returns.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixes errors by calling Molecule.clean
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH, StructureCheckerErrorType.OVERLAPPING_ATOMS, StructureCheckerErrorType.OVERLAPPING_BONDS, StructureCheckerErrorType.THREE_DIM})
public class CleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // A THREE_DIM error is fixed by forcing a 2D clean; every other error type is cleaned in
        // the molecule's current dimension.
        if (result.getErrorType() == StructureCheckerErrorType.THREE_DIM) {
            return result.getMolecule().clean(2, null);
        }
        return result.getMolecule().clean(result.getMolecule().getDim(), null);
    }
}
