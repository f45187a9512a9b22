package beldetia.struc;

import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
  Abstract class of manageable objects in an MDocument.

	Derived classes should be able to transform themselves, according to any arbitrary
	transform matrix.
*/

public abstract class MObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 2435517510938087080L;
	
	/**
	 * PAINT_ANTIALIAS and TRANSFORM_DISTORT share the value 1; they belong to different flag sets
	 * and must not be mixed in one mask.
	 */
	public static final int TRANSFORM_DISTORT	= 1;
	public static final int PAINT_ANTIALIAS		= 1;
	public static final int PAINT_FOCUSED		= 1 << 1;

	/**
	 * Colors and the selected flag are transient; writeObject and readObject below carry the
	 * colors themselves, and selected always comes back false after deserialization.
	 */
	private transient Color color,
				lineColor,
				background;
	
	private transient boolean selected;

	protected MObject(Color color, Color lineColor, Color bg) {
		this.color = color;
		this.lineColor = lineColor;
		background = bg;
		selected = false;
  	}
	
	/**
	 * Copies color references and the selected state, so a copy starts out selected if its source
	 * was.
	 */
	protected MObject(MObject src) {
		color = src.color;
		lineColor = src.lineColor;
		background = src.background;
		selected = src.selected;
	}
	
	/**
		Copies the object.
	*/
	
	public abstract Object clone();

/**
  Returns true if the MObject is empty.
  (Default: false)
*/

	public boolean isEmpty() {
		return false;
	}
	
/**
  Is this object the child of the parent given?
	<p>"Childhood" means that the child object is referred by one of the parent's
	point references.
*/

	public boolean isChildOf(MObject parent) {
		return false;
	}

/** 
 * Is this object 'valid' for a given document and a collection of atoms?
 * @param mol the document to be checked
 * @param removedbonds the atoms to be considered
 * @return true if it is valid (default: true)
 */
	
	public boolean checkValidity(MDocument mol, Collection<MolAtom> removedbonds) {
		return true;
	}
 
/**
  Removes dependency on a child object.
 
  <p>The base class implementation does nothing.
*/

	public void removeChild(MObject child) {
	}

	/**
	 * Removes an atom from the object.
	 * <p>The base class implementation does nothing.
	 */
	public void removeAtom(MolAtom atom) {
	}

/*
  Tells whether this object contains a particular atom.
 */
	public boolean containsAtom(MolAtom atom) {
		return false;
	}

	/**
	 * Replaces an atom object.
	 */
	public void replaceAtom(MolAtom src, MolAtom dst) {
	}
	
/**
  Returns whether this object can be moved from its place.
*/
   
	public boolean isTransformable()
	{
		return true;
	}

	
/**
  Returns whether this object can be selected with a mouse-click.
*/
	
	public boolean isInternalSelectable() {
		return false;
	}

/**
  Returns whether this object is selectable in the current state of MDocument.
*/
	
	public boolean isSelectableNow() {
		return true;
	}

/**
  Called when the object becomes alive.
*/

	public void addNotify() {}
 
/**
  Called when the object becomes dead.
*/

	public void removeNotify() {}

/**
  Returns the number of points.
*/
	
	public abstract int getPointCount();

/**
  Returns the i-th point.
*/
	
	public abstract MPoint getPoint(int i);
	
/**
  Returns the number of point references in the object.
 
  <p>(Default: 0)
*/

	public int getPointRefCount() {
		return 0;
	}
 
/**
  Extends the given bounds with the point references of the object.
	
	@param o2sCTransform The coord-to-screen transform to be applied.
*/

	public void updateBoundingRect(double[] bounds, CTransform3D o2sCTransform)
	{
		// The base class reports zero point references, so these bounds stay unchanged unless a
		// subclass overrides getPointRefCount and getPointRef together.
		int pc = getPointRefCount();
		
		for (int i=0; i<pc; ++i) {
			// The reference is fetched with the transform and its location is then transformed
			// again here; a subclass whose getPointRef already applies the transform would have it
			// applied twice.
			DPoint3 loc = getPointRef(i, o2sCTransform).getLocation();

			o2sCTransform.transform(loc);

			// Bounds are {minX, minY, maxX, maxY}; callers must seed them, e.g. with +/-infinity,
			// so the first point can replace them.
			if (loc.x < bounds[0])
				bounds[0] = loc.x;
			if (loc.y < bounds[1])
				bounds[1] = loc.y;
			if (loc.x > bounds[2])
				bounds[2] = loc.x;
			if (loc.y > bounds[3])
				bounds[3] = loc.y;
		}
	}

