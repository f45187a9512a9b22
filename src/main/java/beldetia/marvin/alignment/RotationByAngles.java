package beldetia.marvin.alignment;

/**
 * A 3D rotation given by three angles about the x, y and z axes.
 */
public interface RotationByAngles {

    /** Sets the rotation from its angles (radians) about the x, y and z axes. */
    void setEulerXYZ(double x, double y, double z);

    /** The rotated image of a point. */
    double[] rotate(double[] point);
}
