package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * Represents a non-movable point, where the place calculated from an atoms
 * lone pair location and other end x, y coordinates.
 */
public class MEFlowBasePoint extends MPoint
{
	private static final long serialVersionUID = 1053944912020926984L;

	/** Lone pair carrier atom */
	private transient MolAtom	atom;
	/** Other end of the flow arrow */
	private transient MPoint	otherEnd;


	/** Creates a point with zero x,y,z as it has no reference to the
	*   document
	*/
    public MEFlowBasePoint()
    {
		// While atom is null, getLocation reports the origin.
		super(0, 0, 0);
    	atom		= null;
    	otherEnd	= null;
	}


	/** Creates a point for a lone pair carrier atom and the other end
	*   of the flow arrow.
	*/
    public MEFlowBasePoint(MolAtom atom, MPoint otherEnd)
    {
		super(0, 0, 0);
		setStartEnd(atom, otherEnd);
	}


	/** Creates a point.	 */
    public MEFlowBasePoint(MEFlowBasePoint p)
    {
    	super(p);
    	atom		= p.atom;
    	// The atom reference is shared, but the other end is cloned. Throws NullPointerException
    	// if p has no other end, as after the no-argument constructor.
    	otherEnd	= (MPoint)p.otherEnd.clone();
	}


	/** Checks if this point equals to another one. */
    public boolean equals(MEFlowBasePoint mp)
    {
    	// Atoms are compared by identity and the other ends by equals.
    	return (atom == mp.atom) && otherEnd.equals(mp.otherEnd);
    }


	/** Checks if this point equals to another one. */
	public boolean equals(MPoint mp)
	{
		return (mp instanceof MEFlowBasePoint) && equals((MEFlowBasePoint)mp);
	}


	/** Checks if object is a point and equals to the current one. */
	public boolean equals(Object obj)
	{
		return (obj instanceof MEFlowBasePoint) && equals((MEFlowBasePoint)obj);
	}


	/** Creates a copy of the current point. */
	public Object clone()
	{
		return new MEFlowBasePoint(this);
	}


    /** Sets the lone pair carrier atom and the other end point. */
    public void setStartEnd(MolAtom atom, MPoint otherEnd)
    {
		this.atom		= atom;
		this.otherEnd	= otherEnd;
	}


	/** Returns the reference to the target atom */
	public MolAtom getAtom()
	{
		return atom;
	}


	/** Returns the other end point. */
	public MPoint getOtherEnd()
	{
		return otherEnd;
	}


	/** Checks if the referenced atom is contained by the current point.
	*   @param atom atom to check
	*/
	public boolean containsAtom(MolAtom atom)
	{
		return	(this.atom == atom) ||
				otherEnd.containsAtom(atom);
	}


	/** Replaces old atom to new atom if contained.
	*   @param oldAtom atom to replace. It must be in the molecule(s)
	*   		represented by the object
	*   @param newAtom atom to replace with
	*/
	public void replaceAtom(MolAtom oldAtom, MolAtom newAtom)
	{
		if (atom == oldAtom) {
			atom = newAtom;
		}
		otherEnd.replaceAtom(oldAtom, newAtom);
	}


	/** Gets the location of the point.
	*	@param location location object to be calculated
	*   @param T transformation to apply to atom location
	*/
	public void getLocation(DPoint3 location, CTransform3D T)
	{
		if (atom == null) {
			location.x = 0;
			location.y = 0;
			location.z = 0;
		} else {
			location.x = atom.getX();
			location.y = atom.getY();
			location.z = atom.getZ();
			DPoint3[]	points	= null;
			// The lone pair coordinates are read only for atoms that have lone pairs. They are
			// expected as a DPoint3[] stored under "lonePairCoords"; any other type fails the
			// cast.
			if (atom.getLonePairCount() != 0) {
				points = (DPoint3[])atom.getTemporaryObject("lonePairCoords");
			}

			if (points != null) {
				// The lone pair chosen is the one nearest the other end. Squared distances keep
				// the same order as true distances, so no sqrt is needed. The choice is made in
				// untransformed coordinates.
				DPoint3 aim = otherEnd.getLocation(null);
				double	bestDist = Double.MAX_VALUE;
				int		closest = 0;

				for (int ii = 0; ii < points.length; ii++) {
					if (points[ii] == null) {
						continue;
					}

					double	dx = aim.x - points[ii].x;
					double	dy = aim.y - points[ii].y;
					double	dz = aim.z - points[ii].z;
					double	d = dx * dx + dy * dy + dz * dz;
					if (d < bestDist) {
						bestDist = d;
						closest = ii;
					}
				}

				// If every entry is null, closest stays 0 and the atom position is kept.
				if (points[closest] != null) {
					location.x = points[closest].x;
					location.y = points[closest].y;
					location.z = points[closest].z;
				}
			}
		}

		// Transform if non-null transformation was given
		if (T != null) {
			T.transform(location);
		}
	}


