package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

/**
 * Fixes wiggly double bond errors by setting crossed double bonds; a molecule
 * without coordinates is cleaned in 2D first.
 * 
 * 
 */
@Fixes(StructureCheckerErrorType.WIGGLY)
public class WigglyDoubleBondFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.StructureCheckerResult
	 * )
	 */
	public boolean fix(StructureCheckerResult result) {
		Molecule mol = result.getMolecule();
		// Crossed bonds need coordinates, so a molecule with dimension 0 is cleaned in 2D first.
		if (mol.getDim() == 0)
			mol.clean(2, null);
		CleanUtil.setCTCrossedBond(mol);
		return true;
	}
}
