/*
 * One yes-or-no test per element, answered by match.
 */
package beldetia.clustering.util;

/**
 * Selects elements.
 */
public interface Filter<E> {

    boolean match(E e);
}
