package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Checks radical atoms.
 * 
 *
 */
public class RadicalChecker extends AtomChecker {

    /**
     * Default constructor.
     */
    public RadicalChecker() {
        super(StructureCheckerErrorType.RADICAL);
    }

    /**
     * Checks the radicals.
     * 
     * @param m
     *            ignored
     * @param a
     *            atom
     * @return true if radical exists
     */
    @Override
    protected boolean check(Molecule m, MolAtom a) {
        // Any positive radical count is reported; the size of the count is not used.
        return a.getRadicalCount() > 0;
    }

}
