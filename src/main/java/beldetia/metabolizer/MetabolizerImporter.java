package beldetia.metabolizer;

import beldetia.struc.Molecule;

/**
 * Source of the substrates of a metabolizer iteration.
 */
public interface MetabolizerImporter {

    long getMoleculeCount() throws MetabolizerIOException;

    Molecule next() throws MetabolizerIOException;

    boolean hasNext() throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
