package beldetia.util;

/**
 * A long operation that can be cancelled.
 */
public interface Cancelable {
    /**
     * Asks the operation to stop.
     */
    void cancel();

    /**
     * Tells whether the operation was cancelled.
     */
    boolean isCanceled();
}
