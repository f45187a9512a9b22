package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

/**
 * This class, along with utility functions for its objects
 * are used for 2D vector operations.
 * 
 * @cxname Vector2D
 * @cxtype class
 * @cxbrief Vector2D class
 */
public class Vector2D {

    /**
     * The fields are package-private and mutable. The static helpers and set change vectors in
     * place, while the instance methods return new ones.
     */
    double x = 0;
    double y = 0;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the dot product of two vectors.
     * @cxname dot
     * @cxtype uhelper
     * @cxbrief Calculates the dot product of <var>a</var> and <var>b</var> vectors.
     * @cxret {result:dotProduct}
     * @cxfun <var>m = [(a.x * b.x) + (a.y * b.y)]</var>
     */
    public static double dot(Vector2D a, Vector2D b) {
        // Zero when a and b are perpendicular, and positive when the angle between them is under
        // 90 degrees.
        return (a.x * b.x) + (a.y * b.y);
    }

    /**
     * Returns the perpendicular product of two vectors.
     * @cxname perp
     * @cxtype uhelper
     * @cxbrief Calculates the perpendicular product of <var>a</var> and <var>b</var> vectors.
     * @cxret {result:perpProduct}
     * @cxfun <var>p = (a.x * b.y) - (a.y * b.x)</var>
     */
    public static double perp(Vector2D a, Vector2D b) {
        // The z component of the cross product: zero when the vectors are parallel, with the sign
        // telling which side of a b lies. For example, a (1,0) and b (0,1) give 1.
        return (a.x * b.y) - (a.y * b.x);
    }

    /**
     * Modifies the result vector to point to the resulting vector of
     * the vector subtraction.
     * @cxname subtract
     * @cxtype uhelper
     * @cxbrief Modifies the result vector to point to the vector subtraction <var>result = a - b</var>
     * @cxfun <pre>
     * res.x = (a.x - b.x)
     * res.y = (a.y - b.y)
     * </pre>
     * @param result the modified vector
     */
    public static void subtract(Vector2D result, Vector2D a, Vector2D b) {
        // result may be the same object as a or b, since each component is read before it is
        // written.
        result.x = a.x - b.x;
        result.y = a.y - b.y;
    }

    /**
     * Sets the coordinates of the invoking Vector2D.
     * @cxname set
     * @cxtype method
     * @cxbrief sets the x and y coordinates of this Vector2D object
     */
    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new Vector2D object representing the vector subtraction.
     * @cxname subtract
     * @cxtype method
     * @cxbrief  <var>result = this - b</var> and returns a Vector2D object representing result
     * @cxfun <pre>
     * res.x = (this.x - b.x)
     * res.y = (this.y - b.y)
     * </pre>
     */
    public Vector2D subtract(Vector2D b) {
        return new Vector2D(x - b.x, y - b.y);
    }

    /**
     * Returns a new Vector2D object representing the scaled vector.
     * @cxname scalar
     * @cxtype method
     * @cxbrief  <var>result = s * this</var> and returns a Vector2D object representing result
     */
    public Vector2D scalar(double s) {
        return new Vector2D(s * x, s * y);
    }

    /**
     * Returns a new Vector2D object representing the vector addition.
     * @cxname add
     * @cxtype method
     * @cxbrief  <var>result = this + b</var> and returns a Vector2D object representing result
     */
    public Vector2D add(Vector2D b) {
        return new Vector2D(b.x + x, b.y + y);
    }

    public Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }
}
