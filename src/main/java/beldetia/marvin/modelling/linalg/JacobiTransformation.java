package beldetia.marvin.modelling.linalg;

/**
 * Class JacobiTransformation is Jacobi alogrithm implemented into JAVA.
 * It computes the eigenvalues ({@link #d}) and eigenvectors ({@link #v})
 * of a symmetric matrix. The {@link #nrot} counts
 * the number of times a 2x2 rotation was needed during the
 * transformation. {@link #n} holds (together with {@link #a}, which holds
 * the matrix passed as parameter to the constructor.) the dimension
 * of the Matrix handled.
 */
public class JacobiTransformation  {

    public double[] d;
    public double[][] v;
    public int nrot;
    public int n;
    public double[][] a;


    static final double JACOBI_EPS = 1.0e-5;

    /**
     * Runs the transformation on a copy of the given square matrix.
     * At most 50 sweeps are done; an error is printed if that is not enough.
     */
    public JacobiTransformation(Matrix m) {
        // A non-square matrix leaves n at 0 and d, v and a null, so callers must check before
        // reading results.
        if (m.cols != m.rows) {
            System.err.println("ERROR - Jacobi! Non square matrix m given.");
            return;
        }
        this.n = m.cols;
        a = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++)
                a[i][j] = m.a[i][j];
        }
        double[] b = new double[n];
        double[] z = new double[n];
        v = new double[n][n];
        for (int i = 0; i < n; i++)
            v[i][i] = 1.0;
        d = new double[n];

        for (int i = 0; i < n; i++) {
            b[i] = a[i][i];
            d[i] = a[i][i];
        }
        double sm, tresh, s, c, tau, theta, t, h, g;
        int i, j, k, l;

        // Each pass is one full sweep over the upper triangle; the limit of 50 sweeps ends the
        // loop with the current, unconverged d and v.
        for (i = 1; i <= 50; i++) {
            sm = 0.0;
            for (j = 0; j < n - 1; j++) { /* summ off-diag. elemetns */
                for (k = j + 1; k < n; k++)
                    sm += Math.abs(a[j][k]);
            }
            // Converged once the summed absolute upper off-diagonal elements drop below
            // JACOBI_EPS; d and v are final at this return.
            if (Math.abs(sm) < JACOBI_EPS)
                return;
            // During the first three sweeps only elements above a fifth of the mean off-diagonal
            // size are rotated, e.g. sm 10 on a 5x5 matrix gives tresh 0.08.
            if (i < 4)
                tresh = 0.2 * sm / (n * n);
            else
                tresh = 0.0;

            for (j = 0; j < n - 1; j++) {
                for (k = j + 1; k < n; k++) {
                    g = 100.0 * Math.abs(a[j][k]);

                    // After four sweeps an element too small to change either diagonal value in
                    // double precision is zeroed without a rotation.
                    if (i > 4 && Math.abs(d[j]) + g == Math.abs(d[j])
                            && Math.abs(d[k]) + g == Math.abs(d[k]))
                        a[j][k] = 0.0;
                    else if (Math.abs(a[j][k]) > tresh) {
                        h = d[k] - d[j];
                        // If h is so large that 100 times the element is lost when added to it, t
                        // is taken as a/h, avoiding overflow in theta squared.
                        if (Math.abs(h) + g == Math.abs(h))
                            t = (a[j][k]) / h;
                        else {
                            theta = 0.5 * h / (a[j][k]);
                            // Smaller root of t^2 + 2 theta t - 1 = 0, so the rotation angle stays
                            // at or below 45 degrees.
                            t = 1 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
                            if (theta < 0.0) t = -t;
                        }

                        c = 1.0 / Math.sqrt(1 + t * t);
                        s = t * c;
                        tau = s / (1.0 + c);
                        h = t * a[j][k];
                        z[j] -= h;
                        z[k] += h;
                        d[j] -= h;
                        d[k] += h;
                        a[j][k] = 0.0;
                        // Only the upper triangle of a is updated; the three loops split l around
                        // j and k so every index pair stays in row-less-than-column order.
                        for (l = 0; l < j; l++)
                            rotate(a, l, j, l, k, tau, s);
                        for (l = j + 1; l < k; l++)
                            rotate(a, j, l, l, k, tau, s);
                        for (l = k + 1; l < n; l++)
                            rotate(a, j, l, k, l, tau, s);
                        // Accumulates the rotation into v, whose columns become the eigenvectors
                        // matching d.
                        for (l = 0; l < n; l++)
                            rotate(v, l, j, l, k, tau, s);
                        ++nrot;
                    }
                }
            }
            // Diagonal updates are summed in z within a sweep and folded into b at its end, which
            // limits rounding drift in d.
            for (j = 0; j < n; j++) {
                b[j] += z[j];
                d[j] = b[j];
                z[j] = 0.0;
            }
        }
        System.err.println("ERROR - Jacobi! Too many iterations");
    }


    /**
     * Applies one Jacobi rotation to the pair a[i][j], a[k][l], using tau = s/(1+c) to keep
     * rounding small.
     */
    void rotate(double[][] a, int i, int j, int k, int l,
                double tau, double s) {
        double g, h;
        g = a[i][j];
        h = a[k][l];
        a[i][j] = g - s * (h + g * tau);
        a[k][l] = h + s * (g - h * tau);
    }

}
