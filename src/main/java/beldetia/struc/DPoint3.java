package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Double precision 3D point class. 
 */
public class DPoint3 implements Cloneable, Externalizable {

    /**
     * The coordinates are transient because writeExternal and readExternal transfer them
     * explicitly.
     */
    private static final long serialVersionUID = 0L;

    /** The X coordinate. */
    public transient double x;
    /** The Y coordinate. */
    public transient double y;
    /** The Z coordinate. */
    public transient double z;
    
    /** Constructs an (0, 0, 0) point. */
    public DPoint3() {
	// Externalizable deserialization calls this public no-arg constructor before readExternal.
	this.x = 0;
	this.y = 0;
	this.z = 0;
    }
    
    /** Constructs a copy of point p. */
    public DPoint3(DPoint3 p) {
	this.x = p.x;
	this.y = p.y;
	this.z = p.z;
    }
    
    /** Constructs the (x, y, z) point. */
    public DPoint3(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }
    
    /** Copies the coordinates of p. */
    public void set(DPoint3 p) {
        x = p.x; y = p.y; z = p.z;
    }
    
    /** Compares two objects. */
    public boolean equals(Object obj) {
	if (obj instanceof DPoint3) {
	    DPoint3 p = (DPoint3)obj;
	    // Exact double comparison: 0.0 equals -0.0, and a point containing NaN is not equal to
	    // itself.
	    return (x == p.x && y == p.y && z == p.z);
	}
	return false;
    }
    
    /** Returns the distance between this point and point p. */
    public final double distance(DPoint3 p) {
	double dx = x - p.x;
        double dy = y - p.y;
        double dz = z - p.z;
	return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /** Returns the distance between this point and point p on the xy plane. */
    public final double distance2D(DPoint3 p) {
	double dx = x - p.x;
	double dy = y - p.y;
	return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Returns the angle between this point and point (xx, yy) on the
     * xy plane (-Pi..Pi). If this point and point (xx, yy) are equal, returns
     * 0.0.
     */
    public final double angle2D(double xx, double yy) {
        double dx = xx - x;
        double dy = yy - y;
	// The negated comparisons also treat NaN deltas as "equal" and return 0.0. Per-axis tolerance
	// is 1e-7, so dx=5e-8, dy=-5e-8 returns 0.0.
	if (!(dx < -1e-7) && !(dx > 1e-7) && !(dy < -1e-7) && !(dy > 1e-7)) {
	    return 0.0;
	}
	// Angle from the +x axis toward (xx, yy), in the range -Pi..Pi.
	return Math.atan2(dy, dx);
    }

    /** Returns a clone of this point. */
    public Object clone() {
	return new DPoint3(x, y, z);
    }
    
    /** Returns a string describing this point object. */
    public String toString() {
	return "DPoint3(" + x + ", " + y + ", " + z + ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order x, y, z must match the read order in readExternal.
        out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
    }
    
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        x = in.readDouble(); y = in.readDouble(); z = in.readDouble();
    }
}
