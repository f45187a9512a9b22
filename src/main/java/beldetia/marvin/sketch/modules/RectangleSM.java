/*
 * Lets the user draw an axis-aligned rectangle in the editor, either with two separate clicks or
 * with one press-drag-release. buttonDown records the first corner in startPoint and finishes the
 * shape on a second click; buttonUp finishes it when the pointer has moved since the press.
 * Finishing runs getEndPoint, an optional square adjustment in calcSquareEndPoint, setCorners
 * (which writes four corners into the template rectangle) and newRectangle (which clones it for
 * the document), then clears startPoint and historizes. While startPoint is set, pointerMove,
 * pointerDrag and isTemporaryObjectPaintingNeeded report true and paintTemporaryObject draws an
 * outline preview.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode for drawing rectangles.
 * 
 */
public class RectangleSM extends MObjectSM {

    private static final long serialVersionUID = 7651042804024754357L;

    /**
     * First corner of the rectangle in progress; null means no rectangle is being drawn, which is
     * the state the pointer and painting callbacks test.
     */
    protected transient MPoint startPoint = null;
    /**
     * Pointer position at the last button press; buttonUp compares it with the release position to
     * tell a drag from a plain click.
     */
    protected transient MPoint clickPoint = null;
    /**
     * Template shape: setCorners overwrites its points and newRectangle clones it, and this class
     * does not add the template itself to the document. It is transient, so readObject rebinds it
     * from getMObject().
     */
    private transient MRectangle rectangle;
    /**
     * When true, the end point is moved so that the rectangle becomes a square; modkeyChange
     * switches it and reset clears it.
     */
    protected boolean squareMode = false;


    /**
     * Construct a new RectangleSM.
     */
    public RectangleSM() {
        this(new MRectangle());
    }

    public RectangleSM(RectangleSM src) {
        super(src);

        // Points are cloned so that the copy and the source do not share mutable corner positions.
        startPoint = src.startPoint != null ? (MPoint)src.startPoint.clone() : null;
        clickPoint = src.clickPoint != null ? (MPoint)src.clickPoint.clone() : null;

        // Taken from getMObject() so that it matches the object the superclass copy constructor
        // installed.
        rectangle = (MRectangle)getMObject();
    }

    protected RectangleSM(MRectangle rectangle) {
        super(null, rectangle);
        this.rectangle = rectangle;
    }

    public void initMObject(MObject mobj) {
        super.initMObject(mobj);
        // Keeps the typed template in step with the object given to the superclass.
        rectangle = (MRectangle)mobj;
    }

    /**
     * Drops any half-drawn rectangle and turns square mode off.
     */
    public void reset() {
        super.reset();
        startPoint = null;
        clickPoint = null;
        squareMode = false;
    }


    public MRectangle getRectangle() {
        return rectangle;
    }


    public Object clone() {
        return new RectangleSM(this);
    }


    public int buttonDown(boolean button2, int modifiers) {
        int rc = 0;
        MolEditor medit = getEditor();

        // The press position is kept as clickPoint even when it does not start a rectangle, so a
        // later buttonUp can detect a drag.
        MPoint point = medit.getMPointerPos(false);
        clickPoint = point;

        // A second-button press cancels a rectangle in progress without adding anything, and the
        // return value stays 0.
        if (button2) {
            startPoint = null;
        } else {
            // The first click of a two-click rectangle only records the corner.
            if (startPoint == null) {
                startPoint = point;
            } else {
                // Please note that getEndPoint() MAY RETURN A DIFFERENT
                // POINT OBJECT from the original end point: an existing
                // point under the pointer is reused.

                MPoint endPoint = getEndPoint();
                // Clicking the start point again adds nothing and leaves startPoint set, so
                // drawing continues.
                if (!endPoint.equals(startPoint)) {
                    // The square adjustment works in the painter's transformed coordinates, and
                    // the result is mapped back into endPoint with the same transform.
                    if (squareMode) {
                        MolPainter painter = medit.getPainter();
                        CTransform3D t = painter.getTransformMatrix();
                        DPoint3 p0 = startPoint.getLocation(t);
                        DPoint3 p1 = endPoint.getLocation(t);
                        calcSquareEndPoint(p0, p1);
                        endPoint.setLocation(p1, t);
                    }

                    // setCorners fills the template, and newRectangle then adds an independent
                    // clone, so the template can be reused for the next shape.
                    setCorners(startPoint, endPoint);
                    addObject(newRectangle());
                    
                    // Clearing startPoint ends the preview and makes the next click start a new
                    // rectangle; 2 is returned only when a shape was added.
                    startPoint = null;
                    medit.historize();
                    rc = 2;
                }
            }
        }
        return rc;
    }

