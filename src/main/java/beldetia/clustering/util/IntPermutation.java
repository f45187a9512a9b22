package beldetia.clustering.util;

/**
 * A one-to-one mapping of integers (from values to to values) built pair by pair.
 */
public interface IntPermutation {

    /**
     * Returns true if the pair can be added without breaking the one-to-one mapping.
     */
    boolean canAdd(int from, int to);

    void add(int from, int to);

    boolean canAdd(int[] from, int[] to);

    void add(int[] from, int[] to);

    /**
     * Returns the value mapped to from.
     */
    int getTo(int from);

    /**
     * Returns the value mapped onto to.
     */
    int getFrom(int to);
}
