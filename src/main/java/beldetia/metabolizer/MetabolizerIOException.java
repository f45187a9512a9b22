package beldetia.metabolizer;

/**
 * Thrown when metabolizer input or output (importers, exporters, temporary storage) fails.
 */
public class MetabolizerIOException extends Exception {

    public MetabolizerIOException(String message) {
        super(message);
    }

    public MetabolizerIOException(Throwable cause) {
        super(cause);
    }
}
