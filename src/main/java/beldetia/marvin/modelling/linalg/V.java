package beldetia.marvin.modelling.linalg;

/**
 * Static vector operations on plain <code>double[]</code> vectors of any dimension.
 * Methods that return a vector allocate a new one unless their name says "WriteBack"
 * or an output vector is passed in. The builders mix vectors of different dimensions
 * (a 3D coordinate and a node's multi-dimensional one): a shorter vector counts as padded
 * with zeros, and an in-place result keeps the length of the vector written.
 */
public class V {

    private V() {
    }

    /** Dot product. */
    public static double dot(double[] a, double[] b) {
        double s = 0;
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) s += a[i] * b[i];
        return s;
    }

    /** Squared length: the dot product of the vector with itself. */
    public static double dot(double[] a) {
        return dot(a, a);
    }

    /** The vector multiplied by a scalar, as a new vector. */
    public static double[] dot(double s, double[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) r[i] = s * a[i];
        return r;
    }

    /** Multiplies the vector in place by a scalar. */
    public static void dotWriteBackToA(double s, double[] a) {
        for (int i = 0; i < a.length; i++) a[i] *= s;
    }

    /** Dot product with a diagonal metric: sum of a[i]*b[i]*m[i]. */
    public static double dotUsingMetric(double[] a, double[] b, double[] m) {
        double s = 0;
        int n = Math.min(Math.min(a.length, b.length), m.length);
        for (int i = 0; i < n; i++) s += a[i] * b[i] * m[i];
        return s;
    }

    /** Squared length in a diagonal metric. */
    public static double dotUsingMetric(double[] a, double[] m) {
        return dotUsingMetric(a, a, m);
    }

    public static double[] minus(double[] a, double[] b) {
        double[] r = new double[Math.max(a.length, b.length)];
        for (int i = 0; i < r.length; i++) r[i] = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
        return r;
    }

    /** The opposite vector. */
    public static double[] minus(double[] a) {
        return dot(-1, a);
    }

    /** Each row of a minus b, as new rows. */
    public static double[][] minus(double[][] a, double[] b) {
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = minus(a[i], b);
        return r;
    }

    /** a = a - b. */
    public static void minusWriteBackToa(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) a[i] -= b[i];
    }

    public static double[] plus(double[] a, double[] b) {
        double[] r = new double[Math.max(a.length, b.length)];
        for (int i = 0; i < r.length; i++) r[i] = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
        return r;
    }

    /** r = a + b; returns r. */
    public static double[] plus(double[] a, double[] b, double[] r) {
        for (int i = 0; i < r.length; i++) r[i] = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
        return r;
    }

    /** a = a + b. */
    public static void plusWriteBackToa(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) a[i] += b[i];
    }

    /** Adds b to every row of a. */
    public static void plusWriteBackToAllA(double[][] a, double[] b) {
        for (int i = 0; i < a.length; i++) plusWriteBackToa(a[i], b);
    }

    /** r = a * s; returns r. */
    public static double[] scale(double[] a, double s, double[] r) {
        for (int i = 0; i < a.length; i++) r[i] = a[i] * s;
        return r;
    }

    /** Copies b into a. */
    public static void copyV(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        System.arraycopy(b, 0, a, 0, n);
        for (int i = n; i < a.length; i++) a[i] = 0;
    }

    public static void setZero(double[] a) {
        for (int i = 0; i < a.length; i++) a[i] = 0;
    }

    public static double vectLen(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** Distance of two points. */
    public static double vectLen(double[] a, double[] b) {
        return Math.sqrt(vectLenSquare(a, b));
    }

    /** Squared distance of two points. */
    public static double vectLenSquare(double[] a, double[] b) {
        double s = 0;
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            double d = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
            s += d * d;
        }
        return s;
    }

    /** Scales the vector in place to unit length. */
    public static void normalize(double[] a) {
        normalize(a, vectLen(a));
    }

    /** Divides the vector in place by the given length. */
    public static void normalize(double[] a, double len) {
        for (int i = 0; i < a.length; i++) a[i] /= len;
    }

    /** Normalizes every row in place. */
    public static void normalize(double[][] a) {
        for (int i = 0; i < a.length; i++) normalize(a[i]);
    }

    /** Normalizes in place; a zero vector is left unchanged. */
    public static void normalizeSafe(double[] a) {
        double l = vectLen(a);
        if (l > 0) normalize(a, l);
    }

    /** Cross product of two 3D vectors. */
    public static double[] vectProd(double[] a, double[] b) {
        return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]};
    }

    /** Angle of two vectors in radians. */
    public static double angle(double[] a, double[] b) {
        double c = dot(a, b) / Math.sqrt(dot(a) * dot(b));
        if (c > 1) c = 1;
        if (c < -1) c = -1;
        return Math.acos(c);
    }

    /** Angle of the vectors a-b and c-d in radians. */
    public static double angle(double[] a, double[] b, double[] c, double[] d) {
        return angle(minus(a, b), minus(c, d));
    }

    /** Mean of the given points. */
    public static double[] avg(double[]... p) {
        double[] r = new double[p[0].length];
        for (int i = 0; i < p.length; i++) plusWriteBackToa(r, p[i]);
        dotWriteBackToA(1.0 / p.length, r);
        return r;
    }

    /** Mean of the points of the given indexes. */
    public static double[] avg(double[][] coords, int... idx) {
        double[] r = new double[coords[idx[0]].length];
        for (int i = 0; i < idx.length; i++) plusWriteBackToa(r, coords[idx[i]]);
        dotWriteBackToA(1.0 / idx.length, r);
        return r;
    }

    /**
     * Radius of a ring around its centre: the distances from the centre to the ring atoms,
     * or to the midpoints of the ring bonds (consecutive ring members) if <code>bonds</code>;
     * their mean if <code>average</code>, else their minimum.
     */
    public static double calcRadius(double[] centre, double[][] coords, int[] ring,
                                    boolean average, boolean bonds) {
        double sum = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < ring.length; i++) {
            double[] p = bonds ? avg(coords, ring[i], ring[(i + 1) % ring.length])
                               : coords[ring[i]];
            double d = vectLen(centre, p);
            sum += d;
            if (d < min) min = d;
        }
        return average ? sum / ring.length : min;
    }

    /** Largest distance between two of the points. */
    public static double findMaxExtension(double[][] p) {
        double max = 0;
        for (int i = 0; i < p.length; i++)
            for (int j = i + 1; j < p.length; j++) {
                double d = vectLenSquare(p[i], p[j]);
                if (d > max) max = d;
            }
        return Math.sqrt(max);
    }

    /** Moves the points so that their mean is the origin. */
    public static void moveMCToOrigo(double[][] p) {
        if (p.length == 0) return;
        double[] mc = avg(p);
        for (int i = 0; i < p.length; i++) minusWriteBackToa(p[i], mc);
    }

    /**
     * The first n sites of a cubic raster with the given spacing, filled x first, then y,
     * then z, in the smallest cube that holds n sites.
     */
    public static double[][] genCubeRaster(double size, int n) {
        int k = 1;
        while (k * k * k < n) k++;
        double[][] r = new double[n][];
        for (int i = 0; i < n; i++) {
            r[i] = new double[] {(i % k) * size, ((i / k) % k) * size, (i / (k * k)) * size};
        }
        return r;
    }

    /**
     * Whether the four ligands of a tetrahedral centre are deformed: a ligand closer to the
     * centre than 0.5, or two ligands seen from the centre at more than 175 or less than 25
     * degrees.
     */
    public static boolean isSP3Deformed(double[] c, double[] l1, double[] l2, double[] l3,
                                        double[] l4) {
        return isSP3Deformed(c, l1, l2, l3, l4, 0.5, 175 * Math.PI / 180, 25 * Math.PI / 180);
    }

    /**
     * Whether the four ligands of a tetrahedral centre are deformed: a ligand closer to the
     * centre than minDist, or two ligands seen from the centre at an angle above maxAngle or
     * below minAngle (radians).
     */
    public static boolean isSP3Deformed(double[] c, double[] l1, double[] l2, double[] l3,
                                        double[] l4, double minDist, double maxAngle,
                                        double minAngle) {
        double[][] v = {minus(l1, c), minus(l2, c), minus(l3, c), minus(l4, c)};
        for (int i = 0; i < 4; i++) {
            if (vectLen(v[i]) < minDist) return true;
        }
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++) {
                double a = angle(v[i], v[j]);
                if (a > maxAngle || a < minAngle) return true;
            }
        return false;
    }
}
