/*
 * Stores a rectangle as four corner points in the MPolyline point list and exposes four extra side
 * midpoints through getPointRef, which builds a new MRectanglePoint on each call. tCenter picks an
 * anchor (a corner, a side middle or the centre) that calcCenter computes and that transformTo2D
 * and convertTransform work around. When tOption has T_NOROT, transform and distanceFrom replace
 * the incoming transform with uniform scaling plus translation about that anchor. The "toption"
 * and "tcenter" attributes read and write these fields, custom serialization saves the transient
 * fields behind a version byte, and the clone helpers re-point sticky points at the right
 * rectangles.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Implements a rectangle graphical object.
 * Four corner points are stored; getPointRef() additionally provides
 * the middle points of the rectangle sides.
 */
public class MRectangle extends MPolyline {
	private static final long serialVersionUID = 2948229815278089239L;

	/**
	 * Bit flag, tested with a bitwise AND in convertTransform.
	 */
	public static final int T_NOROT      = 1;
	/**
	 * P_NW to P_SW are the corner indices 0 to 3, in the order setCorners stores them; the
	 * remaining values select other anchors for calcCenter and transformTo2D.
	 */
	public static final int P_NW         = 0;
	public static final int P_NE         = 1;
	public static final int P_SE         = 2;
	public static final int P_SW         = 3;
	public static final int P_CENTER     = 4;
	public static final int P_N          = 5;
	public static final int P_E          = 6;
	public static final int P_S          = 7;
	public static final int P_W          = 8;
	/**
	 * Indexed by the P_ constants; getAttribute renders tCenter with it and setAttribute parses
	 * names back into tCenter.
	 */
	private static final String[] P_NAMES = new String[9];
	static {
		P_NAMES[P_NE]     = "NE";
		P_NAMES[P_NW]     = "NW";
		P_NAMES[P_SW]     = "SW";
		P_NAMES[P_SE]     = "SE";
		P_NAMES[P_CENTER] = "CENTER";
		P_NAMES[P_N]      = "N";
		P_NAMES[P_E]      = "E";
		P_NAMES[P_S]      = "S";
		P_NAMES[P_W]      = "W";
	}

	/** transient, byte is large enough */
	private transient byte tOption = 0;
	/**
	 * P_CENTER is the default, so getAttribute reports nothing for "tcenter" while it holds.
	 */
	private transient byte tCenter = P_CENTER;
	/**
	 * The point with this index is marked selected by getPointRef, but only while
	 * internalPointAddCount is nonzero.
	 */
	transient byte     internalPointPos;
	transient int      internalPointAddCount;


	public MRectangle() {
		this(
			new MPoint(0, 0, 0),
			new MPoint(0, 0, 0),
			null, null);
	}

	public MRectangle(MPoint p1, MPoint p2) {
		this(p1, p2, null, null);
	}

	public MRectangle(MPoint p1, MPoint p2,
							Color fcolor, Color colorSwitch) {
		super(true, fcolor, colorSwitch);
		internalPointPos = P_NW;
		internalPointAddCount = 0;
		setCorners(p1, p2);
	}

	/**
	 * Copies the transform options but resets the selection state; clone uses this constructor.
	 */
	protected MRectangle(MRectangle rect) {
		super(rect);
		tOption  = rect.tOption;
		tCenter  = rect.tCenter;
		internalPointPos = P_NW;
		internalPointAddCount = 0;
	}

	public void calcCenter(DPoint3 center, CTransform3D t3d) {
		// A corner anchor reads that corner directly, P_CENTER defers to MPolyline, and a side
		// anchor averages two adjacent corners. Example: corners (0,0), (4,0), (4,-2), (0,-2) with
		// P_E give ((4+4)/2, (0-2)/2) = (4,-1).
		if (tCenter >= P_NW && tCenter <= P_SW) {
			getPointRef(tCenter-P_NW, t3d).getLocation(center, t3d);
		}
		else if (tCenter == P_CENTER) {
			super.calcCenter(center, t3d);
		}
		else {
			int p1,p2;
			if (tCenter == P_N) {
				p1 = 0;
				p2 = 1;
			}
			else if (tCenter == P_E) {
				p1 = 1;
				p2 = 2;
			}
			else if (tCenter == P_S) {
				p1 = 2;
				p2 = 3;
			}
			else {
				p1 = 0;
				p2 = 3;
			}
			DPoint3 dp1 = getPointRef(p1, t3d).getLocation(t3d);
			DPoint3 dp2 = getPointRef(p2, t3d).getLocation(t3d);
			center.x = (dp1.x + dp2.x)/2;
			center.y = (dp1.y + dp2.y)/2;
			center.z = (dp1.z + dp2.z)/2;
		}
	}

