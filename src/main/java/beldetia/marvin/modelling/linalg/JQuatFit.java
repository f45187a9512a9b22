/*
 * Superimposes paired points onto stored reference coordinates by weighted least-squares rotation
 * and translation. quatfit copies the pairs named by keys and centres both copies on their
 * weighted centroids. qtrfit then builds a symmetric 4x4 matrix from weighted correlation sums,
 * jacobi diagonalises it, and q2mat turns the eigenvector of the largest eigenvalue, taken as a
 * quaternion, into a rotation matrix. The whole fitted array is then shifted, rotated with rotmol
 * and moved onto the reference centroid in place, and the weighted root-mean-square deviation of
 * the pairs is returned.
 */
package beldetia.marvin.modelling.linalg;

import java.io.Serializable;

/** Quaternion fitting class: translation and rotation are supported.
 */
public class JQuatFit implements Serializable {

    /**
     * Mode 2 subtracts the given center from the first n rows and mode 3 adds it. Any other mode
     * first computes into center the centroid weighted by sqrt(m[i]), then subtracts it. Example:
     * x=0 and x=3 with masses 4 and 1 get weights 2 and 1, giving centre 1.
     */
    static private void center(int n, double[][] crd, double[] m, int mod,
            double[] center) {
        double controllo = 1.0;
        if (mod == 2) {
            controllo = -1.0;
        } else {
            if (mod == 3) {
                controllo = 1.0;
            } else {
                controllo = -1.0;
                double d = 0.0;
                center[0] = 0.0;
                center[1] = 0.0;
                center[2] = 0.0;
                for (int i = 0; i < n; i++) {
                    center[0] += crd[i][0] * Math.sqrt(m[i]);
                    center[1] += crd[i][1] * Math.sqrt(m[i]);
                    center[2] += crd[i][2] * Math.sqrt(m[i]);
                    d += Math.sqrt(m[i]);
                }
                center[0] /= d;
                center[1] /= d;
                center[2] /= d;
            }
        }

        for (int i = 0; i < n; i++) {
            crd[i][0] += controllo * center[0];
            crd[i][1] += controllo * center[1];
            crd[i][2] += controllo * center[2];
        }
    }

    /**
     * Set by quatfit to the caller's own array, so the caller sees the moved coordinates.
     */
    private double[][] xyz_f = null;
    private double[][] xyz_r = null;

    /**
     * Builds its own outer array of reference rows, each from JLinAlg.VectCopy, so replacing rows
     * in the caller's outer array later does not affect the fit.
     */
    public JQuatFit(double[][] xyz_r) {
        this.xyz_r = new double[xyz_r.length][];
        for (int i = 0; i < xyz_r.length; i++) {
            this.xyz_r[i] = beldetia.marvin.modelling.linalg.JLinAlg.VectCopy(
                    xyz_r[i].length, xyz_r[i], 0);
        }
    }

    /**
     * Unit masses make every pair count equally, giving a plain RMSD.
     */
    public double quatfit(double[][] newxyz, int[][] keys) {
        double[] mass = new double[keys[0].length];
        for (int i = 0; i < keys[0].length; i++) {
            mass[i] = 1.0;
        }
        return quatfit(newxyz, mass, keys);
    }

    /**
     * keys[0][i] indexes a reference point and keys[1][i] its partner in xyz_f; both rows need
     * equal length, and mass needs at least that many entries. Only key points drive the fit, but
     * every row of xyz_f is moved.
     */
    public double quatfit(double[][] xyz_f, double[] mass, int[][] keys) {
        double[] cmr = new double[3];
        double[] cmf = new double[3];
        double[][] u_rot = new double[3][3];
        q = new double[4];
        int n_fit = keys[0].length;
        double[] mf = new double[n_fit];
        double[][] crd_f = new double[n_fit][3];
        double[][] crd_r = new double[n_fit][3];
        // Mode 1 makes center compute and remove the weighted centroid, leaving cmr and cmf
        // holding the two centroids.
        int et = 1;
        double[] m = mass;
        this.xyz_f = xyz_f;
        int mr = xyz_r.length;
        int mf1 = this.xyz_f.length;
        for (int i = 0; i < n_fit; i++) {
            for (int ii = 0; ii <= 2; ii++) {
                crd_r[i][ii] = xyz_r[keys[0][i]][ii];
                crd_f[i][ii] = this.xyz_f[keys[et][i]][ii];
            }
        }
        center(n_fit, crd_r, m, et, cmr);
        center(n_fit, crd_f, m, et, cmf);
        qtrfit(n_fit, crd_f, crd_r, m, q, u_rot, this.max_sweeps);
        // The fitted set must be moved by its own centroid before rotating, since rotation turns
        // points about the origin; only then is it shifted onto the reference centroid.
        center(mf1, this.xyz_f, m, 2, cmf);
        rotmol(mf1, this.xyz_f, this.xyz_f, u_rot);
        rotmol(n_fit, crd_f, crd_f, u_rot);
        center(mf1, this.xyz_f, m, 3, cmr);
        center(n_fit, crd_f, m, 3, cmr);
        center(n_fit, crd_r, m, 3, cmr);
        // Squared deviations are weighted by mass but divided by the point count, not the total
        // mass. Example: two unit-mass pairs each 1 apart give sqrt(2/2) = 1.
        double sum = 0.0;
        for (int i = 0; i < crd_r.length; i++) {
            double dx = crd_r[i][0] - crd_f[i][0];
            double dy = crd_r[i][1] - crd_f[i][1];
            double dz = crd_r[i][2] - crd_f[i][2];
            sum += m[i] * (dx * dx + dy * dy + dz * dz);
        }
        if (sum > 0.0) {
            return Math.sqrt(sum / crd_r.length);
        } else {
            return 0.0;
        }
    }

