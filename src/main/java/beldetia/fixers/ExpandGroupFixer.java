/*
 * Fixes abbreviated-group errors by expanding the molecule's S-groups and returns the success
 * value of the expansion.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixes errors by calling Molecule.expandSgroups
 */
@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED})
public class ExpandGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().expandSgroups();
    }
}
