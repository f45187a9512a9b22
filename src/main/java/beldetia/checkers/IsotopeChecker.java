/*
 * Flags any atom with a nonzero mass number; atoms whose mass number is 0 pass.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class IsotopeChecker extends AtomChecker {

	public IsotopeChecker() {
		super(StructureCheckerErrorType.ISOTOPE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getMassno() != 0;
	}

}
