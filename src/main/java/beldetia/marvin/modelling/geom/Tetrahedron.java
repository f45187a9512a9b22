/*
 * Picks up to four reference points from a coordinate set and classifies how many dimensions the
 * set spans, and judges the handedness of four given points. The constructor runs the steps in
 * order: the farthest pair, then the point farthest from their line, then the point farthest from
 * their plane. It stops with a lower type as soon as an extent falls below the threshold. The
 * chosen indices and the signed height of the fourth point are kept for the getters.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

public class Tetrahedron
{
    /**
     * Outcome of the constructor, set by how many extraction steps passed the threshold.
     */
    public final static int TYPE_DIMENSIONLESS = 1;
    public final static int TYPE_LINEAR = 2;
    public final static int TYPE_PLANAR = 3;
    public final static int TYPE_3D = 4;

    /** Default minimal extent used by the single-argument constructor. */
    public final static double APPROX_CCLEN = 0.750D;

    /**
     * Indices into the constructor's coords; those not reached stay -1, and type stays 0 only
     * before construction ends.
     */
    private int type = 0;
    private int a0 = -1;
    private int a1 = -1;
    private int a2 = -1;
    private int a3 = -1;
    private double genP = 0.0D;

    public static int TYPE_NOPARITY = 1;
    public static int TYPE_PARITYA = 2;
    public static int TYPE_PARITYB = 3;

    public int getType() {
	return type;
    }

    public static int checkConfiguration(double[] a0, double[] a1, double[] a2, double[] a3) {
	V.minus(a1, a0);
        V.minus(a1, a0);
	return TYPE_NOPARITY;
    }

    /**
     * Returns no parity unless each pair of points splits the other two onto opposite sides of its
     * plane through the centre, both more than 30 degrees off it; the sign of the triple product
     * then picks A or B.
     */
    public static int checkConfiguration(double[] a0, double[] a1, double[] a2, double[] a3,
                                               double[] centre) {
        if (centre == null) centre = V.avg(a0, a1, a2, a3);
        double[][] p = V.minus(new double[][] {a0,a1,a2,a3}, centre);
        V.normalize(p);

        int[] m = new int[] {0, 1, 2, 3};
        // 30 degrees
        double al_thresh = 0.5235987755982988;
        for (int i=1; i<4; i++) {
            for (int j=0; j<i; j++) {
                double[] b = V.vectProd(p[i], p[j]);
                int[] nl = U.remove(m, new int[] {i, j});
                double p1 = V.angle(b, p[nl[0]]) - 1.5707963267948966;
                double p2 = V.angle(b, p[nl[1]]) - 1.5707963267948966;
                // Both deviations from the perpendicular having the same sign means the other two
                // points lie on one side of the plane.
                if (p1*p2 >= 0.0) {
                    return TYPE_NOPARITY;
                }
                if ( Math.abs(p1) < al_thresh || Math.abs(p2) < al_thresh ) {
                    return TYPE_NOPARITY;
                }
            }
        }
        double ch = V.dot(V.vectProd(V.minus(a2, a0), V.minus(a1, a0)), p[3]);
        if (ch > 0.0D) {
            return TYPE_PARITYA;
        }
        return TYPE_PARITYB;
    }

    /** Signed distance-like projection of the normalized (a3 - g) on the
        unit normal of the plane spanned by (a1 - g) and (a2 - g). */
    public static double calcGenP(double[] g, double[] a1, double[] a2, double[] a3) {
        double[] d1 = V.minus(a1, g);
        V.dot(1.0/Math.sqrt(V.dot(d1)), d1);
        double[] d2 = V.vectProd(d1, V.minus(a2, g));
        d2 = V.dot(1.0/Math.sqrt(V.dot(d2)), d2);
        double[] d3 = V.minus(a3, g);
        return V.dot(d2, V.dot(1.0/Math.sqrt(V.dot(d3)), d3));
    }

    public double getGenP(double[][] p) {
        return calcGenP(p[a0], p[a1], p[a2], p[a3]);
    }

    public Tetrahedron (double[][] coords) {
        this(coords, APPROX_CCLEN, null);
    }

    /**
     * Example with thresh 0.75 and points (0,0,0),(2,0,0),(0,2,0),(0,0,2): the pair 1,2 has
     * squared length 8, point 3 is 6 off their line, and point 0 sits -2/√3, about -1.155, off the
     * plane, giving TYPE_3D and a negative genP.
     */
    public Tetrahedron (double[][] coords, double thresh, StringBuffer sb) {
        if (sb != null) {
            sb.append("calen=" + coords.length + " minExt=" + thresh + " ");
        }
        double x = -1.0D;
        int n0 = -1;
        int n1 = -1;

        // Squared distances are compared, so the threshold test below acts on a squared length;
        // ties keep the first pair found.
        for (int i = 0; i < coords.length; i++) {
            int j = i + 1;
            for (; j < coords.length; j++) {
                double[] d = V.minus(coords[i], coords[j]);
                double dot = V.dot(d);
                if (dot > x) {
                    x = dot;
                    n0 = i;
                    n1 = j;
                }
            }
        }
        if (sb != null) sb.append("1D: " + TextUtils.formatNumber(x));
        if (x < thresh) {
            type = TYPE_DIMENSIONLESS;
            return;
        }
        a0 = n0;
        a1 = n1;

        double[] delta = V.minus(coords[n1], coords[n0]);
        double[] b = V.dot(1.0D / Math.sqrt(V.dot(delta)), delta);

        x = -1.0D;
        int n = -1;
        double[] maxDelta = null;
        for (int i = 0; i < coords.length; i++) {
            if (i == n0 || i == n1) {
                continue;
            }
            double[] c = V.minus(coords[i], coords[n0]);
            double dot = V.dot(c);
            // Pythagoras: the squared length minus the squared projection on the unit axis b gives
            // the squared distance from the line.
            dot -= M.sqr(V.dot(b, c));
            if (dot > x) {
                x = dot;
                n = i;
                maxDelta = c;
            }
        }
        if (sb != null) sb.append(" 2D: " + TextUtils.formatNumber(x));
        if (x < thresh) {
            type = TYPE_LINEAR;
            return;
        }
        a2 = n;

        // The cross product of the axis and the farthest offset gives the plane's normal,
        // normalized so the projections below are distances.
        double[] d = V.vectProd(delta, maxDelta);
        d = V.dot(1.0D / Math.sqrt(V.dot(d)), d);

        double c2mx = 0.0D;
        double l = 0.0D;
        n = -1;
        for (int i = 0; i < coords.length; i++) {
            if (i == n0 || i == n1 || i == a2) { continue; }
            double[] c = V.minus(coords[i], coords[n0]);
            double c2 = V.dot(d, c);
            // The largest absolute height wins, while l keeps its sign for genP.
            if (Math.abs(c2) > c2mx) {
                c2mx = Math.abs(c2);
                l = c2;
                n = i;
            }
        }

        if (sb != null) sb.append("3D: " + TextUtils.formatNumber(c2mx));
        if (c2mx < thresh) {
            type = TYPE_PLANAR;
            return;
        }
        a3 = n;
        genP = l;

        type = TYPE_3D;
    }

    /**
     * The getters count from one, so getA1 returns the first chosen index.
     */
    public int getA1() {
        return a0;
    }

    public int getA2() {
        return a1;
    }

    public int getA3() {
        return a2;
    }

    public int getA4() {
        return a3;
    }

    /** Signed distance of the fourth atom from the plane of the first three. */
    public double getGenP() {
        return genP;
    }

}
