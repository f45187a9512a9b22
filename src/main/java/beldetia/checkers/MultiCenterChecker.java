package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MultiCenterChecker extends AtomChecker {

	public MultiCenterChecker() {
		super(StructureCheckerErrorType.MULTI_CENTER);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtno() == 137;
	}

}
