package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A list of {@link #n} vectors in a space of {@link #d} dimensions with a diagonal metric:
 * the scalar product of two vectors is sum of m[k]*x[k]*y[k]. A metric entry may be
 * negative (pseudo-Euclidean spaces of the distance geometry builders).
 * <p>
 * Writing a vector index at or beyond {@link #size()} appends; writing a dimension at or
 * beyond {@link #getD()} adds dimensions, whose metric entries are 1.
 */
public class multiDim implements Serializable {

    /** Number of vectors. */
    public int n;
    /** Number of dimensions. */
    public int d;

    private final int maxV;
    private final int maxDim;
    private double[][] v;
    private double[] m;

    /**
     * An empty list.
     * @param maxV the expected number of vectors
     * @param maxDim the expected number of dimensions
     */
    public multiDim(int maxV, int maxDim) {
        this.maxV = maxV;
        this.maxDim = maxDim;
        v = new double[Math.max(maxV, 1)][Math.max(maxDim, 1)];
        m = new double[Math.max(maxDim, 1)];
        n = 0;
        d = 0;
    }

    /** The given vectors (copied) with the given metric (copied); d is the metric's length. */
    public multiDim(double[][] vectors, double[] metric) {
        this(vectors.length, metric.length);
        d = metric.length;
        System.arraycopy(metric, 0, m, 0, d);
        for (int i = 0; i < vectors.length; i++) putV(i, vectors[i]);
        n = vectors.length;
    }

    /** Makes room for dimension k, adding dimensions up to it (metric 1). */
    private void ensureDim(int k) {
        if (k >= m.length) {
            int nl = Math.max(k + 1, 2 * m.length);
            m = Arrays.copyOf(m, nl);
            for (int j = 0; j < v.length; j++) v[j] = Arrays.copyOf(v[j], nl);
        }
        if (k >= d) {
            for (int j = d; j <= k; j++) m[j] = 1;
            d = k + 1;
        }
    }

    /** Makes room for vector i, appending vectors up to it. */
    private void ensureRow(int i) {
        if (i >= v.length) {
            int ol = v.length;
            v = Arrays.copyOf(v, Math.max(i + 1, 2 * ol));
            for (int j = ol; j < v.length; j++) v[j] = new double[m.length];
        }
        if (i >= n) n = i + 1;
    }

    private void ensure(int i, int k) {
        ensureDim(k);
        ensureRow(i);
    }

    /** Adds a dimension (metric 1, all coordinates 0) and returns its index. */
    public int addDim() {
        ensureDim(d);
        return d - 1;
    }

    public int size() {
        return n;
    }

    public int getD() {
        return d;
    }

    /** The expected number of vectors given at construction. */
    public int getMaxV() {
        return maxV;
    }

    /** The expected number of dimensions given at construction. */
    public int getMaxDim() {
        return maxDim;
    }

    /** Copies of the vectors, d coordinates each. */
    public double[][] getV() {
        double[][] r = new double[n][];
        for (int i = 0; i < n; i++) r[i] = getV(i);
        return r;
    }

    /** Copy of vector i, d coordinates. */
    public double[] getV(int i) {
        if (i >= v.length) return new double[d];
        return Arrays.copyOf(v[i], d);
    }

    public double getV(int i, int k) {
        return i < v.length && k < m.length ? v[i][k] : 0;
    }

    /** Sets vector i from the given coordinates (the rest of its coordinates are zeroed). */
    public void putV(int i, double[] x) {
        if (x.length > 0) ensureDim(x.length - 1);
        ensureRow(i);
        Arrays.fill(v[i], 0);
        System.arraycopy(x, 0, v[i], 0, x.length);
    }

    public void putV(int i, int k, double x) {
        ensure(i, k);
        v[i][k] = x;
    }

    public void putV(int i, int k, int x) {
        putV(i, k, (double) x);
    }

    /** Sets vector i to zero. */
    public void setZero(int i) {
        ensureRow(i);
        Arrays.fill(v[i], 0);
    }

    /** Copy of the metric, d entries. */
    public double[] getM() {
        return Arrays.copyOf(m, d);
    }

    public double getM(int k) {
        return k < d ? m[k] : 1;
    }

    /** Sets the metric; d becomes its length. */
    public void putM(double[] metric) {
        if (metric.length > 0) ensureDim(metric.length - 1);
        d = metric.length;
        System.arraycopy(metric, 0, m, 0, metric.length);
    }

    public void putM(int k, double x) {
        ensureDim(k);
        m[k] = x;
    }

    public void putM(int k, int x) {
        putM(k, (double) x);
    }

    /** Squared length of a vector in the metric. */
    public double metrid(double[] x) {
        double s = 0;
        for (int k = 0; k < Math.min(d, x.length); k++) s += m[k] * x[k] * x[k];
        return s;
    }

    /** Scalar product of two vectors in the metric. */
    private double dot(double[] x, double[] y) {
        double s = 0;
        for (int k = 0; k < Math.min(d, Math.min(x.length, y.length)); k++) s += m[k] * x[k] * y[k];
        return s;
    }

    /** The combination sum of c[i] * vector i. */
    public double[] linearCombine(double[] c) {
        double[] r = new double[d];
        for (int i = 0; i < Math.min(c.length, n); i++)
            for (int k = 0; k < d; k++) r[k] += c[i] * v[i][k];
        return r;
    }

    /**
     * Coordinates of x in the base held by this list (assumed orthogonal in the metric):
     * c[i] = (x, b_i) / (b_i, b_i).
     */
    public double[] doSchmidtOrthogonalisation(double[] x) {
        double[] c = new double[n];
        for (int i = 0; i < n; i++) {
            double bb = dot(v[i], v[i]);
            c[i] = Math.abs(bb) > 1e-12 ? dot(x, v[i]) / bb : 0;
        }
        return c;
    }

    /**
     * An orthonormal base (in the metric) of the space spanned by the given vectors taken
     * relative to the first one: the eigenvectors of their Gram matrix with eigenvalues
     * apart from zero, each scaled to squared length +1 or -1.
     */
    public double[][] findBaseJacobi(int[] idx) {
        if (idx.length < 2) return new double[0][];
        int k = idx.length - 1;
        double[][] diff = new double[k][];
        for (int i = 0; i < k; i++) {
            diff[i] = new double[d];
            for (int j = 0; j < d; j++) diff[i][j] = getV(idx[i + 1], j) - getV(idx[0], j);
        }
        double[][] g = new double[k][k];
        for (int i = 0; i < k; i++)
            for (int j = 0; j < k; j++) g[i][j] = dot(diff[i], diff[j]);
        double[][] vec = new double[k][k];
        double[] val = JLinAlg.symmetricEigen(g, vec);
        double scale = 0;
        for (int i = 0; i < k; i++) scale = Math.max(scale, Math.abs(val[i]));
        double eps = Math.max(1e-10, scale * 1e-10);
        int cnt = 0;
        double[][] r = new double[k][];
        for (int e = 0; e < k; e++) {
            if (Math.abs(val[e]) <= eps) continue;
            double[] b = new double[d];
            for (int i = 0; i < k; i++)
                for (int j = 0; j < d; j++) b[j] += vec[i][e] * diff[i][j];
            double f = 1 / Math.sqrt(Math.abs(val[e]));
            for (int j = 0; j < d; j++) b[j] *= f;
            r[cnt++] = b;
        }
        return Arrays.copyOf(r, cnt);
    }

    /** Prints the vectors and the metric into the debug log. */
    public void printDebug(debugPrintout p) {
        if (p == null || !p.getWillPrint()) return;
        p.Tstart();
        p.Trow();
        p.TprintBC("M");
        for (int k = 0; k < d; k++) p.Tprint(debugPrintout.formatNumber(m[k]));
        for (int i = 0; i < n; i++) {
            p.Trow();
            p.TprintBC(i);
            for (int k = 0; k < d; k++) p.Tprint(debugPrintout.formatNumber(v[i][k]));
        }
        p.Tstop();
    }
}
