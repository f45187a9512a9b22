/*
 * Turns covalent counter-ion bonds into ionic form: each reported atom gets a formal charge, then
 * each reported bond is removed from the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Calculates the negative charge on the atoms for the covalent counter ions.
 */
@Fixes(StructureCheckerErrorType.COVALENT_COUNTER_ION)
public class CovalentCounterionFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // N, O and S (atomic numbers 7, 8, 16) get -1.
            if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                atom.setCharge(-1);
            } else {
                // Other atoms get one positive charge per current bond; for example, a metal with
                // two bonds becomes +2.
                atom.setCharge(atom.getBondCount());
            }
        }
        // Bonds are removed only after all charges are set, because the positive charges are taken
        // from the bond counts.
        for (MolBond bond : result.getBonds()) {
            result.getMolecule().removeBond(bond);
        }
        return true;
    }
}
