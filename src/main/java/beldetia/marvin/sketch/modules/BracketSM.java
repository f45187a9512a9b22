/*
 * A sketcher element that draws a bracket as a kind of rectangle, keeping its MBracket in the
 * bracket field in step with getMObject. The constructors and initMObject set that field,
 * newRectangle hands out a clone, and paintTemporaryObject draws a preview between the start and
 * end points. Serialization writes only a version byte and, on reading, takes the bracket back
 * from the MObject.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MBracketPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Graphic element of sketcher for bracket.
 */
public class BracketSM extends RectangleSM {
    
    /**
     * SerializationUID
     */
    private static final long serialVersionUID = -9218518807593387331L;
    
    private MBracket bracket;
    
	/**
	 * Creates a new mbracketSM object with an MBracket object within.
	 */
	public BracketSM(String type) {
		// The type is stored as the bracket's "type" attribute.
		this(new MBracket());
		bracket = (MBracket)getMObject();
		bracket.setAttribute("type", type);
	}

	/**
	 * Copy CONSTRUCTOR.
	 */
	public BracketSM(BracketSM bsm) {
		super(bsm);
		bracket = (MBracket)getMObject();
	}
	
	protected BracketSM(MBracket bracket) {
	    super(bracket);
	    this.bracket = bracket;
	}
    
    @Override
    public void initMObject(MObject mobj) {
        super.initMObject(mobj);
        bracket = (MBracket)mobj;
	}

	/**
	 * Returns mbracket within.
	 */
	public MBracket getBracket() {
		return bracket;
	}

	@Override
    public Object clone() {
		return new BracketSM(this);
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.sketch.modules.RectangleSM#newRectangle()
	 */
	@Override
    protected MRectangle newRectangle() {
		MBracket newBracket = (MBracket)bracket.clone();
		// When bit 1 of the T option is set, the clone is converted to 2D.
		if ((newBracket.getTOption() & 1) != 0) 
			newBracket.transformTo2D();
		return newBracket;
	}

	@Override
    public void paintTemporaryObject(Graphics2D g) {
		MolPainter painter = getEditor().getPainter();
	
		DPoint3 p1 = startPoint.getLocation();
		DPoint3 p2 = getEndPoint().getLocation();
	
		double tmp;
	
		// The corners are swapped so that p1 is left and upper (larger y). For example, a start of
		// (3,1) and an end of (1,4) give p1 (1,4) and p2 (3,1).
		if (p2.x < p1.x) {
			tmp = p1.x;
			p1.x = p2.x;
			p2.x = tmp;
		}
		if (p2.y > p1.y) {
			tmp = p1.y;
			p1.y = p2.y;
			p2.y = tmp;
		}
	
		CTransform3D ctrans = painter.getTransformMatrix();
		MBracket b = new MBracket(new MPoint(p1), new MPoint(p2));
			
		// The held bracket's properties are copied into the preview so that it matches the
		// bracket's type.
		if (bracket != null)
			bracket.copyProperties(b);
			
		new MBracketPainter().paint(b, g, ctrans, 0, painter.getColors().getForeground(), null, null);
	}
	
	/**
     * Writes only a version id; the bracket data is held by the MBracket
     * object.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // Version id
    }

    /**
     * Reads and checks the version id, then takes the bracket from the
     * MBracket object.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte versionId = in.readByte();
        // Any version above 0 is rejected.
        if (versionId > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + versionId + ")");
        }
        bracket = (MBracket)getMObject();
    }
    
}
