package beldetia.clustering.util;

/**
 * Sequential read access to a sequence that counts its changes.
 */
public interface IterateAccess<E> {

    /**
     * Restarts the reading from the first element.
     */
    void reset();

    /**
     * Returns the next element, or null after the last one.
     */
    E fetchNext();

    /**
     * Returns the change counter of the sequence.
     */
    int getCC();
}
