package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Structure Checker  Fixer module.
 * Changes the absolute stereo parity of the moleule.
 */
@Fixes(StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
public class AbsoluteStereoFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Toggles rather than sets the flag, so calling fix twice on the same molecule restores
        // the original chiral flag.
        result.getMolecule().setAbsStereo(!result.getMolecule().isAbsStereo());
        return true;
    }
}
