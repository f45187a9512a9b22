package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Raises an error for the wedge bonds (up or down) whose first atom, the narrow end of the wedge,
 * has no parity, so the wedge marks no stereo center.
 */
public class WedgeErrorChecker extends BondChecker {

	public WedgeErrorChecker() {
		super(StructureCheckerErrorType.INVALID_WEDGE);
	}

	@Override
	protected boolean check(Molecule molecule, MolBond bond) {
		int stereo = bond.getFlags() & MolBond.STEREO1_MASK;
		if (stereo != MolBond.UP && stereo != MolBond.DOWN) {
			return false;
		}
		return (molecule.getParity(molecule.indexOf(bond.getAtom1())) & 0x7) == 0;
	}

}
