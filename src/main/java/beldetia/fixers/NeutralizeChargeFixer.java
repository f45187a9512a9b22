package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Changes the charge to 0 on the atom, and keeps it, if the valence error is returned.
 * E.g.: C has to have a charge.
 */
@Fixes(StructureCheckerErrorType.MOLECULE_CHARGE)
public class NeutralizeChargeFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        int charge;
        for (MolAtom atom : result.getAtoms()) {
            charge = atom.getCharge();
            atom.setCharge(0);
            // The valence is rechecked after neutralising; on error the old charge is restored and
            // processing stops, leaving earlier atoms neutral.
            atom.valenceCheck();
            if (atom.hasValenceError()) {
                atom.setCharge(charge);
                return false;
            }
        }
        return true;
    }
}
