package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>
 * A point attached to the middle of a side of an <code>MPolyline</code>.
 * The side is given by the index of its first point in the parent polyline.
 * </p>
 * <p>
 * Unless the point has been moved directly, its location follows the
 * midpoint of the side when the points of the polyline move.
 * </p>
 */
public class MMidPoint extends MPoint {

    private static final long serialVersionUID = 5307361876930807239L;

    /** The index of the first point of the corresponding side */
    protected transient int polylinePointIndex;

    /** The <code>MPolyline</code> from which the midpoint was attached */
    protected transient MPolyline parentLine;

    /** Helper flag to indicate whether the xyz is dragged */
    private transient boolean xyzSet = false;

    /**
     * Creates a new instance of <code>MMidPoint</code> with the given parent
     * polyline and the index of the first point of the polyline.
     * <i>Used by subclass.</i>
     * @param line parent polyline
     * @param index point index
     * @param x x position
     * @param y y position
     * @param z z position
     */
    protected MMidPoint(MPolyline line, int index, double x, double y, double z) {
        super(x, y, z);
        this.polylinePointIndex = index;
        this.parentLine = line;
    }

    /**
     * Creates a new instance of <code>MMidPoint</code> as a copy of another
     * <code>MMidPoint</code>.
     * <i>Used by subclass.</i>
     * @param other a <code>MMidPoint</code>
     */
    protected MMidPoint(MMidPoint other) {
        super(other);
        this.polylinePointIndex = other.polylinePointIndex;
        this.parentLine = other.parentLine;
        this.xyzSet = other.xyzSet;
    }

    // for documentation see MPoint
    public boolean equals(Object other) {
        // Equality goes through the typed overload, so two midpoints are equal when they name the
        // same side of the same polyline object, whatever their locations.
        return other instanceof MMidPoint && this.equals((MMidPoint) other);
    }

    /**
     * Compares the parent by identity, not by polyline equality; mp must not be null.
     */
    public boolean equals(MMidPoint mp) {
        return this.polylinePointIndex == mp.polylinePointIndex
                && this.parentLine == mp.parentLine;
    }

    // for documentation see MPoint
    public Object clone() {
        // A clone of a plain midpoint is a Sticky, which ignores any dragged location and always
        // sits on the side's middle.
        return new Sticky(this);
    }

    /**
     * Returns true, when the parent polyline exists and is not selected, and
     * either no internal point of the polyline is added or the added one
     * is at the position of this midpoint.
     * @return true, if it is selectable
     */
    public boolean isSelectableNow() {
        // Read into a local once so the null check and the later uses see the same polyline.
        MPolyline p = parentLine;
        return p != null && !p.isSelected() &&
        (p.internalPointAddCount == 0 || p.internalPointPos == polylinePointIndex);
    }

    /**
     * Returns true, if this point belongs to the given object.
     * @param o a <code>MObject</code>
     */
    public boolean isChildOf(MObject o) {
        return parentLine == o;
    }

    /**
     * Returns the index of the first point of the corresponding side.
     */
    public int getPositionInPolyline() {
        return polylinePointIndex;
    }

    /**
     * Returns the polyline that the midpoint was attached to.
     */
    public MPolyline getParentLine() {
        return parentLine;
    }

    void setParentLine(MPolyline parentLine) {
        this.parentLine = parentLine;
    }

    // contract of MObject.addNotify
    public void addNotify() {
        ((MPolyline)parentLine).internalPointPos = polylinePointIndex;
        ((MPolyline)parentLine).internalPointAddCount++;        
    }

    // contract of MObject.removeNotify
    public void removeNotify() {
        ((MPolyline)parentLine).internalPointAddCount--;
        if (((MPolyline)parentLine).internalPointAddCount == 0) {
            ((MPolyline)parentLine).internalPointPos = 0;
        }
    }

    // for documentation see MPoint
    public void getLocation(DPoint3 loc, CTransform3D ctf) {
        // Once the point has been set or transformed, its own stored coordinates win over the
        // computed midpoint.
        if (xyzSet) {
            getDraggedLocation(loc, ctf);
        } else {
            getFixedLocation(loc, ctf);
        }
    }

    /**
     * Allocates a fresh point so the caller gets its own copy of the dragged location.
     */
    private DPoint3 getDraggedLocation(CTransform3D ctf) {
        DPoint3 dp = new DPoint3(0, 0, 0);
        this.getDraggedLocation(dp, ctf);
        return dp;
    }

