package beldetia.util.concurrent.util;

/**
 * The queue the results are put into; closing it ends the iteration over its elements.
 */
public interface OutputQueue {
    /**
     * Puts an element, waiting for room if needed.
     */
    void put(Object object) throws InterruptedException;

    /**
     * Marks the end of the elements.
     */
    void close() throws InterruptedException;
}
