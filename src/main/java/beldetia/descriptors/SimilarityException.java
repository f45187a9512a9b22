package beldetia.descriptors;

/**
 * Thrown when a similarity value cannot be computed.
 */
public class SimilarityException extends Exception {

    public SimilarityException(String message) {
        super(message);
    }
}
