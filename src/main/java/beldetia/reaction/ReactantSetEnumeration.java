package beldetia.reaction;

import beldetia.struc.Molecule;
import java.util.concurrent.ExecutionException;

/**
 * Enumerates the reactant sets (one molecule per reaction reactant) to react.
 */
interface ReactantSetEnumeration {

    boolean hasNext() throws ExecutionException;

    Molecule[] next() throws ExecutionException;

    /**
     * Returns the part of the input already enumerated, from 0 to 1.
     */
    double getProgress();
}
