package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated or its parameters are wrong.
 */
public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message) {
        super(message);
    }

    public MDGeneratorException(Throwable cause) {
        super(cause);
    }

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
