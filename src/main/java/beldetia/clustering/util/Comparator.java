package beldetia.clustering.util;

/**
 * Order of elements for sorting.
 */
public interface Comparator<E> {

    /**
     * Returns true if a comes after b.
     */
    boolean isGreater(E a, E b);
}
