package beldetia.descriptors;

/**
 * Computes the dissimilarity of target fingerprints to a query fingerprint.
 * @param <T> the fingerprint type
 */
public interface SimilarityCalculator<T> {

    void setQueryFingerprint(T query);

    float getDissimilarity(T target) throws SimilarityException;
}
