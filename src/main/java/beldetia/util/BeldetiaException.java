/*
 * Checked exception holding a message, a cause or both.
 */
package beldetia.util;

/**
 * General checked exception of the tools.
 */
public class BeldetiaException extends Exception {
    private static final long serialVersionUID = 4520384733301893162L;

    public BeldetiaException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null for a null cause.
     */
    public BeldetiaException(Throwable cause) {
        super(cause);
    }

    public BeldetiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
