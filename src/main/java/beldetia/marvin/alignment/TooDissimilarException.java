package beldetia.marvin.alignment;

/**
 * Thrown when no alignment run finished, so the molecules are too dissimilar to be aligned.
 */
public class TooDissimilarException extends AlignmentException {

    public TooDissimilarException() {
        super("The molecules are too dissimilar to be aligned.");
    }
}
