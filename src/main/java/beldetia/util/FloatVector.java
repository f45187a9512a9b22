/*
 * Stores floats in a public backing array that grows on demand; count marks how many leading slots
 * are valid.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of floats.
 */
public class FloatVector implements Cloneable, Serializable {
    private static final long serialVersionUID = -3907414185286541075L;

    /**
     * The elements; only the first <tt>size()</tt> are valid.
     */
    public float[] elementData;
    private int count;

    public FloatVector() {
        this(10);
    }

    public FloatVector(int capacity) {
        elementData = new float[Math.max(capacity, 0)];
    }

    private void ensureCapacity(int n) {
        if (n > elementData.length) {
            // Takes the larger of twice plus one and the request: from capacity 10, needing 12
            // gives 21, needing 25 gives 25.
            elementData = Arrays.copyOf(elementData, Math.max(n, 2 * elementData.length + 1));
        }
    }

    public int size() {
        return count;
    }

    /**
     * Sets the size; new elements are 0.
     */
    public void setSize(int n) {
        ensureCapacity(n);
        // Zeroes only the newly exposed slots, since a shrink followed by a grow would otherwise
        // show stale values.
        if (n > count) {
            Arrays.fill(elementData, count, n, 0f);
        }
        count = n;
    }

    public float elementAt(int i) {
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
        return elementData[i];
    }

    public void addElement(float f) {
        ensureCapacity(count + 1);
        elementData[count++] = f;
    }

    public void addAll(FloatVector v) {
        ensureCapacity(count + v.count);
        // Reads only v.count entries, so the other vector's unused slots are never copied.
        System.arraycopy(v.elementData, 0, elementData, count, v.count);
        count += v.count;
    }

    public float[] toArray() {
        return Arrays.copyOf(elementData, count);
    }
}
