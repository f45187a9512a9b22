package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 *  Describes a{@link beldetia.marvin.sketch.PointedObject} which contains
 *  an{@link beldetia.struc.MolAtom}.
 *
 */
public class AtomPO implements PointedObject {
    private transient MolAtom atom;

    /**
     *  Constructs an object containing an{@link beldetia.struc.MolAtom}.
     *
     *@param  atm  The MolAtom which will be contained.
     */
    public AtomPO(MolAtom atm) {
        atom = atm;
    }

    /**
     *  It is called from{@link
     *  beldetia.marvin.sketch.MolEditor#paintFloatingObjects} entitled to
     *  repaint the containedat{@link beldetia.struc.MolAtom} (which is highlighted)
     *  and its related objects.
     *
     *@param  g             The Graphics2D object which is entitled to paint the
     *      atom.
     *@param  curMode       The currently active sketch mode
     *@param  jo            The MolJoin structure which describes the
     *      connectablecomponents of the atom.
     *@param  pmg           The MoleculeGraph which contains the currently pointed
     *      atom.
     *@param  ed            The MolEditor displaying the atom.
     *@return               The MolJoin structure which should be painted - the
     *      usual(returned) value is the same as the received one, but in some cases
     *      it is changed.
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode curMode, MolJoin jo, MoleculeGraph pmg, MolEditor ed) {
        // Only skips highlighting when an atom is pointed in a mode that paints floating objects;
        // bonds and other graphs fall through to the normal highlight below.
        if (pmg != null && !pmg.isBond() && curMode.isFloatingObjectPainted()) {
            if (jo == null || !pmg.isAtom()) {
                return jo;
            }
            // When the mode will branch at button press, corrupt bonds in the join do not block
            // highlighting the atom.
            if (!curMode.willBranchAtButtonPress()) {
                MolBond[] corrupt = jo.getCorrupt();
                if (corrupt != null && corrupt.length != 0) {
                    return jo;
                }
            }
        }
        // The extra Sgroup is highlighted before the atom, so the atom highlight is painted over
        // it.
        Sgroup extra = ed.getExtraSgroup(atom);
        if (extra != null) {
            ed.getPainter().hilitSgroup(ed.getMol(), extra, g);
        }
        // The highlight radius scales with the editor stick distance; with a stick distance of 10
        // the radius is 15.4.
        double rad = 1.54 * ed.getStickdst();
        ed.getPainter().hilitAtom(atom, rad, g);
        // Returning null tells the caller that no join should be painted once the atom itself is
        // highlighted.
        return null;
    }


    /**
     *  Gets the contained atom.
     *
     *@return    The contained atom.
     */
    public MolAtom getAtom() {
        return atom;
    }


    /**
     *  Gets the contained object, which is the{@link beldetia.struc.MolAtom}.
     *
     *@return    The contained object.
     */
    public Object getContainedObject() {
        return atom;
    }


    /**
     *  Gets the MPoint that points to the position of the contained atom.
     *
     *@return    the MPoint describing the position of the contained atom.
     *@see       beldetia.marvin.sketch.PointedObject#getContainedObjectMPointerPos()
     */
    public MPoint getContainedObjectMPointerPos() {
        // A one-element atom set, so the pointer position is the location of this single atom.
        MolAtom[] atoms = new MolAtom[1];
        atoms[0] = atom;
        return new MAtomSetPoint(atoms);
    }


}
