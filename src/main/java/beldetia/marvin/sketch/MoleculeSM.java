package beldetia.marvin.sketch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 *  The sketch mode which places a molecule (a template, a group or a copy of
 *  a structure) at the pointer. After the press, dragging rotates the placed
 *  molecule about its join.
 *
 */
public class MoleculeSM extends SketchMode {

    private static final long serialVersionUID = 4470237311604218421L;

    private transient Molecule molecule;

    /**
     *  Creates a mode placing the given molecule.
     *
     *@param  e    the editor
     *@param  mol  the molecule to place
     */
    public MoleculeSM(MolEditor e, Molecule mol) {
        super(e);
        molecule = mol;
    }

    /**
     *  Creates a mode placing the given molecule in the editor of another mode.
     *
     *@param  sm   the mode whose editor is used
     *@param  mol  the molecule to place
     */
    public MoleculeSM(SketchMode sm, Molecule mol) {
        super(sm);
        molecule = mol;
    }

    /**
     *  Mostly needed for clone().
     */
    protected MoleculeSM(MoleculeSM sm) {
        super(sm);
        molecule = (sm.molecule != null) ? cloneMol(sm.molecule) : null;
    }

    /**
     *  Returns the molecule to place.
     */
    public Molecule getMol() {
        return molecule;
    }

    public void moveTo(DPoint3 pnt) {
        if (molecule != null) {
            moveTo(pnt, molecule);
        }
    }

    public boolean containedObjectEquals(SketchMode sm) {
        return sm != null && sm instanceof MoleculeSM && ((MoleculeSM) sm).molecule == molecule;
    }

    public Object clone() {
        return new MoleculeSM(this);
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    /**
     *  Clones the molecule together with its document (the graphical objects
     *  of the template).
     *
     *@param  mol  the molecule
     *@return      the copy, or null for null
     */
    public static Molecule cloneMol(Molecule mol) {
        if (mol == null) {
            return null;
        }
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() == mol) {
            MDocument dc = doc.cloneDocument();
            return (Molecule) dc.getMainMoleculeGraph();
        }
        return mol.cloneMolecule();
    }

    /**
     *  Moves the molecule and the objects of its document so that the location
     *  of the molecule gets to the given point.
     *
     *@param  p    the new location
     *@param  mol  the molecule
     */
    public static void moveTo(DPoint3 p, Molecule mol) {
        MDocument doc = mol.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() == mol) {
            DPoint3 loc = mol.getLocation();
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            t.setTranslation(p.x - loc.x, p.y - loc.y, p.z - loc.z);
            doc.transform(t);
            mol.setLocation(new DPoint3(p));
        } else {
            mol.moveTo(p);
        }
    }

    /**
     *  Places the molecule in hand.
     */
    public int buttonDown(boolean first_click, int mod) {
        MolEditor e = getEditor();
        if (e.isMoveModePersistent()) {
            return 0;
        }
        e.edit(14);
        e.pntAB(false);
        e.putPiece();
        return 1;
    }

    /**
     *  Finishes placing: a rotated molecule is joined again at its new place.
     */
    public int buttonUp(int mod, boolean historize) {
        MolEditor e = getEditor();
        if (e.isMoveModePersistent()) {
            return 0;
        }
        MDocument curdoc = e.getCurfrag();
        boolean nocmd = curdoc.isEmpty();
        synchronized (e.getMol().getLock()) {
            MolJoin jo = e.getCurfragJoin();
            if (e.isDragged() && !nocmd && jo != null) {
                e.join(jo, curdoc, 0);
                e.restoreNonReactionIfPossible();
            }
            curdoc.clear();
            e.flyingBondMol = null;
            e.setMoveMode(0, false);
            e.jointAtom = null;
        }
        if (historize && !nocmd) {
            e.historize();
        }
        e.dragged = false;
        return nocmd ? 0 : 2;
    }

    public boolean pointerMove(int mod) {
        getEditor().pntAB(false);
        return true;
    }

    /**
     *  Rotates (or moves) the placed molecule.
     */
    public boolean pointerDrag(int mod) {
        return getEditor().moveOrRotateCurfrag(true, mod);
    }

    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(molecule);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        molecule = (Molecule) in.readObject();
    }
}
