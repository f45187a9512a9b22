package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.HC;
import beldetia.clustering.boundary.ComparableDescriptor;

import java.io.PrintStream;

/**
 * Entry point of a clustering for the kind of structures it works on: builds the hierarchical
 * clustering, the descriptor, the output formats and output streams, and keeps the settings of
 * what is stored of the leaves.
 *
 * @param <R> the raw form of the structures
 * @param <I> the intermediate (text) form of the structures
 */
public interface FormatFactory<R, I> {

    /**
     * Returns the output format of that name, null if there is none.
     */
    Format<I> construct(String f);

    /**
     * Returns the output stream source of the file specification ("-" for the console).
     */
    CreatePS<PrintStream> getPS(String spec);

    /**
     * Builds the hierarchical clustering with the given number of levels (leaves included).
     */
    HC constructHC(int levels);

    ComparableDescriptor getDescriptor();

    /**
     * Requests that the intermediate form of the leaves is kept.
     */
    void setStoreIntermediate();

    /**
     * Returns the retrieval of the descriptors of the leaves, null if the leaves are not kept.
     */
    HC.RetrieveDescriptor getRetrieveLeaveDescriptor();
}
