/*
 * Computes internal coordinates of atoms stored in a flat x, y, z array, each with one B-matrix
 * row: the derivatives of its value by the cartesian coordinates of its atoms, three entries per
 * atom in the order of the atom index array. Each nested class sets a type code in its constructor
 * and uses the private helpers pos, sub, dot and cross, which return fresh 3-element arrays.
 * fillBMatrixLine reuses a caller's array when it is long enough and otherwise allocates one,
 * while getBMatrixLine passes null and so gets a new row. The bond-angle and cosine classes share
 * cosAndGrad. The bond-angle, cosine and out-of-plane classes derive the centre atom's row from
 * the others.
 */
package beldetia.marvin.modelling.linalg.internals;

/**
 * The internal coordinates of a structure given by a flat cartesian array (x, y, z per atom):
 * bond lengths (type 1), bond angles (type 2, radians), dihedral angles (type 3, radians in
 * (-pi, pi]), out-of-plane angles (type 4, radians) and cosines of bond angles (type 6).
 * Each gives its value and the row of the B matrix: its derivatives by the cartesian
 * coordinates of its atoms (x, y, z per atom, in the order of the atom indexes).
 */
public class Internals {

    private Internals() {
    }

    /**
     * Atom k's coordinates sit at c[3k], c[3k+1] and c[3k+2], so atom 2 reads c[6], c[7] and c[8].
     */
    private static double[] pos(double[] c, int atom) {
        return new double[] {c[3 * atom], c[3 * atom + 1], c[3 * atom + 2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {
            a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Returns result when it can hold n entries, else a new array of length n; a longer result
     * comes back as is, so entries past n keep their old values.
     */
    private static double[] out(double[] result, int n) {
        return result != null && result.length >= n ? result : new double[n];
    }

    /**
     * slot is the position in the atom index array, not the atom number: slot 2 fills r[6..8] with
     * v scaled by f.
     */
    private static void put(double[] r, int slot, double[] v, double f) {
        r[3 * slot] = v[0] * f;
        r[3 * slot + 1] = v[1] * f;
        r[3 * slot + 2] = v[2] * f;
    }

    /** Distance of atoms 0 and 1. */
    public static class InternalBondLength extends InternalCoordinate {
        public InternalBondLength(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
            setType(1);
        }

        public double getValue() {
            // Distance from atom 0 to atom 1, the Euclidean length of x1 - x0.
            double[] d = sub(pos(getCartesianCoordinates(), getAtomIndeces()[1]),
                pos(getCartesianCoordinates(), getAtomIndeces()[0]));
            return Math.sqrt(dot(d, d));
        }

        /**
         * The gradient of |x1 - x0| is the unit vector (x1 - x0)/l for atom 1 and its opposite for
         * atom 0; atoms at (0,0,0) and (3,4,0) give (-0.6,-0.8,0, 0.6,0.8,0).
         */
        public double[] fillBMatrixLine(double[] result) {
            double[] r = out(result, 6);
            double[] d = sub(pos(getCartesianCoordinates(), getAtomIndeces()[1]),
                pos(getCartesianCoordinates(), getAtomIndeces()[0]));
            double l = Math.sqrt(dot(d, d));
            // Coincident atoms have no direction; f becomes 0 so the row is all zeros instead of
            // NaN.
            double f = l > 0 ? 1 / l : 0;
            put(r, 0, d, -f);
            put(r, 1, d, f);
            return r;
        }

        public BMatrixLine getBMatrixLine() {
            // Passing null makes fillBMatrixLine allocate a fresh six-entry row for this line.
            return new BMatrixLine(getAtomIndeces(), fillBMatrixLine(null));
        }
    }

    /** Cosine of the angle at atom 1 of atoms 0 and 2, and its derivatives. */
    private static double cosAndGrad(double[] c, int[] a, double[] g0, double[] g2) {
        // u and w point from the centre atom 1 to atoms 0 and 2. The cosine is their normalized
        // dot product. The gradient by x0 is w's unit vector minus its projection on u's
        // direction, divided by |u|, and the same holds for x2 with u and w swapped.
        double[] u = sub(pos(c, a[0]), pos(c, a[1]));
        double[] w = sub(pos(c, a[2]), pos(c, a[1]));
        double lu = Math.sqrt(dot(u, u));
        double lw = Math.sqrt(dot(w, w));
        // If either outer atom sits on the centre, this returns 1 (angle 0) and leaves g0 and g2
        // untouched, so the zero-filled arrays the callers pass give a zero gradient.
        if (lu == 0 || lw == 0) return 1;
        double cs = dot(u, w) / (lu * lw);
        // g0 and g2 must be both null or both non-null; the getValue methods pass nulls to skip
        // the gradient.
        if (g0 != null) {
            for (int k = 0; k < 3; k++) {
                g0[k] = (w[k] / lw - cs * u[k] / lu) / lu;
                g2[k] = (u[k] / lu - cs * w[k] / lw) / lw;
            }
        }
        // Rounding can push the ratio slightly past plus or minus 1, where Math.acos would return
        // NaN; the gradient above uses the unclamped value.
        return Math.max(-1, Math.min(1, cs));
    }

    /** Angle of atoms 0 and 2 seen from atom 1. */
    public static class InternalBondAngle extends InternalCoordinate {
        public InternalBondAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
            setType(2);
        }

        public double getValue() {
            // acos of the clamped cosine gives an angle in [0, pi].
            return Math.acos(cosAndGrad(getCartesianCoordinates(), getAtomIndeces(), null, null));
        }

        /**
         * Chain rule for acos: each derivative is minus the cosine's derivative divided by the
         * sine, which is recovered from the cosine.
         */
        public double[] fillBMatrixLine(double[] result) {
            double[] r = out(result, 9);
            double[] g0 = new double[3];
            double[] g2 = new double[3];
            double cs = cosAndGrad(getCartesianCoordinates(), getAtomIndeces(), g0, g2);
            // The 1e-16 floor keeps s at least 1e-8, so a straight or folded angle (cosine plus or
            // minus 1) gives large but finite derivatives instead of dividing by zero.
            double s = Math.sqrt(Math.max(1e-16, 1 - cs * cs));
            put(r, 0, g0, -1 / s);
            put(r, 2, g2, -1 / s);
            // Moving all three atoms by the same vector leaves the angle unchanged, so the
            // centre's derivative, r[3..5], is minus the sum of the outer rows r[0..2] and
            // r[6..8].
            for (int k = 0; k < 3; k++) r[3 + k] = -(r[k] + r[6 + k]);
            return r;
        }

        public BMatrixLine getBMatrixLine() {
            return new BMatrixLine(getAtomIndeces(), fillBMatrixLine(null));
        }
    }

    /** Cosine of the angle of atoms 0 and 2 seen from atom 1. */
    public static class InternalCosAngle extends InternalCoordinate {
        public InternalCosAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
            setType(6);
        }

        public double getValue() {
            return cosAndGrad(getCartesianCoordinates(), getAtomIndeces(), null, null);
        }

        public double[] fillBMatrixLine(double[] result) {
            double[] r = out(result, 9);
            double[] g0 = new double[3];
            double[] g2 = new double[3];
            cosAndGrad(getCartesianCoordinates(), getAtomIndeces(), g0, g2);
            // The cosine's gradient is used without a chain factor, so this row stays finite even
            // at 0 or 180 degrees.
            put(r, 0, g0, 1);
            put(r, 2, g2, 1);
            for (int k = 0; k < 3; k++) r[3 + k] = -(r[k] + r[6 + k]);
            return r;
        }

        public BMatrixLine getBMatrixLine() {
            return new BMatrixLine(getAtomIndeces(), fillBMatrixLine(null));
        }
    }

    /** Dihedral angle of atoms 0-1-2-3 around the bond 1-2. */
    public static class InternalDihedralAngle extends InternalCoordinate {
        public InternalDihedralAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
            setType(3);
        }

        /**
         * With bond vectors f, g, h along the chain and normals m = f x g and n = g x h, atan2(|g|
         * f.n, m.n) gives the signed torsion without acos. A trans zigzag (0,1,0), (0,0,0),
         * (1,0,0), (1,-1,0) gives atan2(0,-1) = pi; moving atom 3 to (1,1,0) gives 0.
         */
        public double getValue() {
            double[] c = getCartesianCoordinates();
            int[] a = getAtomIndeces();
            double[] f = sub(pos(c, a[1]), pos(c, a[0]));
            double[] g = sub(pos(c, a[2]), pos(c, a[1]));
            double[] h = sub(pos(c, a[3]), pos(c, a[2]));
            double[] m = cross(f, g);
            double[] n = cross(g, h);
            return Math.atan2(Math.sqrt(dot(g, g)) * dot(f, n), dot(m, n));
        }

        /** A change of the angle taken into (-pi, pi]. */
        public double checkValueChange(double change) {
            while (change > Math.PI) change -= 2 * Math.PI;
            while (change <= -Math.PI) change += 2 * Math.PI;
            // Whole turns are added or removed, so a change of 1.9 pi returns as -0.1 pi; the
            // strict > and <= keep pi as pi and turn -pi into pi.
            return change;
        }

        /**
         * Atom 0's row lies along the normal A = F x G and atom 3's along B = H x G, scaled by
         * |G|/|A|^2 and |G|/|B|^2. The middle atoms get mixed terms weighted by F.G and H.G, and
         * the four rows sum to zero.
         */
        public double[] fillBMatrixLine(double[] result) {
            double[] r = out(result, 12);
            double[] c = getCartesianCoordinates();
            int[] a = getAtomIndeces();
            // gradient (Blondel and Karplus) with F = x0 - x1, G = x1 - x2, H = x3 - x2
            double[] bigF = sub(pos(c, a[0]), pos(c, a[1]));
            double[] bigG = sub(pos(c, a[1]), pos(c, a[2]));
            double[] bigH = sub(pos(c, a[3]), pos(c, a[2]));
            double[] bigA = cross(bigF, bigG);
            double[] bigB = cross(bigH, bigG);
            double aa = dot(bigA, bigA);
            double bb = dot(bigB, bigB);
            double gl = Math.sqrt(dot(bigG, bigG));
            // The zeroing comes first because a reused result may hold old entries and the
            // degenerate case below returns early.
            java.util.Arrays.fill(r, 0, 12, 0);
            // Returns the zero row when three consecutive atoms are nearly collinear (A or B near
            // zero) or atoms 1 and 2 coincide, where the torsion has no usable gradient.
            if (aa < 1e-16 || bb < 1e-16 || gl < 1e-8) return r;
            double fg = dot(bigF, bigG);
            double hg = dot(bigH, bigG);
            for (int k = 0; k < 3; k++) {
                r[k] = -gl / aa * bigA[k];
                r[9 + k] = gl / bb * bigB[k];
                r[3 + k] = gl / aa * bigA[k] + fg / (aa * gl) * bigA[k] - hg / (bb * gl) * bigB[k];
                r[6 + k] = -gl / bb * bigB[k] - fg / (aa * gl) * bigA[k] + hg / (bb * gl) * bigB[k];
            }
            return r;
        }

        public BMatrixLine getBMatrixLine() {
            return new BMatrixLine(getAtomIndeces(), fillBMatrixLine(null));
        }
    }

    /**
     * Angle of the bond from atom 1 (the centre) to atom 0 with the plane of the centre and
     * atoms 2 and 3.
     */
    public static class InternalOutOfPlaneAngle extends InternalCoordinate {
        public InternalOutOfPlaneAngle(double[] cartesian, int[] atoms) {
            super(cartesian, atoms);
            setType(4);
        }

        /**
         * The sine of the out-of-plane angle is the cosine between w (centre to atom 0) and the
         * plane normal cr = u x v, where u and v point from the centre to atoms 2 and 3. du, dv
         * and dw receive its gradients by u, v and w, which become the rows of atoms 2, 3 and 0.
         */
        private double sine(double[] du, double[] dv, double[] dw) {
            double[] c = getCartesianCoordinates();
            int[] a = getAtomIndeces();
            double[] xi = pos(c, a[1]);
            double[] w = sub(pos(c, a[0]), xi);
            double[] u = sub(pos(c, a[2]), xi);
            double[] v = sub(pos(c, a[3]), xi);
            double[] cr = cross(u, v);
            double cl = Math.sqrt(dot(cr, cr));
            double wl = Math.sqrt(dot(w, w));
            // Atoms 2 and 3 collinear with the centre, or atom 0 on the centre, give sine 0
            // without filling the gradients, which then stay at their zero start.
            if (cl < 1e-10 || wl < 1e-10) return 0;
            double s = Math.max(-1, Math.min(1, dot(cr, w) / (cl * wl)));
            if (du != null) {
                double[] vw = cross(v, w);
                double[] wu = cross(w, u);
                double[] vc = cross(v, cr);
                double[] cu = cross(cr, u);
                for (int k = 0; k < 3; k++) {
                    du[k] = vw[k] / (cl * wl) - s * vc[k] / (cl * cl);
                    dv[k] = wu[k] / (cl * wl) - s * cu[k] / (cl * cl);
                    dw[k] = cr[k] / (cl * wl) - s * w[k] / (wl * wl);
                }
            }
            return s;
        }

        public double getValue() {
            // asin of the clamped sine lies in [-pi/2, pi/2] and is positive when atom 0 is on the
            // side that u x v points to.
            return Math.asin(sine(null, null, null));
        }

        public double[] fillBMatrixLine(double[] result) {
            double[] r = out(result, 12);
            double[] du = new double[3];
            double[] dv = new double[3];
            double[] dw = new double[3];
            double s = sine(du, dv, dw);
            // As in the bond angle, the floor keeps the factor finite when the bond stands
            // perpendicular to the plane (sine plus or minus 1).
            double f = 1 / Math.sqrt(Math.max(1e-16, 1 - s * s));
            put(r, 0, dw, f);
            put(r, 2, du, f);
            put(r, 3, dv, f);
            // By translation invariance the centre's row is minus the sum of the rows of atoms 0,
            // 2 and 3.
            for (int k = 0; k < 3; k++) r[3 + k] = -(r[k] + r[6 + k] + r[9 + k]);
            return r;
        }

        public BMatrixLine getBMatrixLine() {
            return new BMatrixLine(getAtomIndeces(), fillBMatrixLine(null));
        }
    }
}