/**
  Get a reference to a point by index.

	To be used only when getPointRefCount() returns a value &gt; 0. The base
	class implementation always throws ArrayIndexOutOfBoundsException.

	@param coordXf Coordinate transform.
*/
	
	public MPoint getPointRef(int i, CTransform3D coordXf)
	{
		// Only reached when a subclass reports references but does not override this method, or
		// when called with no references.
		throw new ArrayIndexOutOfBoundsException(
			"No point references in object");
	}

	/**
		Adds all attribute names of this object to the given list.

		Note that CDATA attributes can be added by the addCdataAttributeKeys()
		function.
	*/

	public void addAttributeKeys(List<String> attKeys) {
		// These three keys are the ones getAttribute and setAttribute accept; keep the three lists
		// in step.
		attKeys.add("color");
		attKeys.add("background");
		attKeys.add("lineColor");
	}

	/**
		Adds the CDATA attribute names of this object to the given list.
	*/

	public void addCdataAttributeKeys(List<String> attKeys) {
	}
	
	/**
		Convenience function for getting attributes.
	*/

	public String getAttribute(String key) {
		// Keys match case-insensitively; an unknown key gives null, and an unset color is passed
		// to ColorParser as null.
		if (key.equalsIgnoreCase("color"))
			return ColorParser.toString(color);
		else if (key.equalsIgnoreCase("background"))
			return ColorParser.toString(background);
		else if (key.equalsIgnoreCase("lineColor"))
			return ColorParser.toString(lineColor);

		return null;
	}

	/**
		Convenience function for setting attributes.
	*/
	
	public void setAttribute(String key, String val) {
		// Unknown keys are ignored; a malformed value throws IllegalArgumentException from
		// makeColor and leaves the field unchanged.
		if (key.equalsIgnoreCase("color"))
			color = makeColor(val);
		else if (key.equalsIgnoreCase("background"))
			background = makeColor(val);
		else if (key.equalsIgnoreCase("lineColor"))
			lineColor = makeColor(val);
	}

/**
  Transforms the object with the given transform matrix.
	
	@param tr The transform to be performed.
	@param trType The type of operation to be done.
	@param trAddons An additional coordinate transform.
*/

	public abstract void transform(CTransform3D tr, int trType,
			CTransform3D trAddons);

/**
  Puts the geometric center of the object into the point object given.
	
	@param coordXf If not null, the coordinate transform to be made before working
	with the coordinates.
*/
	
	public abstract void calcCenter(DPoint3 center, CTransform3D coordXf);
	
	/**
		Calculates the distance of the object from the coordinates given,
		without a coordinate transform.
	*/
	
	public double distanceFrom(double x, double y)
	{
		// The cast picks the three-argument overload instead of recursing into this method.
		return distanceFrom(x, y, (CTransform3D)null);
	}

	public abstract double distanceFrom(double x, double y, CTransform3D coordXf);

/**
	Tells whether the object contains the given point.
	(Default: true)
 */
	
	public boolean containsPoint(DPoint3 p, CTransform3D coordXf) {
		return true;
	}
	
/**
  Tells whether the object is selected or not.
*/

	public boolean isSelected() {
		return selected;
	}

/**
  Sets the selected flag of object.
*/

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
/**
  Tells whether this object is a reaction arrow.
	
	@param mol The molecule graph.
*/

	public boolean isReactionArrow(MoleculeGraph mol) {
		return false;
	}
 
/**
  Deselects the objects contained in this object, if there are any.
*/

	public void unselectContents() {}

/**
	Returns whether this object has a color property. (Default: false)
*/

	public boolean hasColor() {
		return false;
	}

