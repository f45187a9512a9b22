/*
 * Stores doubles in a backing array that grows on demand, with count telling how many leading
 * slots are valid.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable array of doubles.
 */
public class DoubleVector implements Cloneable, Serializable {
    private static final long serialVersionUID = 5217046391740122865L;

    private double[] elementData;
    private int count;

    public DoubleVector() {
        this(10);
    }

    public DoubleVector(int capacity) {
        elementData = new double[Math.max(capacity, 0)];
    }

    public int size() {
        return count;
    }

    public double get(int i) {
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
        return elementData[i];
    }

    public void addElement(double d) {
        if (count >= elementData.length) {
            // Grows to twice plus one so that a zero-capacity array also grows: lengths run 0, 1,
            // 3, 7.
            elementData = Arrays.copyOf(elementData, 2 * elementData.length + 1);
        }
        elementData[count++] = d;
    }

    public void removeAllElements() {
        // Keeps the array and its capacity; later adds overwrite the old values.
        count = 0;
    }

    public double[] toArray() {
        return Arrays.copyOf(elementData, count);
    }
}