    /**
     * Quaternion of the last fit with the scalar part first, reallocated on each quatfit call.
     */
    public double[] q = null;

    /**
     * Copies entries [ii][i] for ii 0..2 and i below xyz_f[0].length into crd; quatfit must have
     * run first, as xyz_f is null until then.
     */
    public void getFittedCrd(double[][] crd) {
        for (int i = 0; i < xyz_f[0].length; i++) {
            for (int ii = 0; ii <= 2; ii++) {
                crd[ii][i] = this.xyz_f[ii][i];
            }
        }
    }

    /**
     * Applies the transpose of u to each point; all three results are computed before writing, so
     * crd and new_crd may be the same array, as quatfit passes them.
     */
    private void rotmol(int n, double[][] crd, double[][] new_crd, double[][] u) {
        for (int i = 0; i < n; i++) {
            double x = u[0][0] * crd[i][0] + u[1][0] * crd[i][1] + u[2][0]
                    * crd[i][2];
            double y = u[0][1] * crd[i][0] + u[1][1] * crd[i][1] + u[2][1]
                    * crd[i][2];
            double z = u[0][2] * crd[i][0] + u[1][2] * crd[i][1] + u[2][2]
                    * crd[i][2];
            new_crd[i][0] = x;
            new_crd[i][1] = y;
            new_crd[i][2] = z;
        }
    }

    /**
     * Cap on Jacobi sweeps; without convergence, jacobi returns without its sorting step.
     */
    int max_sweeps = 300;

