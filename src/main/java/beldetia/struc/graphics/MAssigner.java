package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An assigner: a line drawn between two atoms that assigns them to each other (like the atom
 * pairs to join in a reaction), with its order number among the assigners of the document.
 */
public class MAssigner extends MPolyline {
    private static final long serialVersionUID = -6153388416021447271L;

    /**
     * The order number; -1 while it has none.
     */
    private transient int order = -1;

    /** Creates an empty assigner. */
    public MAssigner() {
        super();
    }

    /**
     * Creates an assigner between two points.
     */
    public MAssigner(MPoint start, MPoint end) {
        super(start, end);
    }

    protected MAssigner(MAssigner a) {
        super(a);
        order = a.order;
    }

    public Object clone() {
        return new MAssigner(this);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the two atoms at the ends of the assigner, or null if an end is not an atom.
     */
    public MolAtom[] getAssignedAtoms() {
        int n = getPointCount();
        if (n < 2) {
            return null;
        }
        MolAtom a1 = atomOf(getPointRef(0, null));
        MolAtom a2 = atomOf(getPointRef(n - 1, null));
        return a1 != null && a2 != null ? new MolAtom[] {a1, a2} : null;
    }

    private static MolAtom atomOf(MPoint p) {
        if (p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
            return atoms.length == 1 ? atoms[0] : null;
        }
        return null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version number
        out.writeInt(order);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize assigner object with future version ("
                                  + version + ")");
        }
        order = in.readInt();
    }
}