    public int buttonUp(int modifiers, boolean dblclick) {
        MolEditor medit = getEditor();

        MPoint point = medit.getMPointerPos(false);
        // Only a release away from the press position counts as a drag; a release in place leaves
        // the two-click path to buttonDown.
        if (startPoint != null && clickPoint != null && !point.equals(clickPoint)) {
            MPoint endPoint = getEndPoint();
            // No rectangle is created when the end lies within one unit of the start, measured in
            // the points' own coordinates.
            if (endPoint.distanceFrom(startPoint.getLocation().x, startPoint.getLocation().y) > 1) {
                if (squareMode) {
                    MolPainter painter = medit.getPainter();
                    CTransform3D t = painter.getTransformMatrix();
                    DPoint3 p0 = startPoint.getLocation(t);
                    DPoint3 p1 = endPoint.getLocation(t);
                    calcSquareEndPoint(p0, p1);
                    endPoint.setLocation(p1, t);
                }
                
                setCorners(startPoint, endPoint);
                addObject(newRectangle());
                
                startPoint = null;
                medit.historize();
                // After a drag, a bracket shape also takes in the atoms it encloses.
                updateStructure(medit);
                return 2;
            }
        }
        return 0;
    }
    
    /**
     * For a bracket template, adds to the bracket's containing Sgroup each atom of the editor
     * molecule that the newly set rectangle contains, skipping atoms already in it. Other
     * rectangle types leave the molecule untouched.
     */
    private void updateStructure(MolEditor medit) {
        Molecule m = medit.getMol();
        if (rectangle instanceof MBracket) {     
            Sgroup sg = medit.findContainingSgroup((MBracket) rectangle);
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom atom = m.getAtom(i);
                if (rectangle.containsAtom(atom) && sg.indexOf(atom) == -1) {
                    sg.add(atom);
                }
            }
        }
    }
    
    protected void addObject(MObject mobj) {
        MolEditor medit = getEditor();
        MDocument doc = medit.getDocument();
        doc.addObject(mobj);
    }
    
    /**
     * Returns a clone of the template; when bit 1 of its transform option is set, the clone is
     * flattened to 2D.
     */
    protected MRectangle newRectangle() {
        MRectangle copy = (MRectangle)rectangle.clone();
        if ((copy.getTOption() & 1) != 0) {
            // Throw away z.
            copy.transformTo2D();
        }
        return copy;
    }


    /**
     * Beallitja a teglalap negy sarkat az
     * <CODE>p1</CODE> es <CODE>p2</CODE> pontokbol.
     */
    protected void setCorners(MPoint p1, MPoint p2) {
        // getRTransform's matrix maps both end points into screen-oriented coordinates, where
        // taking the axis-aligned min and max gives the visible box.
        MolPainter painter = getEditor().getPainter();
        CTransform3D rtr = painter.getRTransform();

        // Create 4 corners initially in screen coordinates.
        DPoint3 v0 = p1.getLocation();
        DPoint3 v2 = p2.getLocation();

        rtr.transform(v0);
        rtr.transform(v2);

        double x0 = v0.x;
        double y0 = v0.y;
        double x2 = v2.x;
        double y2 = v2.y;
        // Both corners get the mean depth, for example 3 for z values 2 and 4, so the rectangle
        // lies flat in screen space.
        double z  = (v0.z + v2.z) / 2.0;

        double minX, maxX;
        double minY, maxY;

        // Bring the point to rectangle order.
        if (x0 < x2) { minX = x0; maxX = x2; }
        else         { minX = x2; maxX = x0; }
        // Example: v0=(5,1) and v2=(2,7) give minX 2, maxX 5, minY 1, maxY 7.
        if (y0 < y2) { minY = y0; maxY = y2; }
        else         { minY = y2; maxY = y0; }
        
        v0.x = minX; v0.y = maxY; v0.z = z;
        v2.x = maxX; v2.y = maxY; v2.z = z;
        DPoint3 v1 = new DPoint3(maxX, minY, z);
        DPoint3 v3 = new DPoint3(minX, minY, z);

        // Create points initially in screen coordinates.
        MPoint[] points = new MPoint[4];
        // Stored in this order, the points go around the box; with the example above they are
        // (2,7), (5,7), (5,1), (2,1).
        points[0] = new MPoint(v0);
        points[1] = new MPoint(v2);
        points[2] = new MPoint(v1);
        points[3] = new MPoint(v3);

        // Transform points to molecule coordinate system. 
        painter.getInvRTransform(rtr);
        // rtr was passed to getInvRTransform just above, and each corner is transformed in place
        // before the array goes to the template.
        for (int i = 0; i < points.length; i++) {
            points[i].transform(rtr, 0, painter.getRTransformRef());
        }
        
        rectangle.setPoints(points);
    }


    /**
     * True only while a rectangle is in progress.
     */
    public boolean pointerMove(int modifiers) {
        return (startPoint != null);
    }

    public boolean pointerDrag(int modifiers) {
        return (startPoint != null);
    }

    /**
     * Unlike the other pointer callbacks, this one does not depend on startPoint.
     */
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return (startPoint != null);
    }

    /**
     * Needs startPoint to be set, which is the condition isTemporaryObjectPaintingNeeded reports.
     * The square adjustment is applied to the raw locations, then calcGP maps both points in place
     * to drawing coordinates, and the four lines outline the axis-aligned box between them.
     */
    public void paintTemporaryObject(Graphics2D g2) {
        MolEditor medit = getEditor();
        MolPainter mpainter = medit.getPainter();

        DPoint3 sp = startPoint.getLocation();
        DPoint3 ep = getEndPoint().getLocation();

        if (squareMode) {
            calcSquareEndPoint(sp, ep);
        }

        mpainter.calcGP(sp);
        mpainter.calcGP(ep);

        int x0 = (int)Math.round(sp.x);
        int y0 = (int)Math.round(sp.y);
        int x2 = (int)Math.round(ep.x);
        int y2 = (int)Math.round(ep.y);
        int y1 = y0;
        int y3 = y2;

        Color color = mpainter.getColors().getForeground();
        g2.setColor(color);

        g2.drawLine(x0,y1,x2,y1);
        g2.drawLine(x2,y1,x2,y3);
        g2.drawLine(x2,y3,x0,y3);
        g2.drawLine(x0,y3,x0,y1);
    }


    /**
     * Prefers an existing MPoint under the pointer, so the corner snaps to it; any other target,
     * including one that is not an MObject, falls back to the pointer position.
     */
    protected MPoint getEndPoint() {
        MolEditor medit = getEditor();
        Object ptarget = medit.getObjectAtPointer();
        MObject target = ((ptarget == null || !(ptarget instanceof MObject))) ? null : (MObject)ptarget;

        if (target == null || !(target instanceof MPoint)) {
            return medit.getMPointerPos(false);
        } else {
            return (MPoint)target;
        }
    }

    public int modkeyChange(int oldMod) {
        int mod = getEditor().getModifiers();
        
        // Pressing the bit-1 modifier clears square mode and releasing it sets it; 1 reports a
        // change and 0 means the bit did not change.
        if ((oldMod & 1) == 0 && (mod & 1) != 0) {
            squareMode = false;
            return 1;
        } else if ((oldMod & 1) != 0 && (mod & 1) == 0) {
            squareMode = true;
            return 1;
        }
        return 0;
    }
    
    /**
     * Shrinks the longer side of the box from p0 to p1 to the length of the shorter side by moving
     * p1 toward p0; p0 is never changed and equal sides are left alone. Example: p0=(0,0) and
     * p1=(10,4) give dx 10 and dy 4, so p1.x becomes 10+(4-10)=4; with p1=(4,10), p1.y drops by 6
     * to 4.
     */
    protected void calcSquareEndPoint(DPoint3 p0, DPoint3 p1) {
        double dx = Math.abs(p0.x - p1.x);
        double dy = Math.abs(p0.y - p1.y);
        if (dx < dy) {
            if (p0.y < p1.y) {
                p1.y -= dy - dx;
            } else {
                p1.y += dy - dx;
            }
        } else if (dx > dy) {
            if (p0.x < p1.x) {
                p1.x += dy - dx;
            } else {
                // Example: p0=(10,0) and p1=(0,4) make p1.x 0-(4-10)=6, again a side of 4.
                p1.x -= dy - dx;
            }
        }
    }
    
    /**
     * Writes a version byte, then a mask with bit 1 for startPoint and bit 2 for clickPoint, then
     * x, y and z doubles for each point present, in that order; readObject must read the same
     * sequence.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        
        int mask = 0;
        if (startPoint != null) {
            mask |=  (1 << 1);
        }
        if (clickPoint != null) {
            mask |=  (1 << 2);
        }
        out.writeInt(mask);
        
        if ((mask & (1 << 1)) != 0) {
            DPoint3 v = startPoint.getLocation();
            out.writeDouble(v.x);
            out.writeDouble(v.y);
            out.writeDouble(v.z);
        }
        if ((mask & (1 << 2)) != 0) {
            DPoint3 v = clickPoint.getLocation();
            out.writeDouble(v.x);
            out.writeDouble(v.y);
            out.writeDouble(v.z);
        }
    }


    /**
     * Accepts only version 0. The points come back as new MPoint objects built from their
     * coordinates, so a point that was shared with the document before writing is no longer
     * shared.
     */
    private void readObject(ObjectInputStream in) 
                               throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with " +
                                  "future version (" + version + ")");
        }

        int mask = in.readInt();
        if ((mask & (1 << 1)) != 0) {
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((mask & (1 << 2)) != 0) {
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        
        // The transient template is rebound from the restored superclass object.
        rectangle = (MRectangle)getMObject();
    }
}
