package beldetia.util;

/**
 * Thrown for a wrong command line argument.
 */
public class ArgumentException extends Exception {
    private static final long serialVersionUID = -4118630713092284167L;

    public ArgumentException(String message) {
        super(message);
    }

    public ArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
