package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class AtomPairPO implements PointedObject {
    /**
     * Always holds exactly two atoms; the constructor copies only the first two entries of the
     * given array.
     */
    private transient MolAtom[] atoms = new MolAtom[2];
    /**
     * The weights array is kept by reference and passed to the pointer position unchanged, so it
     * is expected to match the two atoms.
     */
    private double[] weights;


    public AtomPairPO(MolAtom[] atoms, double[] weights) {
        this.atoms[0] = atoms[0];
        this.atoms[1] = atoms[1];
        this.weights = weights;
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
        MolPainter mp = ed.getPainter();
        // Called on curMode before the null check below, so a null mode throws here rather than
        // being skipped.
        if (curMode.canPointToAtomPair()) {
            double rad = 1.54 * ed.getStickdst();
            mp.hilitAtomPair(atoms[0], atoms[1], rad, g);
        }
        if (curMode != null) {
            String cn = curMode.getClass().getName();
            // Only the electron flow modes, matched by class name, preview an incipient bond
            // between the two atoms.
            if (cn.equals("beldetia.marvin.sketch.modules.EFlowSM") || cn.equals("beldetia.marvin.sketch.modules.EFlow1SM")) {
                mp.paintIncipientBond(g, atoms, ed.getDocument());
            }
        }
        // The join is returned unchanged, unlike the single atom case.
        return jo;
    }

    /**
     *  Gets the contained object, which is the{@link beldetia.struc.MolAtom}.
     *
     *@return    The contained object.
     */
    public Object getContainedObject() {
        // Returns the internal two-element array itself, so changes by the caller reach this
        // object.
        return atoms;
    }

    /**
     *  Gets the MPoint that points to the position of the contained atom.
     *
     *@return    the MPoint describing the position of the contained atom.
     *@see       beldetia.marvin.sketch.PointedObject#getContainedObjectMPointerPos()
     */
    public MPoint getContainedObjectMPointerPos() {
        // The weights decide where between the two atoms the pointer position lies.
        MAtomSetPoint a = new MAtomSetPoint(atoms);
        a.setWeights(weights);
        return a;
    }
}
