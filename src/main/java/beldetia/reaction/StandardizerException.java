package beldetia.reaction;

/**
 * Thrown when the standardizer configuration is wrong or a standardization step fails.
 */
public class StandardizerException extends Exception {

    public StandardizerException(String message) {
        super(message);
    }

    public StandardizerException(Throwable cause) {
        super(cause);
    }

    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
