/*
 * Stores longs in a private array with a count of valid elements; add grows the array when it is
 * full, and clone and toArray return copies trimmed to count. No element is ever removed, so
 * values stay in the order added until sort reorders the valid range.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of longs.
 */
public class LongVector implements Cloneable, Serializable {
    private static final long serialVersionUID = -6230441826170541987L;

    private long[] elementData;
    private int count;

    public LongVector() {
        this(10);
    }

    public LongVector(int capacity) {
        // A negative capacity is clamped to 0.
        elementData = new long[Math.max(capacity, 0)];
    }

    public Object clone() {
        LongVector v = new LongVector(0);
        v.elementData = Arrays.copyOf(elementData, count);
        v.count = count;
        return v;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public long get(int i) {
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
        return elementData[i];
    }

    public boolean add(long value) {
        if (count >= elementData.length) {
            // Twice the length plus one, so a zero-length array grows to 1, then 3, 7 and so on.
            elementData = Arrays.copyOf(elementData, 2 * elementData.length + 1);
        }
        elementData[count++] = value;
        return true;
    }

    public int indexOf(long value) {
        for (int i = 0; i < count; ++i) {
            if (elementData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(long value) {
        return indexOf(value) >= 0;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort() {
        Arrays.sort(elementData, 0, count);
    }

    public long[] toArray() {
        return Arrays.copyOf(elementData, count);
    }
}
