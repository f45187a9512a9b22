package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;

import java.io.IOException;

/**
 * Something written from the result of a clustering (the clusters, the molecules with their
 * cluster ids, statistics), chosen by its short name on the command line.
 */
public interface OutputAction {

    /**
     * Writes the output from the clustering.
     */
    void perform(Clustor clust, VLog vlog) throws IOException;

    /**
     * Returns the name that selects the action on the command line.
     */
    String getShortName();

    /**
     * Returns true if the action needs the leaves (the input molecules) kept.
     */
    boolean isLeavesRequested();

    /**
     * Prepares the clustering for the action (e.g. the levels it keeps).
     */
    void setupClustor(Clustor clust);

    /**
     * Prepares the format factory for the action.
     */
    void setupFF(FormatFactory ff);
}
