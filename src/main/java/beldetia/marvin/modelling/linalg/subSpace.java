package beldetia.marvin.modelling.linalg;

import java.io.Serializable;

/**
 * A subspace of the space of a point system ({@link multiDim}) and its orthogonal complement.
 * The subspace is either spanned by chosen points of the system, taken relative to the first
 * chosen one ({@link #adminInsert(int)}, {@link #doJacobi()}), or given by a set of base
 * vectors ({@link #setBase(multiDim)}). {@link #generateOrthogonalSubspace()} then gives
 * {@link #ortho}: vectors of squared length +1 or -1 in the system's metric, orthogonal to
 * the subspace and to each other, spanning the rest of the space.
 */
public class subSpace implements Serializable {

    /** Number of points chosen. */
    public int n = 0;
    /** Indexes of the chosen points in the system. */
    public int[] nindex = new int[4];
    /** The base of the subspace (vectors with the system's metric). */
    public multiDim base = null;
    /** The orthogonal complement's base. */
    public multiDim ortho = null;

    private multiDim system;

    /** A subspace of the given point system (may be null if the base is set directly). */
    public subSpace(multiDim system) {
        this.system = system;
    }

    /** Follows the given (changed) point system; the chosen points stay. */
    public void sync(multiDim system) {
        this.system = system;
    }

    /** Chooses a point of the system, unless chosen already. */
    public void adminInsert(int point) {
        for (int i = 0; i < n; i++) if (nindex[i] == point) return;
        if (n == nindex.length) nindex = java.util.Arrays.copyOf(nindex, 2 * n);
        nindex[n++] = point;
    }

    /** Computes the base of the subspace spanned by the chosen points. */
    public void doJacobi() {
        double[] m = system.getM();
        double[][] b = system.findBaseJacobi(java.util.Arrays.copyOf(nindex, n));
        base = new multiDim(b, m);
    }

    /** Sets the base of the subspace directly; its metric is the space's metric. */
    public void setBase(multiDim base) {
        this.base = base;
    }

    /**
     * Computes {@link #ortho}: the coordinate axes made orthogonal (Gram-Schmidt in the
     * metric) to the base and to each other, keeping those that do not vanish, scaled to
     * squared length +1 or -1; {@link #ortho} has the space's metric.
     */
    public void generateOrthogonalSubspace() {
        double[] m = base != null ? base.getM() : system.getM();
        int d = m.length;
        // orthogonal copy of the base
        double[][] work = new double[(base != null ? base.size() : 0) + d][];
        double[] norm = new double[work.length];
        int w = 0;
        for (int i = 0; base != null && i < base.size(); i++) {
            double[] v = project(base.getV(i), work, norm, w, m);
            double nn = dot(v, v, m);
            if (Math.abs(nn) > EPS) {
                work[w] = v;
                norm[w++] = nn;
            }
        }
        int baseCount = w;
        for (int k = 0; k < d; k++) {
            double[] e = new double[d];
            e[k] = 1;
            double[] v = project(e, work, norm, w, m);
            double nn = dot(v, v, m);
            if (Math.abs(nn) > EPS) {
                work[w] = v;
                norm[w++] = nn;
            }
        }
        ortho = new multiDim(Math.max(w - baseCount, 1), d);
        ortho.putM(m);
        int o = 0;
        for (int i = baseCount; i < w; i++) {
            double f = 1 / Math.sqrt(Math.abs(norm[i]));
            double[] v = work[i];
            for (int k = 0; k < d; k++) v[k] *= f;
            ortho.putV(o++, v);
        }
        ortho.n = o;
    }

    private static final double EPS = 1e-8;

    private static double dot(double[] a, double[] b, double[] m) {
        double s = 0;
        for (int k = 0; k < m.length && k < a.length && k < b.length; k++) s += m[k] * a[k] * b[k];
        return s;
    }

    /** x minus its components along the first w (orthogonal) vectors. */
    private static double[] project(double[] x, double[][] work, double[] norm, int w, double[] m) {
        double[] v = java.util.Arrays.copyOf(x, m.length);
        for (int j = 0; j < w; j++) {
            double c = dot(v, work[j], m) / norm[j];
            for (int k = 0; k < m.length; k++) v[k] -= c * work[j][k];
        }
        return v;
    }
}
