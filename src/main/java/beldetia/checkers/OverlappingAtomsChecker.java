/*
 * Flags atoms of a 2D molecule that lie closer than 0.77 to another atom. Dimensions 0 and 3
 * return null before the inherited atom walk runs.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class OverlappingAtomsChecker extends AtomChecker {

	public OverlappingAtomsChecker() {
		super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		if (molecule.getDim() == 0 || molecule.getDim() == 3) {
			return null;
		}
		return super.check1(molecule);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Scans all atoms for each candidate, so a close pair satisfies this test from either
		// side.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom anotherAtom = molecule.getAtom(i);
			// The identity test skips only the atom itself; two distinct atoms at the same
			// coordinates have distance 0 and match.
			if (atom != anotherAtom) {
				if (StructureCheckerHelper.distance(atom, anotherAtom) < 0.77) {
					return true;
				}
			}
		}
		return false;
	}

}