/**
	Returns the color property.
*/

	public Color getColor() {
		return color;
	}

/**
	Sets the color property.
*/

	public void setColor(Color col) {
		color = col;
	}

/**
	Returns whether this object has a line color property. (Default: false)
*/

	public boolean hasLineColor() {
		return false;
	}

/**
	Returns the line color property.
*/

	public Color getLineColor() {
		return lineColor;
	}

/**
	Sets the line color property.
*/

	public void setLineColor(Color col) {
		lineColor = col;
	}

/**
	Returns whether this object has a background color property. (Default: false)
*/

	public boolean hasBackground() {
		return false;
	}

/**
	Returns the background property.
*/

	public Color getBackground() {
		return background;
	}
	
/**
	Sets the background property.
*/

	public void setBackground(Color bg) {
		background = bg;
	}

	/**
		Finishes cloning.
		<p>Every cloneable object which refers to other document objects (MPoint's
		filtered out) should overwrite this function to ensure the 'cloning of a
		document gives a document with a 'similar' internal structure.
	*/
	
	public void finishCloning(MDocument oldDoc, MDocument newDoc) {
	}

/**
	Issues a toString reduced to the class name, with no package declarations.
*/

	public String toString() {
		// Keeps only what follows the last dot, e.g. "beldetia.struc.MPoint@1a2b" becomes
		// "MPoint@1a2b"; the identity hash stays.
		String domain = super.toString();
		int i = domain.lastIndexOf('.');
		return i >= 0 ? domain.substring(i + 1) : domain;
	}
	
/**
	Fixes point references during cloning.
	
	<p>The base class implementation does nothing.
*/

	public void fixClonedPoints(
			MObject[] original,
			MObject[] cloneArrays,
			int pointOffs) {
	}
	
// ----------------------------------------------- serialization

/**
	Writes a version byte, flags for the colors that are set and the RGB
	values of those colors.
*/

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Version 0; readObject rejects any higher version, so a changed layout needs a new number
		// here and a branch there.
		out.writeByte(0);	// version
		
		// Bit 1 is color, 2 is lineColor, 4 is background; only set colors are followed by an int,
		// so the reader must test the same bits in the same order.
		byte colorFlags = 0;
		
		if (color != null)
			colorFlags |= 1;
		if (lineColor != null)
			colorFlags |= 2;
		if (background != null)
			colorFlags |= 4;

		out.writeByte(colorFlags);
		
		if ((colorFlags & 1) != 0) {
			// getRGB includes alpha, but readObject builds the color with new Color(int), which
			// drops alpha; a translucent color comes back opaque.
			out.writeInt(color.getRGB());
		}
		if ((colorFlags & 2) != 0) {
			out.writeInt(lineColor.getRGB());
		}
		if ((colorFlags & 4) != 0) {
			out.writeInt(background.getRGB());
		}
	}
	
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		// The byte is signed, so stored values above 127 read as negative and are not rejected by
		// this check.
		int ver = in.readByte();
		if (ver > 0)
			throw new IOException(
				"Cannot deserialize paintable object with future version (" + ver + ")");
		
		int colorFlags = in.readByte();

		if ((colorFlags & 1) == 0)
			color = null;
		else {
			int rgb = in.readInt();
			color = new Color(rgb);
		}

		if ((colorFlags & 2) == 0)
			lineColor = null;
		else {
			int rgb = in.readInt();
			lineColor = new Color(rgb);
		}

		if ((colorFlags & 4) == 0)
			background = null;
		else {
			int rgb = in.readInt();
			background = new Color(rgb);
		}
	}
	
	/**
	 * Only "#" followed by hex is accepted, e.g. "#FF0000" gives red; alpha is ignored, and a
	 * parse failure falls through to the exception below.
	 */
	protected static Color makeColor(String iso) {
		if (iso.startsWith("#")) {
			try {
				int val = Integer.parseInt(iso.substring(1), 16);
				return new Color(val);
			}
			catch (NumberFormatException npe) {
			}
		}

		// Also reached for input without a leading "#"; a null argument throws
		// NullPointerException first.
		throw new IllegalArgumentException("bad color value " +iso);
	}
}
