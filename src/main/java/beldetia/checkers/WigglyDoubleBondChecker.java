package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Raises an error for the wiggly (wavy) single bonds connected to a double bond, the wiggly
 * representation of a double bond with unknown stereo.
 */
public class WigglyDoubleBondChecker extends BondChecker {

	public WigglyDoubleBondChecker() {
		super(StructureCheckerErrorType.WIGGLY);
	}

	@Override
	protected boolean check(Molecule molecule, MolBond bond) {
		if (bond.getType() != MolBond.SINGLE || (bond.getFlags() & MolBond.STEREO1_MASK) != MolBond.WAVY) {
			return false;
		}
		MolAtom[] ends = {bond.getAtom1(), bond.getAtom2()};
		for (MolAtom atom : ends) {
			for (int i = 0; i < atom.getBondCount(); i++) {
				MolBond b = atom.getBond(i);
				if (b != bond && b.getType() == MolBond.DOUBLE) {
					return true;
				}
			}
		}
		return false;
	}

}
