/*
 * Removes the alias from each reported atom and runs a valence check on the atom afterwards.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the aliases from invalid atoms.
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM, StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE})
public class RemoveAliasFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean b = true;
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            atom.valenceCheck();
            // Every atom is processed even after a failure; the result is true only if no atom has
            // a valence error once its alias is gone.
            b &= !atom.hasValenceError();
        }
        return b;
    }
}
