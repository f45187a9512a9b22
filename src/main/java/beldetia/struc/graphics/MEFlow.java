package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Graphics object for drawing electron flows in reaction mechanisms.
 */
public class MEFlow extends MPolyline
{
	private static final long serialVersionUID = 891769518407563834L;

	/** Flow of electrons is from the atom */
	public static final int E_SOURCE = 0;
	/** Flow of electrons is to the atom */
	public static final int E_SINK = 1;


	/** Creates an empty flow. */
	public MEFlow()
	{
		// Type 2 is neither E_SOURCE nor E_SINK. Any type other than E_SINK gets arrow flags 0,
		// which is a full head.
		this(null, null, 2);
	}


	/** Creates a new flow which is initially empty.
		@param flowType arrow type (E_SOURCE or E_SINK)
	*/
    public MEFlow(int flowType)
    {
		this(null, null, flowType);
    }


	/** Creates a new flow with two points.
		@param p1 one point of flow
		@param p2 other point of flow
		@param flowType arrow type (E_SOURCE or E_SINK)
	*/
    public MEFlow(MPoint p1, MPoint p2, int flowType)
    {
		super(p1, p2, null, null);
		// A half head on E_SINK is what getNumElectrons reads as one electron; flags 0 mean two
		// electrons.
		setArrowFlags(HEAD, flowType == E_SINK ? ARROW_HALF_LEFT : 0);
		setArrowLength(HEAD, 0.6);
		setArrowWidth(HEAD, 0.5);
		setArcAngle(150);
    }


	/** Gets number of electrons involved in this flow event, single or double. */
    public int getNumElectrons()
    {
		int c = getArrowFlags(HEAD) & ARROW_HALF_MASK;
		return (c == ARROW_HALF_LEFT || c == ARROW_HALF_RIGHT) ? 1 : 2;
    }


	/** Returns a point of the flow.
		@param nr number of the point
		@return <code>MPoint</code> of the selected point
	*/
	public MPoint getPoint(int nr)
	{
		MPoint p = super.getPoint(nr);
		// This getter has a side effect. A single-atom point at index 0 is replaced in the flow
		// itself by an MEFlowBasePoint tied to point 1, so later calls return the base point.
		if ((nr == 0) && (p instanceof MAtomSetPoint)) {
			MolAtom[]	atoms	= ((MAtomSetPoint)p).getAtoms();
			if (atoms.length == 1) {
				// Replace the single atom point with a base point
				MPoint[]	points	= new MPoint[2];
				points[1] = getPointRef(1, null);
				points[0] = p = new MEFlowBasePoint(atoms[0], points[1]);
				setPoints(points);
			}
		}

		return p;
	}


	/** Creates a flow from an existing flow.
		@param source source flow
	*/
    protected MEFlow(MEFlow source)
    {
		super(source);
    }


 	/* Clones MEFlow object. */
    public Object clone()
    {
		return new MEFlow(this);
    }


	/** Gets a pointer to associated molecule object. */
	public Object getMolObject(int nr)
	{
		// Indices at or beyond getPointRefCount() give null.
		MPoint p = (nr < getPointRefCount()) ? getPointRef(nr, null) : null;
		if ((p == null) || !(p instanceof MAtomSetPoint)) {
			return ((p != null) && (p instanceof MEFlowBasePoint)) ?
				((MEFlowBasePoint)p).getAtom() : (Object)null;
		} else {
			MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
			if (atoms.length == 1) {
				return atoms[0];
			}

			// A point with two or more atoms uses only atoms[0] and atoms[1]. It yields their bond
			// if one exists, otherwise the atom array itself.
			MolBond	mb = atoms[0].getBondTo(atoms[1]);
			return (mb != null) ? (Object)mb : (Object)atoms;
		}
	}


	public int getPointRefCount()
	{
		return 2;
	}


	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// Only this class's version byte is written. The polyline state is written by MPolyline's
		// own serialization.
		out.writeByte(0);	// version number
	}


	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize EFlow object with future version (" + version + ")");
		}
	}
}
