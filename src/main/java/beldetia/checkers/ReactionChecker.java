package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Performs a check on the components of the reaction.
 * 
 *
 */
public abstract class ReactionChecker extends AbstractStructureChecker {

    /**
     * The checker for the components.
     */
    private StructureChecker checker;

    /**
     * Creates a reaction checker with with the given error type and the given child checker.
     * 
     * @param errorType
     *            the type of the error which this checker finds
     * @param checker
     *            the checker used to check the reaction components
     */
    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
        super(errorType);
        this.checker = checker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StructureCheckerResult check1(Molecule m) {
        // Non-reaction molecules give a null result.
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {

            // Only reactants and products are gathered, so other components are never passed to
            // the child checker.
            List<Long> compIds = new ArrayList<Long>();
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                compIds.add(rxn.getComponentID(rxn.getReactant(i)));
            }
            for (int i = 0; i < rxn.getProductCount(); i++) {
                compIds.add(rxn.getComponentID(rxn.getProduct(i)));
            }

            List<StructureCheckerResult> results = new ArrayList<StructureCheckerResult>();
            for (Long cid : compIds) {
                Molecule comp = rxn.getComponent(cid);
                StructureCheckerResult res = checker.check(comp);

                // A null child result counts as passing; only non-null results that fail isCorrect
                // are collected.
                if (res != null && !isCorrect(res)) {
                    results.add(res);
                }
            }
            return createResult(m, results);
        }
        return null;
    }

    /**
     * Checks if the given result passes the test.
     * 
     * @param result The result of checking a molecule with the mapped checker.
     * @return true if the reaction passes the test.
     */
    protected abstract boolean isCorrect(StructureCheckerResult result);

    /**
     * Creates one result object from the component results with one error type. Does not create a result if the list is
     * empty.
     * 
     * @param m the whole molecule
     * @param results the results found in the components
     * @return the result if the list is not empty
     */
    protected StructureCheckerResult createResult(Molecule m, List<StructureCheckerResult> results) {
        if (results.size() > 0) {
            // Linked sets drop atoms and bonds that several component results share, while keeping
            // the order in which they were first found.
            Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
            Set<MolBond> bonds = new LinkedHashSet<MolBond>();

            for (StructureCheckerResult r : results) {
                atoms.addAll(r.getAtoms());
                bonds.addAll(r.getBonds());
            }

            ArrayList<MolAtom> pureatoms = new ArrayList<MolAtom>(atoms);
            ArrayList<MolBond> purebonds = new ArrayList<MolBond>(bonds);
            // The description count is the number of failing components, not the number of atoms.
            return new DefaultStructureCheckerResult(this, pureatoms, purebonds, errorType, m, getErrorDescription(results.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

}
