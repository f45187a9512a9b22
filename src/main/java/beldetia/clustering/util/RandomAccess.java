package beldetia.clustering.util;

/**
 * Indexed read access to a sequence that counts its changes (the change counter lets
 * iterators detect modification).
 */
public interface RandomAccess<E> {

    int size();

    E get(int i);

    /**
     * Returns the change counter of the sequence.
     */
    int getCC();

    /**
     * Returns the position of the element.
     */
    int indexOf(E e);

    /**
     * Returns true if {@link #get(int)} may be called.
     */
    boolean isGetSupported();
}
