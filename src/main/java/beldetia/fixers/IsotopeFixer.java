/*
 * Clears the mass number of each atom reported by the isotope check by setting it to 0, and always
 * returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Sets the massno property to 0 for all invalid atoms.
 */
@Fixes(StructureCheckerErrorType.ISOTOPE)
public class IsotopeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setMassno(0);
        }
        return true;
    }
}
