package beldetia.util;

/**
 * Base class of objects that catch the error of an operation instead of throwing it, and keep
 * it to be asked for.
 */
public class ErrorHandler {

    /**
     * The last error caught, or null.
     */
    protected Throwable exception = null;

    /**
     * Returns the last error caught, or null.
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Tells whether an error was caught.
     */
    public boolean hasException() {
        return exception != null;
    }
}
