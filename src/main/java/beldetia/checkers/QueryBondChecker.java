package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Checks query bonds.
 * 
 *
 */
public class QueryBondChecker extends BondChecker {

    /**
     * Default constructor.
     */
    public QueryBondChecker() {
        super(StructureCheckerErrorType.QUERY_BOND);
    }

    /**
     * Checks for query bonds.
     * 
     * @param m
     *            ignored
     * @param b
     *            bond
     * @return true if it is a query bond
     */
    @Override
    protected boolean check(Molecule m, MolBond b) {
        // The molecule is not consulted; the bond alone decides.
        return b.isQuery();
    }

}
