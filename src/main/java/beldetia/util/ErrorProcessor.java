package beldetia.util;

/**
 * Decides what happens with an error met while processing a sequence of items (like
 * molecules written to a file).
 */
public interface ErrorProcessor {
    /**
     * Processes an error.
     * @param e the error
     * @return true if processing should go on with the next item, false if the error should
     *         be thrown
     */
    boolean processError(Throwable e);
}
