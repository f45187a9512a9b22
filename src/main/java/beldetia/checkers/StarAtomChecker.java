package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Checks for star atoms in a molecule.
 * 
 *
 */
public class StarAtomChecker extends AtomChecker {

    /**
     * Default constructor.
     */
    public StarAtomChecker() {
        super(StructureCheckerErrorType.STAR);
    }

    /**
     * Checks the star atoms.
     * 
     * @param m
     *            ignored
     * @param a
     *            atom
     * @return true if the atom is a * type atom
     */
    @Override
    protected boolean check(Molecule m, MolAtom a) {
        // Only atomic number 133 counts as a star atom.
        return a.getAtno() == 133;
    }

}
