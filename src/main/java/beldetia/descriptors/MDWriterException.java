package beldetia.descriptors;

/**
 * Thrown when molecular descriptors cannot be written.
 */
public class MDWriterException extends Exception {

    public MDWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
