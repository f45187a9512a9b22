package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Raises an error if a double bond is crossed.
 * 
 */
public class CrossedDoubleBondChecker extends BondChecker {

	/**
	 * Constructor.
	 */
	public CrossedDoubleBondChecker() {
		super(StructureCheckerErrorType.CROSSED_DOUBLE_BOND);
	}

	/**
	 * Checks if the bond is crossed: its flags masked with 0x1c0 have to equal 0xc0 (192).
	 * @param mol molecule to check.
	 * @param bond bond involved in checking.
	 * @return true if bond is a crossed double bond.
	 */
	@Override
	protected boolean check(Molecule mol, MolBond bond) {
		// Only the bits under mask 0x1c0 are compared, so other flag bits do not affect the
		// outcome.
		return (bond.getFlags() & 0x1c0) == 192;
	}

}
