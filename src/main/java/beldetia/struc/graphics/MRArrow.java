package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>The <code>MRArrow</code> class represents reaction arrows.
 * The arrow type determines the sizes of the arrow head and tail.</p>
 */
public class MRArrow extends MPolyline {

    private static final long serialVersionUID = 8638690394107448092L;

    private transient int arrow_type = 0;

    /**
     * Constructs a <code>MRArrow</code> using the <code>MPoint</code>s given as parameters.
     * @param a tail point
     * @param b head point
     */
    public MRArrow(MPoint a, MPoint b) {
        super(a, b);
        setType(0);
    }

    /**
     * Constructs an empty instance of <code>MRArrow</code> of type 0.
     */
    public MRArrow() {
        setType(0);
    }

    /**
     * Constructs a <code>MRArrow</code> as a clone of another one.
     * <i>(Used by subclasses)</i>
     * @param that an arrow
     */
    public MRArrow(MRArrow that) {
        super(that);
        this.arrow_type = that.arrow_type;
    }

    // for documentation see MObject
    public Object clone() {
        return new MRArrow(this);
    }

    /**
     * Dummy method. Arrows cannot contain other children.
     * @param o
     */
    public void removeChild(MObject o) {
    }
    
    /**
     * Returns the arrow type of the arrow.
     * @return its arrow type
     */
    public int getType() {
        return arrow_type;
    }

    /**
     * Copies the properties of an object to an other one.
     * @param other
     */
    public void copyProperties(MRArrow other) {
        // Copies from this arrow into the argument, not the other way round.
        super.copyProperties(other);
        other.arrow_type = arrow_type;
    }

    /**
     * <p>Sets the arrow type and the arrow head and tail sizes belonging to it:</p>
     * <ul><li>0: head width = 0.3, length = 0.5, no tail</li>
     * <li>1: head and tail width = 0.3, length = 0.5</li>
     * <li>2: head and tail width = 0.2, length = 0.14</li>
     * <li>3: head and tail width = 0.2, length = 0.15</li></ul>
     * <p>For types 1, 2 and 3 the back arrow flag is set on the tail.</p>
     */
    public void setType(int type) {
        // Types 1 to 3 set the tail's back-arrow flag, but no branch clears it again for type 0.
        if (type == 1 || type == 3 || type == 2) {
            setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
        }

        if (type == 3) {
            setArrowWidth(MPolyline.HEAD, 0.2);
            setArrowLength(MPolyline.HEAD, 0.15);
            setArrowWidth(MPolyline.TAIL, 0.2);
            setArrowLength(MPolyline.TAIL, 0.15);
        } else if (type == 2) {
            setArrowWidth(MPolyline.HEAD, 0.2);
            setArrowLength(MPolyline.HEAD, 0.14);
            setArrowWidth(MPolyline.TAIL, 0.2);
            setArrowLength(MPolyline.TAIL, 0.14);
        } else if (type == 1) {
            setArrowWidth(MPolyline.HEAD, 0.3);
            setArrowLength(MPolyline.HEAD, 0.5);
            setArrowWidth(MPolyline.TAIL, 0.3);
            setArrowLength(MPolyline.TAIL, 0.5);
        } else if (type == 0) {
            setArrowWidth(MPolyline.HEAD, 0.3);
            setArrowLength(MPolyline.HEAD, 0.5);
            setArrowWidth(MPolyline.TAIL, 0);
            setArrowLength(MPolyline.TAIL, 0);
        }
        // Unknown types are stored without changing any of the arrow sizes.
        arrow_type = type;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeByte(0); // version
        s.writeInt(arrow_type);
    }

    private void readObject(ObjectInputStream s)
    throws ClassNotFoundException, IOException {
        // version
        byte ver = s.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize MRArrow object with "
                    + "future version (" + ver + ")");
        }

        arrow_type = s.readInt();
    }
}