    /**
     * Cyclic Jacobi diagonalisation of a symmetric 4x4 matrix that reads and updates only the
     * diagonal and upper triangle of nmat. u starts as the identity and accumulates every
     * rotation, so its columns become eigenvectors matching eig_val.
     */
    private static void jacobi(double[][] nmat, double[] eig_val, double[][] u,
            int max_sweeps) {
        int ip, iq;
        double theta, t, s, h, g, c;
        for (ip = 0; ip < 4; ip++) {
            for (iq = 0; iq < 4; iq++) {
                u[ip][iq] = 0.0;
            }
            u[ip][ip] = 1.0;
            eig_val[ip] = nmat[ip][ip];
        }
        for (int i = 1; i <= max_sweeps; i++) {
            double sm_diag = 0.0;
            double sm_off = 0.0;
            for (iq = 0; iq < 4; iq++) {
                sm_diag += Math.abs(eig_val[iq]);
                for (ip = 0; ip <= iq - 1; ip++) {
                    sm_off += Math.abs(nmat[ip][iq]);
                }
            }
            // Converged when the off-diagonal sum is at most 1e-12 of the diagonal sum.
            if (sm_off / sm_diag <= 1.0e-12) {
                // converged: sort eigenvalues ascending, swapping eigenvectors along
                int k;
                for (int ii = 0; ii < 3; ii++) {
                    k = ii;
                    double p = eig_val[k];
                    for (int j = ii + 1; j <= 3; j++) {
                        if (eig_val[j] < p) {
                            k = j;
                            p = eig_val[k];
                        }
                    }
                    if (k > ii) {
                        eig_val[k] = eig_val[ii];
                        eig_val[ii] = p;
                        for (int j = 0; j < 4; j++) {
                            double tmp = u[j][k];
                            u[j][k] = u[j][ii];
                            u[j][ii] = tmp;
                        }
                    }
                }
                return;
            }
            for (ip = 1; ip < 4; ip++) {
                for (iq = 0; iq < ip; iq++) {
                    g = nmat[iq][ip];
                    if (Math.abs(g) > 0.0) {
                        h = eig_val[ip] - eig_val[iq];
                        // When g is negligible beside h in floating point, t = g/h avoids squaring
                        // a huge theta; otherwise t is the smaller root of t^2 + 2*theta*t - 1 =
                        // 0, keeping the rotation angle within 45 degrees.
                        if (Math.abs(h) + Math.abs(g) <= Math.abs(h)) {
                            t = g / h;
                        } else {
                            theta = 0.5 * h / g;
                            t = 1.0
                                    / (Math.abs(theta) + Math.sqrt(1.0 + theta
                                            * theta));
                            if (theta < 0.0) {
                                t = -t;
                            }
                        }
                        c = 1.0 / Math.sqrt(t * t + 1.0);
                        s = t * c;
                        nmat[iq][ip] = 0.0;
                        // The three loops rotate the remaining entries of rows and columns iq and
                        // ip, split by j so every access stays in the upper triangle.
                        for (int j = 0; j < iq; j++) {
                            double tmp = c * nmat[j][iq] - s * nmat[j][ip];
                            nmat[j][ip] = s * nmat[j][iq] + c * nmat[j][ip];
                            nmat[j][iq] = tmp;
                        }
                        for (int j = iq + 1; j < ip; j++) {
                            double tmp = c * nmat[iq][j] - s * nmat[j][ip];
                            nmat[j][ip] = s * nmat[iq][j] + c * nmat[j][ip];
                            nmat[iq][j] = tmp;
                        }
                        for (int j = ip + 1; j < 4; j++) {
                            double tmp = c * nmat[iq][j] - s * nmat[ip][j];
                            nmat[ip][j] = s * nmat[iq][j] + c * nmat[ip][j];
                            nmat[iq][j] = tmp;
                        }
                        for (int j = 0; j < 4; j++) {
                            double tmp = c * u[j][iq] - s * u[j][ip];
                            u[j][ip] = s * u[j][iq] + c * u[j][ip];
                            u[j][iq] = tmp;
                        }
                        // Both diagonal updates need the old eig_val values, so the new [iq] value
                        // waits in tmp until [ip] is computed.
                        double tmp = c * c * eig_val[iq] + s * s * eig_val[ip]
                                - 2.0 * c * s * g;
                        eig_val[ip] = s * s * eig_val[iq] + c * c * eig_val[ip]
                                + 2.0 * c * s * g;
                        eig_val[iq] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Unit-quaternion rotation matrix with q[0] as scalar part; q = (1,0,0,0) gives the identity.
     */
    private static void q2mat(double[] q, double[][] u) {
        u[0][0] = (q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3]);
        u[0][1] = 2. * (q[1] * q[2] - q[0] * q[3]);
        u[0][2] = 2. * (q[1] * q[3] + q[0] * q[2]);
        u[1][0] = 2. * (q[2] * q[1] + q[0] * q[3]);
        u[1][1] = (q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3]);
        u[1][2] = 2. * (q[2] * q[3] - q[0] * q[1]);
        u[2][0] = 2. * (q[3] * q[1] - q[0] * q[2]);
        u[2][1] = 2. * (q[3] * q[2] + q[0] * q[1]);
        u[2][2] = (q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3]);
    }

    /**
     * Fills only the diagonal and upper triangle of nmat from sums s_ab = sum m*f_a*r_b, since
     * jacobi reads no more. After the ascending sort, column 3 of u_tmp belongs to the largest
     * eigenvalue, which gives the best-fitting rotation.
     */
    private static void qtrfit(int n, double[][] crd_f, double[][] crd_r,
            double[] m, double[] q, double[][] u, int max_sweeps) {
        int i;
        double s_xx, s_xy, s_xz, s_yx, s_yy, s_yz, s_zx, s_zy, s_zz;
        double[][] nmat = new double[4][4];
        double[][] u_tmp = new double[4][4];
        double[] eig_val = new double[4];
        s_xx = s_xy = s_xz = s_yx = s_yy = s_yz = s_zx = s_zy = s_zz = 0.0;
        for (i = 0; i < n; i++) {
            s_xx += crd_f[i][0] * crd_r[i][0] * m[i];
            s_xy += crd_f[i][0] * crd_r[i][1] * m[i];
            s_xz += crd_f[i][0] * crd_r[i][2] * m[i];
            s_yx += crd_f[i][1] * crd_r[i][0] * m[i];
            s_yy += crd_f[i][1] * crd_r[i][1] * m[i];
            s_yz += crd_f[i][1] * crd_r[i][2] * m[i];
            s_zx += crd_f[i][2] * crd_r[i][0] * m[i];
            s_zy += crd_f[i][2] * crd_r[i][1] * m[i];
            s_zz += crd_f[i][2] * crd_r[i][2] * m[i];
        }
        for (int ii = 0; ii < 4; ii++) {
            for (int jj = 0; jj < 4; jj++) {
                nmat[ii][jj] = 0.0;
            }
        }
        nmat[0][0] = s_xx + s_yy + s_zz;
        nmat[0][1] = s_zy - s_yz;
        nmat[1][1] = s_xx - s_yy - s_zz;
        nmat[0][2] = s_xz - s_zx;
        nmat[1][2] = s_xy + s_yx;
        nmat[2][2] = s_yy - s_zz - s_xx;
        nmat[0][3] = s_yx - s_xy;
        nmat[1][3] = s_zx + s_xz;
        nmat[2][3] = s_yz + s_zy;
        nmat[3][3] = s_zz - s_xx - s_yy;
        jacobi(nmat, eig_val, u_tmp, max_sweeps);
        q[0] = u_tmp[0][3];
        q[1] = u_tmp[1][3];
        q[2] = u_tmp[2][3];
        q[3] = u_tmp[3][3];
        q2mat(q, u);
    }
}
