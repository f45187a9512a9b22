package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Raises an error in case of empty molecule.
 *
 */
public class EmptyStructureChecker extends AbstractStructureChecker {

    /**
     * Constructor.
     */
    public EmptyStructureChecker() {
        super(StructureCheckerErrorType.EMPTY);
    }

    /**
     * Raises an error in case of empty molecule.
     *
     * @param mol molecule to be checked
     * @return result for empty molecule
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Empty means zero atoms; any atom, even without bonds, gives no error.
        return (mol.getAtomCount() == 0) ? new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
                new ArrayList<MolBond>(), getErrorType(), mol, getDescription(), getName(),
                getLocalMenuName(), getHelpText(), getIcon()) : null;
    }

}