	public void transform(CTransform3D ct, int where, CTransform3D ccp3d) {

		// Passing false lets a negative scale mirror the rectangle under T_NOROT, unlike
		// distanceFrom.
		super.transform(convertTransform(ct,false), where, ccp3d);
	}

	/**
	 * Transforms the 3D points to 2D z-planar coordinates
	 */
	public void transformTo2D() {
		// calculate local coordinates as follows:
		// - determine the rectangle's local transformed lengths
		// - determine rectangle points relative to the old local 2-D center
		// - transform the relative points to the new plane
		// - move points to the rectangle's original absolute position
		DPoint3 center = new DPoint3();
		// The anchor is taken from the untransformed points, so the rebuilt rectangle keeps its
		// anchor in place.
		calcCenter(center,null);

		DPoint3[] dp = new DPoint3[4];
		for (int i = 0; i < dp.length; i++) {
			dp[i] = super.getPointRef(i, null).getLocation();
		}
		// len1 is the length of edge 0 to 1 and len2 the length of edge 0 to 3; both are kept
		// while any rotation or tilt is dropped.
		double ux = dp[1].x - dp[0].x;
		double uy = dp[1].y - dp[0].y;
		double uz = dp[1].z - dp[0].z;
		double len1 = Math.sqrt(ux*ux + uy*uy + uz*uz);
		double vx = dp[3].x - dp[0].x;
		double vy = dp[3].y - dp[0].y;
		double vz = dp[3].z - dp[0].z;
		double len2 = Math.sqrt(vx*vx + vy*vy + vz*vz);

		// Rebuilds the corners axis-aligned in the z=0 plane around the anchor, with x to the
		// right and y up. Example: P_CENTER with len1=4 and len2=2 gives (-2,1), (2,1), (2,-1),
		// (-2,-1).
		DPoint3[] src = new DPoint3[4];
		if (tCenter == P_NW) {
			src[0] = new DPoint3(     0,      0, 0);
			src[1] = new DPoint3( len1,      0, 0);
			src[2] = new DPoint3( len1, -len2, 0);
			src[3] = new DPoint3(     0, -len2, 0);
		}
		else if (tCenter == P_NE) {
			src[0] = new DPoint3(-len1,       0, 0);
			src[1] = new DPoint3(    0,       0, 0);
			src[2] = new DPoint3(    0, -len2, 0);
			src[3] = new DPoint3(-len1, -len2, 0);
		}
		else if (tCenter == P_SE) {
			src[0] = new DPoint3(-len1,       len2, 0);
			src[1] = new DPoint3(    0,       len2, 0);
			src[2] = new DPoint3(    0, 0, 0);
			src[3] = new DPoint3(-len1, 0, 0);
		}
		else if (tCenter == P_SW) {
			src[0] = new DPoint3(       0,       len2, 0);
			src[1] = new DPoint3( len1,       len2, 0);
			src[2] = new DPoint3( len1, 0, 0);
			src[3] = new DPoint3(       0, 0, 0);
		}
		else if (tCenter == P_CENTER) {
			src[0] = new DPoint3(-len1/2, len2/2, 0);
			src[1] = new DPoint3( len1/2, len2/2, 0);
			src[2] = new DPoint3( len1/2,-len2/2, 0);
			src[3] = new DPoint3(-len1/2,-len2/2, 0);
		}
		else if (tCenter == P_N) {
			src[0] = new DPoint3(-len1/2,      0, 0);
			src[1] = new DPoint3( len1/2,      0, 0);
			src[2] = new DPoint3( len1/2,-len2, 0);
			src[3] = new DPoint3(-len1/2,-len2, 0);
		}
		else if (tCenter == P_E) {
			src[0] = new DPoint3(-len1, len2/2, 0);
			src[1] = new DPoint3(    0, len2/2, 0);
			src[2] = new DPoint3(    0,-len2/2, 0);
			src[3] = new DPoint3(-len1,-len2/2, 0);
		}
		else if (tCenter == P_S) {
			src[0] = new DPoint3(-len1/2, len2, 0);
			src[1] = new DPoint3( len1/2, len2, 0);
			src[2] = new DPoint3( len1/2,    0, 0);
			src[3] = new DPoint3(-len1/2,    0, 0);
		}
		else if (tCenter == P_W) {
			src[0] = new DPoint3(      0, len2/2, 0);
			src[1] = new DPoint3( len1  , len2/2, 0);
			src[2] = new DPoint3( len1  ,-len2/2, 0);
			src[3] = new DPoint3(      0,-len2/2, 0);
		}

		// Needs tCenter to be one of the nine P_ values, otherwise the src entries are null. The
		// loop uses super.getPointRef so it writes the stored corners rather than midpoint
		// wrappers.
		for (int i = 0; i < 4; i++) {
			src[i].x += center.x;
			src[i].y += center.y;
			src[i].z += center.z;
			super.getPointRef(i, null).setLocation(src[i], null);
		}
	}

