package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Polygon;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MPolyline represents line, open or closed (polygon) polylines and arcs and
 * also arrow lines in two dimensions.
 */
public class MPolyline extends MObject {
	private static final long serialVersionUID = 4958026600768388648L;
	public static double DEFAULT_THICKNESS = 1.0 / 16;
	public static final double DEFAULT_ARROW_HEAD_LENGTH = 0.8;
	public static final double DEFAULT_ARROW_HEAD_WIDTH = .5;
	public static int TAIL = 0;
	public static int HEAD = 1;
	public static int CLOSED_FLAG = 1; // polycurve or polygon
	public static int THICKNESS_SET_FLAG = 1 << 1;
	public static int ARROW_BACK_FLAG = 1; // arrow head
	public static int ARROW_HALF_MASK = 3 << 1; // arrow head
	public static int ARROW_HALF_LEFT = 1 << 1; // arrow half
	public static int ARROW_HALF_RIGHT = 1 << 2; // arrow half

	protected transient MPoint points[];
	private transient double thickness = 0.0;
	private transient double arcAngle = 0.0; // line segment by default
	private transient double arrowLength[] = null; // null if not an arrow
	private transient double arrowWidth[] = null; // null if not an arrow
	private transient int flags = 0;
	protected transient int arrowFlags[] = null; // null if not an arrow
	private transient double endPointSkips[] = null; // null if no skips are set

	transient int internalPointPos;

	transient int internalPointAddCount;

	/**
	 * This constructor creates a polyline without points.
	 */
	public MPolyline() {
		this(null, null, null, null);
	}

	public MPolyline(MPoint start, MPoint end) {
		this(start, end, null, null);
	}

