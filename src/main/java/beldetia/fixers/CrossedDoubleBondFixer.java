package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

/**
 * Fixer module for crossed double bonds.
 * Uses {@link beldetia.marvin.util.CleanUtil#setCTWigglyBond} to fix the crossed double bonds.
 */
@Fixes({StructureCheckerErrorType.CROSSED_DOUBLE_BOND})
public class CrossedDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        // Wiggly bonds need coordinates, so a 0D molecule is first cleaned into 2D.
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }
        CleanUtil.setCTWigglyBond(mol);

        return true;
    }

}