	public CTransform3D convertTransform(CTransform3D ct, boolean orientPreserving) {
		// conditionally scale the transform
		if ((tOption & T_NOROT) != 0) {
			DPoint3 center = new DPoint3();
			calcCenter(center, null);
			double scale = ct.getScale();
			// The anchor is copied so that both its old and its new position are available for the
			// translation terms.
			DPoint3 copy = new DPoint3(center);
			ct.transform(copy);
			ct = new CTransform3D();
			// Builds a fresh matrix of uniform scale s with translation (new anchor minus s times
			// old anchor), so the anchor lands exactly where ct would put it. Example: anchor
			// (1,2,0), scale 2, moved to (5,5,0) gives m03=3 and m13=1.
			ct.setZero();
			if (orientPreserving) {
				// we prevent flipping over!
				if (scale >= 0) {
					ct.m00 = scale;
					ct.m11 = scale;
					ct.m22 = scale;
					ct.m03 = copy.x - scale * center.x;
					ct.m13 = copy.y - scale * center.y;
					ct.m23 = copy.z - scale * center.z;
				}
				else {
					// Negating the x and z scales keeps the orientation when the scale is
					// negative; the translation signs follow so the anchor still maps to copy.
					ct.m00 = -scale;
					ct.m11 = scale;
					ct.m22 = -scale;
					ct.m03 = copy.x + scale * center.x;
					ct.m13 = copy.y - scale * center.y;
					ct.m23 = copy.z + scale * center.z;
				}
			}
			else {
				// allow orientation change!
				ct.m00 = scale;
				ct.m11 = scale;
				ct.m22 = scale;
				ct.m03 = copy.x - scale * center.x;
				ct.m13 = copy.y - scale * center.y;
				ct.m23 = copy.z - scale * center.z;
			}
			// Restores the homogeneous term cleared by setZero.
			ct.m33 = 1;
		}
		return ct;
	}

	public void addAttributeKeys(List<String> keys) {
		super.addAttributeKeys(keys);
		keys.add("toption");
		keys.add("tcenter");
	}

	public String getAttribute(String key) {
		// Keys known to the superclass take precedence over the keys handled here.
		String val = super.getAttribute(key);
		if (val != null) {
			return val;
		}
		else if (key.equalsIgnoreCase("toption")) {
			// A zero tOption yields null; only T_NOROT has a name, and any other value throws.
			if (tOption != 0) {
				if (tOption == T_NOROT) {
					return "NOROT";
				}
				else {
					throw new RuntimeException("Illegal MRectangle transform options: "+tOption);
				}
			}
		}
		else if (key.equalsIgnoreCase("tcenter")) {
			if (tCenter != P_CENTER) {
				return P_NAMES[tCenter];
			}
		}
		return null;
	}

	public void setAttribute(String key, String value) {
		if (key.equalsIgnoreCase("toption")) {
			// A null value or "ALLOW_ALL" clears the options; any unknown value throws.
			if (value == null || value.equals("ALLOW_ALL")) {
				tOption = 0;
			}
			else if (value.equals("NOROT")) {
				tOption = T_NOROT;
			}
			else {
				throw new RuntimeException("Illegal MRectangle transform options: "+tOption);
			}
		}
		else if (key.equalsIgnoreCase("tcenter")) {
			// The match is exact and case-sensitive; a value that matches no name, including null,
			// leaves tCenter unchanged.
			for (int i = 0; i < P_NAMES.length; i++) {
				if (P_NAMES[i].equals(value)) {
					tCenter = (byte)i;
					break;
				}
			}
		}
		else {
			super.setAttribute(key, value);
		}
	}

