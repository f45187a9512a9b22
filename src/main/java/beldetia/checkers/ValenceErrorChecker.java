package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Raises an error for the atoms whose valence is wrong: the valence check of the atom is run and
 * its valence error flag is read.
 */
public class ValenceErrorChecker extends AtomChecker {

	public ValenceErrorChecker() {
		super(StructureCheckerErrorType.VALENCE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		atom.valenceCheck();
		return atom.hasValenceError();
	}

}
