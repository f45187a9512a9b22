package beldetia.clustering.util;

import java.util.Iterator;

/**
 * An iterator that can be restarted and, where supported, also reads by index.
 */
public interface RAIterator<E> extends Iterator<E>, RandomAccess<E> {

    /**
     * Restarts the iteration from the first element.
     */
    void reset();

    /**
     * Returns true if {@link #get(int)} may be called.
     */
    boolean isGetSupported();
}
