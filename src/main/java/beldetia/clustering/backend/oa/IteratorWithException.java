package beldetia.clustering.backend.oa;

/**
 * An iterator whose reading may fail with the exception E.
 */
public interface IteratorWithException<T, E extends Exception> {

    boolean hasNext() throws E;

    /**
     * Returns the next element, null after the last one.
     */
    T next() throws E;

    void remove();
}
