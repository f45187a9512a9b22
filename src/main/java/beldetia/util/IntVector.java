/*
 * Stores ints in a public backing array plus a separate count, so only the first count slots are
 * valid, and any code reading elementData directly must stop at size(). Each write path grows the
 * array through ensureCapacity before storing. Removal and clearing only move elements or lower
 * the count, so stale values may remain past the end. Most Vector-style names simply forward to
 * their list-style counterparts.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of ints, with the methods of both <tt>java.util.Vector</tt> and
 * <tt>java.util.List</tt>, without boxing.
 */
public class IntVector implements Cloneable, Serializable {
    private static final long serialVersionUID = 2749301862710372958L;

    /**
     * The elements; only the first <tt>size()</tt> are valid.
     */
    public int[] elementData;
    /**
     * Number of valid elements in elementData; capacity is elementData.length and is always at
     * least this.
     */
    private int count;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        // A negative capacity is clamped to 0; the first add then grows it to 1 through
        // ensureCapacity.
        elementData = new int[Math.max(capacity, 0)];
    }

    /**
     * Creates a vector holding a copy of the array.
     */
    public IntVector(int[] a) {
        // Clones the array, so later changes to the caller's array do not reach this vector.
        elementData = a.clone();
        count = a.length;
    }

    public Object clone() {
        IntVector v = new IntVector(0);
        // The copy is trimmed to count, so the clone's capacity equals its size.
        v.elementData = Arrays.copyOf(elementData, count);
        v.count = count;
        return v;
    }

    private void ensureCapacity(int n) {
        if (n > elementData.length) {
            // Grows to twice the length plus one, or to n if that is larger; for length 10 needing
            // 11 this gives 21, and the +1 lets a zero-length array grow.
            elementData = Arrays.copyOf(elementData, Math.max(n, 2 * elementData.length + 1));
        }
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Sets the size; new elements are 0.
     */
    public void setSize(int n) {
        ensureCapacity(n);
        if (n > count) {
            // Slots between count and n may hold old values left by remove or clear, so they are
            // zeroed; shrinking only lowers count.
            Arrays.fill(elementData, count, n, 0);
        }
        count = n;
    }

    private void check(int i) {
        // Bounds are checked against count, not capacity, so slots past the size are unreachable
        // through get and set.
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
    }

    public int get(int i) {
        check(i);
        return elementData[i];
    }

    public int elementAt(int i) {
        return get(i);
    }

    public int firstElement() {
        return get(0);
    }

    public int lastElement() {
        // On an empty vector this becomes get(-1) and throws.
        return get(count - 1);
    }

    /**
     * Replaces an element and returns the old one.
     */
    public int set(int i, int value) {
        check(i);
        int old = elementData[i];
        elementData[i] = value;
        return old;
    }

    public void setElementAt(int value, int i) {
        set(i, value);
    }

    public boolean add(int value) {
        ensureCapacity(count + 1);
        elementData[count++] = value;
        return true;
    }

    public void addElement(int value) {
        add(value);
    }

    /**
     * Inserts a value at an index.
     */
    public void add(int i, int value) {
        if (i < 0 || i > count) {
            throw new ArrayIndexOutOfBoundsException(i + " > " + count);
        }
        ensureCapacity(count + 1);
        // Shifts elements i..count-1 one place right; i == count appends, with a zero-length copy.
        System.arraycopy(elementData, i, elementData, i + 1, count - i);
        elementData[i] = value;
        ++count;
    }

    public void insertElementAt(int value, int i) {
        add(i, value);
    }

    public boolean addAll(IntVector v) {
        int n = v.count;
        ensureCapacity(count + n);
        System.arraycopy(v.elementData, 0, elementData, count, n);
        count += n;
        // Returns false only when v is empty.
        return n != 0;
    }

    /**
     * Removes the element at an index and returns it.
     */
    public int remove(int i) {
        check(i);
        int old = elementData[i];
        // Shifts the tail left over index i; the last old slot keeps its value but falls outside
        // count.
        System.arraycopy(elementData, i + 1, elementData, i, count - i - 1);
        --count;
        return old;
    }

    public void removeElementAt(int i) {
        remove(i);
    }

    /**
     * Removes the last element and returns it.
     */
    public int removeLast() {
        // On an empty vector this becomes remove(-1) and throws.
        return remove(count - 1);
    }

    /**
     * Removes the first occurrence of a value.
     * @return true if it was found
     */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    public void clear() {
        count = 0;
    }

    public void removeAllElements() {
        count = 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < count; ++i) {
            if (elementData[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up a value in a vector sorted in ascending order.
     * @return its index, or -1
     */
    public int indexOfWithBinarySearch(int value) {
        // The valid range must be in ascending order; with duplicates any matching index may be
        // returned, and any miss gives -1 instead of an insertion point.
        int i = Arrays.binarySearch(elementData, 0, count, value);
        return i >= 0 ? i : -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Returns how many times a value occurs.
     */
    public int count(int value) {
        int n = 0;
        for (int i = 0; i < count; ++i) {
            if (elementData[i] == value) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort() {
        Arrays.sort(elementData, 0, count);
    }

    public void reverse() {
        for (int i = 0, j = count - 1; i < j; ++i, --j) {
            int t = elementData[i];
            elementData[i] = elementData[j];
            elementData[j] = t;
        }
    }

    public int[] toArray() {
        return Arrays.copyOf(elementData, count);
    }

    public void copyInto(int[] a) {
        // The target array must hold at least size() elements, or System.arraycopy throws.
        System.arraycopy(elementData, 0, a, 0, count);
    }

    public boolean equals(Object o) {
        if (!(o instanceof IntVector)) {
            return false;
        }
        IntVector v = (IntVector) o;
        // Only valid elements are compared, so vectors with different capacities can be equal.
        if (v.count != count) {
            return false;
        }
        for (int i = 0; i < count; ++i) {
            if (v.elementData[i] != elementData[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = 1;
        for (int i = 0; i < count; ++i) {
            // Uses the same 31-based formula as java.util.List over Integer elements, consistent
            // with equals.
            h = 31 * h + elementData[i];
        }
        return h;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(elementData[i]);
        }
        return sb.append(']').toString();
    }
}
