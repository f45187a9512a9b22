package beldetia.marvin.plugin;

/**
 * Exception of the calculator plugins: a rejected input molecule, a missing licence, a
 * wrong parameter or a failed calculation. It may wrap the exception that caused it.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the wrapped exception, or this exception if it wraps none.
     */
    public Throwable getException() {
        Throwable cause = getCause();
        return cause != null ? cause : this;
    }
}
