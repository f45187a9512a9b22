package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Supplies the inputs of a {@link ConcurrentProcessor}. It is called from one thread at a time.
 *
 * @param <T> the type of the inputs
 */
public interface InputProducer<T> {
    /**
     * Tells whether there is a next input.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the next input.
     */
    T getNext() throws InterruptedException, ExecutionException;
}
