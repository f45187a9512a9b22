package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Brings molecules to a standard form before they are compared (queries, targets, named
 * molecules of the evaluator).
 */
public interface Standardizer {

    /**
     * Standardizes the molecule in place.
     * @return the standardized molecule
     */
    Molecule standardize(Molecule mol) throws Exception;
}
