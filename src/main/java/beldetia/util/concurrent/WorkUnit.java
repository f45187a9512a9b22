package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * A unit of work of a {@link ConcurrentProcessor}: it gets an input from the
 * {@link InputProducer} and computes a result from it. A work unit is used by one thread at a
 * time, and may be reused for several inputs.
 */
public interface WorkUnit {
    /**
     * Sets the input of the next computation.
     */
    void setInput(Object input) throws ExecutionException;

    /**
     * Computes the result from the input.
     */
    Object call() throws Exception;
}