	/**
	 * Either both points are null, giving an empty line, or both must be given; exactly one null
	 * fails when it is cloned.
	 */
	public MPolyline(MPoint start, MPoint end, Color lineColor, Color background) {
		super(lineColor, lineColor, background);
		if (start==null && end==null) {
			this.points = new MPoint[0];
		} else {
			this.points = new MPoint[2];
			this.points[0] = (MPoint)start.clone();
			this.points[1] = (MPoint)end.clone();
		}
		this.flags = 0;
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	protected MPolyline(boolean closed, Color lineColor, Color background) {
		super(lineColor, lineColor, background);
		this.points = new MPoint[0];
		this.flags = closed ? CLOSED_FLAG : 0;
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	/**
	 * @param polyline
	 *            the polyline instance to clone.
	 */
	protected MPolyline(MPolyline polyline) {
		super(polyline);
		MPoint[] srcPoints = polyline.points;
		points = new MPoint[srcPoints.length];
		for (int i = 0; i < srcPoints.length; i++) {
			points[i] = (MPoint) srcPoints[i].clone();
		}
		polyline.copyProperties(this);
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	/**
	 * Creates a new polyline instance by copying of the source polyline and
	 * appending a new point to its end.
	 * 
	 * @param old
	 *            source for the copied contents
	 * @param p
	 *            point to append to the source copy
	 */
	public MPolyline(MPolyline old, MPoint p) {
		super(old.getColor(), old.getLineColor(), old.getBackground());
		MPoint[] oldPoints = old.points;
		this.points = new MPoint[oldPoints.length + 1];
		for (int i = 0; i < oldPoints.length; i++) {
			this.points[i] = (MPoint) oldPoints[i].clone();
		}
		this.points[oldPoints.length] = (MPoint) p.clone();
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	public void copyProperties(MPolyline dst) {
		dst.thickness = this.thickness;
		dst.arcAngle = this.arcAngle;
		dst.arrowLength = copyArrowProp(this.arrowLength);
		dst.arrowWidth = copyArrowProp(this.arrowWidth);
		dst.flags = this.flags;
		if (this.arrowFlags != null) {
			dst.arrowFlags = new int[this.arrowFlags.length];
			System.arraycopy(this.arrowFlags, 0, dst.arrowFlags, 0,
					this.arrowFlags.length);
		}
		if (this.endPointSkips != null) {
			dst.endPointSkips = new double[this.endPointSkips.length];
			System.arraycopy(this.endPointSkips, 0, dst.endPointSkips, 0,
					this.endPointSkips.length);
		}
	}

	public boolean isArrow() {
		return arrowFlags != null;
	}

	public void setArrow(boolean arrow) {
		if (arrow && isArrow() || !arrow && !isArrow())
			return;
		if (arrow) {
			arrowFlags = new int[2];
			arrowLength = new double[2];
			arrowWidth = new double[2];
		} else {
			arrowFlags = null;
			arrowLength = null;
			arrowWidth = null;
		}
	}

	/**
	 * The array is copied but the points are shared with the caller, unlike the constructors,
	 * which clone each point.
	 */
	public void setPoints(MPoint[] pnts) {
		points = new MPoint[pnts.length];
		System.arraycopy(pnts, 0, points, 0, pnts.length);
	}

	public Object clone() {
		return new MPolyline(this);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getArrowFlags(int end) {
		return arrowFlags != null ? arrowFlags[end] : 0;
	}

	public void setArrowFlags(int end, int flags) {
		// A nonzero value turns the arrow on; zero on a line that is not an arrow leaves it
		// without arrays.
		if (flags != 0) {
			setArrow(true);
		}
		if (arrowFlags != null) {
			arrowFlags[end] = flags;
		}
	}

	public double getSkip(int end) {
		return endPointSkips != null ? endPointSkips[end] : 0.0;
	}

	public void setSkip(int end, double skip) {
		if (skip != 0.0) {
			if (endPointSkips == null) {
				endPointSkips = new double[2];
			}
			endPointSkips[end] = skip;
		} else {
			if (endPointSkips != null) {
				// The skip array is dropped once both ends are zero, so getSkip and serialization
				// treat the line as having no skips.
				if (endPointSkips[1 - end] == 0.0)
					endPointSkips = null;
				else
					endPointSkips[end] = 0.0;
			}
		}
	}

	public boolean hasColor() {
		return false;
	}

	public boolean hasLineColor() {
		return true;
	}

	public boolean hasBackground() {
		return (flags & CLOSED_FLAG) != 0;
	}

	/**
	 * Does not consider default
	 * @return true, iff thickness is set in this object
	 */
	public boolean isThicknessSet() {
		return (flags & THICKNESS_SET_FLAG) != 0;
	}

	public double getThickness() {
		return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
	}

	/**
	 * Zero clears THICKNESS_SET_FLAG, so getThickness falls back to DEFAULT_THICKNESS.
	 */
	public void setThickness(double thickness) {
		if (thickness == 0.0)
			flags &= (~THICKNESS_SET_FLAG);
		else
			flags |= THICKNESS_SET_FLAG;
		this.thickness = thickness;
	}

	public double getArcAngle() {
		return arcAngle;
	}

	public void setArcAngle(double arcAngle) {
		this.arcAngle = arcAngle;
	}

	public double getArcRadius(CTransform3D transform) {
		double ret = 0.0;
		double arcAngle = this.arcAngle;
		if (arcAngle != 0.0) {
			ret = getArcRadius(points[0].getLocation(transform), points[1].getLocation(transform), arcAngle);
		}
		return ret;
	}

	public double getArrowLength(int end) {
		return arrowLength != null ? arrowLength[end] : 0.0;
	}

	public void setArrowLength(int end, double len) {
		if (len != 0.0) {
			setArrow(true);
		}
		if (arrowLength != null) {
			arrowLength[end] = len;
		}
	}

	public double getArrowWidth(int end) {
		return arrowWidth != null ? arrowWidth[end] : 0.0;
	}

	public void setArrowWidth(int end, double width) {
		if (width == 0.0) {
			if (arrowWidth != null) {
				// Clearing the width of the only end with a width turns the arrow off entirely;
				// otherwise just that end's flags, length and width are zeroed.
				if (arrowWidth[1 - end] == 0.0) {
					setArrow(false);
				} else {
					arrowFlags[end] = 0;
					arrowLength[end] = 0.0;
					arrowWidth[end] = 0.0;
				}
			}
		} else {
			setArrow(true);
			arrowWidth[end] = width;
		}
	}

	public int getPointCount() {
		return points.length;
	}

	public MPoint[] getPoints() {
		MPoint[] ret = new MPoint[getPointCount()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = getPoint(i);
		}
		return ret;
	}

	/**
	 * Returns a clone of a point of this line.
	 * @param i position within line of the point to return.
	 * @return clone of the requested point.
	 */
	public MPoint getPoint(int i) {
		return (MPoint) points[i].clone();
	}

	/**
	 * Reference count is the real points plus one virtual midpoint per segment: an open line with
	 * 3 points gives 3 + 2 = 5, a closed one 3 + 3 = 6.
	 */
	public int getPointRefCount() {
		int n = points.length;
		return 2 * n - (((flags & CLOSED_FLAG) != 0) ? 0 : 1);
	}

	/**
	 * Indices below n return the stored point itself; higher indices build a new MMidPoint for
	 * segment i % n on every call, for example i = 4 with n = 3 gives segment 1.
	 */
	public MPoint getPointRef(int i, CTransform3D transform) {
		int n = points.length;
		if (i < n) {
			return points[i];
		}
		DPoint3 loc = getMidPointLocation(i % n, transform);
		// The midpoint is computed in transformed space, so the inverse transform brings it back
		// to model coordinates before the point is built.
		if (transform != null) {
			CTransform3D t = new CTransform3D(transform);
			t.invert();
			t.transform(loc);
		}
		MPoint ret = new MMidPoint(this, i % n, loc.x, loc.y, loc.z);
		// Only the midpoint at internalPointPos comes back selected, and only while
		// internalPointAddCount is nonzero.
		if (internalPointAddCount != 0 && internalPointPos == i)
			ret.setSelected(true);
		return ret;
	}

	/**
	 * Both arrays are indexed in parallel: obs_cl[i] must be the clone of obs[i], so a sticky
	 * midpoint's parent found at index ix in the originals is replaced by the clone at the same
	 * index.
	 */
	public static void fixMidPointClones(MObject[] obs, MObject[] obs_cl) {
		for (int i = 0; i < obs_cl.length; i++) {
			MObject ob = obs[i];
			if (ob instanceof MPolyline) {
				MObject ob_cl = obs_cl[i];
				for (int j = 0; j < ob.getPointCount(); j++) {
					MPoint p = ob.getPointRef(j, null);
					if (p instanceof MMidPoint.Sticky) {
						MMidPoint.Sticky p_cl = (MMidPoint.Sticky) ob_cl.getPointRef(j, null);
						int ix = findParentLine(p, obs);
						if (ix >= 0)
							p_cl.setParentLine((MPolyline) obs_cl[ix]);
					}
				}
			}
		}
	}

	private static int findParentLine(MObject p, MObject[] obs) {
		for (int i = 0; i < obs.length; i++) {
			MObject ob = obs[i];
			if (ob instanceof MPolyline && p.isChildOf(ob))
				return i;
		}
		return -1;
	}

	public void transform(CTransform3D transform, int flags,
			CTransform3D sourceTransform) {
		int n = getPointCount();
		for (int i = 0; i < n; i++) {
			points[i].transform(transform, flags, sourceTransform);
		}
		// Arrow sizes and skips are scaled by the absolute scale, so a mirroring transform does
		// not make them negative.
		double absScale = Math.abs(transform.getScale());
		for (int i = 0; i < 2; i++) {
			setArrowLength(i, getArrowLength(i) * absScale);
			setArrowWidth(i, getArrowWidth(i) * absScale);
			setSkip(i, getSkip(i) * absScale);
		}
		// A negative 2D determinant means the transform mirrors, which turns a counterclockwise
		// arc clockwise, so the arc angle changes sign.
		if (transform.m00 * transform.m11 - transform.m01 * transform.m10 < 0)
			arcAngle = -arcAngle;

		// the arc is recomputed only when the lowest transform flag is set
		if ((flags & 1) != 0 && n == 2) {
			MPoint p0 = getPoint(0);
			MPoint p1 = getPoint(1);
			if (!p0.isTransformable() && !p1.isTransformable()) {
				transformArc(p0, p1, transform, sourceTransform);
			}
		}
	}

	public void reverse() {
		for (int i = 0; i < points.length / 2; i++) {
			MPoint p = points[i];
			points[i] = points[points.length - i - 1];
			points[points.length - i - 1] = p;
		}
	}

	public void updateBoundingRect(double[] rect2D, CTransform3D transform) {
		double arcAngle = getArcAngle();
		if (arcAngle == 0.0) {
			super.updateBoundingRect(rect2D, transform);
		} else {
			MPoint sp = getPointRef(0, transform);
			MPoint ep = getPointRef(1, transform);
			DPoint3[] refPoints = calcArcRefs(sp.getLocation(), ep.getLocation(), arcAngle); 
			for (int i = 0; i < refPoints.length; i++) {
				DPoint3 p = refPoints[i];
				transform.transform(p);
				if (p.x < rect2D[0])
					rect2D[0] = p.x;
				if (p.y < rect2D[1])
					rect2D[1] = p.y;
				if (p.x > rect2D[2])
					rect2D[2] = p.x;
				if (p.y > rect2D[3])
					rect2D[3] = p.y;
			}
		}
	}

	/**
	 * Returns the start and end points of the baseline, followed by those arc
	 * reference points (top, left, bottom, right of the arc center) which
	 * might be on the boundary of the arc.
	 * @param sp start point of curve
	 * @param ep end point of curve
	 * @param arcAngle arc angle
	 * @return DPoints: startPoint, endPoint, then the reference points lying
	 * in the direction of the arc
	 */
	private static DPoint3[] calcArcRefs(DPoint3 sp, DPoint3 ep, double arcAngle) {
		// The sign is flipped to match the convention getArcCenter is called with here; reversing
		// it would put the reference points on the wrong side of the arc.
		arcAngle = -arcAngle;
		DPoint3 arcCenter = getArcCenter(sp, ep, arcAngle);
		double[] x = new double[2];
		double[] y = new double[2];
		x[0] = sp.x - arcCenter.x;
		y[0] = sp.y - arcCenter.y;
		x[1] = ep.x - arcCenter.x;
		y[1] = ep.y - arcCenter.y;
		DPoint3[] arcPoints = new DPoint3[4];
		// The radius is widened by half so that the top, left, bottom and right reference points
		// lie outside the arc and the bounding rectangle is generous rather than tight.
		double r = 1.5  * Math.sqrt(x[0] * x[0] + y[0] * y[0]);
		
		arcPoints[0] = new DPoint3(arcCenter.x, r + arcCenter.y, arcCenter.z); // top
		arcPoints[1] = new DPoint3(- r + arcCenter.x, arcCenter.y, arcCenter.z); // left
		arcPoints[2] = new DPoint3(arcCenter.x, - r + arcCenter.y, arcCenter.z); // bottom
		arcPoints[3] = new DPoint3(r + arcCenter.x, arcCenter.y, arcCenter.z); // right

		// Each end point is assigned a quadrant around the center: 0 for x and y at least zero, 1
		// for x below zero with y at least zero, 2 for both below zero, 3 for x at least zero with
		// y below zero.
		int[] q = new int[2];
		int eps = 0;
		for (int i = 0; i < q.length; i++) {
			if (eps <= x[i])
				if (eps <= y[i])
					q[i] = 0;
				else
					q[i] = 3;
			else	// x[i] < 0
				if (eps <= y[i])
					q[i] = 1;
				else
					q[i] = 2;
		}
		String positiveSeq = "01230123";
		String sequence;
		// Both ends in one quadrant with a sweep under 180 degrees crosses no axis, so only the
		// two end points bound the arc.
		if (q[0] == q[1] && Math.abs(arcAngle) < 180.0) {
			sequence = "";
		} else {
			// A negative angle runs the other way round, so the quadrants are swapped to walk the
			// sequence counterclockwise.
			if (arcAngle < 0) {
				int tmp = q[0]; q[0] = q[1]; q[1] = tmp;
			}
			// Reading "01230123" from the start quadrant up to the next occurrence of the end
			// quadrant gives the axes crossed; start 3 and end 1 gives "30", meaning the top and
			// right points.
			sequence = positiveSeq.substring(q[0]);
			int i = sequence.indexOf(String.valueOf(q[1]), 1);
			sequence = sequence.substring(0, i); 
		}
		DPoint3[] ret = new DPoint3[sequence.length() + 2];
		int ptr = 0;
		ret[ptr++] = sp;
		ret[ptr++] = ep;
		for (int i = 0; i < sequence.length(); i++) {
			// Each sequence digit indexes arcPoints: 0 top, 1 left, 2 bottom, 3 right.
			int ix = Integer.valueOf(String.valueOf(sequence.charAt(i)));
			ret[ptr++] = arcPoints[ix];
		}
		return ret;
	}

	private void transformArc(MPoint sp, MPoint ep, CTransform3D transform,
			CTransform3D sourceTransform) {
		DPoint3 spLoc = sp.getLocation(sourceTransform);
		DPoint3 epLoc = ep.getLocation(sourceTransform);
		// The sign follows the source transform's 2D determinant, so a mirroring view reverses the
		// arc direction used to find the midpoint.
		int sign = 1;
		if (sourceTransform != null) {
			double det = sourceTransform.determinant2D();
			if (det > 0.0)
				sign = +1;
			else
				sign = -1;
		}
		DPoint3 transformedArcMiddlePoint = getArcMiddlePoint(spLoc, epLoc, -sign * arcAngle);
		// The composite sourceTransform, then transform, then the inverse of sourceTransform moves
		// the midpoint found in view space by transform while staying in view coordinates.
		CTransform3D tM = new CTransform3D(sourceTransform);
		tM.invert();
		CTransform3D t = new CTransform3D(sourceTransform);
		t.mul(transform);
		t.mul(tM);
		t.transform(transformedArcMiddlePoint);

		transformArc(spLoc, epLoc, transformedArcMiddlePoint, sign);
	}

	/**
	 * Changes the arc angle of this to get the arc going through the three
	 * points spLoc, epLoc, transformedArcMiddlePoint. The arc direction is
	 * preserved only if it has positive arc angle; in case of negative arcs
	 * (clockwise) it will be counterclockwise.
	 * 
	 * @param spLoc startpoint of the arc after transformation
	 * @param epLoc endpoint of the arc after transformation
	 * @param transformedArcMiddlePoint middle point of the arc after
	 *            transformation
	 * @param direction 1 if arc direction preserved, otherwise -1
	 */
	void transformArc(DPoint3 spLoc, DPoint3 epLoc,
			DPoint3 transformedArcMiddlePoint, double direction) {
		DPoint3 lineMiddle = getLineMiddlePoint(spLoc, epLoc);
		// A negative 2D cross product of the chord and the start-to-midpoint vector means the
		// three points turn clockwise, which flips the sign of the result.
		boolean clockwise = (epLoc.x - spLoc.x) *
				(transformedArcMiddlePoint.y - spLoc.y) -
				(epLoc.y - spLoc.y) *
				(transformedArcMiddlePoint.x - spLoc.x) < 0;
		if (clockwise)
			direction = -direction;

		DPoint3 arcCenter = getArcCenter(spLoc, epLoc, transformedArcMiddlePoint);
		double oldArcAngle = arcAngle;
		// Collinear points have no circle through them, so the arc becomes a straight line.
		if (arcCenter == null) {
			arcAngle = 0.0;
		} else {
			double r = arcCenter.distance2D(spLoc);
			double d = arcCenter.distance2D(lineMiddle);
			// Half the sweep is acos of the center-to-chord distance over the radius; for d = 0
			// the arc is a half circle, 180 degrees.
			double absArcAngle = 2.0 * Math.acos(d / r);
			// When the midpoint lies on the other side of the chord from the center's direction,
			// the arc is the major one, so the angle becomes 360 degrees minus the minor sweep.
			if ((transformedArcMiddlePoint.x - lineMiddle.x) *
					(lineMiddle.x - arcCenter.x) +
					(transformedArcMiddlePoint.y - lineMiddle.y) *
					(lineMiddle.y - arcCenter.y) < 0) {
				absArcAngle = 2.0 * Math.PI - absArcAngle;
			}
			arcAngle = direction * (absArcAngle * 180.0 / Math.PI);
		}
		
		// When the arc flips direction, left and right half arrow heads are swapped so each head
		// stays on the same visible side.
		if ((oldArcAngle >= 0 && arcAngle < 0 ||	// sign of arc angle changed
				oldArcAngle < 0 && arcAngle >= 0) &&
				this.arrowFlags != null) {
				setArrowFlags(0, getMirroredArrowFlags(0));
				setArrowFlags(1, getMirroredArrowFlags(1));
		}
	}

	public void unselectContents() {
		int n = getPointCount();
		for (int i = 0; i < n; i++) {
			points[i].setSelected(false);
		}
	}

	public void calcCenter(DPoint3 ret, CTransform3D transform) {
		int n = getPointCount();
		double cx = 0, cy = 0, cz = 0;
		DPoint3 p = new DPoint3(0, 0, 0);
		for (int i = 0; i < n; i++) {
			MPoint mp = getPoint(i);
			mp.getLocation(p, transform);
			cx += p.x;
			cy += p.y;
			cz += p.z;
		}
		// With no points n is zero and the center comes out as NaN.
		ret.x = cx / n;
		ret.y = cy / n;
		ret.z = cz / n;
	}

	public DPoint3 getMidPointLocation(int i, CTransform3D transform) {
		int n = points.length;
		double arcAngle = this.arcAngle;
		DPoint3 p1 = points[i].getLocation(transform);
		DPoint3 p2 = points[(i + 1) % n].getLocation(transform);
		if (arcAngle == 0.0) {
			return getLineMiddlePoint(p1, p2);
		} else {
			int sign = 1;
			if (transform != null) {
				double det = transform.determinant2D();
				sign = det > 0.0 ? +1 : -1;
			}
			return getArcMiddlePoint(p1, p2, -sign * arcAngle);
		}
	}

	public double distanceFrom(double x, double y, CTransform3D transform) {
		return distanceFrom(this, x, y, transform);
	}

	/**
	 * Rotates point p around center with the given angle.
	 * 
	 * @param center
	 *            center of rotation
	 * @param angle
	 *            rotation angle
	 * @param p
	 *            point to be rotated
	 */
	public static void rotate(DPoint3 center, double angle, DPoint3 p) {
		double a = Math.atan2(p.y - center.y, p.x - center.x);
		double r = center.distance2D(p);
		a += angle;
		p.x = center.x + r * Math.cos(a);
		p.y = center.y + r * Math.sin(a);
	}

	private static DPoint3 getLineMiddlePoint(DPoint3 sp, DPoint3 ep) {
		return new DPoint3((sp.x + ep.x) / 2.0, (sp.y + ep.y) / 2.0, (sp.z + ep.z) / 2.0);
	}

	/**
	 * 
	 * @param sp
	 *            start point of the arc
	 * @param ep
	 *            end point of the arc
	 * @param arcAngle
	 *            angle of the bent line; positive angle means counterclockwise,
	 *            negative angle means clockwise direction of the arc, 0 angle
	 *            means straight line.
	 * @return radius of the arc line determined by start point, end point and
	 *         arc angle.
	 */
	public static double getArcRadius(DPoint3 sp, DPoint3 ep, double arcAngle) {
		return getArcCenter(sp, ep, arcAngle).distance2D(sp);
	}

	/**
	 * 
	 * @param sp
	 *            start point of the arc
	 * @param ep
	 *            end point of the arc
	 * @param arcAngle
	 *            angle of the bent line; positive angle means counterclockwise,
	 *            negative angle means clockwise direction of the arc, 0 angle
	 *            means straight line.
	 * @return center of the arc determined by start point, end point and arc
	 *         angle.
	 */
	public static DPoint3 getArcCenter(DPoint3 sp, DPoint3 ep, double arcAngle) {
		// The angle between the chord and the line from its start to the center is 90 degrees
		// minus half the arc angle; for a 90 degree arc that is 45 degrees, placing the center
		// half a chord from the chord midpoint.
		double d = arcAngle > 0.0 ? 90.0 - arcAngle / 2.0 : -90.0 - arcAngle / 2.0;
		d = d * Math.PI / 180;
		DPoint3 mp = getLineMiddlePoint(sp, ep);
		double dx = mp.x - sp.x, dy = mp.y - sp.y;
		double tanD = Math.tan(d);
		// The center lies on the perpendicular bisector of the chord, offset from the chord
		// midpoint by the half chord times the tangent.
		double x = mp.x - dy * tanD, y = mp.y + dx * tanD;
		return new DPoint3(x, y, mp.z);
	}

	private static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
		double x1 = p1.x, y1 = p1.y;
		double x2 = p2.x, y2 = p2.y;
		double x3 = p3.x, y3 = p3.y;
		double d = x3 * y1 - x3 * y2 + x1 * y2 - x1 * y3 + x2 * y3 - x2 * y1;

		// A near-zero determinant means the three points are almost collinear; callers get null
		// instead of a center at infinity.
		if (Math.abs(d) < 1e-12)
			return null;

		double xc = 0.5 * (x3 * x3 * y1 - x3 * x3 * y2 - y1 * y2 * y2 + y1 * y1 * y2 +
				x1 * x1 * y2 + y3 * x2 * x2 + y3 * y3 * y1 - y1 * x2 * x2 -
				y3 * x1 * x1 - y3 * y3 * y2 - y3 * y1 * y1 + y3 * y2 * y2) / d;
		double yc = -0.5 * (-x3 * x1 * x1 - x3 * y1 * y1 + x2 * x1 * x1 + x3 * x2 * x2 +
				x3 * y2 * y2 + x1 * x3 * x3 - x1 * x2 * x2 - x1 * y2 * y2 -
				x2 * x3 * x3 - x2 * y3 * y3 + x1 * y3 * y3 + x2 * y1 * y1) / d;
		double zc = 0.5 * (p1.z + p2.z);

		return new DPoint3(xc, yc, zc);
	}

	/**
	 * 
	 * @param sp
	 *            start point of the arc
	 * @param ep
	 *            end point of the arc
	 * @param arcAngle
	 *            angle of the bent line; positive angle means counterclockwise,
	 *            negative angle means clockwise direction of the arc, 0 angle
	 *            means straight line.
	 * @return middle point of the arc determined by start point, end point and
	 *         arc angle.
	 */
	private static DPoint3 getArcMiddlePoint(DPoint3 sp, DPoint3 ep, double arcAngle) {
		// a quarter of the arc angle, in radians
		double quarterRad = arcAngle / 4.0 * Math.PI / 180.0;
		DPoint3 center = getArcCenter(sp, ep, arcAngle);
		// The chord from the start to the arc middle point has length half the chord divided by
		// cos of a quarter of the arc angle, and leaves the start rotated by that quarter angle
		// from the chord.
		double r = 0.5 * sp.distance2D(ep) / Math.cos(quarterRad);
		double a = -quarterRad + Math.atan2(ep.y - sp.y, ep.x - sp.x);
		return new DPoint3(sp.x + r * Math.cos(a),
							sp.y + r * Math.sin(a),
							center.z);
	}

	public boolean isEmpty() {
		int n = getPointCount();
		return n < 2;
	}

	public boolean hasOutline() {
		return getLineColor()!=null || !hasFace();
	}

	public boolean hasFace() {
		return ((flags & CLOSED_FLAG) != 0) && getBackground()!=null;
	}

	/**
	 * Removes the given point from this line. Returns immediately if this
	 * line is an arrow.
	 * 
	 * @param child
	 *            removed point
	 */
	public void removeChild(MObject child) {
		// Arrows keep their points, so removing a child from an arrow does nothing.
		if (isArrow())
			return;
		if (child instanceof MPoint) {
			for (int i = 0; i < points.length; i++) {
				if (points[i] == child) {
					removePoint(i);
					return;
				}
			}
		}
	}

	public void addAttributeKeys(List<String> keys) {
		final String ATTR_NAMES = "thickness arcAngle headSkip headFlags " +
				"headLength headWidth tailSkip tailFlags tailLength tailWidth";
		super.addAttributeKeys(keys);

		for (StringTokenizer st = new StringTokenizer(ATTR_NAMES); st
				.hasMoreElements();) {
			keys.add(st.nextToken());
		}
	}

	public String getAttribute(String attr) {
		if (attr.equalsIgnoreCase("thickness")) {
			return (flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(thickness) : null;
		} else if (attr.equalsIgnoreCase("arcAngle")) {
			return arcAngle != 0.0 ? String.valueOf(arcAngle) : null;
		} else if (attr.equalsIgnoreCase("headFlags")) {
			return getArrowPropAsString(arrowFlags, HEAD);
		} else if (attr.equalsIgnoreCase("headLength")) {
			return getArrowPropAsString(arrowLength, HEAD);
		} else if (attr.equalsIgnoreCase("headWidth")) {
			return getArrowPropAsString(arrowWidth, HEAD);
		} else if (attr.equalsIgnoreCase("headSkip")) {
			return getArrowPropAsString(endPointSkips, HEAD);
		} else if (attr.equalsIgnoreCase("tailFlags")) {
			return getArrowPropAsString(arrowFlags, TAIL);
		} else if (attr.equalsIgnoreCase("tailLength")) {
			return getArrowPropAsString(arrowLength, TAIL);
		} else if (attr.equalsIgnoreCase("tailWidth")) {
			return getArrowPropAsString(arrowWidth, TAIL);
		} else if (attr.equalsIgnoreCase("tailSkip")) {
			return getArrowPropAsString(endPointSkips, TAIL);
		} 
		return super.getAttribute(attr);
	}

	public void setAttribute(String attr, String value) {
		if (attr.equalsIgnoreCase("thickness")) {
			setThickness(Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("arcAngle")) {
			setArcAngle(Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("headFlags")) {
			setArrowFlags(HEAD, Integer.parseInt(value));
		} else if (attr.equalsIgnoreCase("headLength")) {
			setArrowLength(HEAD, Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("headWidth")) {
			setArrowWidth(HEAD, Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("headSkip")) {
			setSkip(HEAD, Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("tailFlags")) {
			setArrowFlags(TAIL, Integer.parseInt(value));
		} else if (attr.equalsIgnoreCase("tailLength")) {
			setArrowLength(TAIL, Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("tailWidth")) {
			setArrowWidth(TAIL, Double.valueOf(value));
		} else if (attr.equalsIgnoreCase("tailSkip")) {
			setSkip(TAIL, Double.valueOf(value));
		} else {
			super.setAttribute(attr, value);
		}
	}

	public boolean containsAtom(MolAtom atom) {
		for (int i = 0; i < points.length; i++) {
			if (points[i].containsAtom(atom)) return true;
		}
		return false;
	}

	public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
		for (int i = 0; i < points.length; i++) {
			points[i].replaceAtom(oldAtom, newAtom);
		}
	}

	/**
	 * Returns true, if and only if all points of this object are valid
	 * with respect to allAtoms; otherwise returns false.
	 * 
	 * @param allAtoms
	 *            list of atoms forming a correct object graph with this object.
	 */
	public boolean checkValidity(MDocument mdoc,
			Collection<MolAtom> allAtoms) {
		boolean ret = true;
		for (int i = 0; i < points.length; i++) {
			if (!points[i].checkValidity(mdoc, allAtoms)) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Fix all cloned components (apart from atoms), specifically connectivity
	 * to cloned atoms and bonds.
	 * 
	 * @param doc
	 *            original document being cloned
	 * @param clone
	 *            cloned document
	 */
	public void finishCloning(MDocument doc, MDocument clone) {
		for (int i = 0; i < points.length; i++) {
			points[i].finishCloning(doc, clone);
		}
	}

	private void removePoint(int point) {
		MPoint[] newpoints = new MPoint[points.length - 1];
		System.arraycopy(points, 0, newpoints, 0, point);
		System.arraycopy(points, point + 1, newpoints, point, newpoints.length
				- point);
		points = newpoints;
	}

	private static double[] copyArrowProp(double[] arrowProp) {
		if (arrowProp != null) {
			double[] ret = new double[2];
			ret[0] = arrowProp[0];
			ret[1] = arrowProp[1];
			return ret;
		} else
			return null;
	}

	private static String getArrowPropAsString(Object arrowProp, int ax) {
		if (arrowProp == null)
			return null;
		else if (arrowProp instanceof double[])
			return ((double[]) arrowProp)[ax] != 0.0 ? String.valueOf(((double[]) arrowProp)[ax]) : null;
		else if (arrowProp instanceof int[])
			return ((int[]) arrowProp)[ax] != 0 ? String.valueOf(((int[]) arrowProp)[ax]) : null;
		else
			throw new RuntimeException("unhandled arrow property class "
					+ arrowProp.getClass());
	}

	private static double distanceFrom(MPolyline p, double x, double y, CTransform3D transform) {
		double ret = Double.MAX_VALUE;
		double arcAngle = p.getArcAngle();
		// The sign is flipped under a null or non-mirroring transform to match the convention
		// getArcCenter is called with here.
		if (arcAngle != 0.0 && (transform == null || transform.determinant2D() > 0.0)) {
			arcAngle = -arcAngle;
		}
		int flags = p.getFlags();
		int n = p.getPointCount();

		DPoint3 sp = new DPoint3();
		DPoint3 ep = new DPoint3();
		// An open line starts at segment 1 so the last-to-first closing segment is checked only
		// for closed lines.
		for (int i = (flags & CLOSED_FLAG) != 0 ? 0 : 1; i < n; i++) {
			MPoint sP = p.getPoint((i + n - 1) % n);
			MPoint eP = p.getPoint(i);
			DPoint3 spLoc = sP.getLocation(transform);
			DPoint3 epLoc = eP.getLocation(transform);
			sp.set(spLoc);
			ep.set(epLoc);
			double r = 0.0;
			DPoint3 center = null;
			DPoint3 centerCopy = null;
			if (arcAngle != 0.0) {
				center = getArcCenter(spLoc, epLoc, arcAngle);
				r = getArcRadius(spLoc, epLoc, arcAngle);
				centerCopy = new DPoint3(center);
			}
			double d;
			double dx = x - sp.x;
			double dy = y - sp.y;
			double dx2 = x - ep.x;
			double dy2 = y - ep.y;
			double ex = ep.x - sp.x;
			double ey = ep.y - sp.y;
			double l = Math.sqrt(ex * ex + ey * ey);
			// Coincident end points make l zero and these components NaN.
			double ex_n = ex / l;
			double ey_n = ey / l;
			// Points beyond either end of the chord measure to that end point; this shortcut is
			// skipped for arcs of 180 degrees or more, where the arc bulges past the ends.
			if (dx * ex_n + dy * ey_n < 0 && Math.abs(arcAngle) < 180.0) {
				// distance from start point
				d = Math.sqrt(dx * dx + dy * dy);
			} else
			if (dx2 * ex_n + dy2 * ey_n > 0 && Math.abs(arcAngle) < 180.0) {
				// distance from end point
				d = Math.sqrt(dx2 * dx2 + dy2 * dy2);
			} else
			if (center != null) {
				// distance from arc
				double dcx = x - centerCopy.x;
				double dcy = y - centerCopy.y;
				d = Math.abs(r - Math.sqrt(dcx * dcx + dcy * dcy));
			} else {
				// distance from line segment
				d = Math.abs(dx * -ey_n + dy * ex_n);
			}
			if (d < ret)
				ret = d;
		}

		if (p.hasFace()) {
			int[] xp = new int[n];
			int[] yp = new int[n];
			for (int i = 0; i < n; i++) {
				MPoint mp = p.getPoint(i);
				DPoint3 loc = mp.getLocation(transform);
				// The points are scaled by 1000 and rounded because java.awt.Polygon holds integer
				// coordinates; the query point gets the same scale.
				xp[i] = (int)Math.round(1000.0 * loc.x);
				yp[i] = (int)Math.round(1000.0 * loc.y);
			}
			Polygon polygon = new Polygon(xp, yp, xp.length);
			if (polygon.inside((int)Math.round(1000.0 * x), (int)Math.round(1000.0 * y))) {
				// Any point inside a filled closed polygon counts as touching it.
				ret = 0.0; // inside face of polygon
			}
		}

		return ret;
	}

	/**
	 * Only a lone left or lone right half bit is swapped; both or neither leaves the flags
	 * unchanged.
	 */
	protected int getMirroredArrowFlags(int end) {
		int f = arrowFlags[end];
		int halfFlags = f & ARROW_HALF_MASK;
		int flags = f & ~ARROW_HALF_MASK;
		if (halfFlags == ARROW_HALF_LEFT) {
			return flags | ARROW_HALF_RIGHT;
		} else if (halfFlags == ARROW_HALF_RIGHT) {
			return flags | ARROW_HALF_LEFT;
		} else {
			return f;
		}
	}

	/**
	 * ix is the index of this line's clone in clonedObs; parents are matched by index between obs
	 * and clonedObs.
	 */
	public void fixClonedPoints(MObject[] obs, MObject[] clonedObs, int ix) {
		MObject clOb = clonedObs[ix];
		for (int j = 0; j < this.getPointCount(); j++) {
			MPoint p = this.getPointRef(j, null);
			if (p instanceof MMidPoint.Sticky) {
				MMidPoint.Sticky clPoint = (MMidPoint.Sticky) clOb.getPointRef(j, null);
				int clIx = findParentLine(p, obs);
				if (clIx >= 0)
					clPoint.setParentLine((MPolyline) clonedObs[clIx]);
			}
		}
	}
	
	// Java Serialization
	private void writeObject(ObjectOutputStream s) throws IOException {
		// Bump this byte whenever the layout below changes; readObject rejects any version above 2
		// and reads the later fields only when the version is high enough.
		s.writeByte(2);	// serialization version
		s.writeInt(points.length);
		for (int i = 0; i < points.length; i++) {
			s.writeObject(points[i]);
		}
		s.writeInt(flags);
		// Thickness is written only when THICKNESS_SET_FLAG is set, so readObject must test the
		// same flag before reading it or every later field shifts.
		if ((flags & THICKNESS_SET_FLAG) != 0)
			s.writeDouble(thickness);

		s.writeDouble(arcAngle);
		// Bit 1 marks that two skip values follow, bit 2 that two arrow records (flags, length,
		// width) follow, one per end.
		int epFlags =
			(endPointSkips != null ? 1 : 0) |
			(isArrow() ? 2 : 0);
		s.writeInt(epFlags);
		if ((epFlags & 1) != 0) {	// endPointSkips != null
			s.writeDouble(endPointSkips[0]);
			s.writeDouble(endPointSkips[1]);
		}
		if ((epFlags & 2) != 0) {	// isArrow()
			for (int i = 0; i < 2; i++) {
				s.writeInt(arrowFlags[i]);
				s.writeDouble(arrowLength[i]);
				s.writeDouble(arrowWidth[i]);
			}
		}
		s.writeInt(internalPointPos);
		s.writeInt(internalPointAddCount);
	}

	/**
	 * Reads the layout written by writeObject; streams of version 0 stop after thickness and
	 * version 1 after the arrow data, leaving arc angle, skips, arrow and internal point fields at
	 * their defaults.
	 */
	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		byte version = s.readByte();

		if (version > 2) {
			throw new IOException("Cannot deserialize line object with future version (" + version + ")");
		}
		int n = s.readInt();
		points = new MPoint[n];
		for (int i = 0; i < n; i++) {
			points[i] = (MPoint) s.readObject();
		}
		flags = s.readInt();
		if ((flags & THICKNESS_SET_FLAG) != 0)
			thickness = s.readDouble();

		if (version > 0) {
			arcAngle = s.readDouble();
			int epFlags = s.readInt();
			if ((epFlags & 1) != 0) {
				endPointSkips = new double[2];
				endPointSkips[0] = s.readDouble();
				endPointSkips[1] = s.readDouble();
			}

			if ((epFlags & 2) != 0) {
				// setArrow allocates the three two-element arrays that the loop below fills.
				setArrow(true);
				for (int i = 0; i < 2; i++) {
					arrowFlags[i] = s.readInt();
					arrowLength[i] = s.readDouble();
					arrowWidth[i] = s.readDouble();
				}
			}
		}
		if (version > 1) {
			internalPointPos = s.readInt();
			internalPointAddCount = s.readInt();
		}
	}
}
