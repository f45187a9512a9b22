/*
 * Sums the formal charges of all atoms and reports a molecule whose total is nonzero, highlighting
 * each charged atom. Reaction molecules are skipped.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

public class MoleculeChargeChecker extends AbstractStructureChecker {

	public MoleculeChargeChecker() {
		super(StructureCheckerErrorType.MOLECULE_CHARGE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// A reaction is never charge-checked and yields null.
		if (molecule instanceof RxnMolecule) {
			return null;
		}
		int moleculeCharge = 0;
		List<MolAtom> atoms = new ArrayList<>();
		for (int atomIdx = 0; atomIdx < molecule.getAtomCount(); atomIdx++) {
			int charge = molecule.getAtom(atomIdx).getCharge();
			if (charge != 0) {
				atoms.add(molecule.getAtom(atomIdx));
			}
			// Opposite charges cancel: atoms at +1 and -1 give a total of 0 and no result, even
			// though both atoms were collected.
			moleculeCharge += charge;
		}
		// The description count is the number of charged atoms, not the net charge; for example,
		// charges +1, +1 and -1 give a total of +1 and a count of 3.
		return moleculeCharge == 0 ? null : new DefaultStructureCheckerResult(
				this,
				atoms,
				new ArrayList<>(),
				StructureCheckerErrorType.MOLECULE_CHARGE,
				molecule,
				getErrorDescription(atoms.size()),
				getName(),
				getLocalMenuName(),
				getHelpText(),
				getIcon());
	}

}
