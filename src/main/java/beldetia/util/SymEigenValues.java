/*
 * Finds the eigenvalues of a real symmetric matrix by repeated Jacobi rotations on a copy of it,
 * then keeps its diagonal sorted in ascending order. setSymMatr must run before size and
 * getRealEigenvalue, which only read the stored array.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * Eigenvalues of a real symmetric matrix, by the cyclic Jacobi method, in ascending order.
 */
public class SymEigenValues {

    /**
     * Empty until setSymMatr runs, so size() is 0 and any index fails.
     */
    private double[] eigenvalues = new double[0];

    public SymEigenValues() {
    }

    /**
     * Sets the symmetric matrix and computes its eigenvalues.
     */
    public void setSymMatr(double[][] m) {
        int n = m.length;
        // Rows are copied so the rotations leave the caller's matrix unchanged.
        double[][] a = new double[n][];
        for (int i = 0; i < n; ++i) {
            a[i] = m[i].clone();
        }
        // At most 100 sweeps; if the off-diagonal sum of squares is still not below 1e-22, the
        // diagonal is taken as it stands.
        for (int sweep = 0; sweep < 100; ++sweep) {
            double off = 0;
            for (int p = 0; p < n; ++p) {
                for (int q = p + 1; q < n; ++q) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; ++p) {
                for (int q = p + 1; q < n; ++q) {
                    // Skips near-zero entries, which would make theta divide by zero.
                    if (Math.abs(a[p][q]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    // Example: a[p][p]=a[q][q]=2, a[p][q]=1 gives theta 0, so t=1 and c=s=1/√2;
                    // the rotation leaves diagonal 1 and 3 with a zero off-diagonal.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    // Columns, then rows, are rotated across the whole matrix, so it stays
                    // symmetric.
                    for (int k = 0; k < n; ++k) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; ++k) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                }
            }
        }
        eigenvalues = new double[n];
        for (int i = 0; i < n; ++i) {
            eigenvalues[i] = a[i][i];
        }
        Arrays.sort(eigenvalues);
    }

    /**
     * Returns the number of eigenvalues.
     */
    public int size() {
        return eigenvalues.length;
    }

    /**
     * Returns the i-th smallest eigenvalue.
     */
    public double getRealEigenvalue(int i) {
        return eigenvalues[i];
    }
}
