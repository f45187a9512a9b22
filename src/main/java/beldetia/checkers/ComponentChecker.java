package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic abstract class for checking errors of a component (atom, bond) type.
 * Collects the erroneous components, then creates a result object from them.
 *
 * @param <E> component class
 */
abstract public class ComponentChecker<E> extends AbstractStructureChecker {

    /**
     * Constructor.
     *
     * @param errorType type of error
     */
    public ComponentChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    /**
     * Returns the number of components to be checked.
     *
     * @param mol molecule to be checked
     * @return number of components to be checked
     */
    protected abstract int getComponentCount(Molecule mol);

    /**
     * Returns the component to be checked with the given index.
     *
     * @param mol       molecule to be checked
     * @param component number of component to be checked
     * @return an element to be checked
     */
    protected abstract E getComponent(Molecule mol, int component);

    /**
     * Before starting to go through the molecule, this method is called.
     * Subclasses may overwrite this method to initialize programmatically.
     */
    protected void initialize() {
        // empty
    }

    /**
     * Goes through all components returned by {@link #getComponent(beldetia.struc.Molecule, int)}
     * and calls the checker on each. If an erroneous component is detected, it is added to the
     * list of components. The result is created from this list.
     *
     * @param mol molecule to check
     * @return result created by {@link #createResult(beldetia.struc.Molecule, java.util.List)}
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Subclasses reset any per-molecule state here before the components are visited.
        initialize();
        List<E> errors = new ArrayList<E>();
        // The component count is re-read on every pass of the loop.
        for (int i = 0; i < getComponentCount(mol); i++) {
            E def = getComponent(mol, i);
            // Each component is recorded once even if returned more than once by getComponent.
            if (check(mol, def) && !errors.contains(def)) {
                errors.add(def);
            }
        }
        // The list can be empty; createResult decides whether that yields a result.
        return createResult(mol, errors);
    }

    /**
     * An error description is associated to the erroneous components.
     *
     * @param mol   molecule
     * @param comps list of erroneous components
     * @return result
     */
    abstract protected StructureCheckerResult createResult(Molecule mol, List<E> comps);


    /**
     * Invoked for each component by
     * {@link #check1(beldetia.struc.Molecule)}
     * to decide if the given component is erroneous or not.
     *
     * @param mol  molecule
     * @param comp component to check
     * @return true if the component is erroneous
     */
    abstract protected boolean check(Molecule mol, E comp);
}
