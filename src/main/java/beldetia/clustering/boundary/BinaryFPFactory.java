package beldetia.clustering.boundary;

/**
 * Factory of binary fingerprint descriptor kinds; holds the metric of the kinds it made.
 */
public abstract class BinaryFPFactory implements ComparableDescriptor.Factory {

    /**
     * The dissimilarity metric.
     */
    BinaryFPImpl.metrics m = BinaryFPImpl.metrics.tanimoto;
}
