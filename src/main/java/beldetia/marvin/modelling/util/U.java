package beldetia.marvin.modelling.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Static helpers on plain arrays: int sets kept in arrays, copies, comparisons and the
 * one-line string forms used by the debug output ("sel" = serialize to a line).
 */
public class U {

    private U() {
    }

    // ---------------------------------------------------------------- string forms

    public static String sel(int[] a) {
        return a == null ? "null" : Arrays.toString(a);
    }

    /** Every item right-aligned to the given width. */
    public static String sel(int[] a, int width) {
        if (a == null) return "null";
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            String s = String.valueOf(a[i]);
            for (int k = s.length(); k < width; k++) sb.append(' ');
            sb.append(s);
        }
        return sb.append(']').toString();
    }

    public static String sel(double[] a) {
        return a == null ? "null" : Arrays.toString(a);
    }

    public static String sel(double[] a, int width) {
        if (a == null) return "null";
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            String s = String.valueOf(a[i]);
            for (int k = s.length(); k < width; k++) sb.append(' ');
            sb.append(s);
        }
        return sb.append(']').toString();
    }

    /** Each row in its one-line form. */
    public static String[] sel(int[][] a) {
        if (a == null) return null;
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) r[i] = sel(a[i]);
        return r;
    }

    public static String sel(Object[] a) {
        return a == null ? "null" : Arrays.deepToString(a);
    }

    public static String sel(boolean[] a) {
        return a == null ? "null" : Arrays.toString(a);
    }

    public static String sel(byte[] a) {
        return a == null ? "null" : Arrays.toString(a);
    }

    public static String toString(int[][] a) {
        return a == null ? "null" : Arrays.deepToString(a);
    }

    public static String toString(double[][] a) {
        return a == null ? "null" : Arrays.deepToString(a);
    }

    public static String toString(double[] a) {
        return sel(a);
    }

    public static String toString(int[] a) {
        return sel(a);
    }

    // ---------------------------------------------------------------- int arrays as sets

    /** 0, 1, ..., n-1. */
    public static int[] gen(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = i;
        return r;
    }

    /** The inverse of a permutation. */
    public static int[] genInverse(int[] a) {
        return genInverse(a, a.length);
    }

    /** r[a[i]] = i on an array of size n; the indexes not in a get -1. */
    public static int[] genInverse(int[] a, int n) {
        int[] r = new int[n];
        Arrays.fill(r, -1);
        for (int i = 0; i < a.length; i++) r[a[i]] = i;
        return r;
    }

    /** The values of the lookup table at the given indexes: r[i] = inv[a[i]]. */
    public static int[] genInverseFromLookup(int[] inv, int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = inv[a[i]];
        return r;
    }

    public static boolean contains(int[] a, int v) {
        return a != null && contains(a, a.length, v);
    }

    /** Whether v is among the first n items of a. */
    public static boolean contains(int[] a, int n, int v) {
        for (int i = 0; i < n; i++) if (a[i] == v) return true;
        return false;
    }

    /** Whether the array holds a value twice. */
    public static boolean hasCommon(int[] a) {
        for (int i = 0; i < a.length; i++)
            for (int j = i + 1; j < a.length; j++)
                if (a[i] == a[j]) return true;
        return false;
    }

    /** Whether the two arrays share a value. */
    public static boolean hasCommon(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) if (contains(b, a[i])) return true;
        return false;
    }

    /** The items of a that are also in b, in the order of a. */
    public static int[] and(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) if (contains(b, a[i])) r[n++] = a[i];
        return Arrays.copyOf(r, n);
    }

    /** The items of a followed by the items of b that are not in a. */
    public static int[] or(int[] a, int[] b) {
        return appendUnique(a, b);
    }

    /** The items of a that are not in b. */
    public static int[] remove(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) if (!contains(b, a[i])) r[n++] = a[i];
        return Arrays.copyOf(r, n);
    }

    /** The items of a but v. */
    public static int[] removeByValue(int[] a, int v) {
        return remove(a, new int[] {v});
    }

    public static int[] append(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** a with v appended, unless a holds it already. */
    public static int[] appendUnique(int[] a, int v) {
        if (a == null) return new int[] {v};
        if (contains(a, v)) return a;
        int[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = v;
        return r;
    }

    /** a with the items of b appended that it does not hold yet. */
    public static int[] appendUnique(int[] a, int[] b) {
        int[] r = a;
        for (int i = 0; i < b.length; i++) r = appendUnique(r, b[i]);
        return r;
    }

    /** The indexes of the set bits. */
    public static int[] collectSets(BitSet b) {
        int[] r = new int[b.cardinality()];
        int n = 0;
        for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) r[n++] = i;
        return r;
    }

    /** A bit set of the given size with the bits of a set (none for a null list). */
    public static BitSet createSets(int[] a, int size) {
        BitSet b = new BitSet(size);
        set(b, a);
        return b;
    }

    public static void set(BitSet b, int[] a) {
        if (a == null) return;
        for (int i = 0; i < a.length; i++) b.set(a[i]);
    }

    public static void fill(int[] a, int v) {
        Arrays.fill(a, v);
    }

    public static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++) s += a[i];
        return s;
    }

    public static int max(int[] a) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < a.length; i++) if (a[i] > m) m = a[i];
        return m;
    }

    public static int max(int[][] a) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < a.length; i++) if (a[i].length > 0) m = Math.max(m, max(a[i]));
        return m;
    }

    /** Number of items equal to v. */
    public static int count(byte[] a, byte v) {
        int n = 0;
        for (int i = 0; i < a.length; i++) if (a[i] == v) n++;
        return n;
    }

    /** The sum of the row lengths. */
    public static int countLengths(int[][] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) n += a[i].length;
        return n;
    }

    public static int[] getLengths(int[][] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i].length;
        return r;
    }

    /** Index of the first largest item. */
    public static int firstMaxIndex(double[] a) {
        int m = 0;
        for (int i = 1; i < a.length; i++) if (a[i] > a[m]) m = i;
        return m;
    }

    // ---------------------------------------------------------------- doubles

    /** Whether the number is neither NaN nor infinite. */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    public static boolean isDoubleOK(double[] a) {
        if (a == null) return false;
        for (int i = 0; i < a.length; i++) if (!isDoubleOK(a[i])) return false;
        return true;
    }

    public static boolean isDoubleOK(double[][] a) {
        if (a == null) return false;
        for (int i = 0; i < a.length; i++) if (!isDoubleOK(a[i])) return false;
        return true;
    }

    /** The largest absolute value. */
    public static double maxAbs(double[][] a) {
        double m = 0;
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[i].length; j++) m = Math.max(m, Math.abs(a[i][j]));
        return m;
    }

    public static double maxAbs(double[][][] a) {
        double m = 0;
        for (int i = 0; i < a.length; i++) m = Math.max(m, maxAbs(a[i]));
        return m;
    }

    /** The largest absolute difference of two items of the same index. */
    public static double maxDiff(double[] a, double[] b) {
        double m = 0;
        for (int i = 0; i < a.length; i++) m = Math.max(m, Math.abs(a[i] - b[i]));
        return m;
    }

    /** x y z triples of a flat array as rows. */
    public static double[][] splitTo3D(double[] a) {
        double[][] r = new double[a.length / 3][3];
        for (int i = 0; i < r.length; i++) System.arraycopy(a, 3 * i, r[i], 0, 3);
        return r;
    }

    // ---------------------------------------------------------------- copies

    /** Copies src into dst (the target first, as for the int[] form). */
    public static void copyTo(double[] dst, double[] src) {
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    /** Copies src into dst row by row. */
    public static void copyTo(double[][] src, double[][] dst) {
        for (int i = 0; i < dst.length; i++) copyTo(dst[i], src[i]);
    }

    /** Copies src into dst: the target comes first, as in copyTo(permutation, inverse). */
    public static void copyTo(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    /** dst[i] = src[perm[i]], by value. */
    public static void copyTo(double[][] src, double[][] dst, int[] perm) {
        for (int i = 0; i < perm.length; i++) copyTo(dst[i], src[perm[i]]);
    }

    /** Copies the first dst.length rows of src into dst. */
    public static void copyToFirstItems(double[][] src, double[][] dst) {
        copyTo(src, dst);
    }

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    public static byte[] clone(byte[] a) {
        return a == null ? null : a.clone();
    }

    public static boolean[] clone(boolean[] a) {
        return a == null ? null : a.clone();
    }

    public static double[] clone(double[] a) {
        return a == null ? null : a.clone();
    }

    public static int[][] clone(int[][] a) {
        if (a == null) return null;
        int[][] r = new int[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    public static double[][] clone(double[][] a) {
        if (a == null) return null;
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    public static double[][][] clone(double[][][] a) {
        if (a == null) return null;
        double[][][] r = new double[a.length][][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    public static boolean equals(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(boolean[] a, boolean[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(double[] a, double[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(int[][] a, int[][] b) {
        return Arrays.deepEquals(a, b);
    }

    /** Removes every item of the list but the first, and returns the first. */
    public static Object removeAllButFirst(List<?> l) {
        while (l.size() > 1) l.remove(l.size() - 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The short (unqualified) name of the object's class. */
    public static String calcClassShortName(Object o) {
        String n = o.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
