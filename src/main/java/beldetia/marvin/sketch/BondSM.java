package beldetia.marvin.sketch;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

/**
 *  The sketch mode which controls the drawing of bonds: a press on empty
 *  space or on an atom starts a new bond, a press on a bond changes its type.
 *
 */
public class BondSM extends SketchMode {

    private static final long serialVersionUID = -2671043170530963345L;

    /** The bond flags (type and stereo) of the drawn bonds. */
    private int type;

    /** The template bond, kept for query bonds, null for plain ones. */
    private transient MolBond bond;

    /** The location of the bond in hand. */
    protected transient DPoint3 origin = new DPoint3();

/******************************** public interface ****************************/

    /**
     *  Creates a bond drawing mode.
     *
     *@param  e      the editor
     *@param  flags  the bond flags of the drawn bonds
     */
    public BondSM(MolEditor e, int flags) {
        super(e);
        type = flags;
    }

    /**
     *  Creates a bond drawing mode which draws copies of the given bond.
     *
     *@param  e  the editor
     *@param  b  the template bond
     */
    public BondSM(MolEditor e, MolBond b) {
        super(e);
        type = b.getFlags();
        bond = (b instanceof QueryBond) ? b : null;
    }

    /**
     *  Mostly needed for clone().
     */
    protected BondSM(BondSM sm) {
        super(sm);
        type = sm.type;
        bond = sm.bond;
        origin = new DPoint3(sm.origin);
    }

    /**
     *  Gets the bond flags of the drawn bonds.
     */
    public int getType() {
        return type;
    }

    /**
     *  Creates the bond to be drawn, moved to the origin.
     */
    public Molecule getMol() {
        MolAtom a1 = new MolAtom(0);
        MolAtom a2 = new MolAtom(0);
        a2.setXYZ(1.54, 0, 0);
        Molecule mol = (bond != null) ? createMolFromBond(bond, a1, a2) : createBondMol(type, a1, a2);
        mol.moveTo(origin);
        return mol;
    }

    public void moveTo(DPoint3 pnt) {
        origin = new DPoint3(pnt);
    }

    /**
     * Tells if the given sketch mode is preparing the same kind of temporary
     * object for primary editing as this object.
     */
    public boolean containedObjectEquals(SketchMode m) {
        if (m == null || !(m instanceof BondSM)) {
            return false;
        }
        BondSM bsm = (BondSM) m;
        if (bsm.type != type) {
            return false;
        }
        if (bond == null || bsm.bond == null) {
            return bond == bsm.bond;
        }
        return bond.getQuerystr() == null ? bsm.bond.getQuerystr() == null
                : bond.getQuerystr().equals(bsm.bond.getQuerystr());
    }