    private void getDraggedLocation(DPoint3 loc, CTransform3D ctf) {
        super.getLocation(loc, ctf);
    }

    protected void getFixedLocation(DPoint3 loc, CTransform3D ctf) {
        // Throws when parentLine is null, and divides by zero when the polyline has no points.
        int polylinePointCount = parentLine.getPointCount();
        // to avoid array index out of bounds exception
        int pi1 = polylinePointIndex % polylinePointCount;
        // The index wraps, so for a closed polyline of 4 points, index 3 gives the side from point
        // 3 back to point 0.
        loc.set(parentLine.getMidPointLocation(pi1, ctf));
    }

    // contract of MObject.setLocation
    public void setLocation(DPoint3 p, CTransform3D ctf) {
        super.setLocation(p, ctf);
        // Bends the parent's arc to pass through the new location, which also marks this point as
        // dragged.
        correctArcAngle(ctf);
    }

    // contract of MObject.transform
    public void transform(CTransform3D trf, int flags, CTransform3D inverse) {
        super.transform(trf, flags, inverse); // do all the work
        // The inverse transform is passed because the arc is fitted in the untransformed
        // coordinates.
        correctArcAngle(inverse);
    }

    public String toString() {
        StringBuffer s = new StringBuffer(super.toString());
        s.append('[');
        s.append(parentLine.toString());
        s.append(',');
        s.append(polylinePointIndex);
        s.append(']');
        return s.toString();
    }

    /**
     * Adjusts the arc of the parent polyline to the current location of this
     * point, and marks the location as dragged.
     */
    private void correctArcAngle(CTransform3D inverse) {
        int index1 = polylinePointIndex;
        MPolyline obj = parentLine;
        int polylinePointCount = obj.getPointCount();
        // The arc runs through the side's two end points and this point; the last index wraps to
        // 0, so the last side of a closed outline closes back to the first point.
        obj.transformArc(obj.getPointRef(index1 % polylinePointCount, inverse).getLocation(inverse),
                 obj.getPointRef((index1 + 1) % polylinePointCount, inverse).getLocation(inverse),
                 this.getLocation(inverse),
                 inverse == null || inverse.determinant2D() > 0 ? 1 : -1);
        // From now on getLocation reports the stored location instead of the computed midpoint.
        xyzSet = true;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // The leading version byte lets readObject reject streams written by a newer format.
        s.writeByte(0); // version
        s.writeInt(polylinePointIndex);
        s.writeObject(parentLine);
    }
    
    private void readObject(ObjectInputStream s)
                        throws ClassNotFoundException, IOException {
        // version
        byte ver = s.readByte();
        // Only version 0 is understood; anything higher fails rather than being misread.
        if (ver > 0) {
            throw new IOException("Cannot deserialize middle point object with "
                                + "future version (" + ver + ")");
        }

        polylinePointIndex = s.readInt();
        // The dragged flag is not written, so a deserialized point always starts out following the
        // midpoint.
        parentLine = (MPolyline) s.readObject();
    }

    /**
     * <p>
     * A midpoint that always stays at the middle of its side of the parent
     * polyline, even after it has been moved.
     * </p>
     */
    public static class Sticky extends MMidPoint {

        private static final long serialVersionUID = 3223068581543532992L;

        /**
         * Creates a new instance of <code>MMidPoint.Sticky</code> with the given parent polyline
         * and the index of the first point of the side.
         * @param parent parent polyline
         * @param polylinePointIndex index of the first point of the side
         * in the parent polyline
         */
        public Sticky(MPolyline parent, int polylinePointIndex) {
            // The coordinates are placeholders, since this subclass always reports the computed
            // midpoint.
            super(parent, polylinePointIndex, 0, 0, 0);
        }

        /**
         * Creates a new instance of <code>MMidPoint.Sticky</code> as a copy of <code>MMidPoint</code>.
         * @param mp midpoint
         */
        protected Sticky(MMidPoint mp) {
            super(mp);
        }

        /**
         * Returns a sticky clone of this midpoint. The new midpoint is a copy of this one and references
         * the same parent polyline.
         * @return a midpoint clone
         */
        public Object clone() {
            return new Sticky(this);
        }

        public void getLocation(DPoint3 loc, CTransform3D ctf) {
            // The dragged branch is bypassed, so setLocation only bends the arc and the point
            // snaps back to the middle.
            this.getFixedLocation(loc, ctf);
        }
    }
}
