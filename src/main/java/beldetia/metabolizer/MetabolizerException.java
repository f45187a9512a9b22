package beldetia.metabolizer;

/**
 * Thrown when metabolite prediction cannot be set up or performed.
 */
public class MetabolizerException extends Exception {

    public MetabolizerException(String message) {
        super(message);
    }

    public MetabolizerException(Throwable cause) {
        super(cause);
    }

    public MetabolizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
