/*
 * Turns explicit hydrogens into implicit ones on the molecule and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Fixes errors by calling the implicitizeHydrogens(int) method.
 */
@Fixes(StructureCheckerErrorType.EXPLICIT_H)
public class ExplicitHydrogenFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // A hydrogen-specific result supplies its own implicitize flag; any other result uses the
        // fixed flag 511.
        if (result instanceof ExplicitHydrogenResult) {
            result.getMolecule().implicitizeHydrogens(((ExplicitHydrogenResult) result).getImplicitizeFlag());
        } else {
            result.getMolecule().implicitizeHydrogens(511);
        }
        return true;
    }
}
