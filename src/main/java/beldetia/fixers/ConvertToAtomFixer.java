/*
 * Turns each reported alias atom back into a plain atom when its alias is a recognised element
 * symbol, clearing the alias and setting the atomic number.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Fixer module.
 * Converts aliases to corresponding atoms.
 */

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM})
public class ConvertToAtomFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {

        for (MolAtom atom : result.getAtoms()) {
            // A "*" alias gives atomic number 133, and any other alias is looked up in the
            // periodic system. Each reported atom needs a non-null alias, since equals is called
            // on it.
            int index = atom.getAliasstr().equals("*")?133:PeriodicSystem.getAtomicNumber(atom.getAliasstr());
            // A result of -1 leaves the atom and its alias unchanged.
            if (index != -1) {
                atom.setAliasstr(null);
                atom.setAtno(index);
            }
        }
        return true;
    }
}
