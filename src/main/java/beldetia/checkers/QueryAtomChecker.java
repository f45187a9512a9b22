package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Checks query atoms.
 * 
 *
 */
public class QueryAtomChecker extends AtomChecker {

    /**
     * Default constructor.
     */
    public QueryAtomChecker() {
        super(StructureCheckerErrorType.QUERY_ATOM);
    }

    /**
     * Checks the query atoms.
     * 
     * @param m
     *            ignored
     * @param a
     *            atom
     * @return true if it is a query atom
     */
    @Override
    protected boolean check(Molecule m, MolAtom a) {
        // The molecule is not consulted; the atom alone decides.
        return a.isQuery();
    }
}
