package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * An iterator whose elements are produced by other threads: the calls may block until the
 * next element is ready.
 */
public interface ConcurrentIterator {
    /**
     * Tells whether there is a next element, waiting for it if needed.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the next element, waiting for it if needed.
     */
    Object getNext() throws InterruptedException, ExecutionException;
}
