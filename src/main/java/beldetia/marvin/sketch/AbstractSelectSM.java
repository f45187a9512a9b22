/*
 * Handles selecting in the sketcher. A press on empty space starts the subclass's selection shape,
 * and a press on an object adds it or its atoms to the selection document. A press while a
 * selection exists that can be moved or rotated starts a move instead: beginMove copies the
 * selection into the editor's current fragment, drags go to moveOrRotateCurfrag, and the release
 * joins a moved fragment and historizes it. The moving flag links buttonDown, pointerDrag and
 * buttonUp, and subclasses supply isSelecting and beginSelection, both working on selectUtil.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 *  Base of the selection modes. A press on empty space starts drawing the
 *  selection shape; a press on an object selects it; a press on the selection
 *  starts moving (or rotating) it.
 *
 */
public abstract class AbstractSelectSM extends SketchMode {

    private static final long serialVersionUID = 5734391245826306127L;

    /**
     * Transient, but writeObject writes it explicitly; initSketchMode replaces it for the new
     * editor, or sets it to null when there is none.
     */
    protected transient SelectUtil selectUtil;

    /** True while the selection is moved by the pointer. */
    private transient boolean moving = false;

    protected AbstractSelectSM(MolEditor e) {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    /**
     * Mostly needed for clone().
     */
    protected AbstractSelectSM(AbstractSelectSM m) {
        super(m);
        // The copy gets a clone of the other mode's SelectUtil, not the same instance.
        selectUtil = (SelectUtil) m.selectUtil.clone();
    }

    public void initSketchMode(MolEditor me) {
        super.initSketchMode(me);
        selectUtil = (me != null ? new SelectUtil(me) : null);
    }

    /**
     * Tells whether the selection shape is being drawn.
     */
    protected abstract boolean isSelecting();

    /**
     * Starts drawing the selection shape at the pointer.
     */
    protected abstract void beginSelection();

    /**
     * Ends drawing the selection shape.
     *
     * @return 2 if the selection changed, 0 otherwise
     */
    protected int endSelection(int mod) {
        // mod is not used here; endS's result maps true to 2 and false to 0.
        return selectUtil.endS() ? 2 : 0;
    }

    /**
     * Selects an atom in a click on it.
     *
     * @param node the atom
     * @param mol  the selection graph
     */
    public void selectNode(MolAtom node, MoleculeGraph mol) {
        MolEditor.selectAtom(node, mol);
    }

    public boolean isSelector() {
        return true;
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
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

    public boolean canPointToMObject() {
        return true;
    }

    public boolean isFloatingObjectPainted() {
        return false;
    }

    public boolean containedObjectEquals(SketchMode m) {
        return m != null && m.getClass() == getClass();
    }

    /**
     * Returns 1 when a move or selection shape starts and 2 when a pointed object was added to the
     * selection; the order of checks decides which case wins.
     */
    public int buttonDown(boolean b, int mod) {
        MolEditor me = getEditor();
        // Cleared first, so a flag left from an earlier gesture cannot make buttonUp treat this
        // press as the end of a move.
        moving = false;
        if (me.isMoveModePersistent()) {
            beginMove();
            return 1;
        }
        // Bit 1 of mod means adding, so mod 1 or 3 keeps the old selection and mod 2 does not.
        boolean add = (mod & 1) != 0;
        PointedObject po = me.getPointedObject();
        // An existing movable or rotatable selection wins over any pointed object, so the press
        // moves the selection even over an unselected atom; mode 2 rotates, 1 moves.
        if (me.hasSelection() && (me.canMovCurfrag || me.canRotCurfrag)) {
            // the mode is fixed at the press: the pointer leaves the handle while dragging
            me.setMoveMode(me.canRotCurfrag ? 2 : 1, false);
            beginMove();
            return 1;
        }
        if (po == null) {
            // Without the add bit, a press on empty space clears the selection and reports the
            // change before the shape starts.
            if (!add) {
                me.unselect();
                me.invokeSelectionChangedEvent();
            }
            beginSelection();
            return 1;
        }
        // The lock is held only while the selection is changed and is released before the
        // selection event fires.
        synchronized (me.getMol().getLock()) {
            MDocument seldoc = me.getSelectionDocument();
            MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
            // A press on an already selected object keeps the rest of the selection, so all of it
            // can be dragged.
            if (!add && !isPointedSelected(po, seldoc)) {
                me.unselect();
            }
            if (po instanceof AtomPO) {
                selectNode(((AtomPO) po).getAtom(), selmol);
            } else if (po instanceof BondPO) {
                MolBond bond = ((BondPO) po).getBond();
                selectNode(bond.getAtom1(), selmol);
                selectNode(bond.getAtom2(), selmol);
            } else if (po instanceof SgroupPO) {
                Sgroup sg = ((SgroupPO) po).getSgroup();
                MolAtom[] atoms = sg.getAtomArray();
                for (int i = 0; i < atoms.length; i++) {
                    selectNode(atoms[i], selmol);
                }
            } else if (po instanceof MObjectPO) {
                MObject o = ((MObjectPO) po).getMObject();
                // The index check keeps the same graphical object from being added twice.
                if (seldoc.indexOf(o) < 0) {
                    seldoc.addObject(o);
                }
            }
            me.select();
        }
        me.invokeSelectionChangedEvent();
        // The newly selected set is moved by the same press, with move mode 1.
        me.setMoveMode(1, false);
        beginMove();
        return 2;
    }

    public int buttonUp(int mod, boolean historize) {
        MolEditor me = getEditor();
        int r = 0;
        if (isSelecting()) {
            r = endSelection(mod);
        } else if (moving) {
            MDocument curdoc = me.getCurfrag();
            // A click without any drag, or with an empty fragment, counts as not moved, so it is
            // neither joined nor historized and returns 1.
            boolean moved = me.curfragMoved && !curdoc.isEmpty();
            synchronized (me.getMol().getLock()) {
                MolJoin jo = me.getCurfragJoin();
                if (moved && jo != null) {
                    me.join(jo, curdoc, 0);
                    me.restoreNonReactionIfPossible();
                }
                // In persistent move mode the fragment and move mode stay for the next press.
                if (!me.isMoveModePersistent()) {
                    me.clearCurfrag();
                    me.setMoveMode(0, false);
                    me.jointAtom = null;
                }
            }
            if (moved && historize) {
                me.historize();
            }
            r = moved ? 2 : 1;
        }
        // Cleared on every release, even when neither branch ran.
        moving = false;
        me.dragged = false;
        return r;
    }

    public boolean pointerMove(int mod) {
        if (isSelecting()) {
            return selectUtil.doS();
        }
        return false;
    }

    public boolean pointerDrag(int mod) {
        MolEditor me = getEditor();
        if (isSelecting()) {
            return selectUtil.doS();
        }
        if (moving) {
            return me.moveOrRotateCurfrag(true, mod);
        }
        return false;
    }

    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    public void reset() {
        selectUtil.reset();
        moving = false;
    }

    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    /**
     * Makes the selection the current fragment, which then follows the pointer.
     */
    private void beginMove() {
        MolEditor me = getEditor();
        // With no selection, moving stays false, so later drags and the release do nothing.
        if (!me.hasSelection()) {
            return;
        }
        // A fragment that is already there, as in persistent move mode, is kept rather than copied
        // again.
        if (me.getCurfrag().isEmpty()) {
            me.setCurfrag(me.getSelectionDocument().cloneDocument());
        }
        moving = true;
    }

    private static boolean isPointedSelected(PointedObject po, MDocument seldoc) {
        // Any other kind of contained object counts as not selected, so a press on it without the
        // add bit clears the selection first.
        Object o = po.getContainedObject();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        if (o instanceof MolAtom) {
            return selmol.contains((MolAtom) o);
        } else if (o instanceof MolBond) {
            return selmol.contains((MolBond) o);
        } else if (o instanceof MObject) {
            return seldoc.indexOf((MObject) o) >= 0;
        }
        return false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The leading version byte lets readObject reject streams written by a newer format.
        out.writeByte(0); // version
        out.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte ver = in.readByte();
        // Only version 0 is accepted; moving is not in the stream and reads back as false.
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
        selectUtil = (SelectUtil) in.readObject();
    }
}
