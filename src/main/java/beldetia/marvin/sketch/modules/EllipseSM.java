/*
 * Sketch-editor module for drawing ellipses that reuses the rectangle module's start/end point
 * handling and square mode. While dragging, paintTemporaryObject draws the ellipse inscribed in
 * the box spanned by the start point and the current end point. A modifier change switches square
 * mode on or off. Serialization stores a version byte followed by whichever of the start and click
 * locations are present.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EllipseSM extends RectangleSM
{
    /**
     * Typed view of the module's MObject, refreshed by the constructors, initMObject and
     * readObject.
     */
    private transient MEllipse ellipse;

    public EllipseSM() {
        this(new MEllipse());
        this.ellipse = (MEllipse)this.getMObject();
    }

    public EllipseSM(final EllipseSM sm) {
        super(sm);
        this.ellipse = (MEllipse)this.getMObject();
    }

    protected EllipseSM(final MEllipse ellipse) {
        super(ellipse);
        this.ellipse = ellipse;
    }

    public void initMObject(final MObject mo) {
        super.initMObject(mo);
        this.ellipse = (MEllipse)mo;
    }

    public void reset() {
        super.reset();
    }

    public MEllipse getEllipse() {
        return this.ellipse;
    }

    public Object clone() {
        return new EllipseSM(this);
    }

    protected MEllipse newEllipse() {
        // Clones the module's ellipse and, when bit 0x1 of its transform option is set, flattens
        // the clone to 2D.
        final MEllipse e = (MEllipse)this.ellipse.clone();
        if ((e.getTOption() & 0x1) != 0x0) {
            e.transformTo2D();
        }
        return e;
    }

    public void paintTemporaryObject(final Graphics2D g2d) {
        final MolPainter painter = this.getEditor().getPainter();
        final DPoint3 sp = this.startPoint.getLocation();
        final DPoint3 ep = this.getEndPoint().getLocation();
        if (this.squareMode) {
            // In square mode calcSquareEndPoint adjusts ep before conversion to painter
            // coordinates.
            this.calcSquareEndPoint(sp, ep);
        }
        painter.calcGP(sp);
        painter.calcGP(ep);
        // Centre and radii come from the painter-space bounding box: sp (0,0) and ep (4,2) give
        // centre (2,1), rx 2 and ry 1, drawn in a 4 by 2 frame at (0,0).
        final double x0 = (sp.x + ep.x) / 2.0;
        final double y0 = (sp.y + ep.y) / 2.0;
        final double rx = Math.abs(ep.x - sp.x) / 2.0;
        final double ry = Math.abs(ep.y - sp.y) / 2.0;
        g2d.setColor(painter.getColors().getForeground());
        g2d.draw(new Ellipse2D.Double(x0 - rx, y0 - ry, rx * 2.0, ry * 2.0));
    }

    public int modkeyChange(final int modKey) {
        final int mod = this.getEditor().getModifiers();
        // Compares bit 0x1 of modKey with the editor's current modifiers: clear in modKey but set
        // in the editor turns square mode off, and set in modKey but clear in the editor turns it
        // on; returns 1 in either case, else 0.
        if ((modKey & 0x1) == 0x0 && (mod & 0x1) != 0x0) {
            this.squareMode = false;
            return 1;
        }
        if ((modKey & 0x1) != 0x0 && (mod & 0x1) == 0x0) {
            this.squareMode = true;
            return 1;
        }
        return 0;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        // Bit 0x2 flags a start point and 0x4 a click point; each point that is present follows as
        // x, y, z doubles, in that order.
        int mask = 0;
        if (this.startPoint != null) {
            mask |= 0x2;
        }
        if (this.clickPoint != null) {
            mask |= 0x4;
        }
        out.writeInt(mask);
        if ((mask & 0x2) != 0x0) {
            final DPoint3 p = this.startPoint.getLocation();
            out.writeDouble(p.x);
            out.writeDouble(p.y);
            out.writeDouble(p.z);
        }
        if ((mask & 0x4) != 0x0) {
            final DPoint3 p = this.clickPoint.getLocation();
            out.writeDouble(p.x);
            out.writeDouble(p.y);
            out.writeDouble(p.z);
        }
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
        final int ver = in.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
        // Reads fields back in the order writeObject wrote them; points are rebuilt as plain
        // MPoint objects at their stored locations, and absent ones become null.
        final int mask = in.readInt();
        if ((mask & 0x2) != 0x0) {
            final double x = in.readDouble();
            final double y = in.readDouble();
            final double z = in.readDouble();
            this.startPoint = new MPoint(x, y, z);
        }
        else {
            this.startPoint = null;
        }
        if ((mask & 0x4) != 0x0) {
            final double x = in.readDouble();
            final double y = in.readDouble();
            final double z = in.readDouble();
            this.clickPoint = new MPoint(x, y, z);
        }
        else {
            this.clickPoint = null;
        }
        // ellipse is transient, so it is taken again from the module's MObject.
        this.ellipse = (MEllipse)this.getMObject();
    }
}
