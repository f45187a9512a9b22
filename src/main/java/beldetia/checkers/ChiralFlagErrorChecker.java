/*
 * Reports a molecule whose absolute-stereo flag is set although StructureCheckerHelper.isChiral
 * finds it not chiral; the whole molecule is judged at once, not single atoms or bonds.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Raises an error if the molecule has absolute stereo set but it is not chiral.
 *
 * @see StructureCheckerHelper#isChiral(beldetia.struc.Molecule)
 */
public class ChiralFlagErrorChecker extends AbstractStructureChecker {

    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // The result lists no atoms or bonds, and the description is built for a count of one;
        // null means the flag agrees with chirality.
        return (mol.isAbsStereo() && !StructureCheckerHelper.isChiral(mol)) ? new DefaultStructureCheckerResult(this,
                new ArrayList<MolAtom>(), new ArrayList<MolBond>(), StructureCheckerErrorType.INVALID_CHIRAL_FLAG, mol,
                getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon()) : null;
    }
}
