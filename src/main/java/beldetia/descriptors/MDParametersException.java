package beldetia.descriptors;

/**
 * Thrown when molecular descriptor parameters are wrong. It is unchecked, since parameter
 * setters such as a fingerprint length are called where no error is expected.
 */
public class MDParametersException extends RuntimeException {

    public MDParametersException(String message) {
        super(message);
    }
}
