package beldetia.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers: lookup, (re)allocation with reuse, binary search and sorting of parallel
 * arrays.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    // --------------------------------------------------------------- lookup

    /**
     * Returns the index of the first occurrence of a value, or -1.
     */
    public static int indexInArray(int[] a, int value) {
        return indexInArray(a, a != null ? a.length : 0, value);
    }

    /**
     * Returns the index of the first occurrence of a value among the first <tt>len</tt>
     * elements, or -1.
     */
    public static int indexInArray(int[] a, int len, int value) {
        for (int i = 0; i < len; ++i) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first element equal to a string, or -1.
     */
    public static int indexInArray(String[] a, String value) {
        if (a != null) {
            for (int i = 0; i < a.length; ++i) {
                if (a[i] == null ? value == null : a[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean foundInArray(int[] a, int value) {
        return indexInArray(a, value) >= 0;
    }

    public static boolean foundInArray(String[] a, String value) {
        return indexInArray(a, value) >= 0;
    }

    public static boolean contains(int[] a, int value) {
        return indexInArray(a, value) >= 0;
    }

    // ----------------------------------------------------------- allocation

    /**
     * Returns an array of at least <tt>n</tt> elements, the given one if it is large enough,
     * with the first <tt>n</tt> elements set to 0.
     */
    public static int[] initArray(int[] a, int n) {
        return initArray(a, n, 0);
    }

    /**
     * Returns an array of at least <tt>n</tt> elements, the given one if it is large enough,
     * with the first <tt>n</tt> elements set to <tt>value</tt>.
     */
    public static int[] initArray(int[] a, int n, int value) {
        if (a == null || a.length < n) {
            a = new int[n];
        }
        Arrays.fill(a, 0, n, value);
        return a;
    }

    /**
     * Returns a boolean array of at least <tt>n</tt> elements, the first <tt>n</tt> false.
     */
    public static boolean[] initArray(boolean[] a, int n) {
        return initBooleanArrayAndFill(a, n, false);
    }

    /**
     * Same as {@link #initArray(int[], int, int)}.
     */
    public static int[] initArrayAndFill(int[] a, int n, int value) {
        return initArray(a, n, value);
    }

    public static boolean[] initBooleanArrayAndFill(boolean[] a, int n, boolean value) {
        if (a == null || a.length < n) {
            a = new boolean[n];
        }
        Arrays.fill(a, 0, n, value);
        return a;
    }

    public static void fillBooleanArray(boolean[] a, boolean value) {
        Arrays.fill(a, value);
    }

    /**
     * Copies the values of <tt>src</tt> into <tt>a</tt> (as many as both have).
     */
    public static void fillBooleanArray(boolean[] a, boolean[] src) {
        System.arraycopy(src, 0, a, 0, Math.min(a.length, src.length));
    }

    /**
     * Returns an array of at least <tt>n</tt> elements holding the elements of <tt>a</tt>:
     * <tt>a</tt> itself if it is large enough, otherwise a larger copy.
     */
    public static int[] extendArray(int[] a, int n) {
        if (a == null) {
            return new int[n];
        }
        if (a.length >= n) {
            return a;
        }
        return Arrays.copyOf(a, Math.max(n, 2 * a.length));
    }

    /**
     * Returns a new array with the elements of both arrays; its component type is that of the
     * first array.
     */
    public static Object[] concatArrays(Object[] a, Object[] b) {
        Object[] r = (Object[]) Array.newInstance(a.getClass().getComponentType(),
                                                  a.length + b.length);
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // -------------------------------------------------------- binary search

    /**
     * Looks up a value in the ascending range <tt>a[lo..hi]</tt> (inclusive).
     * @return an index of the value, or -(insertion point) - 1
     */
    public static int binarySearch(int[] a, int value, int lo, int hi) {
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = a[mid];
            if (v < value) {
                lo = mid + 1;
            } else if (v > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }

    /**
     * Looks up the first occurrence of a value in the ascending range <tt>a[lo..hi]</tt>.
     * @return its index, or -1
     */
    public static int binarySearchForFirst(int[] a, int value, int lo, int hi) {
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = a[mid];
            if (v < value) {
                lo = mid + 1;
            } else if (v > value) {
                hi = mid - 1;
            } else {
                found = mid;
                hi = mid - 1;
            }
        }
        return found;
    }

    // -------------------------------------------------------------- sorting

    /**
     * Sorts <tt>keys[from..to-1]</tt> in ascending order and applies the same permutation to
     * <tt>index</tt>.
     */
    public static void sort(long[] keys, int[] index, int from, int to) {
        for (int i = from + 1; i < to; ++i) {
            long k = keys[i];
            int x = index[i];
            int j = i - 1;
            while (j >= from && keys[j] > k) {
                keys[j + 1] = keys[j];
                index[j + 1] = index[j];
                --j;
            }
            keys[j + 1] = k;
            index[j + 1] = x;
        }
    }

    /**
     * Sorts the array in descending order.
     */
    public static void sortDescending(int[] a) {
        Arrays.sort(a);
        for (int i = 0, j = a.length - 1; i < j; ++i, --j) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Sorts <tt>values</tt> in descending order (stable) and applies the same permutation to
     * <tt>order</tt>.
     */
    public static void sortDescending(int[] values, int[] order) {
        for (int i = 1; i < values.length; ++i) {
            int v = values[i];
            int o = order[i];
            int j = i - 1;
            while (j >= 0 && values[j] < v) {
                values[j + 1] = values[j];
                order[j + 1] = order[j];
                --j;
            }
            values[j + 1] = v;
            order[j + 1] = o;
        }
    }

    /**
     * Sorts <tt>values</tt> in descending order (stable) and applies the same permutation to
     * the rows of <tt>objects</tt>.
     */
    public static void sortDescending(int[] values, int[][] objects) {
        for (int i = 1; i < values.length; ++i) {
            int v = values[i];
            int[] o = objects[i];
            int j = i - 1;
            while (j >= 0 && values[j] < v) {
                values[j + 1] = values[j];
                objects[j + 1] = objects[j];
                --j;
            }
            values[j + 1] = v;
            objects[j + 1] = o;
        }
    }
}
