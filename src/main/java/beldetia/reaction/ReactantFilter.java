package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * Lets through only the reactants in which the reaction component of the same index
 * is found, so that reactant sets that cannot react are not built.
 */
class ReactantFilter {

    private MolSearch search = null;

    void setMolSearch(MolSearch search) {
        this.search = search;
    }

    /**
     * Returns true if the reactant contains the reaction component (or no search is set).
     */
    boolean accept(Molecule reactant) throws SearchException {
        if (search == null) {
            return true;
        }
        synchronized (search) {
            search.setTarget(reactant);
            return search.isMatching();
        }
    }
}
