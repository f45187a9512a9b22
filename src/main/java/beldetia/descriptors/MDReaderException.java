package beldetia.descriptors;

/**
 * Thrown when molecular descriptors cannot be read.
 */
public class MDReaderException extends Exception {

    public MDReaderException(String message) {
        super(message);
    }


    public MDReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
