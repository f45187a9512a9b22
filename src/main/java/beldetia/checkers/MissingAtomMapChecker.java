/*
 * Flags an atom whose atom map number is 0; any nonzero map number passes the check.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MissingAtomMapChecker extends AtomChecker {

	public MissingAtomMapChecker() {
		super(StructureCheckerErrorType.MISSING_ATOM_MAP);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtomMap() == 0;
	}

}
