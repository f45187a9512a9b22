package beldetia.marvin.sketch;

import java.awt.Graphics2D;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

/**
 *  Describes a {@link beldetia.marvin.sketch.PointedObject} which contains
 *  an {@link beldetia.struc.Sgroup}.
 *
 */
public class SgroupPO implements PointedObject {
    private transient Sgroup sgroup;

    /**
     *  True if the label of a data Sgroup is pointed.
     */
    public boolean isDataLabelPointed = false;

    /**
     *  Constructs an object containing an Sgroup.
     *
     *@param  sg  the pointed Sgroup
     */
    public SgroupPO(Sgroup sg) {
        sgroup = sg;
    }

    /**
     *  Highlights the contained Sgroup; the join is returned unchanged.
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode curMode, MolJoin jo, MoleculeGraph pmg, MolEditor ed) {
        if (curMode == null || curMode.canPointToSgroup()) {
            ed.getPainter().hilitSgroup(ed.getMol(), sgroup, g);
        }
        return jo;
    }

    /**
     *  Gets the contained Sgroup.
     */
    public Sgroup getSgroup() {
        return sgroup;
    }

    public Object getContainedObject() {
        return sgroup;
    }

    /**
     *  Gets the MPoint in the centre of the atoms of the Sgroup, or null for
     *  an Sgroup without atoms.
     */
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = sgroup.getAtomArray();
        return (atoms != null && atoms.length > 0) ? new MAtomSetPoint(atoms) : null;
    }
}