	/** Sets the location of the point.
	*	@param location new location
	*   @param T transformation to apply to atom location
	*/
	public void setLocation(DPoint3 location, CTransform3D T)
	{
		if (atom == null) {
			super.setLocation(location, T);
		} else {
			// Get current location
			DPoint3	cur = getLocation(null);

			// Transform required location
			if (T != null) {
				// New objects are built from T and location, so the caller's transform and point
				// are not changed by the inversion.
				T = new CTransform3D(T);
				T.invert();
				location = new DPoint3(location);
				T.transform(location);
			}

			// Adjust atom position
			double	dx = location.x - cur.x;
			double	dy = location.y - cur.y;
			double	dz = location.z - cur.z;
			// The point has no coordinates of its own, so moving it moves the atom by the same
			// offset. For example, cur (1,0,0) and a requested (1.5,0,0) shift the atom x by +0.5.
			atom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
		}
	}


	/** Gets an MPoint object from the object.
		@param nr point index (0).
		@return MPoint at the selected point
	*/
	public MPoint getPoint(int nr)
	{
		// nr is ignored; every index returns a copy of this point.
		return new MEFlowBasePoint(this);
	}


	/** Does not apply transformation */
	public void transform(CTransform3D T, int nof, CTransform3D R)
	{
		// Intentionally empty: the position follows the atom, so transforming the atom moves this
		// point.
		;
	}


	/** Points of this type are not transformable */
	public boolean isTransformable()
	{
		return false;
	}


	/** Checks the validity of the point with respect to MDocument.
	*   Checks if this point or any descendants are contained by the document.
	*   @param m MDocument to validate on
	*   @param atoms collects atoms not contained by the document
	*   	and does not collect duplicates
	*   @return true if it is valid
	*/
	public boolean checkValidity(MDocument m, Collection<MolAtom> atoms)
	{
		if (atom != null) {
			boolean valid = false;
			int i;
			// Only MChemicalStruct objects are searched, and the loop stops at the first one that
			// contains the atom.
			for (i = 0; !valid && i < m.getObjectCount(); i++) {
				MObject o = m.getObject(i);
				if (o instanceof MChemicalStruct) {
					valid = o.containsAtom(atom);
				}
			}

			if (valid) {
				// The other end is checked only when the atom is valid; a null other end counts as
				// valid.
				valid = otherEnd != null ? otherEnd.checkValidity(m, atoms) :
					valid;
			} else {
				// A missing atom is added once. When the atom is missing, the atoms missing from
				// the other end are not collected.
				if (atoms != null) {
					if (!atoms.contains(atom)) {
						atoms.add(atom);
					}
				}
			}

			return valid;
		} else {
			// A point without an atom is never valid.
			return false;
		}
	}


	public void finishCloning(MDocument source, MDocument target)
	{
		int i;
		for (i = 0; i < source.getObjectCount(); i++) {
			MObject o = source.getObject(i);
			if (o instanceof MChemicalStruct) {
				MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
				// The atom is mapped by its index in the source union to the same index in the
				// target object at the same position. This assumes the target has the same object
				// and atom order. If the atom is not found, it keeps referring to the source atom.
				int index = m.getGraphUnion().indexOf(atom);
				if (index >= 0) {
					MChemicalStruct	cs = (MChemicalStruct)target.getObject(i);
					atom = cs.getMoleculeGraph().getGraphUnion().getAtom(index);
					break;
				}
			}
		}

		otherEnd.finishCloning(source, target);
	}


	//------------------------
	// Serialization methods
	//------------------------

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// The write order (version, atom, otherEnd) must match readObject.
		out.writeByte(0);	// version number
		out.writeObject(atom);
		out.writeObject(otherEnd);
	}


	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize point object with future version (" + version + ")");
		}

		atom		= (MolAtom)in.readObject();
		otherEnd	= (MPoint)in.readObject();
	}
}
