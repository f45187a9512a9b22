package beldetia.marvin.sketch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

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
        layOnPointed(e);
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
        layOnPointed(getEditor());
        return true;
    }

    /**
     *  Lays the piece in hand onto the pointed bond or atom, so that the join
     *  fuses it there. On a bond, the piece bond nearest to it (one between
     *  two-bonded atoms if there is such) is laid on the bond, the piece on the
     *  side of the pointer; on an atom, the nearest piece atom is laid on the
     *  atom, the piece turned away from the atom's neighbours (spiro).
     */
    private static void layOnPointed(MolEditor e) {
        Molecule p = e.getPiece();
        PointedObject po = e.getPointedObject();
        if (p == null || p.getBondCount() < 2 || !(po instanceof BondPO || po instanceof AtomPO)) {
            return;
        }
        DPoint3 c = p.calcCenter();
        DPoint3 ta, tb, pa, pb;
        if (po instanceof BondPO) {
            MolBond tbond = ((BondPO) po).getBond();
            ta = tbond.getAtom1().getLocation();
            tb = tbond.getAtom2().getLocation();
            DPoint3 m = new DPoint3((ta.x + tb.x) / 2, (ta.y + tb.y) / 2, (ta.z + tb.z) / 2);
            MolBond best = null;
            double bestd = Double.MAX_VALUE;
            for (int pass = 0; pass < 2 && best == null; pass++) {
                for (int i = 0; i < p.getBondCount(); i++) {
                    MolBond b = p.getBond(i);
                    if (pass == 0 && (b.getAtom1().getBondCount() != 2 || b.getAtom2().getBondCount() != 2)) {
                        continue;
                    }
                    DPoint3 b1 = b.getAtom1().getLocation(), b2 = b.getAtom2().getLocation();
                    double d = m.distance(new DPoint3((b1.x + b2.x) / 2, (b1.y + b2.y) / 2, (b1.z + b2.z) / 2));
                    if (d < bestd) {
                        bestd = d;
                        best = b;
                    }
                }
            }
            pa = best.getAtom1().getLocation();
            pb = best.getAtom2().getLocation();
            // the piece goes on the side of the pointer: its centre turned there; on a ring
            // bond it goes outside, away from the centre of the rings holding the bond
            DPoint3 ptr = e.getPointerPos();
            double side = (tb.x - ta.x) * (ptr.y - ta.y) - (tb.y - ta.y) * (ptr.x - ta.x);
            MoleculeGraph g = tbond.getParent();
            DPoint3 rc = new DPoint3(0, 0, 0);
            int n = 0;
            for (int[] ring : g.getSSSR()) {
                int in = 0;
                for (int k : ring) {
                    in += g.getAtom(k) == tbond.getAtom1() || g.getAtom(k) == tbond.getAtom2() ? 1 : 0;
                }
                for (int k = 0; in == 2 && k < ring.length; k++, n++) {
                    rc.x += g.getAtom(ring[k]).getX();
                    rc.y += g.getAtom(ring[k]).getY();
                }
            }
            if (n > 0) {
                side = (tb.y - ta.y) * (rc.x / n - ta.x) - (tb.x - ta.x) * (rc.y / n - ta.y);
            }
            double cside = (pb.x - pa.x) * (c.y - pa.y) - (pb.y - pa.y) * (c.x - pa.x);
            if ((side < 0) != (cside < 0)) {
                DPoint3 t = ta;
                ta = tb;
                tb = t;
            }
        } else {
            MolAtom ta0 = ((AtomPO) po).getAtom();
            ta = ta0.getLocation();
            MolAtom near = p.getAtom(0);
            for (int i = 1; i < p.getAtomCount(); i++) {
                if (p.getAtom(i).getLocation().distance(ta) < near.getLocation().distance(ta)) {
                    near = p.getAtom(i);
                }
            }
            pa = near.getLocation();
            pb = c;
            // the centre of the piece goes opposite to the neighbours of the atom, if it has any
            tb = new DPoint3(ta.x + c.x - pa.x, ta.y + c.y - pa.y, ta.z);
            if (ta0.getBondCount() > 0) {
                tb = new DPoint3(ta);
                for (int i = 0; i < ta0.getBondCount(); i++) {
                    tb.x -= ta0.getLigand(i).getX() - ta.x;
                    tb.y -= ta0.getLigand(i).getY() - ta.y;
                }
            }
        }
        double phi = Math.atan2(tb.y - ta.y, tb.x - ta.x) - Math.atan2(pb.y - pa.y, pb.x - pa.x);
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, phi);
        rot.setRotationCenter(pa);
        CTransform3D t = new CTransform3D();
        t.setTranslation(ta.x - pa.x, ta.y - pa.y, ta.z - pa.z);
        t.mul(rot);
        MDocument doc = p.getDocument();
        if (doc != null && doc.getMainMoleculeGraph() == p) {
            doc.transform(t);
        } else {
            p.transform(t);
        }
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
