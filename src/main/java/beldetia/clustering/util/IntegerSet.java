package beldetia.clustering.util;

/**
 * A set of integers kept in order of addition (or ascending, by implementation), with indexed
 * access.
 */
public interface IntegerSet {

    int size();

    void add(int value);

    /**
     * Adds the integers from lowest to higherEq, both included.
     */
    void addInterval(int lowest, int higherEq);

    int get(int index);

    boolean contains(int value);

    /**
     * Returns the position of the value, -1 if absent.
     */
    int indexOf(int value);

    void removeElementAt(int index);

    boolean remove(int value);

    int removeFirst();

    int removeLast();

    void removeAll();

    IntegerIterator iterator();

    int[] toIntArray();

    int max();

    /**
     * Prepares room for the given number of items with values below itemRange.
     */
    void ensureCapacity(int itemCount, int itemRange);
}
