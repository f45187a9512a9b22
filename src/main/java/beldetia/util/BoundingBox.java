/*
 * Immutable box given by its minimum and maximum along x, y and z; fields are public and final,
 * set once.
 */
package beldetia.util;

/**
 * An axis-parallel box given by its coordinate ranges.
 */
public class BoundingBox {
    public final double x_min;
    public final double x_max;
    public final double y_min;
    public final double y_max;
    public final double z_min;
    public final double z_max;

    /**
     * Arguments go as min, max pairs, axis by axis.
     */
    public BoundingBox(double x_min, double x_max, double y_min, double y_max,
                       double z_min, double z_max) {
        this.x_min = x_min;
        this.x_max = x_max;
        this.y_min = y_min;
        this.y_max = y_max;
        this.z_min = z_min;
        this.z_max = z_max;
    }
}
