package beldetia.metabolizer;

import beldetia.struc.Molecule;

/**
 * Destination of the metabolites of a metabolizer iteration.
 */
public interface MetabolizerExporter {

    void export(Molecule molecule) throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
