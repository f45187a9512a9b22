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

    /** a + b as a new vector. */
    public static double[] VectAdd(double[] a, double[] b) {
        return VectAdd(a, b, null);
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

    /** Dot product of row i of a and row j of b. */
    public static double VDot(Matrix a, int i, Matrix b, int j) {
        return VDot(a.nCols, a.aVec, a.rowIndex(i), b.aVec, b.rowIndex(j));
    }

    /** m v as a new vector. */
    public static double[] mVMultiply(Matrix m, double[] v) {
        return mVMultiply(m, v, null);
    }

    /** o = m v. */
    public static double[] mVMultiply(Matrix m, double[] v, double[] o) {
        double[] r = new double[m.nRows];
        for (int i = 0; i < m.nRows; i++) r[i] = VDot(m.nCols, m.aVec, m.rowIndex(i), v, 0);
        o = out(o, m.nRows);
        System.arraycopy(r, 0, o, 0, m.nRows);
        return o;
    }

    /** m<sup>T</sup> v as a new vector. */
    public static double[] mtVMultiply(Matrix m, double[] v) {
        return mtVMultiply(m, v, null);
    }

    /** o = m<sup>T</sup> v. */
    public static double[] mtVMultiply(Matrix m, double[] v, double[] o) {
        double[] r = new double[m.nCols];
        for (int i = 0; i < m.nRows; i++) {
            int ri = m.rowIndex(i);
            for (int j = 0; j < m.nCols; j++) r[j] += m.aVec[ri + j] * v[i];
        }
        o = out(o, m.nCols);
        System.arraycopy(r, 0, o, 0, m.nCols);
        return o;
    }

    /** a b as a new matrix. */
    public static Matrix mMMultiply(Matrix a, Matrix b) {
        Matrix r = new Matrix(a.nRows, b.nCols);
        for (int i = 0; i < a.nRows; i++)
            for (int j = 0; j < b.nCols; j++) {
                double s = 0;
                for (int k = 0; k < a.nCols; k++) s += a.aVec[a.rowIndex(i) + k] * b.aVec[b.rowIndex(k) + j];
                r.aVec[r.rowIndex(i) + j] = s;
            }
        return r;
    }

    /** a b<sup>T</sup> as a new matrix. */
    public static Matrix mMtMultiply(Matrix a, Matrix b) {
        return mMtMultiply(a, b, new Matrix(a.nRows, b.nRows));
    }

    /** o = a b<sup>T</sup>. */
    public static Matrix mMtMultiply(Matrix a, Matrix b, Matrix o) {
        for (int i = 0; i < a.nRows; i++)
            for (int j = 0; j < b.nRows; j++) o.setElement(i, j, VDot(a, i, b, j));
        return o;
    }

    /**
     * Keeps the eigenvalues of a diagonalized matrix whose absolute value is above
     * zeroLimit * scale, and drops the others.
     */
    public static void SetRank(Matrix m, double scale) {
        m.keepEigenvalues(Math.abs(scale) * m.zeroLimit, false);
    }

    /**
     * Keeps the eigenvalues of a diagonalized matrix above the limit, or also those equal to
     * it if inclusive; the others are dropped.
     */
    public static void SetRank(Matrix m, double limit, boolean inclusive) {
        m.keepEigenvalues(limit, inclusive);
    }

    /**
     * A dense matrix, stored by rows in {@link #aVec}. A matrix of type bits 1 and 2 is
     * symmetric: setting an element sets its mirror too.
     * <p>
     * After {@link #diagonalize(int, double)} the kept eigenvalues are in {@link #aEVa}
     * (ascending, one row) and the left and right eigenvectors in the rows of {@link #aLEV}
     * and {@link #aREV}; {@link #nRank} is their number. {@link #getInverse()} then inverts
     * through them (dropped eigenvalues count as infinite).
     */
    public static class Matrix {
        public int nRows;
        public int nCols;
        /** The elements, row by row. */
        public double[] aVec;
        /** Eigenvalues below this size count as zero. */
        public double zeroLimit = 1e-10;
        /** Number of kept eigenvalues (or singular values). */
        public int nRank;
        /** Kept eigenvalues, in one row; null before diagonalization. */
        public Matrix aEVa = null;
        /** Left and right eigenvectors, one per row. */
        public Matrix aLEV = null;
        public Matrix aREV = null;

        private final boolean symmetric;

        public Matrix(int rows, int cols) {
            this(rows, cols, null);
        }

        /** A zero matrix; type bits 1 and 2 make it symmetric. */
        public Matrix(int rows, int cols, BitSet type) {
            nRows = rows;
            nCols = cols;
            aVec = new double[rows * cols];
            symmetric = type != null && type.get(1) && type.get(2) && rows == cols;
            nRank = Math.min(rows, cols);
        }

        /** A matrix of the given rows. */
        public Matrix(double[][] rows) {
            this(rows.length, rows.length > 0 ? rows[0].length : 0);
            for (int i = 0; i < nRows; i++) System.arraycopy(rows[i], 0, aVec, rowIndex(i), nCols);
        }

        /** Index of the first element of row i in {@link #aVec}. */
        public int rowIndex(int i) {
            return i * nCols;
        }

        public double getElement(int i, int j) {
            return aVec[rowIndex(i) + j];
        }

        public void setElement(int i, int j, double x) {
            aVec[rowIndex(i) + j] = x;
            if (symmetric) aVec[rowIndex(j) + i] = x;
        }

        /** Sets row i from v[offset..offset+nCols). */
        public void setRow(int i, double[] v, int offset) {
            System.arraycopy(v, offset, aVec, rowIndex(i), nCols);
        }

        /** Dot product of rows i and j. */
        public double rowDot(int i, int j) {
            return VDot(nCols, aVec, rowIndex(i), aVec, rowIndex(j));
        }

        /**
         * Computes the eigenvalues and eigenvectors of the (symmetric part of the) square
         * matrix, keeping those with absolute value above the limit.
         * @param mode 0 (the only mode)
         * @param limit eigenvalue limit
         */
        public void diagonalize(int mode, double limit) {
            int n = nRows;
            double[][] a = new double[n][n];
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) a[i][j] = 0.5 * (getElement(i, j) + getElement(j, i));
            double[][] vecs = new double[n][n];
            final double[] d = symmetricEigen(a, vecs);
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
                public int compare(Integer x, Integer y) {
                    return Double.compare(d[x], d[y]);
                }
            });
            aEVa = new Matrix(1, n);
            aREV = new Matrix(n, n);
            for (int e = 0; e < n; e++) {
                aEVa.aVec[e] = d[order[e]];
                for (int i = 0; i < n; i++) aREV.aVec[aREV.rowIndex(e) + i] = vecs[i][order[e]];
            }
            aLEV = aREV;
            nRank = n;
            keepEigenvalues(limit, false);
        }

        /** Sets the zero limit and diagonalizes with it. */
        public void reDiagonalize(double limit) {
            zeroLimit = limit;
            diagonalize(0, limit);
        }

        void keepEigenvalues(double limit, boolean inclusive) {
            if (aEVa == null) diagonalize(0, zeroLimit);
            int n = aEVa.nCols;
            int k = 0;
            for (int e = 0; e < n; e++) {
                double x = Math.abs(aEVa.aVec[e]);
                if (x > limit || (inclusive && x == limit)) k++;
            }
            Matrix val = new Matrix(1, k);
            Matrix lev = new Matrix(k, aREV.nCols);
            Matrix rev = new Matrix(k, aREV.nCols);
            int c = 0;
            for (int e = 0; e < n; e++) {
                double x = Math.abs(aEVa.aVec[e]);
                if (!(x > limit || (inclusive && x == limit))) continue;
                val.aVec[c] = aEVa.aVec[e];
                System.arraycopy(aLEV.aVec, aLEV.rowIndex(e), lev.aVec, lev.rowIndex(c), aLEV.nCols);
                System.arraycopy(aREV.aVec, aREV.rowIndex(e), rev.aVec, rev.rowIndex(c), aREV.nCols);
                c++;
            }
            aEVa = val;
            aLEV = lev;
            aREV = rev;
            nRank = k;
        }

        /**
         * The inverse: through the kept eigenpairs if diagonalized (or if symmetric), else the
         * pseudo-inverse with the zero limit.
         */
        public Matrix getInverse() {
            if (aEVa == null && symmetric) diagonalize(0, zeroLimit);
            if (aEVa != null) {
                int n = aREV.nCols;
                Matrix r = new Matrix(n, n);
                for (int e = 0; e < nRank; e++) {
                    double f = 1 / aEVa.aVec[e];
                    int re = aREV.rowIndex(e);
                    int le = aLEV.rowIndex(e);
                    for (int i = 0; i < n; i++)
                        for (int j = 0; j < n; j++)
                            r.aVec[r.rowIndex(i) + j] += f * aREV.aVec[re + i] * aLEV.aVec[le + j];
                }
                return r;
            }
            // the zero limit is taken relative to the size of the elements, so that the
            // inverse of a matrix of small numbers (short steps) is not lost
            double max = 0;
            for (int i = 0; i < aVec.length; i++) max = Math.max(max, aVec[i] * aVec[i]);
            return getInverse(zeroLimit * (max > 0 ? max : 1));
        }

        /**
         * The pseudo-inverse (nCols x nRows), dropping the squared singular values not above
         * the limit.
         */
        public Matrix getInverse(double limit) {
            boolean wide = nRows <= nCols;
            int k = wide ? nRows : nCols;
            // Gram matrix of the shorter side
            Matrix g = new Matrix(k, k);
            for (int i = 0; i < k; i++)
                for (int j = 0; j < k; j++) {
                    double s = 0;
                    if (wide) s = rowDot(i, j);
                    else for (int t = 0; t < nRows; t++) s += getElement(t, i) * getElement(t, j);
                    g.aVec[g.rowIndex(i) + j] = s;
                }
            g.diagonalize(0, limit);
            Matrix gi = g.getInverse();
            nRank = g.nRank;
            Matrix r = new Matrix(nCols, nRows);
            if (wide) {
                // A+ = A^T (A A^T)+
                for (int i = 0; i < nCols; i++)
                    for (int j = 0; j < nRows; j++) {
                        double s = 0;
                        for (int t = 0; t < nRows; t++) s += getElement(t, i) * gi.getElement(t, j);
                        r.aVec[r.rowIndex(i) + j] = s;
                    }
            } else {
                // A+ = (A^T A)+ A^T
                for (int i = 0; i < nCols; i++)
                    for (int j = 0; j < nRows; j++) {
                        double s = 0;
                        for (int t = 0; t < nCols; t++) s += gi.getElement(i, t) * getElement(j, t);
                        r.aVec[r.rowIndex(i) + j] = s;
                    }
            }
            return r;
        }

        /** Prints the matrix to the standard error under a title. */
        public void Print(String title) {
            System.err.println(title);
            for (int i = 0; i < nRows; i++) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < nCols; j++) sb.append(' ').append(getElement(i, j));
                System.err.println(sb);
            }
        }
    }

    /**
     * Eigenvalues of a symmetric matrix by cyclic Jacobi rotations, to full precision (the
     * off-diagonal part is reduced below 1e-14 of the matrix norm); the eigenvectors go to the
     * columns of v. The matrix is changed.
     */
    public static double[] symmetricEigen(double[][] a, double[][] v) {
        int n = a.length;
        for (int i = 0; i < n; i++) {
            java.util.Arrays.fill(v[i], 0);
            v[i][i] = 1;
        }
        double norm = 0;
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) norm += a[i][j] * a[i][j];
        double tol = 1e-28 * norm;
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) off += a[i][j] * a[i][j];
            if (off <= tol) break;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (a[p][q] == 0) continue;
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) t = 1;
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        double[] d = new double[n];
        for (int i = 0; i < n; i++) d[i] = a[i][i];
        return d;
    }

    /**
     * An orthonormal basis built by Gram-Schmidt from added vectors; it remembers how its
     * vectors combine the added ones.
     */
    public static class OrthogonalBasis {
        private final double[][] basis;
        /** basis[i] = sum over j of trans[i][j] * added vector j. */
        private final double[][] trans;
        private final double overlapLimit;
        private int size = 0;

        /** A basis of at most maxSize vectors. */
        public OrthogonalBasis(int maxSize) {
            this(maxSize, 1e-4);
        }

        /**
         * A basis of at most maxSize vectors; a vector whose part orthogonal to the basis is
         * shorter than overlapLimit times its length is not added.
         */
        public OrthogonalBasis(int maxSize, double overlapLimit) {
            basis = new double[Math.max(maxSize, 0)][];
            trans = new double[Math.max(maxSize, 0)][];
            this.overlapLimit = overlapLimit;
        }

        /** Adds the vector; false if it is (nearly) in the span of the basis, or it is full. */
        public boolean addVector(double[] v) {
            if (size >= basis.length) return false;
            double vl = VLength(v);
            if (vl == 0) return false;
            double[] r = v.clone();
            double[] t = new double[basis.length];
            t[size] = 1;
            for (int i = 0; i < size; i++) {
                double c = VDot(r, basis[i]);
                for (int k = 0; k < r.length; k++) r[k] -= c * basis[i][k];
                for (int j = 0; j <= i; j++) t[j] -= c * trans[i][j];
            }
            double rl = VLength(r);
            if (rl <= overlapLimit * vl) return false;
            for (int k = 0; k < r.length; k++) r[k] /= rl;
            for (int j = 0; j <= size; j++) t[j] /= rl;
            basis[size] = r;
            trans[size] = t;
            size++;
            return true;
        }

        /** The basis vectors. */
        public double[][] getBasis() {
            return java.util.Arrays.copyOf(basis, size);
        }

        /** Coordinates of v on the basis vectors. */
        public double[] getComponents(double[] v, double[] o) {
            o = out(o, size);
            for (int i = 0; i < size; i++) o[i] = VDot(v, basis[i]);
            return o;
        }

        /** Coefficients on the added vectors of the combination with the given basis coordinates. */
        public double[] getComponentsOnOriginalVectors(double[] c, double[] o) {
            o = out(o, size);
            java.util.Arrays.fill(o, 0, size, 0);
            for (int i = 0; i < Math.min(size, c.length); i++)
                for (int j = 0; j <= i; j++) o[j] += c[i] * trans[i][j];
            return o;
        }
    }
}
