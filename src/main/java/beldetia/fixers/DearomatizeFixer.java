package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixers change aromatic bonds to single/double bonds according to Kekule rules.
 * The aromatic rings are usually created by clean or aromatize so when we have to create
 * 3 dimensional structure we can dearomatize them.
 */
@Fixes(StructureCheckerErrorType.AROMATICITY)
public class DearomatizeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Success is whatever dearomatize reports.
        return result.getMolecule().dearomatize();
    }
}
