package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
  A single point in a molecule document. It is a single (x, y, z) value.
*/

public class MPoint extends MObject {

	private static final long serialVersionUID = -3067277054033050963L;

	/**
	 * Transient because writeObject and readObject store the three coordinates directly.
	 */
	private transient DPoint3 location;

/**
  Creates a new point.
 
  @param locX The x-coordinate of the point.
  @param locY The y-coordinate of the point.
	@param locZ The z-coordinate of the point.
*/

	public MPoint(double locX, double locY, double locZ) {
		// A point always starts with all colors null.
		super(null, null, null);
		location = new DPoint3(locX, locY, locZ);
	}

/**
	Creates a 2D point.
*/

	public MPoint(double locX, double locY) {
		this(locX, locY, 0);
	}

	public MPoint(DPoint3 loc) {
		this(loc.x, loc.y, loc.z);
	}
  
/**
	Copy constructor.
*/

	public MPoint(MPoint src) {
		super(src);
		// The location is deep-copied so moving the copy never moves the source point.
		location = new DPoint3(src.location);
	}

/**
  Checks whether this point has the same location as the given MPoint object.
*/

	public boolean equals(MPoint me) {
		// Compares location only; colors and selection are ignored. hashCode is not overridden to
		// match.
		return location.equals(me.location);
	}

	public boolean equals(Object popJack) {
		return (popJack instanceof MPoint) && equals((MPoint)popJack);
	}
	
	public boolean isChildOf(MObject object) {
		for (int i=0; i<object.getPointRefCount(); ++i) {
			// Identity comparison: only this instance counts as a child, not an equal point
			// elsewhere.
			if (object.getPointRef(i, null) == this)
				return true;
		}
		
		return false;
	}

/**
  Returns true: this point is internally selectable.
*/
	
	public boolean isInternalSelectable() {
		return true;
	}
	
	public Object clone() {
		return new MPoint(this);
	}

/**
  Gets the (x, y, z) values of the current point location and stores it in
  the DPoint3 object given with an optional coordinate transform.
 
  @param loc The DPoint3 object to be filled.
  @param coordXf The transform matrix. If (null), the current location will
			not be transformed.
*/

	public void getLocation(DPoint3 loc, CTransform3D coordXf)
	{
		loc.x = location.x;
		loc.y = location.y;
		loc.z = location.z;

		if (coordXf != null) {
			coordXf.transform(loc);
		}
	}
	
	/**
	  Gets the (x, y, z) values of the current point location
		with an optional coordinate transform.
   
    @param coordXf The transform matrix. If (null), the current location will
				not be transformed.
  */

	public final DPoint3 getLocation(CTransform3D coordXf)
	{
		// A new DPoint3 is returned each call, so callers may change it without affecting this
		// point.
		DPoint3 loc = new DPoint3(0, 0, 0);
		getLocation(loc, coordXf);
		return loc;
	}
	
	/**
		Gets the (x, y, z) values of the current point location
		without coordinate transforms.
	*/
	
	public final DPoint3 getLocation() {
		DPoint3 loc = new DPoint3(0, 0, 0);
		getLocation(loc, null);
		return loc;
	}
	
/**
  Sets this point to the given location and applies the inverse of the given matrix.
 
  @param loc The new location.
	@param invCT The (optional) forward transform; its inverse is applied to the location.
*/

	public void setLocation(DPoint3 loc, CTransform3D invCT)
	{
		// The location is stored in model coordinates: the given point is first copied, then
		// mapped back through the inverse of invCT.
		location.set(loc);
		if (invCT != null) {
			// The transform is copied before inverting so the caller's matrix is left unchanged.
			CTransform3D inv = new CTransform3D(invCT);
			inv.invert();
			inv.transform(location);
		}
	}
	
	public int getPointCount() {
		return 1;
	}
	
	public MPoint getPoint(int i) {
		// Returns a fresh copy, whereas getPointRef returns this point itself.
		return new MPoint(getPointRef(i, null));
	}
	
	public int getPointRefCount() {
		return 1;
	}
	
	public MPoint getPointRef(int i, CTransform3D coordXf) {
		if (i != 0)
			throw new ArrayIndexOutOfBoundsException("MPoint stores only one point");

		return this;
	}

/**
	Applies the transform to the location of the point.
*/

	public void transform(CTransform3D tr, int flags, CTransform3D accum)
	{
		// Flags and the extra transform have no effect on a single point.
		tr.transform(location);
	}

/**
  Sets the coordinates of the center to be the point's coordinates.
 
  @param center The DPoint3 object to store the center in.
*/
	
	public final void calcCenter(DPoint3 center, CTransform3D coordXf)
	{
		getLocation(center, coordXf);
	}
	
/**
  Calculates the (two-dimensional) distance of the point and the coordinates given.
 
  @param coordXf If null, the location is not transformed.
*/

	public final double distanceFrom(double x, double y, CTransform3D coordXf)
	{
		DPoint3 loc = getLocation(coordXf);
	
		double dx = loc.x - x,
			dy = loc.y - y;
	
		// Only x and y enter the distance; z is ignored, e.g. points (3,4,9) and (0,0,0) are 5
		// apart.
		return Math.sqrt(dx * dx + dy * dy);
	}

// ----------------------------------------------- serialization

	private void writeObject(
		ObjectOutputStream out) throws IOException
	{
		out.writeByte(0);	// version

		out.writeDouble(location.x);
		out.writeDouble(location.y);
		out.writeDouble(location.z);
	}
	
	private void readObject(
		ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		int ver = in.readByte();
		// A signed byte; only versions above 0 are rejected.
		if (ver > 0)
			throw new IOException(
				"Cannot deserialize point object with future version (" + ver + ")");
		
		double x = in.readDouble(),
			y = in.readDouble(),
			z = in.readDouble();
		
		location = new DPoint3(x, y, z);
	}
}
