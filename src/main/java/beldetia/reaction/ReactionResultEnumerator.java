package beldetia.reaction;

import beldetia.struc.Molecule;

/**
 * Enumerates the results of a reaction on a set of reactants: after
 * <code>setReactants</code>, each <code>react()</code> call returns the next
 * result, and <code>null</code> when there are no more.
 */
interface ReactionResultEnumerator {

    void setOptions(ReactorOptions options);

    void setReactants(Molecule[] reactants) throws ReactionException;

    Molecule[] react() throws ReactionException;
}
