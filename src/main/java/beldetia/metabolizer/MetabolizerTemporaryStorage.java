package beldetia.metabolizer;

/**
 * Keeps the substrates and metabolites between metabolizer iterations: the metabolites
 * written through the exporter of one iteration are read through the importer of the next.
 */
public interface MetabolizerTemporaryStorage {

    MetabolizerExporter getExporter() throws MetabolizerIOException;

    MetabolizerImporter getImporter() throws MetabolizerIOException;

    void newIteration() throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
