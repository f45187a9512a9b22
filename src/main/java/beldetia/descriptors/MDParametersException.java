package beldetia.descriptors;

/**
 * Thrown when molecular descriptor parameters are wrong.
 */
public class MDParametersException extends Exception {

    public MDParametersException(String message) {
        super(message);
    }
}
