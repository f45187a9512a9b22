package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  The sketch mode which controls the drawing of atoms.
 *
 *
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = -5009627643303957609L;

    private transient MolAtom atom;
    private transient BondSM bondSM = null;
    private transient boolean inBondMode = false;

    /**
     * Constructs the sketch mode implementing atom drawing and modification.
     * @param ed                the editor controlled by {@code atm}
     * @param atm               target of atom drawing
     */
    public AtomSM(MolEditor ed, MolAtom atm) {
        super(ed);
        atom = atm;
    }

    /**
     *  Returns true, if the contained atom equals with the one received
     *  as a parameter.
     *
     * @param sm        other {@link SketchMode} to compare the contained atom to
     * @return          {@code true} if {@code atm} equals to the contained atom
     */
    @Override
    public boolean containedObjectEquals(SketchMode sm) {
        // Compares atoms by identity, so a clone of the same atom does not count as equal.
        return (sm != null && sm instanceof AtomSM && ((AtomSM) sm).getAtom() == atom);
    }

    /**
     * Clones this sketch mode.
     */
    @Override
    public Object clone() {
        // The clone gets a cloned atom, so moving it never moves the atom of the original mode.
        return new AtomSM(getEditor(), (MolAtom) atom.clone());
    }

    /**
     * Returns the target of this sketch mode.
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     *  Returns an abstraction of the contained atom.
     */
    @Override
    public Molecule getMol() {
        // The cloned atom is placed at the origin and the molecule is then moved back, so the
        // returned molecule sits at the atom's location without changing the original atom.
        MolAtom matom = (MolAtom) atom.clone();
        DPoint3 atmloc = matom.getLocation();
        matom.setXYZ(0, 0, 0);
        Molecule m = new Molecule(null, matom);
        m.moveTo(atmloc);
        return m;
    }

    /**
     * Returns {@code true} since an AtomSM can be connected to a deferred atom,
     * i.e. can point to an atom as it had not been created yet.
     */
    @Override
    public boolean canPointToAtom() {
        return true;
    }

    /**
     * Returns {@code true} since an AtomSM can be connected to a deferred atom,
     * i.e. can point to a bond as it had not been created yet.
     */
    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean isCurrentJoinHighlighted() {
        PointedObject po = getEditor().getPointedObject();
        // A pointed bond suppresses join highlighting, because button presses over a bond go to a
        // BondSM.
        return po == null || !(po instanceof BondPO);
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    /**
     *  Moves the associated atom to the given point.
     *
     * @param pnt       the position to move {@link #atom} to.
     */
    @Override
    public void moveTo(DPoint3 pnt) {
        atom.setLocation(pnt);
    }

    /**
     * Highlights joins if this sketch mode will not connect a bond.
     */
    @Override
    public void hilitJoins(MolJoin jo, MolPainter mp, MoleculeGraph pigraph, MoleculeGraph pmgraph, double rad, Graphics2D g) {
        if (!willBranchAtButtonPress()) {
            jo.hilitJoins(mp, pigraph, pmgraph, rad, g);
        }
    }

    /**
     *  Returns{@code true} if this sketch mode will connect a bond to the
     *  target of{@link #atom} by pressing the mouse button.This certain case occurs
     *  when{@link #atom} is not deferred(i.e. there is no pended atom and bond to
     *  connect to) and{@link #atom} can be connected to the pointed{@link #atom}.
     *
     * @return  {@code true} if this sketch mode will connect a bond to the
     *          target of{@link #atom} by pressing the mouse button
     */
    @Override
    public boolean willBranchAtButtonPress() {
        MolEditor me = getEditor();
        Molecule piece = me.getPiece();
        // Only a single-atom piece can branch; any other piece returns false.
        if (piece.isAtom()) {
            MolAtom a = piece.getAtom(0);
            PointedObject po = me.getPointedObject();

            // Pointing at anything other than an atom, such as a bond or an Sgroup, never
            // branches.
            if (po != null && !(po instanceof AtomPO)) {
                return false;
            }

            MolAtom pointedAtom = po != null ? ((AtomPO) po).getAtom() : null;

            // An atom number of 0 never branches; otherwise both the pointed atom, unless it is an
            // SgroupAtom, and the piece atom must accept more bonds.
            if (a != null && a.getAtno() != 0) {
                return (pointedAtom == null || me.canHaveMoreBonds(pointedAtom) || pointedAtom instanceof SgroupAtom) && me.canHaveMoreBonds(a);
            }
        }
        return false;
    }

    /**
     *  Handles pressing the mouse button in atom drawing mode.
     *  @param  shiftPressed                the shift key is pressed or not
     *  @param  modifiersEx                 the tool modifier
     *@return  repaint info
     */
    @Override
    public int buttonDown(boolean shiftPressed, int modifiersEx) {
        MolEditor me = getEditor();
        me.edit(14);
        me.pntAB(false);
        Molecule piece = me.getPiece();
        MolAtom a = piece.isAtom() ? piece.getAtom(0) : null;

        PointedObject po = me.getPointedObject();

        // A press on a bond is delegated to a lazily created BondSM; inBondMode makes buttonUp
        // delegate to it as well.
        if (po instanceof BondPO) {
            BondSM bsm = bondSM;
            if (bsm == null) {
                bondSM = bsm = new BondSM(me, me.getLastBond(null, null));
            }
            inBondMode = true;
            return bsm.buttonDown(shiftPressed, modifiersEx);
        }

        //data field link
        else if (po instanceof SgroupPO && ((SgroupPO) po).isDataLabelPointed) {
            DataSgroup dsg = (DataSgroup) ((SgroupPO) po).getSgroup();
            // With shift or modifier 18 a data field of type 4 is opened as a URL; the press is
            // otherwise ignored only when no such modifier is given.
            if (modifiersEx == 18 || shiftPressed) {
                if (dsg.getFieldType() == 4) {
                    //jump
                    String data = dsg.getData();
                    NetUtil.openURL(data);
                    return 1;
                }
            } else {
                return 0;
            }
        }

        MolAtom pointedAtom = po != null && po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;

        // A missing atom or atom number 0 is placed directly without starting a bond.
        if (a == null || a.getAtno() == 0) {
            me.putPiece();
            return 1;
        }
        synchronized (me.getMol().getLock()) {
            // Sprouting happens when the atoms allow it, or when modifier bit 1 forces it between
            // two non-Sgroup atoms.
            if (pointedAtom != null
                    && (MolJoin.canBeSproutTo(atom, pointedAtom) || ((modifiersEx & 1) != 0 && !(atom instanceof SgroupAtom) && !(pointedAtom instanceof SgroupAtom)))) {
                if (!me.isShowMoleculeSet()) {
                    // create preceding show mol for possible atom
                    MolAtom pa = (MolAtom) pointedAtom.clone();
                    // The cloned pointed atom gets atom number 0 and only serves as the anchor of
                    // the preview bond.
                    pa.setAtno(0);

                    MolAtom ma = (MolAtom) atom.clone();
                    Molecule branchmol = BondSM.createBondMol(1, pa, ma);
                    double rad = me.getMol().getDesiredLength(me.getMol().getBond(0));
                    ma.setXYZ(pa.getX() + rad, pa.getY(), pa.getZ());
                    me.showPossibleMolecule(branchmol, false);
                } else {
                    me.setPaintOnlyShowMolecule(false);
                }
                // Clearing atomBranchPiece makes buttonUp finish the preview molecule instead of a
                // bond drawing.
                me.atomBranchPiece = null;
                return 1;
            } else if (pointedAtom != null && MolJoin.canBeSpiroTo(atom, pointedAtom)) {
                // keep the piece for the spiro connection
                me.atomBranchPiece = me.getPiece();
                me.setPaintOnlyShowMolecule(false);
            } else

            // check if deferred atom must be replaced

            if (atom instanceof SgroupAtom) {
                // An SgroupAtom replaces the pointed atom, or is placed freely, only when it
                // cannot be joined to it by a bond.
                if ((pointedAtom == null || MolJoin.canBeReplacedBy(atom, pointedAtom)) && (pointedAtom == null || !MolJoin.canJoinByBond(atom, pointedAtom))) {
                    me.putPiece();
                    if (me.atomBranchPiece != null) { // cursor picks it up
                        me.atomBranchPiece.moveTo(me.getPointerPos());
                        me.setPiece0(me.atomBranchPiece, null);
                        me.atomBranchPiece = null;
                    }
                    me.clearShowMolecule();
                    return 1;
                }
            }
            MolAtom ba;
            // Over an atom a placeholder of atom number 0 at the origin becomes the bond start; in
            // free space the piece atom is cloned and pointed at.
            if (pointedAtom != null) { // start double bond "drawing" instead
                ba = new MolAtom(0);
                ba.setXYZ(0, 0, 0);
            } else { // highlight atom directly
                ba = (MolAtom) piece.getAtom(0).clone();
                me.setPointedObject(new AtomPO(ba));
            }

            MolAtom sa = (MolAtom) piece.getAtom(0).clone();
            // Checked after setPointedObject above, so when no atom was pointed the new AtomPO is
            // what willBranchAtButtonPress sees.
            if (willBranchAtButtonPress()) { // start "drawing" the given bond
                Molecule bondMol = BondSM.createMolFromBond(me.getLastBond(ba, sa), ba, sa);
                // The current piece is saved so buttonUp can restore it when the drag stays within
                // tolerance.
                me.atomBranchPiece = getMol();
                sa.setXYZ(0, 0, 0);
                Molecule tmol = (Molecule) bondMol.clone();

                if (piece != null) {
                    MDocument tdoc = tmol.getDocument();
                    if (tdoc == null) {
                        tdoc = new MDocument(tmol);
                    }
                    // The document sets of the piece are copied onto the bond molecule so they
                    // survive the piece swap.
                    tdoc.cloneSets(piece.getDocument());
                }

                me.setPiece0(tmol, bondMol);

                me.beginBondDrawing((Molecule) bondMol.clone());
                return 1;
            }
            return 0;
        }
    }

    /**
     *  Repositions the moved object when the mouse button is released.
     *  @param  modifiersEx                 the tool modifier
     *@param  historize  if true, the editor does histroy logging
     *@return          lower 2 bits of return value are used for repaint info
     */
    @Override
    public int buttonUp(int modifiersEx, boolean historize) {
        MolEditor me = getEditor();

        // In persistent move mode releasing the button does nothing.
        if (me.isMoveModePersistent()) {
            return 0;
        }
        Object lock = me.getMol().getLock();
        int r = 0;
        // inBondMode is reset before delegating so the next release is handled by this mode again.
        if (inBondMode) {
            inBondMode = false;
            if (bondSM != null) {
                return bondSM.buttonUp(modifiersEx, historize);
            }
        }

        MDocument curdoc = me.getCurfrag();
        PointedObject po = me.getPointedObject();
        MolAtom pointedAtom = po != null && po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;

        // belement az also atomra kattintottunk
        if (pointedAtom != null && me.atomBranchPiece == null && me.isShowMoleculeSet() && (MolJoin.canBeSproutTo(atom, pointedAtom) || MolJoin.canBeSpiroTo(atom, pointedAtom) || (!(atom instanceof SgroupAtom) && !(pointedAtom instanceof SgroupAtom)))) {
            int retval = me.endShowMoleculeDrawing();
            me.command(1, modifiersEx); // move modification (just a repaint invoker)
            // Result 2 means the molecule changed, and only then is history recorded.
            if (historize && retval == 2) { // molecular mod com occured
                me.historize();
            }
            return retval;
        }

        // belement Sgroupra kattintottunk
        if (pointedAtom != null && (modifiersEx & 1) != 0 && !(atom instanceof SgroupAtom) && pointedAtom instanceof SgroupAtom) {
            // atom*sgroup must not be created!
            if (me.atomBranchPiece != null) {
                me.atomBranchPiece.moveTo(me.getPointerPos());
                me.setPiece0(me.atomBranchPiece, null);
                me.atomBranchPiece = null;
            }
            me.flyingBondMol = null;
            me.setMoveMode(0, false);
            me.dragged = false;
            return 0;
        }

        if (!curdoc.isEmpty() && me.atomBranchPiece != null) {
            synchronized (lock) {
                // The drag distance is measured in screen coordinates from the first atom of the
                // first bond in the current fragment.
                DPoint3 pos0 = me.getScreenFromMolPos(curdoc.getMainMoleculeGraph().getBond(0).getAtom1().getLocation());
                DPoint3 dpnt0 = me.getScreenPointerPos();
                double dx = dpnt0.x - pos0.x;
                double dy = dpnt0.y - pos0.y;
                // The tolerance uses the same 1.54 times stick distance factor as the atom
                // highlight.
                double drag_tol = 1.54 * me.getStickdst();

                // no highlighted atom or dragged beyond the tolerance
                if (pointedAtom == null || (me.isDragged() && ((dx * dx + dy * dy) > (drag_tol * drag_tol)))) {
                    if (me.endBondOrChainDrawing()) {
                        me.dragged = false;
                        if ((modifiersEx & 1) != 0 && atom instanceof SgroupAtom) {
                            changeSketchModeInCaseOfSgroup(true, true);
                            me.command(1, modifiersEx);
                        }
                        return 2;
                    }
                    // A click without a drag on a pointed atom branches from it.
                    if (pointedAtom != null && !me.isDragged()) {
                        r = me.branch(pointedAtom);
                    }
                } else {
                    // A short drag over an atom cancels the bond and puts the saved piece back at
                    // the pointer.
                    me.atomBranchPiece.moveTo(dpnt0); // ajanlat
                    if (me.getPiece().getDocument() != null) {
                        MDocument tdoc = me.atomBranchPiece.getDocument();
                        if (tdoc == null) {
                            tdoc = new MDocument(me.atomBranchPiece);
                        }
                        tdoc.cloneSets(me.getPiece().getDocument());
                    }
                    me.setPiece0(me.atomBranchPiece, getMol());
                    me.atomBranchPiece = null;
                    me.flyingBondMol = null;

                    if (MolJoin.canBeReplacedBy(atom, pointedAtom)) {
                        me.putPiece();
                        me.historize();
                        me.clearCurfrag();
                        // After placing an atom with atom number 210, the free piece map is set
                        // again.
                        if (atom.getAtno() == 210) {
                            me.setFreePieceMap();
                        }
                    }
                    return 2;
                }
            }
        } else {
            boolean nocmd = curdoc.isEmpty();
            synchronized (lock) {
                MolJoin jo = me.getCurfragJoin();
                r = 2;
                // A dragged fragment with no pending command is joined at its current join.
                if (me.isDragged() && nocmd && jo != null) {
                    me.join(jo, curdoc, 0);
                    me.restoreNonReactionIfPossible();
                } else if (!me.isDragged()) {
                    MoleculeGraph pmg = curdoc.getMainMoleculeGraph();
                    if (pmg.isAtom()) {
                        MolAtom ca = pmg.getAtom(0);
                        // A lone unbonded atom released over an atom it cannot replace is removed,
                        // and no history is recorded.
                        if (ca.getBondCount() == 0 && pointedAtom != null && !MolJoin.canBeReplacedBy(ca, pointedAtom)) {
                            me.getDocument().removeAtom(ca);
                            historize = false;
                            r = 1;
                        }
                    }
                }

                // The current fragment is cleared inside the lock, so readers of the molecule
                // never see a half-reset drag state.
                curdoc.clear();
                me.flyingBondMol = null;
                me.setMoveMode(0, false);
                me.jointAtom = null;
            } // sync
            // History is skipped when the fragment was empty before the release, since nothing
            // changed.
            if (historize && !nocmd) {
                me.historize();
            }
        }

        me.dragged = false;
        return r;
    }

    /**
     *  Shows a preview of the connected bond by pointing over the connectable
     *  atom.
     *
     * @param modifiersEx  the tool modifier
     * @return  always {@code true}
     */
    @Override
    public boolean pointerMove(int modifiersEx) {
        inBondMode = false;
        MolEditor me = getEditor();
        me.pntAB(false);
        PointedObject po = me.getPointedObject();
        MolAtom pointedAtom = po != null && po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;

        if (pointedAtom != null && me.isBranchable(pointedAtom)
                && (MolJoin.canBeSproutTo(atom, pointedAtom) || ((modifiersEx & 1) != 0 && !(atom instanceof SgroupAtom)))) {

            MolAtom pa = (MolAtom) pointedAtom.clone();
            // neighbour animation
            int vc = pointedAtom.getBondCount();
            int hc = pointedAtom.getImplicitHcount();
            int vtc = 0;
            if (hc > vc) {
                vtc = hc - vc;
            }

            MolAtom ma = (MolAtom) atom.clone();
            // create possible bond
            Molecule branchmol = BondSM.createBondMol(1, pa, ma);
            double rad = me.getMol().getDesiredLength(me.getMol().getBond(0));
            // The preview atom is placed one desired bond length to the right of the pointed atom.
            ma.setXYZ(pa.getX() + rad, pa.getY(), pa.getZ());
            pa.setImplicitHcount(vtc);

            me.showPossibleMolecule(branchmol, true);
        } else if (pointedAtom != null && MolJoin.canBeSpiroTo(atom, pointedAtom)) { // spiro animation
            Molecule spiro = getMol();
            spiro.moveTo(pointedAtom.getLocation());

            me.showPossibleMolecule(spiro, true);
        } else if (pointedAtom != null && atom instanceof SgroupAtom && MolJoin.canBeReplacedBy(atom, pointedAtom)) {  //noterm atom replace
            Molecule replacer = getMol();
            replacer.moveTo(pointedAtom.getLocation());
            me.showPossibleMolecule(replacer,true);
        } else {
            me.clearShowMolecule();
        }

        return true;
    }

    /**
     *  Opens a possible bond by dragging the deferred atom.
     *@param  modifiersEx                 the tool modifier
     *@return  {@code true} if the drag was handled
     */
    @Override
    public boolean pointerDrag(int modifiersEx) {
        inBondMode = false;
        MolEditor me = getEditor();
        if (me.atomBranchPiece != null && me.atomBranchPiece.isAtom()) {
            MolAtom a1 = me.atomBranchPiece.getAtom(0);
            // Piece atoms with atom number 0, 209 or 210 are never dragged into a bond.
            if (a1.getAtno() == 209 || a1.getAtno() == 210 || a1.getAtno() == 0) {
                return false;
            }
        } else if (!(atom instanceof SgroupAtom) && me.moveOrRotateCurfrag(false, modifiersEx)) {
            return true;
        }

        // mouse dragged. belement az also atomra vonszoltuk
        PointedObject po = me.getPointedObject();
        MolAtom pointedAtom = po != null && po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;
        if (pointedAtom != null && (MolJoin.canBeSproutTo(atom, pointedAtom) || (!(atom instanceof SgroupAtom) && !(pointedAtom instanceof SgroupAtom) && me.isShowMoleculeSet()))) {
            return me.beginPossibleMoleculeDrawing(modifiersEx);
        } else if (pointedAtom != null && atom instanceof SgroupAtom && !MolJoin.canJoinByBond(atom, pointedAtom)) {
            if (me.atomBranchPiece != null) { // piece returns to cursor
                me.atomBranchPiece.moveTo(me.getPointerPos());
                me.setPiece0(me.atomBranchPiece, null);
                me.atomBranchPiece = null;
            }
            return false;
        } else if (me.atomBranchPiece != null) {
            me.clearShowMolecule();
            return me.doBondDrawing(modifiersEx);
        }

        return false;
    }

    /**
     *  Returns{@code true} always.The sketching of the possible bond is
     *  carried out in{@link #pointerDrag}.
     *
     */
    @Override
    public boolean pointerCopyDrag(int modifiersEx) {
        return true;
    }


    /**
     * If the sketch mode is non-targeted (currently pended atom is an{@code SgroupAtom}
     * and{@link #atom} is not an{@code SgroupAtom}) and the Ctrl key is pressed
     * down then a branch can be formed(there can be an atom pointed).
     *
     * @param modifiersEx the bit structure describing the pressed keys
     */
    @Override
    public int modkeyChange(int modifiersEx) {
        MolEditor ed = getEditor();
        int prefmod = ed.getModifiers();
        // pick up
        if ((modifiersEx & 1) != 0 && (prefmod & 1) == 0) {
            if (atom instanceof SgroupAtom) {
                PointedObject po = getEditor().getPointedObject();
                if (po != null) {
                    // Over an atom the expansion happens only when bit 0x10 is not set; over any
                    // other pointed object the key change is ignored.
                    if (po instanceof AtomPO && (modifiersEx & 0x10) == 0) {
                        changeSketchModeInCaseOfSgroup(true, true);
                        ed.command(1, modifiersEx);
                        return 1;
                    }
                    return 0;
                }
                changeSketchModeInCaseOfSgroup(true, true);
                return 1;
            } else if ((modifiersEx & 0x10) == 0) {
                pointerMove(modifiersEx);
                return 1;
            }
        }
        // move
        else if ((modifiersEx & 1) == 0 && (prefmod & 1) != 0) {
            if ((modifiersEx & 0x10) != 0) {

                ed.rotateCurrentMoleculeTo15DegreesLine();

                return 1;
            } else {
                PointedObject po0 = getEditor().getPointedObject();
                if (po0 != null && po0 instanceof AtomPO) {
                    pointerMove(modifiersEx);
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * changes the sgroupatom to the original atom to enable moving the sgroup.
     * @param recenter  moves the expanded molecule to the location of the atom
     * @param redraw    passed to the editor when setting the new sketch mode
     */
    private void changeSketchModeInCaseOfSgroup(boolean recenter,boolean redraw) {
        // A clone of the parent molecule is expanded, so the document molecule itself is not
        // changed.
        Molecule m = ((SgroupAtom) atom).getSgroup().getParentMolecule();
        m = (Molecule) m.clone();
        m.expandSgroups();
        m.setProperty("sgroupstate", "expand");
        if (recenter) {
            DPoint3 center = new DPoint3();
            // Recentring puts the centre of the expanded molecule on the atom's location.
            m.calcCenter(center);
            m.setLocation(center);
            m.moveTo(atom.getLocation());
        }
        MoleculeSM sm = new MoleculeSM(this, m);
        getEditor().setSketchMode(sm, false,redraw);
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // The leading version byte lets readObject reject streams written by newer versions.
        s.writeByte(0); // version
        s.writeObject(atom);
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        int version = s.readByte();
        // Versions above 0 are rejected; version 0 carries only the atom, so the bond mode state
        // starts empty after reading.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        atom = (MolAtom) s.readObject();
    }

}
