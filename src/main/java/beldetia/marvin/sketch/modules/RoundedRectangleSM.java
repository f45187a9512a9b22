/*
 * Variant of the rectangle mode whose preview is drawn with rounded corners. It keeps a second,
 * typed reference to the rounded template and reuses the inherited click, drag and corner logic.
 * It overrides only preview painting, cloning, modifier handling and serialization.
 * paintTemporaryObject also writes corner radii into the template, derived from the preview's size
 * and the painter's scale.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode for drawing rounded rectangles.
 * 
 */
public class RoundedRectangleSM extends RectangleSM {

    /**
     * Typed view of the template; it is transient, so the constructors, initMObject and readObject
     * each assign it.
     */
    private transient MRoundedRectangle rrectangle;
    

    /**
     * Construct a new RoundedRectangleSM.
     */
    public RoundedRectangleSM() {
        this(new MRoundedRectangle());
        rrectangle = (MRoundedRectangle)getMObject();
    }

    public RoundedRectangleSM(RoundedRectangleSM src) {
        super(src);
        rrectangle = (MRoundedRectangle)getMObject();
    }

    /**
     * The same object goes to RectangleSM, so at this point both classes' template fields refer to
     * it.
     */
    protected RoundedRectangleSM(MRoundedRectangle rrectangle) {
        super(rrectangle);
        this.rrectangle = rrectangle;
    }

    public void initMObject(MObject mobj) {
        super.initMObject(mobj);
        rrectangle = (MRoundedRectangle)mobj;
    }


    public MRoundedRectangle getRectangle() {
        return rrectangle;
    }


    public Object clone() {
        return new RoundedRectangleSM(this);
    }


    /**
     * Applies the same flattening rule as newRectangle but returns the rounded type.
     */
    protected MRoundedRectangle newRoundedRectangle() {
        MRoundedRectangle copy = (MRoundedRectangle)rrectangle.clone();
        if ((copy.getTOption() & 1) != 0) {
            // Throw away z.
            copy.transformTo2D();
        }
        return copy;
    }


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

        // Width and height are measured after calcGP, in drawing coordinates.
        double w = Math.abs(ep.x - sp.x);
        double h = Math.abs(ep.y - sp.y);

        double scale = mpainter.getTransformMatrix().getScale();

        // Example: w=200 with scale 50 gives aw=100, so the preview arc width is 100 and the
        // radius stored below is 100/50 = 2.
        double aw = Math.abs(w * scale / 100);
        double ah = Math.abs(h * scale / 100);

        // The radii are set on rrectangle during each preview frame, so they follow the latest
        // frame rather than the final click.
        rrectangle.setCornersRadius(aw/50, ah/50);

        Color color = mpainter.getColors().getForeground();
        g2.setColor(color);

        // The box starts at the smaller x and y, so dragging up or left draws the same outline as
        // dragging down or right.
        g2.draw(new RoundRectangle2D.Double(Math.min(sp.x, ep.x),
                                            Math.min(sp.y, ep.y), w, h, aw, ah));
    }

    /**
     * Same rule as RectangleSM: pressing the bit-1 modifier clears square mode, releasing it sets
     * it, and 1 reports a change.
     */
    public int modkeyChange(int oldMod) {
        int mod = getEditor().getModifiers();
        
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
     * Java serialization calls each class's own writeObject for its part, so this writes the start
     * and click points again after RectangleSM's copy, in the same format.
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
        
        // Runs after RectangleSM.readObject has restored its part, and rebinds the typed template
        // from the same superclass object.
        rrectangle = (MRoundedRectangle)getMObject();
    }
}
