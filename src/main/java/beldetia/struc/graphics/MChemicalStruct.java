package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Object that represents one or more chemical molecules by a single
 * {@link MolAtom} and {@link MolBond} set.
 */
public class MChemicalStruct extends MObject
{
	private static final long serialVersionUID = 7098670860634457343L;

	/** Molecule */
	private transient MoleculeGraph moleculeGraph;


    /** Creates a chemical struct for a molecule graph.
		@param moleculeGraph molecule graph to set
    */
    public MChemicalStruct(MoleculeGraph moleculeGraph)
    {
		// The base object is built with nulls because the points of this object come from the
		// molecule graph: getPointCount and getPoint read its atoms.
		super(null, null, null);
		this.moleculeGraph = moleculeGraph;
    }


    /** Creates a chemical structure from an existing chemical structure.
        @param source chemical structure to copy
    */
    protected MChemicalStruct(MChemicalStruct source)
    {
    	super(source);
    	// The copy gets its own graph from clone() instead of sharing the reference, so that
    	// editing one structure leaves the other alone. Throws NullPointerException if the source
    	// has no graph.
    	moleculeGraph = (MoleculeGraph)source.getMoleculeGraph().clone();
    }


    /** Returns the molecule graph object.
    */
    public MoleculeGraph getMoleculeGraph()
    {
		return moleculeGraph;
    }


    /** Creates a new graphical object from this one.
		This creates both a cloned molecule which is completely independent
		of the original and copies the graphical properties.
    */
    public Object clone()
    {
		return new MChemicalStruct(this);
	}


	/** Checks if molecule is empty. */
	public boolean isEmpty()
	{
		return moleculeGraph.isEmpty();
	}


	/** Returns the number of points in the graphical object.  */
	public int getPointCount()
	{
		return moleculeGraph.getAtomCount();
	}


	/** Returns the selected point.
		@param nr selected point
		@return the coordinates of the point
	*/
	public MPoint getPoint(int nr)
	{
		return new MPoint(moleculeGraph.getAtom(nr).getLocation());
	}


	/** Checks if atom is part of object.
		@param atom atom to check
	*/
	public boolean containsAtom(MolAtom atom)
	{
		return moleculeGraph.contains(atom);
	}


	/** Applies the transformation to the molecule graph.
	*/
	public void transform(CTransform3D T, int nrAngles, CTransform3D R)
	{
		// Only T is used; nrAngles and R are ignored.
		moleculeGraph.transform(T);
	}


	/** Recalculate the center of the atoms. If the transformation of the
		document T is not null, the location is transformed into this coordinate
		system and the transformed coordinate vector is returned.
		@param pt returned center point
		@param T transformation, or null
	*/
	public void calcCenter(DPoint3 pt, CTransform3D T)
	{
		// The center is computed in molecule coordinates and only then mapped through T.
		moleculeGraph.calcCenter(pt);

		// Transform if a non-null T was given
		if (T != null) {
			T.transform(pt);
		}
	}


	/** Calculates the distance from a point.
		If an the transformation of the document
		is not null, the given point and the object is transformed using it.
		@param x X coordinate of the point
		@param y Y coordinate of the point
		@param t 2D transformation
		@return distance from the point
	*/
	public double distanceFrom(double x, double y, CTransform3D t)
	{
		return distanceFrom(moleculeGraph, x, y, t);
	}


	/** Calculates the distance from a point for a molecule graph. If an the
	*	transformation of the document is not null, the given point and the
	*	object is transformed using it.
	*	@param mg molecule graph
	*	@param x X coordinate of the point
	*	@param y Y coordinate of the point
	*	@param t 2D transformation
	*	@return distance from the point
	*/
	public static double distanceFrom(MoleculeGraph mg, double x, double y, CTransform3D t)
	{
		// min starts at Double.MAX_VALUE, so an empty graph returns Double.MAX_VALUE.
		double	d, min = Double.MAX_VALUE;
		double	x2, y2;
		double	l, lx, ly, dx, dy;

		// Check all atoms and bonds
		mg = mg.getGraphUnion();
		DPoint3 pt1 = new DPoint3();
		for (int ii = 0; ii < mg.getAtomCount(); ii++) {
			mg.getAtom(ii).getLocation(pt1);

			// Transform if a non-null T was given
			if (t != null) {
				t.transform(pt1);
			}

			// Get shortest distance
			lx = pt1.x - x;
			ly = pt1.y - y;
			// Only x and y are compared; z is ignored, so this is a distance in the drawing plane.
			d = Math.sqrt(lx * lx + ly * ly);
			if (d < min) {
				min = d;
			}
		}
		// Check all bonds
		DPoint3 pt2 = new DPoint3();
		for (int ii = 0; ii < mg.getBondCount(); ii++) {
			MolBond bond = mg.getBond(ii);

			bond.getAtom1().getLocation(pt1);
			bond.getAtom2().getLocation(pt2);

			// Transform if a non-null T was given
			if (t != null) {
				t.transform(pt1);
				t.transform(pt2);
			}

			// Get distance from line segment
			lx  = x  - pt1.x;
			ly  = y  - pt1.y;
			x2  = x  - pt2.x;
			y2  = y  - pt2.y;
			dx  = pt2.x - pt1.x;
			dy  = pt2.y - pt1.y;
			// A bond whose two atoms coincide gives l = 0, so dx and dy become NaN. The test below
			// is then false and the bond is skipped; its atoms were already counted in the atom
			// loop.
			l = Math.sqrt(dx * dx + dy * dy);
			dx /= l;
			dy /= l;
			// This is true only when the point projects strictly between the two bond ends.
			// Otherwise the nearest point is an end, which the atom loop already measured.
			if ((lx * dx + ly * dy > 0) && (x2 * dx + y2 * dy < 0)) {
				// If the closest point in on the line segment,
				// use that distance
				d = Math.abs(ly * dx - lx * dy);
				if (d < min) {
					min = d;
				}
			}
		}

		return min;
	}


	/** Sets the selected flag of the graphical object and of its atoms.
	*/
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		setSelected(moleculeGraph, selected);
	}


	/** Set selected flag for atoms of molecule graph object.
	*/
	public static void setSelected(MoleculeGraph mg, boolean selected)
	{
		mg = mg.getGraphUnion();
		for (int ii = 0; ii < mg.getAtomCount(); ii++) {
			mg.getAtom(ii).setSelected(selected);
		}
	}


	/** Checks if any atoms of graphical object is selected.
	*/
	public boolean hasSelection()
	{
		return hasSelection(moleculeGraph);
	}


	/** Checks if any atoms of graphical object is selected.
	*/
	public static boolean hasSelection(MoleculeGraph mg)
	{
		mg = mg.getGraphUnion();
		for (int ii = 0; ii < mg.getAtomCount(); ii++) {
			if (mg.getAtom(ii).isSelected()) {
				return true;
			}
		}

		return false;
	}


	/** Unselect all atoms of graphical object.
	*/
	public void unselectContents()
	{
		// Unlike setSelected(false), this leaves the selected flag of the object itself unchanged.
		MoleculeGraph mg = moleculeGraph.getGraphUnion();
		for (int ii = 0; ii < mg.getAtomCount(); ii++) {
			mg.getAtom(ii).setSelected(false);
		}
	}


	//------------------------
	// Serialization methods
	//------------------------

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// readObject rejects any version greater than the one written here, so raise both together
		// when the format changes.
		out.writeByte(0);	// version number
		out.writeObject(moleculeGraph);
	}


	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		int version = in.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize molecule graph object with future version (" + version + ")");
		}

		moleculeGraph	= (MoleculeGraph)in.readObject();
	}
}