	public double distanceFrom(double x, double y, CTransform3D t3d) {
		// Passing true keeps a negative scale from mirroring a T_NOROT rectangle during distance
		// checks.
		return super.distanceFrom(x, y, convertTransform(t3d,true));
	}

	/** Sets the corners.
	 *  @param p1  first corner point
	 *  @param p2  the corner point opposite to first corner point
	 */
	public void setCorners(MPoint p1, MPoint p2) {
		// Derives the other two corners from the opposite pair. Example: p1=(0,0,1) and
		// p2=(4,-2,3) give (0,0,1), (4,0,2), (4,-2,3), (0,-2,2); the derived corners take the
		// average z.
		MPoint[] ppts = new MPoint[4];
		DPoint3 dp1 = p1.getLocation();
		DPoint3 dp2 = p2.getLocation();
		double avgz = (dp1.z + dp2.z)/ 2;
		ppts[0] = new MPoint(p1);
		ppts[1] = new MPoint(dp2.x, dp1.y, avgz);
		ppts[2] = new MPoint(p2);
		ppts[3] = new MPoint(dp1.x, dp2.y, avgz);
		setPoints(ppts);
	}


	/////////////////
	// Bean Pattern
	//

	public int getTOption() {
		return tOption;
	}

	public void setTOption(int option) {
		// The value is narrowed to a byte with no range check.
		this.tOption = (byte)option;
	}

	public int getTCenter() {
		return tCenter;
	}

	public void setTCenter(int tCenter) {
		this.tCenter = (byte)tCenter;
	}


	/////////////////
	// MObject 
	//

	public Object clone() {
		return new MRectangle(this);
	}

	/**
	 * This is just an empty method for the Rectangle because its
	 * internal point cannot be removed. To delete a Rectangle
	 * object, we have to remove the whole object.
	 */
	public void removeChild(MObject child) {
	}


	/////////////////
	// MPolyline 
	//
	public int getPointRefCount() {
		// Indices 4 to 7 are the side midpoints built by getPointRef.
		return 8;  // we add 4 more
	}

	public MPoint getPointRef(int i, CTransform3D t3d) {
		double x, y, z;
		// Coordinates are read with getLocation(null) from points fetched with t3d.
		if (i < 4) {
			DPoint3 dp = super.getPointRef(i,t3d).getLocation(null);
			x = dp.x;
			y = dp.y;
			z = dp.z;
		}
		else {
			// The &3 wraps around the corners: 4 averages corners 0 and 1, 5 averages 1 and 2, 6
			// averages 2 and 3, and 7 averages 3 and 0.
			DPoint3 dp1 = super.getPointRef(i & 3, t3d).getLocation(null);
			DPoint3 dp2 = super.getPointRef((i+1)&3, t3d).getLocation(null);
			x = (dp1.x + dp2.x) / 2;
			y = (dp1.y + dp2.y) / 2;
			z = (dp1.z + dp2.z) / 2;
		}
		MPoint mp = new MRectanglePoint(this, i,x,y,z);
		if (internalPointAddCount != 0 ) {
			if (internalPointPos == i) {
				mp.setSelected(true);
			}
		}
		return mp;
	}

	/**
	 * The two arrays are parallel by index. A sticky point found in newMolgos sets the matching
	 * point at the same position in origMolgos to the rectangle at the parent's index in
	 * origMolgos. That matching point must also be Sticky or the cast fails.
	 */
	public static void fixRectanglePointClones(MObject[] newMolgos,
										MObject[] origMolgos)
	{
		for (int i = 0; i < origMolgos.length; i++) {
			MObject o = newMolgos[i];
			if (o instanceof MPolyline) {
				for (int j = 0, len = o.getPointCount(); j < len; j++) {
					MPoint p = o.getPointRef(j, null);
					if (p instanceof MRectanglePoint.Sticky) {
						MRectanglePoint.Sticky stickyPoint = (MRectanglePoint.Sticky)origMolgos[i].getPointRef(j, null);
						int parentNo = findParentRect(p, newMolgos);
						if (parentNo >= 0) {
							stickyPoint.setParentRect((MRectangle)origMolgos[parentNo]);
						}
					}
				}
			}
		}
	}


