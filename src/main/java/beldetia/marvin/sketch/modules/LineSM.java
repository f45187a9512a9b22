package beldetia.marvin.sketch.modules;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

/**
 * Sketch mode for drawing lines (arrows, electron flows) from a start point
 * to an end point, either by dragging or by two clicks. Without a start point
 * a pointed graphical object can be dragged.
 */
public class LineSM extends MObjectSM {

    private static final long serialVersionUID = -4420436915806233407L;

    /** The template line whose properties the drawn lines get. */
    protected transient MPolyline polyline;

    /** The start of the line being drawn, null if none. */
    protected transient MPoint startPoint = null;

    /** The graphical object dragged without a start point. */
    protected transient MObject draggedObject = null;

    /** True if Shift was held at the last press or drag. */
    protected transient boolean shiftPressed = false;

    /** True if the pointer moved since the last press. */
    protected transient boolean cursorMoved = false;

    public LineSM() {
        this(new MPolyline(), 0);
    }

    /**
     * Creates a line mode with the given name; the name is not kept.
     */
    public LineSM(String name) {
        this();
    }

    /**
     * Creates a line mode activated by the given key code; the key code is
     * not kept.
     */
    public LineSM(int keyCode) {
        this();
    }

    /**
     * Creates a line mode drawing copies of the given template line.
     */
    protected LineSM(MPolyline line, int keyCode) {
        super(null, line);
        polyline = line;
    }

    public LineSM(LineSM src) {
        super(src);
        polyline = (MPolyline) getMObject();
        startPoint = src.startPoint != null ? (MPoint) src.startPoint.clone() : null;
    }

    public void initMObject(MObject mo) {
        super.initMObject(mo);
        polyline = (MPolyline) mo;
    }

    public Object clone() {
        return new LineSM(this);
    }

    public MPolyline getPolyline() {
        return polyline;
    }

    protected MPoint getStartPoint() {
        return startPoint;
    }

    protected void setStartPoint(MPoint sp) {
        startPoint = sp;
    }

    /**
     * The end point under the pointer: the pointed atom, atom pair or point,
     * otherwise the pointer position.
     */
    protected MPoint getEndPoint() {
        return getEditor().getMPointerPos(false);
    }

    protected boolean isValidStartPoint(MPoint sp) {
        return sp != null;
    }

    protected boolean isValidEndPoint(MPoint ep) {
        return ep != null;
    }

    /**
     * Creates the line from the start to the end point.
     */
    protected MPolyline createLine(MPoint sp, MPoint ep) {
        MPolyline line = new MPolyline(sp, ep);
        initLine(line);
        return line;
    }

    /**
     * Gives the properties of the template to a new line.
     */
    protected void initLine(MPolyline line) {
        if (polyline != null) {
            polyline.copyProperties(line);
        }
    }

    /**
     * Adds the new line to the document.
     *
     * @return false if the line was added, true if it was refused
     */
    protected boolean addObject(MPolyline line) {
        getEditor().getDocument().addObject(line);
        return false;
    }

    public void reset() {
        super.reset();
        startPoint = null;
        draggedObject = null;
        cursorMoved = false;
    }

    public int buttonDown(boolean button2, int modifiers) {
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        shiftPressed = (modifiers & 1) != 0;
        cursorMoved = false;
        draggedObject = null;
        if (button2) {
            setStartPoint(null);
            return 1;
        }
        if (startPoint != null) {
            // second click of a click-click drawing
            return endLine();
        }
        MPoint p = medit.getMPointerPos(false);
        if (isValidStartPoint(p)) {
            setStartPoint(p);
            return 1;
        }
        return 0;
    }

    public int buttonUp(int modifiers, boolean inside) {
        MolEditor medit = getEditor();
        if (startPoint != null) {
            if (!cursorMoved) {
                // a click: the line is finished by the next click
                return 0;
            }
            return endLine();
        }
        if (draggedObject != null) {
            draggedObject = null;
            if (cursorMoved) {
                medit.historize();
                cursorMoved = false;
                return 2;
            }
        }
        return 0;
    }

    public boolean pointerMove(int modifiers) {
        if (startPoint != null) {
            cursorMoved = true;
            return true;
        }
        return false;
    }

    public boolean pointerDrag(int modifiers) {
        cursorMoved = true;
        shiftPressed = (modifiers & 1) != 0;
        if (startPoint != null) {
            return true;
        }
        MolEditor medit = getEditor();
        PointedObject po = medit.getPointedObject();
        if (draggedObject == null && po instanceof MObjectPO) {
            draggedObject = ((MObjectPO) po).getMObject();
        }
        if (draggedObject == null) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        t.setTranslation(medit.getPointerPosDiff());
        draggedObject.transform(t, 1, medit.getPainter().getRTransformRef());
        return true;
    }

    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }

    /**
     * Paints the line from the start point to the pointer.
     */
    public void paintTemporaryObject(Graphics2D g) {
        MolPainter painter = getEditor().getPainter();
        DPoint3 sp = startPoint.getLocation();
        DPoint3 ep = getEndPoint().getLocation();
        MPolyline pl = new MPolyline(new MPoint(sp), new MPoint(ep));
        initLine(pl);
        new MPolylinePainter().paint(pl, g, painter.getTransformMatrix(), 0,
                painter.getColors().getForeground(), null, null);
    }

    /**
     * Finishes the line at the end point under the pointer.
     *
     * @return 2 if the gesture ended with a valid end point, 0 otherwise
     */
    private int endLine() {
        MolEditor medit = getEditor();
        MPoint ep = getEndPoint();
        if (ep == null || !isValidEndPoint(ep) || ep == startPoint
                || ep.getLocation().equals(startPoint.getLocation())) {
            return 0;
        }
        MPoint sp = startPoint;
        MPolyline line = createLine(sp, ep);
        setStartPoint(null);
        cursorMoved = false;
        if (line != null) {
            addObject(line);
        }
        medit.historize();
        return 2;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        polyline = (MPolyline) getMObject();
    }
}
