/*
 * Turns every reported atom into carbon (atomic number 6) with no alias, whatever its element or
 * alias was before, and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixes invalid atoms by changing them to carbon atoms.
 */
@Fixes({StructureCheckerErrorType.STAR, StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP})
public class ConvertToCarbonFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {

        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            atom.setAtno(6);
        }
        return true;
    }
}
