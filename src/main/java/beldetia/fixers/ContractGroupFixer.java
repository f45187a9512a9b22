/*
 * Fixes abbreviated-group errors by contracting the molecule's S-groups and returns the success
 * value that the contraction reports.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixes errors by calling Molecule.contractSgroups
 */
@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
public class ContractGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().contractSgroups();
    }
}
