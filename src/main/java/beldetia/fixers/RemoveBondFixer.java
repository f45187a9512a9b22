package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Fixer that removes query bonds
 * Invalid coordinates can also be fixed by the removal of the incorrect bonds.
 * 
 * 
 */
@Fixes( { StructureCheckerErrorType.QUERY_BOND,
		StructureCheckerErrorType.INVALID_COORD_SYSTEM })
public class RemoveBondFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.
	 * StructureCheckerResult)
	 */
	public boolean fix(StructureCheckerResult result) {
		Molecule mol = result.getMolecule();
		// Only the bonds listed by the result are removed; atoms stay, and the method always
		// reports success.
		for (MolBond bond : result.getBonds()) {
			mol.removeBond(bond);
		}
		return true;
	}
}