	/**
	 * After cloning, the sticky points of the copy may still refer to
	 * the original rectangles.
	 * This method corrects them, setting the MRectanglePoints to point at
	 * the cloned MRectangles.
	 */
	public void fixClonedPoints(MObject[] an, MObject[] anCopy, int aIdxCurrent) {
		// Looks up the parent rectangle in an and assigns the rectangle at the same index in
		// anCopy to the copy's point at the same position.
		MObject moCurrent = anCopy[aIdxCurrent];
		for (int index = 0; index < getPointCount(); index++) {
			MPoint pt = getPointRef(index, null);
			if (pt instanceof MRectanglePoint.Sticky) {
				MRectanglePoint.Sticky stickyPoint = (MRectanglePoint.Sticky)moCurrent.getPointRef(index, null);
				int parentNo = findParentRect(pt, an);
				if (parentNo >= 0) {
					stickyPoint.setParentRect((MRectangle)anCopy[parentNo]);
				}
			}
		}
	}

	/**
	 * Finds the index of a parent MRectangle which owns the given MPoint.
	 */
	private static int findParentRect(MObject point, MObject[] molgos) {
		// The first rectangle that owns the point wins; -1 makes callers skip the point.
		for (int i = 0; i < molgos.length; i++) {
			MObject o = molgos[i];
			if ((o instanceof MRectangle)
							&& point.isChildOf(o)) {
				return i;
			}
		}
		return -1;
	}

	public final Shape getClip(CTransform3D ctr) {
		DPoint3[] points = new DPoint3[4];
		for (int i = 0; i < points.length; i++) {
			if (ctr == null) {
				points[i] = super.getPointRef(i, ctr).getLocation();
			}
			else {
				points[i] = super.getPointRef(i, ctr).getLocation(ctr);
			}
		}
		// Each diagonal is lengthened by one unit at both ends so the clip covers the border
		// pixels. Example: corners (0,0), (3,0), (3,4), (0,4) move corner 0 to (-0.6,-0.8) and
		// corner 2 to (3.6,4.8).
		double dx = points[0].x - points[2].x;
		double dy = points[0].y - points[2].y;
		double l = Math.sqrt(dx * dx + dy * dy);
		dx /= l;
		dy /= l;
		// extend rectangle with 1 scaling
		points[0].x+=dx;
		points[0].y+=dy;
		points[2].x-=dx;
		points[2].y-=dy;
		dx = points[1].x - points[3].x;
		dy = points[1].y - points[3].y;
		l = Math.sqrt(dx * dx + dy * dy);
		dx /= l;
		dy /= l;
		// extend rectangle with 1 scaling
		points[1].x+=dx;
		points[1].y+=dy;
		points[3].x-=dx;
		points[3].y-=dy;

		int[] x = new int[points.length];
		int[] y = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			x[i] = (int)Math.round(points[i].x);
			y[i] = (int)Math.round(points[i].y);
		}
		// If the rounded corners are axis-aligned, an inclusive Rectangle is returned, otherwise a
		// Polygon. Continuing the example, the corners round to (-1,-1), (4,-1), (4,5), (-1,5),
		// giving Rectangle(-1,-1,6,7).
		if (x[0] == x[3] && x[1] == x[2] && y[0] == y[1] && y[2] == y[3]) {
			int minx = Math.min(x[0],x[1]);
			int miny = Math.min(y[0],y[2]);
			int maxx = Math.max(x[0],x[1]);
			int maxy = Math.max(y[0],y[2]);
			return new Rectangle(minx, miny, maxx-minx+1, maxy-miny+1);
		}
		else {
			return new Polygon(x,y,x.length);
		}
	}

	/////// Custom serialization of the transient fields
	private void writeObject(ObjectOutputStream ostr) throws IOException {
		// Serialization version only for future compatibility
		int serVer = 1;
		// Writes the version first, then the fields in a fixed order that readObject must mirror.
		ostr.writeByte(serVer);
		ostr.writeByte(internalPointPos);
		ostr.writeInt(internalPointAddCount);
		ostr.writeByte(tOption);
		ostr.writeByte(tCenter);
	}

	private void readObject(ObjectInputStream istr) throws ClassNotFoundException, IOException {
		int serVer = istr.readByte();
		// Version 0 streams hold only the selection fields, so tOption and tCenter are read only
		// from version 1; any later version is rejected.
		if (serVer <= 1) {
			internalPointPos = istr.readByte();
			internalPointAddCount = istr.readInt();
			if (serVer > 0) {
				tOption = istr.readByte();
				tCenter = istr.readByte();
			}
		}
		else {
			throw new IOException("Cannot deserialize rectangle object with future version ("+serVer+")");
		}
	}
}
