/*
 * Stateless scalar helpers: a square, degrees to radians (180 gives pi), and the least of four
 * doubles; the private constructor stops instantiation.
 */
package beldetia.marvin.modelling.linalg;

/**
 * Static scalar helpers.
 */
public class M {

    private M() {
    }

    public static double sqr(double x) {
        return x * x;
    }

    /** Degrees to radians. */
    public static double deg2rad(double x) {
        return x * Math.PI / 180.0;
    }

    public static double min(double a, double b, double c, double d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
