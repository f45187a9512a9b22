package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

/**
 * Linear algebra of the gradient optimizers: vector operations on <code>double[]</code>
 * (optionally restricted to the indexes of a selection bit set, or to segments given by
 * length and offsets), dense matrices ({@link Matrix}) and orthonormal bases
 * ({@link OrthogonalBasis}).
 * <p>
 * Methods with an output argument write into it and return it; a null output gets a new
 * array.
 */
public class JLinAlg {

    private JLinAlg() {
    }

    private static double[] out(double[] o, int len) {
        return o != null ? o : new double[len];
    }

    // ------------------------------------------------------------------ vectors

    public static double VDot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    /** Dot product over the selected indexes. */
    public static double VDot(double[] a, double[] b, BitSet sel) {
        if (sel == null) return VDot(a, b);
        double s = 0;
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) s += a[i] * b[i];
        return s;
    }

    /** Dot product of the segments a[ia..ia+len) and b[ib..ib+len). */
    public static double VDot(int len, double[] a, int ia, double[] b, int ib) {
        double s = 0;
        for (int i = 0; i < len; i++) s += a[ia + i] * b[ib + i];
        return s;
    }

    public static double VLength(double[] a) {
        return Math.sqrt(VDot(a, a));
    }

    public static double VLength(double[] a, BitSet sel) {
        return Math.sqrt(VDot(a, a, sel));
    }

    /** Root mean square of the components. */
    public static double VectRMS(double[] a) {
        if (a.length == 0) return 0;
        return Math.sqrt(VDot(a, a) / a.length);
    }

    /** The combination sum of c[i] * v[i] (over the shorter of the two). */
    public static double[] VLinComb(double[] c, double[][] v, double[] o) {
        int len = v.length > 0 ? v[0].length : 0;
        o = out(o, len);
        double[] r = new double[len];
        for (int i = 0; i < Math.min(c.length, v.length); i++)
            for (int k = 0; k < len; k++) r[k] += c[i] * v[i][k];
        System.arraycopy(r, 0, o, 0, len);
        return o;
    }

    /** o = a + b. */
    public static double[] VectAdd(double[] a, double[] b, double[] o) {
        o = out(o, a.length);
        for (int i = 0; i < a.length; i++) o[i] = a[i] + b[i];
        return o;
    }

    /** o = a + b on the selected indexes; the others of o are left unchanged. */
    public static double[] VectAdd(double[] a, double[] b, double[] o, BitSet sel) {
        if (sel == null) return VectAdd(a, b, o);
        o = out(o, a.length);
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) o[i] = a[i] + b[i];
        return o;
    }

    /** o[io..io+len) = a[ia..) + b[ib..). */
    public static double[] VectAdd(int len, double[] a, int ia, double[] b, int ib, double[] o, int io) {
        o = out(o, io + len);
        for (int i = 0; i < len; i++) o[io + i] = a[ia + i] + b[ib + i];
        return o;
    }

    /** a - b as a new vector. */
    public static double[] vectSubtract(double[] a, double[] b) {
        return vectSubtract(a, b, (double[]) null);
    }

    /** o = a - b. */
    public static double[] vectSubtract(double[] a, double[] b, double[] o) {
        o = out(o, a.length);
        for (int i = 0; i < a.length; i++) o[i] = a[i] - b[i];
        return o;
    }

    /** a - b on the selected indexes, zero elsewhere, as a new vector. */
    public static double[] vectSubtract(double[] a, double[] b, BitSet sel) {
        if (sel == null) return vectSubtract(a, b);
        double[] o = new double[a.length];
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) o[i] = a[i] - b[i];
        return o;
    }

    public static void VectClear(double[] a) {
        java.util.Arrays.fill(a, 0);
    }

    public static double[] VectCopy(double[] a) {
        return a.clone();
    }

    /** Copies a into o. */
    public static double[] VectCopy(double[] a, double[] o) {
        o = out(o, a.length);
        System.arraycopy(a, 0, o, 0, a.length);
        return o;
    }

    /** A copy of the segment a[ia..ia+len). */
    public static double[] VectCopy(int len, double[] a, int ia) {
        double[] o = new double[len];
        System.arraycopy(a, ia, o, 0, len);
        return o;
    }

    /** Multiplies a by s in place. */
    public static double[] VectScale(double[] a, double s) {
        for (int i = 0; i < a.length; i++) a[i] *= s;
        return a;
    }

    /** o = s * a. */
    public static double[] VectScale(double[] a, double s, double[] o) {
        o = out(o, a.length);
        for (int i = 0; i < a.length; i++) o[i] = s * a[i];
        return o;
    }

    /** o[io..io+len) = s * a[ia..). */
    public static double[] VectScale(int len, double[] a, int ia, double s, double[] o, int io) {
        o = out(o, io + len);
        for (int i = 0; i < len; i++) o[io + i] = s * a[ia + i];
        return o;
    }

    /** o = a + s * b. */
    public static double[] VectScaleAndAdd(double[] a, double s, double[] b, double[] o) {
        o = out(o, a.length);
        for (int i = 0; i < a.length; i++) o[i] = a[i] + s * b[i];
        return o;
    }

    /** o[io..io+len) = a[ia..) + s * b[ib..). */
    public static double[] VectScaleAndAdd(int len, double[] a, int ia, double s, double[] b, int ib,
                                           double[] o, int io) {
        o = out(o, io + len);
        for (int i = 0; i < len; i++) o[io + i] = a[ia + i] + s * b[ib + i];
        return o;
    }

    /** The largest component, or the largest absolute value if abs. */
    public static double VectMaxComponent(double[] a, boolean abs) {
        return VectMaxComponent(a.length, a, 0, abs);
    }

    /** The largest component of the segment a[ia..ia+len), or its largest absolute value. */
    public static double VectMaxComponent(int len, double[] a, int ia, boolean abs) {
        double m = abs ? 0 : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < len; i++) {
            double x = abs ? Math.abs(a[ia + i]) : a[ia + i];
            if (x > m) m = x;
        }
        return m;
    }

    /**
     * Index (within the segment a[ia..ia+len)) of the smallest component, or of the smallest
     * absolute value if abs; -1 for an empty segment.
     */
    public static int VectMinIndex(int len, double[] a, int ia, boolean abs) {
        int best = -1;
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i < len; i++) {
            double x = abs ? Math.abs(a[ia + i]) : a[ia + i];
            if (x < m) {
                m = x;
                best = i;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ matrices

    /** A dense matrix. */
    public static class Matrix {
    }

    /** An orthonormal basis. */
    public static class OrthogonalBasis {
    }
}
