/*
 * Represents one handle of a rectangle: positions 0 to 3 are the parent's corners, 4 to 7 are
 * midpoints of the side from corner n&3 to corner (n+1)&3, and positions above 7 are inner
 * rounded-corner handles. Moving a handle through setLocation or transform reshapes the parent.
 * Corner and side handles shift neighbouring corners so that the sides keep their directions,
 * while rounded-corner handles turn their offset from the corner into new arc radii. addNotify and
 * removeNotify keep a count and a position on the parent that isSelectableNow reads, so they are
 * meant to be called in matched pairs. The nested Sticky class works out its location from the
 * parent's corners each time it is asked.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MRectanglePoint extends MPoint {
    /**
     * Both fields are transient, so writeObject and readObject store them by hand.
     */
    protected transient byte positionInRect;
    protected transient MRectangle parentRect;
    private static final long serialVersionUID = -3067277054033050963L;

    protected MRectanglePoint(MRectangle par, int sPointPos, double val, double val2, double val3) {
        super(val, val2, val3);
        this.positionInRect = (byte)sPointPos;
        this.parentRect = par;
    }

    protected MRectanglePoint(MRectanglePoint o) {
        super(o);
        this.positionInRect = o.positionInRect;
        this.parentRect = o.parentRect;
    }

    /**
     * Two handles are equal when they have the same position on the same parent instance, whatever
     * their coordinates.
     */
    public boolean equals(Object that) {
        return (that instanceof MRectanglePoint) && this.equals((MRectanglePoint)that);
    }

    public boolean equals(MRectanglePoint mRectanglePoint) {
        return this.positionInRect == mRectanglePoint.positionInRect && this.parentRect == mRectanglePoint.parentRect;
    }

    /**
     * The copy is a Sticky tied to the same parent, so its location follows that parent's corners.
     */
    public Object clone() {
        return new Sticky(this);
    }

    /**
     * While a handle is added, only the handle at the recorded position stays selectable: after
     * addNotify on position 9, handle 2 returns false and handle 9 returns true.
     */
    public boolean isSelectableNow() {
        MRectangle r = this.parentRect;
        return r != null && !r.isSelected() && (r.internalPointAddCount == 0 || r.internalPointPos == this.positionInRect);
    }

    public boolean isChildOf(MObject o) {
        return this.parentRect == o;
    }

    public int getPositionInRect() {
        return this.positionInRect;
    }

    public MRectangle getParentRect() {
        return this.parentRect;
    }

    void setParentRect(MRectangle rect) {
        this.parentRect = rect;
    }

    /**
     * parentRect must be non-null here; each call overwrites the recorded position and raises the
     * count.
     */
    public void addNotify() {
        this.parentRect.internalPointPos = this.positionInRect;
        ++this.parentRect.internalPointAddCount;
    }

    /**
     * The position is reset only when the count reaches zero, so nested adds keep the latest
     * position until the last remove.
     */
    public void removeNotify() {
        if (--this.parentRect.internalPointAddCount == 0) {
            this.parentRect.internalPointPos = 0;
        }
    }

    @Override
    public void setLocation(DPoint3 loc, CTransform3D ctran) {
        super.setLocation(loc, ctran);
        this.correctOtherCorners(ctran);
    }

    @Override
    public void transform(CTransform3D ctran, int policy, CTransform3D newCtran) {
        super.transform(ctran, policy, newCtran);
        // Positions above 7 cast the parent to MRoundedRectangle, so they only work on rounded
        // rectangles.
        if (this.positionInRect > 7) {
            this.correctRoundedCorners(newCtran);
        } else {
            this.correctOtherCorners(newCtran);
        }
    }

    public String toString() {
        return "MRectanglePoint " + this.positionInRect + " " + this.parentRect;
    }

    /**
     * Turns this handle's offset from its corner into arc width and height, split along the two
     * sides that meet at that corner.
     */
    private void correctRoundedCorners(CTransform3D ct) {
        double bOneMinusSwap;
        double b2;
        MRoundedRectangle r = (MRoundedRectangle)this.parentRect;
        DPoint3 rl = this.getLocation(ct);
        // Positions 8 and 10 give bit 0 and swap 1; positions 9 and 11 give bit 1 and swap -1,
        // which mirrors the angle and adds a quarter-turn phase.
        int bit = this.positionInRect - 8 & 1;
        int swap = bit == 0 ? 1 : -1;
        // rlm is the corner, rld the next corner and rlu the previous one; for position 9 these
        // are corners 1, 2 and 0.
        DPoint3 rlm = r.getPoint(this.positionInRect & 3).getLocation(null);
        DPoint3 rld = r.getPoint(this.positionInRect + 1 & 3).getLocation(null);
        DPoint3 rlu = r.getPoint(this.positionInRect + 3 & 3).getLocation(null);
        double clockWise = Math.PI/2;
        double rectA = rlm.angle2D(rld.x, rld.y) - rlm.angle2D(rlu.x, rlu.y);
        double maxErr = r.getThickness() * 0.1;
        // If the sides meet at a right angle, within a tolerance of a tenth of the line thickness,
        // the offset is split by sine and cosine; otherwise the sine rule handles the oblique
        // corner.
        if (rectA <= clockWise + maxErr && rectA >= clockWise - maxErr || rectA <= 4.71238898038469 + maxErr && rectA >= 4.71238898038469 - maxErr || rectA <= -(Math.PI/2) + maxErr && rectA >= -(Math.PI/2) - maxErr) {
            double a = rl.angle2D(rlm.x, rlm.y) - rlu.angle2D(rlm.x, rlm.y);
            double b1 = rl.x - rlm.x;
            double b0 = rl.y - rlm.y;
            // The distance from the corner is projected onto the two sides, using the angle
            // measured from the side toward rlu.
            b2 = Math.hypot(b1, b0) * Math.sin(Math.PI * 0.5 * (double)bit + (double)swap * a);
            bOneMinusSwap = Math.hypot(b1, b0) * Math.cos(Math.PI * 0.5 * (double)bit + (double)swap * a);
        } else {
            double bTwoMinusSwap;
            double bSwap;
            if (this.positionInRect == 8 || this.positionInRect == 10) {
                bSwap = rl.angle2D(rlm.x, rlm.y) - rlu.angle2D(rlm.x, rlm.y);
                bTwoMinusSwap = -rl.angle2D(rlm.x, rlm.y) + rld.angle2D(rlm.x, rlm.y);
            } else {
                bSwap = -rl.angle2D(rlm.x, rlm.y) + rld.angle2D(rlm.x, rlm.y);
                bTwoMinusSwap = rl.angle2D(rlm.x, rlm.y) - rlu.angle2D(rlm.x, rlm.y);
                rectA = Math.PI - rectA;
            }
            // For a parallelogram corner, each component is distance times sin(opposite angle)
            // divided by sin(corner angle); for positions 9 and 11 the corner angle is first
            // replaced by pi minus itself.
            double bOneMinusSwapDen = Math.sin(rectA);
            double b2Den = bOneMinusSwapDen;
            b2 = Math.hypot(rl.x - rlm.x, rl.y - rlm.y) * Math.sin(bSwap) / b2Den;
            bOneMinusSwap = Math.hypot(rl.x - rlm.x, rl.y - rlm.y) * Math.sin(bTwoMinusSwap) / bOneMinusSwapDen;
        }
        // A handle dragged past the corner gives a negative component, so the radius is kept at
        // the small positive tolerance instead.
        if (b2 < 0.0) {
            b2 = maxErr;
        }
        if (bOneMinusSwap < 0.0) {
            bOneMinusSwap = maxErr;
        }
        r.setCornersRadius(b2, bOneMinusSwap);
    }

    /**
     * Moves the neighbours of a dragged corner or side handle so that the rectangle keeps its side
     * directions, then writes all four corners back.
     */
    private void correctOtherCorners(CTransform3D ct) {
        DPoint3 rl0m;
        DPoint3 rl0d;
        MPoint pd;
        MPoint pm;
        double v0e0;
        double v1e0;
        MRectangle r = this.parentRect;
        MPoint[] p = new MPoint[4];
        DPoint3[] rl = new DPoint3[4];
        for (int i = 0; i < 4; ++i) {
            p[i] = r.getPoint(i);
            rl[i] = p[i].getLocation(ct);
        }
        DPoint3 myl = this.getLocation(ct);
        // If a corner lands within 0.1 of the opposite corner in x or in y, the shape would
        // collapse, so nothing is changed.
        if (this.positionInRect < 4) {
            double dx_1 = myl.x - rl[this.positionInRect + 2 & 3].x;
            double dy_1 = myl.y - rl[this.positionInRect + 2 & 3].y;
            if (Math.abs(dx_1) < 0.1 || Math.abs(dy_1) < 0.1) {
                return;
            }
        }
        // Unit directions of side 0→1 and side 3→0; a side shorter than 0.01 is left unnormalised,
        // which avoids dividing by a near-zero length.
        double mdx_00 = rl[1].x - rl[0].x;
        double mdy_00 = rl[1].y - rl[0].y;
        double mdxym_00 = Math.sqrt(mdx_00 * mdx_00 + mdy_00 * mdy_00);
        if (mdxym_00 > 0.01) {
            mdx_00 /= mdxym_00;
            mdy_00 /= mdxym_00;
        }
        double mdx_30 = rl[0].x - rl[3].x;
        double mdy_30 = rl[0].y - rl[3].y;
        double mdxym_30 = Math.sqrt(mdx_30 * mdx_30 + mdy_30 * mdy_30);
        if (mdxym_30 > 0.01) {
            mdx_30 /= mdxym_30;
            mdy_30 /= mdxym_30;
        }
        // For a corner, the offset is measured from the parent's stored corner. Neighbour pd takes
        // the component along 0→1 and pm the component along 3→0, and even corners swap the two.
        // For position 0, corner 3 moves along 0→1, corner 1 moves along 3→0, and corner 2 stays
        // put.
        if (this.positionInRect < 4) {
            v0e0 = myl.x - rl[this.positionInRect].x;
            v1e0 = myl.y - rl[this.positionInRect].y;
            rl0d = rl[this.positionInRect + 1 & 3];
            rl0m = rl[this.positionInRect + 3 & 3];
            pd = p[this.positionInRect + 1 & 3];
            pm = p[this.positionInRect + 3 & 3];
            if ((this.positionInRect & 1) == 0) {
                DPoint3 t = rl0d;
                rl0d = rl0m;
                rl0m = t;
                MPoint tmp = pd;
                pd = pm;
                pm = tmp;
            }
        } else {
            // For a side handle, the offset is measured from the midpoint of that side.
            rl0d = rl[this.positionInRect & 3];
            rl0m = rl[this.positionInRect + 1 & 3];
            pd = p[this.positionInRect & 3];
            pm = p[this.positionInRect + 1 & 3];
            v0e0 = myl.x - 0.5 * (rl0d.x + rl0m.x);
            v1e0 = myl.y - 0.5 * (rl0d.y + rl0m.y);
        }
        // The offset is projected onto each side direction, giving one shift vector per direction.
        double scalar0 = v0e0 * mdx_00 + v1e0 * mdy_00;
        double mdx_0 = mdx_00 * scalar0;
        double mdy_0 = mdy_00 * scalar0;
        double scalar1 = v0e0 * mdx_30 + v1e0 * mdy_30;
        double mdx_1 = mdx_30 * scalar1;
        double mdy_1 = mdy_30 * scalar1;
        if (this.positionInRect < 4) {
            p[this.positionInRect].setLocation(myl, ct);
            pd.setLocation(new DPoint3(rl0d.x + mdx_0, rl0d.y + mdy_0, rl0d.z), ct);
            pm.setLocation(new DPoint3(rl0m.x + mdx_1, rl0m.y + mdy_1, rl0m.z), ct);
        } else {
            // a side point moves both ends of its side by the same offset
            double mdjx_1 = mdx_0;
            double mdjy_1 = mdy_0;
            // Sides 4 and 6 run along 0→1, so they move along 3→0; sides 5 and 7 move along 0→1.
            // In both cases the side slides without turning.
            if ((this.positionInRect & 1) == 0) {
                mdjx_1 = mdx_1;
                mdjy_1 = mdy_1;
            }
            pd.setLocation(new DPoint3(rl0d.x + mdjx_1, rl0d.y + mdjy_1, rl0d.z), ct);
            pm.setLocation(new DPoint3(rl0m.x + mdjx_1, rl0m.y + mdjy_1, rl0m.z), ct);
        }
        r.setPoints(p);
    }

    public boolean isTransformable() {
        if (this.parentRect instanceof MBracket) {
            MBracket b = (MBracket)this.parentRect;
            // A bracket whose orientation is 4 refuses transforms of its non-corner handles.
            if (b.getBracketOrientation() == 4 && this.positionInRect > 3) {
                return false;
            }
        }
        return super.isTransformable();
    }

    /**
     * The stream holds a format byte 0, then the position, then the parent; readObject reads them
     * back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeByte(this.positionInRect);
        out.writeObject(this.parentRect);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte v = in.readByte();
        // A version byte greater than 0 is rejected with an IOException.
        if (v > 0) {
            throw new IOException("Cannot deserialize rectangle point object with future version (" + v + ")");
        }
        this.positionInRect = in.readByte();
        this.parentRect = (MRectangle)in.readObject();
    }

    public static class Sticky
    extends MRectanglePoint {
        private static final long serialVersionUID = 3364078480306200948L;

        public Sticky(MRectangle par, int sPointPos) {
            super(par, sPointPos, 0.0, 0.0, 0.0);
        }

        protected Sticky(MRectanglePoint o) {
            super(o);
        }

        @Override
        public Object clone() {
            return new Sticky(this);
        }

        /**
         * Corners delegate to the parent's point. A midpoint is averaged from the untransformed
         * corners and then transformed once; loc must be non-null because its fields are written.
         */
        @Override
        public void getLocation(DPoint3 loc, CTransform3D ctran) {
            int i2;
            if (this.positionInRect < 4) {
                this.parentRect.getPointRef(this.positionInRect, ctran).getLocation(loc, ctran);
            } else {
                int i1 = this.positionInRect & 3;
                DPoint3 p1 = this.parentRect.getPointRef(i1, ctran).getLocation(null);
                DPoint3 p2 = this.parentRect.getPointRef(i2 = this.positionInRect + 1 & 3, ctran).getLocation(null);
                loc.x = (p1.x + p2.x) / 2.0;
                loc.y = (p1.y + p2.y) / 2.0;
                loc.z = (p1.z + p2.z) / 2.0;
                if (ctran != null) {
                    ctran.transform(loc);
                }
            }
        }
    }

}
