/*
 * Flags an atom when its atomic number is 130; the walk over atoms and the result building come
 * from AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ExplicitLonePairChecker extends AtomChecker {

	public ExplicitLonePairChecker() {
		super(StructureCheckerErrorType.EXPLICIT_LONE_PAIR);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtno() == 130;
	}

}
