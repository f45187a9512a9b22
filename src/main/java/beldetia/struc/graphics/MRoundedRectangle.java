/*
 * Adds corner arc width and height to MRectangle, along with four extra handles, positions 8 to
 * 11, one inside each corner where the arc ends. The arcs can be set through setters, through the
 * string attributes arcWidth and arcHeight, or by dragging an inner handle, which calls back into
 * setCornersRadius. Hit testing uses the clipped shape instead of the corner points.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class MRoundedRectangle
extends MRectangle {
    private double arcWidth = 0.0;
    private double arcHeight = 0.0;

    public MRoundedRectangle() {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2) {
        this(p1, p2, null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double aw, double ah) {
        this(p1, p2, aw, ah, null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, Color color) {
        super(p1, p2, color, null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double aw, double ah, Color color) {
        super(p1, p2, color, null);
        this.arcWidth = aw;
        this.arcHeight = ah;
    }

    protected MRoundedRectangle(MRoundedRectangle o) {
        super(o);
        this.arcWidth = o.arcWidth;
        this.arcHeight = o.arcHeight;
    }

    @Override
    public Object clone() {
        return new MRoundedRectangle(this);
    }

    public void setArcWidth(double aw) {
        this.arcWidth = aw;
    }

    public void setArcHeight(double ah) {
        this.arcHeight = ah;
    }

    public double getArcWidth() {
        return this.arcWidth;
    }

    public double getArcHeight() {
        return this.arcHeight;
    }

    public void setCornersRadius(double aw, double ah) {
        this.arcWidth = aw;
        this.arcHeight = ah;
    }

    /**
     * Adds the given amounts to the current radii, whereas setCornersRadius replaces them.
     */
    public void correctCornersRadius(double aw, double ah) {
        this.arcWidth += aw;
        this.arcHeight += ah;
    }

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("arcWidth");
        keys.add("arcHeight");
    }

    @Override
    public String getAttribute(String key) {
        // A zero arc is reported as null, so an unset arc and an explicit 0 look the same.
        if (key.equalsIgnoreCase("arcWidth")) {
            return this.arcWidth != 0.0 ? String.valueOf(this.arcWidth) : null;
        }
        if (key.equalsIgnoreCase("arcHeight")) {
            return this.arcHeight != 0.0 ? String.valueOf(this.arcHeight) : null;
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String val) {
        // Keys match without regard to case; text that cannot be parsed throws
        // NumberFormatException from Double.valueOf.
        if (key.equalsIgnoreCase("arcWidth")) {
            this.setArcWidth(Double.valueOf(val));
        } else if (key.equalsIgnoreCase("arcHeight")) {
            this.setArcHeight(Double.valueOf(val));
        } else {
            super.setAttribute(key, val);
        }
    }

    @Override
    public boolean containsPoint(DPoint3 p, CTransform3D ctran) {
        Shape s = this.getClip(ctran);
        // Only x and y are tested; z is ignored.
        return s.contains(p.x, p.y);
    }

    @Override
    public int getPointRefCount() {
        // Handles 0 to 7 come from MRectangle and 8 to 11 are the inner arc handles.
        return 12;
    }

    @Override
    public MPoint getPointRef(int n, CTransform3D ctran) {
        MPoint p;
        // Inner handles are rebuilt on every call and marked selected when their position is the
        // one recorded by addNotify.
        if (n < 8) {
            p = super.getPointRef(n, ctran);
        } else {
            p = this.getInnerPointRef(n, ctran);
            if (this.internalPointAddCount != 0 && this.internalPointPos == n) {
                p.setSelected(true);
            }
        }
        return p;
    }

    /**
     * Places the arc handle for corner position&3 at the arc's extent along both sides, shrinking
     * the arcs when a side is too short.
     */
    public MPoint getInnerPointRef(int position, CTransform3D ctran) {
        int i2;
        DPoint3 p1 = this.getPointRef(position & 3, ctran).getLocation(null);
        DPoint3 p2 = this.getPointRef(i2 = position + 1 & 3, ctran).getLocation(null);
        int i3 = position + 3 & 3;
        DPoint3 p3 = this.getPointRef(i3, ctran).getLocation(null);
        double p2p1w = Math.hypot(p1.x - p2.x, p1.y - p2.y);
        double p3p1w = Math.hypot(p1.x - p3.x, p1.y - p3.y);
        double aw = this.arcWidth;
        double ah = this.arcHeight;
        double[] a = new double[2];
        // Positions 8 and 10 match the height with the side to the previous corner, while 9 and 11
        // match the width with it. An arc larger than half its side is cut to half, and the other
        // arc is scaled by the same ratio: with ah 10, aw 6 and a side of 10, ah becomes 5 and aw
        // becomes 3.
        if (position == 8 || position == 10) {
            a[0] = Math.PI - p1.angle2D(p2.x, p2.y);
            a[1] = p1.angle2D(p3.x, p3.y);
            if (p3p1w < ah * 2.0) {
                aw = aw * (p3p1w / (ah * 2.0));
                ah = p3p1w / 2.0;
            }
            if (p2p1w < aw * 2.0) {
                ah = ah * (p2p1w / (aw * 2.0));
                aw = p2p1w / 2.0;
            }
        } else {
            a[0] = p1.angle2D(p3.x, p3.y);
            a[1] = Math.PI - p1.angle2D(p2.x, p2.y);
            if (p3p1w < aw * 2.0) {
                ah = ah * (p3p1w / (aw * 2.0));
                aw = p3p1w / 2.0;
            }
            if (p2p1w < ah * 2.0) {
                aw = aw * (p2p1w / (ah * 2.0));
                ah = p2p1w / 2.0;
            }
        }
        double[] pc = new double[2];
        double[] pcyk = new double[2];
        double apl = aw;
        // The first pass steps the width along angle a[0], and the second steps the height along
        // a[1].
        for (int k = 0; k <= 1; ++k) {
            pc[k] = apl * Math.cos(a[k]);
            pcyk[k] = apl * Math.sin(a[k]);
            apl = ah;
        }
        double x = position == 8 || position == 10 ? p1.x - pc[0] + pc[1] : p1.x + pc[0] - pc[1];
        double y = position == 8 || position == 10 ? p1.y + pcyk[0] + pcyk[1] : p1.y + pcyk[0] + pcyk[1];
        // A plain MRectanglePoint, not a Sticky, so its coordinates stay fixed at creation.
        MRectanglePoint mp = new MRectanglePoint(this, position, x, y, p1.z);
        if (this.internalPointAddCount != 0 && this.internalPointPos == position) {
            mp.setSelected(true);
        }
        return mp;
    }

    /**
     * Only the version byte 1 is written here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(1);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte v = in.readByte();
        // A version byte greater than 1 is rejected with an IOException.
        if (v > 1) {
            throw new IOException("Cannot deserialize bracket object with future version (" + v + ")");
        }
    }
}
