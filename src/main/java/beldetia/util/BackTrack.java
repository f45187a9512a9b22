package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates all index vectors (i0, i1, ...) with 0 &lt;= ik &lt; limit k, in lexicographic
 * order, like the digits of a counter. Each element is a new int array.
 */
public class BackTrack implements Enumeration<Object>, Cloneable {

    private final int[] limits;
    private int[] current;
    private boolean hasMore;

    /**
     * @param limits the number of choices at each position
     */
    public BackTrack(int[] limits) {
        this.limits = limits.clone();
        current = new int[limits.length];
        hasMore = true;
        for (int i = 0; i < limits.length; ++i) {
            if (limits[i] <= 0) {
                hasMore = false;
            }
        }
    }

    /**
     * Enumerates the index vectors of the arrays: position k runs over the indexes of
     * <tt>arrays[k]</tt>.
     */
    public BackTrack(int[][] arrays) {
        this(lengths(arrays));
    }

    private static int[] lengths(int[][] arrays) {
        int[] l = new int[arrays.length];
        for (int i = 0; i < arrays.length; ++i) {
            l[i] = arrays[i] != null ? arrays[i].length : 0;
        }
        return l;
    }

    public boolean hasMoreElements() {
        return hasMore;
    }

    /**
     * Returns the next index vector (an int array).
     */
    public Object nextElement() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int[] r = current.clone();
        int i = current.length - 1;
        while (i >= 0 && current[i] == limits[i] - 1) {
            current[i] = 0;
            --i;
        }
        if (i < 0) {
            hasMore = false;
        } else {
            ++current[i];
        }
        return r;
    }

    public Object clone() throws CloneNotSupportedException {
        BackTrack b = (BackTrack) super.clone();
        b.current = current.clone();
        return b;
    }
}
