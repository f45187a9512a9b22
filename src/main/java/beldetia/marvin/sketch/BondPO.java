package beldetia.marvin.sketch;

import java.awt.Graphics2D;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

/**
 *  Describes a {@link beldetia.marvin.sketch.PointedObject} which contains
 *  a {@link beldetia.struc.MolBond}.
 *
 */
public class BondPO implements PointedObject {
    private transient MolBond bond;

    /**
     *  Constructs an object containing a bond.
     *
     *@param  b  the pointed bond
     */
    public BondPO(MolBond b) {
        bond = b;
    }

    /**
     *  Highlights the contained bond.
     *
     *@return    the join of a molecule laid on the bond (which fuses there),
     *           otherwise null: no join is painted once the bond is highlighted
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode curMode, MolJoin jo, MoleculeGraph pmg, MolEditor ed) {
        double rad = 1.54 * ed.getStickdst();
        ed.getPainter().hilitBond(ed.getDocument().getMainMoleculeGraph(), bond, rad, g);
        return (curMode instanceof MoleculeSM) ? jo : null;
    }

    /**
     *  Gets the contained bond.
     */
    public MolBond getBond() {
        return bond;
    }

    public Object getContainedObject() {
        return bond;
    }

    /**
     *  Gets the MPoint in the middle of the contained bond.
     */
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = new MolAtom[] {bond.getAtom1(), bond.getAtom2()};
        return new MAtomSetPoint(atoms);
    }
}
