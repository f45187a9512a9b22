package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Graphical object that represents a bracket pair (or a single bracket) of an S-group,
 * given by its bounding rectangle.
 */
public class MBracket extends MRectangle {
    private static final long serialVersionUID = -2680417452946215394L;

    /** Round brackets. */
    public static final int T_ROUND = 0;
    /** Square brackets. */
    public static final int T_SQUARE = 1;
    /** Curly brackets. */
    public static final int T_CURLY = 2;
    /** Chevrons. */
    public static final int T_CHEVRON = 3;

    /** One bracket drawn from the four corners. */
    public static final int SINGLE = 4;
    /** Two brackets on opposite sides of the rectangle. */
    public static final int DOUBLE = 5;

    private static final String[] TYPE_NAMES = {"ROUND", "SQUARE", "CURLY", "CHEVRON"};

    private transient int type = T_ROUND;
    private transient int bracketOrientation = DOUBLE;

    /** Creates an empty bracket pair. */
    public MBracket() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0));
    }

    /**
     * Creates a bracket pair in the rectangle given by two corners.
     */
    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    protected MBracket(MBracket source) {
        super(source);
        type = source.type;
        bracketOrientation = source.bracketOrientation;
    }

    public Object clone() {
        return new MBracket(this);
    }

    /**
     * Returns the bracket type: {@link #T_ROUND}, {@link #T_SQUARE}, {@link #T_CURLY} or
     * {@link #T_CHEVRON}.
     */
    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    /**
     * Returns {@link #SINGLE} or {@link #DOUBLE}.
     */
    public int getBracketOrientation() {
        return bracketOrientation;
    }

    public void setBracketOrientation(int o) {
        bracketOrientation = o;
    }

    /**
     * The visible points are the four corners.
     */
    public int getVisiblePointRefCount() {
        return 4;
    }

    public MPoint getVisiblePointRef(int i, CTransform3D t) {
        return getPointRef(i, t);
    }

    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("type");
        keys.add("orientation");
    }

    public String getAttribute(String key) {
        if (key.equalsIgnoreCase("type")) {
            return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : null;
        } else if (key.equalsIgnoreCase("orientation")) {
            return bracketOrientation == SINGLE ? "SINGLE" : "DOUBLE";
        }
        return super.getAttribute(key);
    }

    public void setAttribute(String key, String value) {
        if (key.equalsIgnoreCase("type")) {
            for (int i = 0; i < TYPE_NAMES.length; ++i) {
                if (TYPE_NAMES[i].equalsIgnoreCase(value)) {
                    type = i;
                    return;
                }
            }
            throw new IllegalArgumentException("Illegal bracket type: " + value);
        } else if (key.equalsIgnoreCase("orientation")) {
            if ("SINGLE".equalsIgnoreCase(value)) {
                bracketOrientation = SINGLE;
            } else if ("DOUBLE".equalsIgnoreCase(value)) {
                bracketOrientation = DOUBLE;
            } else {
                throw new IllegalArgumentException("Illegal bracket orientation: " + value);
            }
        } else {
            super.setAttribute(key, value);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(1); // version number
        out.writeInt(type);
        out.writeInt(bracketOrientation);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize bracket object with future version ("
                                  + version + ")");
        }
        if (version > 0) {
            type = in.readInt();
            bracketOrientation = in.readInt();
        } else {
            type = T_ROUND;
            bracketOrientation = DOUBLE;
        }
    }
}
