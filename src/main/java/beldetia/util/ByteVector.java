/*
 * Collects bytes appended one at a time or from arrays into a backing array that grows as needed,
 * and hands out a copy trimmed to the bytes actually added.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of bytes.
 */
public class ByteVector implements Cloneable, Serializable {
    private static final long serialVersionUID = 1938264113702953751L;

    private byte[] elementData;
    /**
     * Number of valid bytes; slots of elementData from count onward are spare capacity.
     */
    private int count;

    public ByteVector() {
        this(64);
    }

    public ByteVector(int capacity) {
        elementData = new byte[Math.max(capacity, 0)];
    }

    private void ensureCapacity(int n) {
        if (n > elementData.length) {
            // Grows to the larger of the need and twice plus one, so an empty array still grows:
            // 64 needing 65 becomes 129.
            elementData = Arrays.copyOf(elementData, Math.max(n, 2 * elementData.length + 1));
        }
    }

    public int size() {
        return count;
    }

    public void addElement(byte b) {
        ensureCapacity(count + 1);
        elementData[count++] = b;
    }

    public void addElements(byte[] b) {
        addElements(b, 0, b.length);
    }

    /**
     * Appends <tt>len</tt> bytes of the array from index <tt>off</tt>.
     */
    public void addElements(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, elementData, count, len);
        count += len;
    }

    public byte[] toArray() {
        // Copies only the first count bytes, leaving out the spare capacity.
        return Arrays.copyOf(elementData, count);
    }
}
