package beldetia.marvin.modelling.util;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A set of non-negative ints that keeps the order of insertion. The size given to the
 * constructors is the expected range of the elements; the set grows beyond it if needed.
 */
public class IntSet implements java.io.Serializable {

    private int[] items;
    private int weight = 0;
    private BitSet members;

    /** An empty set for elements in [0, range). */
    public IntSet(int range) {
        items = new int[Math.max(range, 4)];
        members = new BitSet(Math.max(range, 1));
    }

    /** A set of the given elements. */
    public IntSet(int[] elements) {
        this(elements.length == 0 ? 1 : U.max(elements) + 1, elements);
    }

    /** A set for elements in [0, range) holding the given ones. */
    public IntSet(int range, int[] elements) {
        this(range);
        add(elements);
    }

    /** Adds the element; returns false if it was in the set already. */
    public boolean add(int v) {
        if (members.get(v)) return false;
        if (weight == items.length) items = Arrays.copyOf(items, 2 * items.length + 1);
        items[weight++] = v;
        members.set(v);
        return true;
    }

    public void add(int[] v) {
        for (int i = 0; i < v.length; i++) add(v[i]);
    }

    /** Removes the element, if present. */
    public void clear(int v) {
        if (!members.get(v)) return;
        members.clear(v);
        for (int i = 0; i < weight; i++) {
            if (items[i] == v) {
                System.arraycopy(items, i + 1, items, i, weight - i - 1);
                weight--;
                return;
            }
        }
    }

    /** Removes the element added last and returns it (-1 if the set is empty). */
    public int removeLast() {
        if (weight == 0) return -1;
        int v = items[--weight];
        members.clear(v);
        return v;
    }

    public void removeAll() {
        members.clear();
        weight = 0;
    }

    public boolean contains(int v) {
        return v >= 0 && members.get(v);
    }

    /** Whether all the given elements are in the set. */
    public boolean contains(int[] v) {
        for (int i = 0; i < v.length; i++) if (!contains(v[i])) return false;
        return true;
    }

    /** Whether any of the given elements is in the set. */
    public boolean containsAny(int[] v) {
        for (int i = 0; i < v.length; i++) if (contains(v[i])) return true;
        return false;
    }

    /** The elements in the order of insertion. */
    public int[] get() {
        return Arrays.copyOf(items, weight);
    }

    /** The i-th element in the order of insertion. */
    public int get(int i) {
        return items[i];
    }

    /** Number of elements. */
    public int getWeight() {
        return weight;
    }

    public String toString() {
        return U.sel(get());
    }
}
