package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves valence errors by removing the hydrogens bound to the
 * valence-erroneous atoms and by adjusting the charge of erroneous nitrogen
 * atoms.
 * 
 */
@Fixes(StructureCheckerErrorType.VALENCE)
public class ValenceFixer extends AbstractStructureFixer {
	/**
	 * With a limit of 2 the loop only tries corrections of +1 and -1.
	 */
	private static final int CHARGE_CORRECTION_LIMIT = 2;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.StructureCheckerResult
	 * )
	 */
	public boolean fix(StructureCheckerResult result) {
		boolean ret = true;
		Molecule mol = result.getMolecule();

		List<MolAtom> hList = new ArrayList<MolAtom>();
		for (MolAtom atom : result.getAtoms()) {
			// Index into the connection table; the molecule must contain the atom.
			Integer idx = mol.indexOf(atom);

			// Collect bound hydrogens...
			int[][] ctab = mol.getCtab();
			// Hydrogens are collected first and removed afterwards so the table and indices stay
			// valid during the scan.
			for (int i = 0; i < ctab[idx].length; i++) {
				if (mol.getAtom(ctab[idx][i]).getAtno() == 1) {
					hList.add(mol.getAtom(ctab[idx][i]));
				}
			}
		}

		// ...and remove them from molecule.
		for (MolAtom hydrogen : hList) {
			mol.removeAtom(hydrogen);
		}

		// Fix nitrogen atoms: tries to raise or lower the formal charge by
		// correction charges from 1 up to (but excluding)
		// CHARGE_CORRECTION_LIMIT.
		for (MolAtom atom : result.getAtoms()) {
			// Only nitrogen gets a charge correction; other atoms rely on hydrogen removal alone.
			if (atom.getAtno() == 7) { // if the atom is a nitrogen atom,
										// correction can be applied
				atom.valenceCheck();

				int charge = atom.getCharge();

				// For charge 0 this tries +1 and then -1, stopping as soon as the valence error
				// clears.
				for (int i = 1; i < CHARGE_CORRECTION_LIMIT
						&& atom.hasValenceError(); i++) {
					if (atom.hasValenceError()) { // first try to add the
													// correction charge and
													// check the valence again
						atom.setCharge(charge + i);
						atom.valenceCheck();
					}
					if (atom.hasValenceError()) { // then try to subtract the
													// correction charge and
													// check the valence again
						atom.setCharge(charge - i);
						atom.valenceCheck();
					}
				}
				// If the correction of the nitrogen was not useful at all, the
				// original formal charge is returned for the nitrogen atom
				if (atom.hasValenceError()) {
					atom.setCharge(charge);
				}
			}
		}

		// Last step: check all atoms' valence errors again.
		for (MolAtom atom : result.getAtoms()) {
			// Each atom is rechecked, but success depends on the molecule-wide error flag.
			atom.valenceCheck();
			ret &= !mol.hasValenceError();
		}

		return ret;
	}
}