    public Object clone() {
        return new BondSM(this);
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
     *  Creates a bond between two new atoms, the second one 1.54 from the first.
     *
     *@param  flags  the bond flags
     *@return        the molecule holding the bond
     */
    public static Molecule createBondMol(int flags) {
        MolAtom a1 = new MolAtom(0);
        MolAtom a2 = new MolAtom(0);
        a2.setXYZ(1.54, 0, 0);
        return createBondMol(flags, a1, a2);
    }

    /**
     *  Creates a molecule of the two given atoms and a bond between them.
     *
     *@param  flags  the bond flags
     *@param  a1     the first atom
     *@param  a2     the second atom
     *@return        the molecule
     */
    public static Molecule createBondMol(int flags, MolAtom a1, MolAtom a2) {
        return createMolFromBond(new MolBond(a1, a2, flags), a1, a2);
    }

    /**
     *  Creates a molecule of the two given atoms and a copy of the given bond
     *  between them.
     *
     *@param  b   the bond to copy; its atoms are replaced by a1 and a2
     *@param  a1  the first atom
     *@param  a2  the second atom
     *@return     the molecule
     */
    public static Molecule createMolFromBond(MolBond b, MolAtom a1, MolAtom a2) {
        MolBond nb = (b.getAtom1() == a1 && b.getAtom2() == a2) ? b : b.cloneBond(a1, a2);
        Molecule mol = new Molecule();
        mol.add(a1);
        mol.add(a2);
        mol.add(nb);
        return mol;
    }

/******************************* standard methods *****************************/

    /**
     * Opens the URL of a pointed data label; a press on a bond changes its
     * type, otherwise starts or ends bond drawing.
     */
    public int buttonDown(boolean first_click, int mod) {
        MolEditor e = getEditor();

        if (e.isMoveModePersistent()) {
            return 0;
        }

        Molecule mol = e.getMol();
        PointedObject po = e.getPointedObject();

        if (po instanceof SgroupPO && ((SgroupPO) po).isDataLabelPointed) {
            if (mod == 18 || first_click) {
                DataSgroup sgroup = (DataSgroup) ((SgroupPO) po).getSgroup();
                if (sgroup.getFieldType() == 4) {
                    NetUtil.openURL(sgroup.getData());
                    return 1;
                }
            } else {
                return 0;
            }
        }

        e.setMoveMode(0, false);
        if (!e.getCurfrag().isEmpty()) {
            // A second press ends the drawing started by the first one.
            return e.endBondOrChainDrawing() ? 2 : 1;
        }
        synchronized (mol.getLock()) {
            e.edit(14);
            if (po instanceof BondPO) {
                return changeBond(((BondPO) po).getBond()) ? 2 : 0;
            }
            MolAtom pointedAtom = (po instanceof AtomPO) ? ((AtomPO) po).getAtom() : null;
            if (pointedAtom != null && !MolJoin.canBeBound(pointedAtom)) {
                return 0;
            }
            Molecule piece = e.getPiece();
            MolBond template = (piece != null && piece.isBond()) ? piece.getBond(0) : e.getLastBond(null, null);
            DPoint3 pos = e.getPointerPos();
            MolAtom a1 = new MolAtom(0, pos.x, pos.y, pos.z);
            MolAtom a2 = new MolAtom(0, pos.x, pos.y, pos.z);
            e.beginBondDrawing(createMolFromBond(template, a1, a2));
            return 1;
        }
    }

    /**
     *  Ends bond drawing when the pointer was released far enough from the
     *  bond start or outside any object, otherwise branches from a clicked atom.
     */
    public int buttonUp(int mod, boolean first_click) {
        MolEditor e = getEditor();
        MDocument curfrag = e.getCurfrag();
        int flag = 0;
        if (!curfrag.isEmpty()) {
            double dx;
            double dy;
            synchronized (e.getMol().getLock()) {
                DPoint3 p0 = e.getScreenFromMolPos(curfrag.getMainMoleculeGraph().getBond(0).getAtom1().getLocation());
                DPoint3 p1 = e.getScreenPointerPos();
                dx = p1.x - p0.x;
                dy = p1.y - p0.y;
            }
            double dst2 = dx * dx + dy * dy;
            double dst = e.getStickdst() * 1.54;
            if ((e.getPointedObject() == null
                    || (e.isDragged() && dst2 > dst * dst)) && e.endBondOrChainDrawing()) {
                e.dragged = false;
                return 2;
            }
            PointedObject po = e.getPointedObject();
            if (po instanceof AtomPO && !e.isDragged()) {
                flag = e.branch(((AtomPO) po).getAtom());
            }
        }
        e.dragged = false;
        return flag;
    }

    /**
     *  Points the atom or bond under the pointer.
     */
    public boolean pointerMove(int mod) {
        getEditor().pntAB(false);
        return true;
    }

    /**
     *  Moves the free end of the bond being drawn to the pointer.
     */
    public boolean pointerDrag(int mod) {
        MolEditor e = getEditor();
        if (e.getCurfrag().getMainMoleculeGraph().isBond() && e.flyingBondMol != null) {
            e.pntAB(false);
            return e.doBondDrawing(mod);
        }
        return false;
    }

    public boolean pointerCopyDrag(int mod) {
        return true;
    }

/******************************** private methods *****************************/

    /**
     *  Changes the type of a pointed bond. A plain bond of the same type gets
     *  its order increased (single, double, triple, single again).
     *
     *@return  true if the molecule changed
     */
    private boolean changeBond(MolBond b) {
        MolEditor e = getEditor();
        MolBond nb;
        if (bond != null) {
            nb = bond.cloneBond(b.getAtom1(), b.getAtom2());
            e.getMol().replaceBond(b, nb);
            e.getSelectionMolecule().replaceBond(b, nb);
        } else {
            int flags = type;
            if (!(b instanceof QueryBond) && b.getFlags() == type && type >= 1 && type <= 3) {
                flags = type % 3 + 1;
            }
            nb = e.setBondFlags(b, flags);
        }
        nb.getAtom1().valenceCheck();
        nb.getAtom2().valenceCheck();
        e.setPntbond(nb);
        e.historize();
        return true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeInt(type);
        out.writeObject(bond);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        type = in.readInt();
        bond = (MolBond) in.readObject();
        origin = new DPoint3();
    }
}
