package beldetia.util;

import java.util.Arrays;

/**
 * A growable int array that can also be set at any index, growing as needed.
 */
public class IntArray {

    private int[] data;
    private int size = 0;

    public IntArray() {
        this(16);
    }

    public IntArray(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    private void ensureCapacity(int n) {
        if (n > data.length) {
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
        }
    }

    public int size() {
        return size;
    }

    public int get(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /**
     * Sets the value at an index; the array grows to hold it, new elements are 0.
     */
    public void setWithExpansion(int i, int value) {
        if (i >= size) {
            ensureCapacity(i + 1);
            Arrays.fill(data, size, i + 1, 0);
            size = i + 1;
        }
        data[i] = value;
    }

    public boolean contains(int value) {
        for (int i = 0; i < size; ++i) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
