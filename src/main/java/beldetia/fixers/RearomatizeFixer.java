package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixers change all the aromatic bonds according to that data available by
 * corresponding Molecule method. The aromatic rings are usually created by clean
 * or aromatize so when we have to create 3 dimensional structure we can dearomatize them.
 */
@Fixes(StructureCheckerErrorType.AROMATICITY)
public class RearomatizeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Dearomatizing first lets aromatize rebuild aromaticity from Kekule form under the chosen
        // type.
        result.getMolecule().dearomatize();
        if (result instanceof AromaticityCheckerResult) {
            // Uses the checker's aromatization type when the result carries one, otherwise the
            // default.
            result.getMolecule().aromatize(((AromaticityCheckerResult) result).getAromataType());
        } else {
            result.getMolecule().aromatize();
        }
        return true;
    }
}
