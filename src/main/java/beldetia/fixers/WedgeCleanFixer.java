package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Fixes stereo bonds with invalid properties by recalculating wedges with
 * stereoClean() method.
 * 
 */
@Fixes(StructureCheckerErrorType.INVALID_WEDGE)
public class WedgeCleanFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.StructureCheckerResult
	 * )
	 */
	public boolean fix(StructureCheckerResult result) {
		MolAtom atom1;
		for (MolBond bond : result.getBonds()) {
			atom1 = bond.getAtom1();
			// swap bonds whose first atom has no parity
			if ((result.getMolecule().getParity(result.getMolecule().indexOf(
					atom1)) & 0x7) == 0) {
				bond.swap();
			}
		}
		// The result of the whole fix is the result of stereoClean.
		return result.getMolecule().stereoClean();
	}
}
