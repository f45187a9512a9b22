package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Point;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {

    public transient Sgroup[] pntSgroups;
    private int moveMode = 0;
    private int rotMethod = 0;

    private MDocument document;
    private MSelectionDocument selectionDoc;

    private double stickdst;
    private double mergedst;

    boolean dragged;
    private int modifiers;
    private History history;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private MDocument curfrag;
    private MDocument prevCurfrag;
    public MoleculeGraph flyingBondMol;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;

    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint; //rotate fragment around this axis

    private transient PointedObject pntObject;
    private double rotateZPhi;
    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private SketchMode sketchMode;
    public boolean bondrawMode;

    private int lastBondFlags;

    private String lastQueryBondString = null;
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private boolean bondDraggedAlong = true;
    private boolean historizeEnabled = true;
    private boolean documentEdited = false;
    private transient boolean deserializing = false;
    private transient CallbackIface objectOverwriter = null;

    private int[] scrollBarVals = new int[4];

    /**
     * Walks back through the history until it reaches an entry that carries zoom info (a selection
     * or graphs to fit), fits the painter bounds to it, then steps forward again by the same
     * count. The view is framed as it was before the current entry, and the current document is
     * restored.
     */
    private void setPreviousTransfMatrForUndo () {
        MoleculeGraph[] molGraph = history.getMolGraphToZoom();
        boolean sel = history.getSelectionToZoom();

        if (!sel && molGraph == null) {
            MDocument mdoc;
            int bkCount, i;

            molGraph = null;
            // The loop ends at the first entry with zoom info or when no undo remains. bkCount
            // equals the number of back() calls, so forwardWith(bkCount) lands on the starting
            // entry.
            for (bkCount = 0, i = 0; history.isUndoable() && i == 0; bkCount++) {
                // find a document with MolGraph info:
                mdoc = history.back();
                // The document is set so that getSelectionMolecule() reflects that entry's
                // selection.
                setDocument(mdoc, true);
                molGraph = history.getMolGraphToZoom();
                sel = history.getSelectionToZoom();

                if (sel) {
                    molGraph = new MoleculeGraph[1];
                    molGraph[0] = getSelectionMolecule();
                }

                i = (molGraph != null) ? 1 : 0;
            }

            // No entry had zoom info, so the bounds are emptied and the view reset to identity.
            if (i == 0) {
                //no MolGraph at all:
                getPainter().setBoundsXYRR(0, 0, 0, 0);
                getPainter().setIdentityTransform();
            } else {
                getPainter().setBoundsFor(molGraph);
            }

            mdoc = history.forwardWith(bkCount);
            // The rotation is taken from the entry reached after stepping forward, not from the
            // one used for the bounds.
            painter.setRTransform(history.getRotationMatrix());
            setDocument(mdoc, true);
        } else { //molGraph was set:
            MoleculeGraph[] molGraphAsProperArray;
            if (sel) {
                molGraphAsProperArray = new MoleculeGraph[1];
                molGraphAsProperArray[0] = getSelectionMolecule();
            } else {
                molGraphAsProperArray = molGraph;
            }

            getPainter().setBoundsFor(molGraphAsProperArray);
        }
    }

    /**
     * 0: x
     * 1: y
     * 2: xWidth
     * 3: yWidth
     */
    public void setScrollBarValuesToHist(final int x, final int y, final int xWidth, final int yWidth) {
        // The values are stored in the order x, y, xWidth, yWidth.
        if (historizeEnabled) {
            history.setScrollBarHist(x, y, xWidth, yWidth);
        }
    }

    public int[] getScrollBarVals() {
        return scrollBarVals;
    }

    /**
     * i indexes atoms in the graph union of the main graph of the document docI steps back.
     */
    public MolAtom getPreviousAtom(int i, int docI) {
        MDocument doc = history.getPreviousDocument(docI);
        return doc.getMainMoleculeGraph().getGraphUnion().getAtom(i);
    }

    public synchronized boolean redo() {
        if (history.isRedoable()) {

            // The current corner and scale are captured before forward(), so a later check can
            // tell whether redo moved the view.
            Point curHistCorner = history.getCorner();
            double curHistScale = history.getScale();

            Molecule oldMolecule = null;
            Molecule newMolecule = null;

            oldMolecule = history.getMolecule();

            MDocument mdoc = history.forward();
            Point newHistCorner = history.getCorner();
            painter.setCorner(newHistCorner);

            double newHistScale = history.getScale();
            painter.setScale(newHistScale);
            // Replaces the whole array with the one stored in the history entry.
            scrollBarVals = history.getScrollBarHist();

            setDocument(mdoc, true);
            edit(10);
            newMolecule = history.getMolecule();

            fireMolPropertyChange(new Molecule[]{oldMolecule, newMolecule});
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            MoleculeGraph[] molGraphToZoom = history.getMolGraphToZoom();
            boolean zoomSelection = history.getSelectionToZoom();
            painter.setRTransform(history.getRotationMatrix());

            // Bounds are refitted only when the view changed and the entry records what to zoom
            // to.
            if (!curHistCorner.equals(newHistCorner) || curHistScale != newHistScale) {
                if (zoomSelection || molGraphToZoom != null) {
                    //set a new valid corner and scale:
                    MoleculeGraph[] tempBounds;
                    if (zoomSelection) {
                        tempBounds = new MoleculeGraph[1];
                        tempBounds[0] = getSelectionMolecule();
                    } else {
                        tempBounds = molGraphToZoom;
                    }

                    getPainter().setBoundsFor(tempBounds);
                }
            }

            invalidateNameTextBox();
            return true;
        }
        return false;
    }

    private void fireMolPropertyChange(Molecule[] molEvents) {
        clearCachedMolBounds();
        sketchCanvas.callback("fireMolPropertyChange", molEvents);
    }

    /**
     * Restores the document from the history and reports the error.
     */
    public void internalError(final Throwable e) {
        // A clone is installed, so later edits do not alter the stored history entry.
        setDocument(history.getDocument().cloneDocument(), true);
        sketchCanvas.callback("internalError", e);
    }

    /**
     * Returns the previous value so callers can restore it.
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        boolean save = historizeEnabled;
        historizeEnabled = enabled;
        return save;
    }

    /**
     * Zoom: History without change of document
     */
    public void historizeAfterZoom(boolean bAsSelection, MoleculeGraph[] bounds) {
        if (!historizeEnabled) return;

        // historize() resets the zoom flags of the new entry, so the zoom info must be set after
        // it.
        historize();
        history.setSelectionToZoom(bAsSelection);
        history.setMolGraphToZoom(bounds);
    }


    ///////////////////////////////////////////////////////////////////////////
    // 		History (Back & Forward)
    ///////////////////////////////////////////////////////////////////////////
    private MDocument lastSelectionDoc = null;
    private Point lastSelectionCorner = null;
    private double lastSelectionScale = 0;
    private boolean selectionHistorized = false;
    private boolean historizeUnSelection = false;

    public void clearLastSelection() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    /**
     * Snapshots the document and view. The next historize() stores this snapshot as a separate
     * undo step.
     */
    public void setLastSelection() {
        if (!historizeEnabled) return;

        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = painter.getCorner();
        lastSelectionScale = painter.getScale();
        // The snapshot counts only if the clone is not null.
        selectionHistorized = lastSelectionDoc != null;
    }

    public void setHistorizeUnSelection(boolean b) {
        historizeUnSelection = b;
    }

    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }


    public void historize() {
        if (!historizeEnabled) return;

        Molecule oldMolecule;
        Molecule newMolecule;

        oldMolecule = history.getMolecule(); // cloned Molecule

        MDocument doc = document;
        MoleculeGraph mainMoleculeGraph = doc.getMainMoleculeGraph();
        double scale = painter.getScale();

        // store the state saved at the last selection first
        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, painter.getRTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            setHistorizeUnSelection(true);
        }
        // Always cleared, so a snapshot is stored at most once.
        clearLastSelection();

        // The main graph's lock is held so the snapshot is not taken while the graph is being
        // changed.
        synchronized (mainMoleculeGraph.getLock()) {
            history.historize(doc, painter.getCorner(), 0, scale, painter.getRTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            newMolecule = history.getMolecule();
        }


        // No change events are fired during deserialization.
        if (!deserializing) {
            fireMolPropertyChange(new Molecule[]{oldMolecule, newMolecule});
        }
        // The document counts as edited whenever any undo or redo step exists.
        documentEdited = (history.isUndoable() || history.isRedoable());
    }

    public void unhistorize() {
        history.unhistorize();
    }

    public void savePerformed() {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    public void setDragged(boolean b) {
        dragged = b;
    }

    public boolean isDragged() {
        return dragged;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean maybeDnDDrag() {
        // True in move mode 1, or in mode 0 when the current fragment can move. Never true while
        // it can be rotated.
        return ((moveMode == 1) ||
                (canMovCurfrag && moveMode == 0)) &&
                !canRotCurfrag;
    }

    public SketchMode createSM(Molecule mol, boolean center, HourglassHandler h) {
        MDocument doc = mol.getDocument();
        // A document-less molecule counts as simple.
        boolean isSimpleMolecule = (doc == null || doc.isSimpleMolecule());

        // Atom, bond and chain modes apply only to simple molecules. Everything else uses
        // MoleculeSM.
        if (mol.isAtom() && isSimpleMolecule) {
            if (mol.isSgroup()) {
                // A clone is contracted, so the caller's molecule keeps its S-groups.
                mol = mol.cloneMolecule();
                mol.contractSgroups();
            }
            return new AtomSM(this, mol.getAtom(0));
        } else if (mol.isBond() && isSimpleMolecule) {
            return new BondSM(this, mol.getBond(0));
        } else if (ChainSM.isChain(mol) && isSimpleMolecule) {
            return new ChainSM(this);
        } else {
            return new MoleculeSM(this, mol);
        }
    }

    public SketchMode loadSM(String name, HourglassHandler h) {
        SketchMode sm = null;
        // Names starting with "beldetia." are loaded as full class names. Others are loaded
        // relative to "sketch.". A failed load returns null without initialising anything.
        if (name.startsWith("beldetia.")) {
            sm = (SketchMode) MarvinModule.loadClass(name, h);
        } else {
            sm = (SketchMode) MarvinModule.load("sketch." + name, h);
        }

        if (sm != null) {
            sm.initSketchMode(this);
        }

        return sm;
    }

    public MObjectSM loadSM(String name, MObject mobj, HourglassHandler h) {
        MObjectSM sm = (MObjectSM) loadSM(name, h);
        if (sm != null) {
            sm.initMObject(mobj);
        }

        return sm;
    }

//////////////////////////////////////////////////////////////////////////////
//
//   CALLBACKS
//
//////////////////////////////////////////////////////////////////////////////

    private CallbackIface getObjectOverwriter() {
        // Loaded once and cached. If loading returns null, it is tried again on the next call.
        CallbackIface m = objectOverwriter;
        if (m == null) {
            objectOverwriter = m = loadModule("ObjectOverwriter", null);
        }
        return m;
    }

    private CallbackIface loadModule(final String name, final HourglassHandler h) {
        CallbackIface m = (CallbackIface) MarvinModule.load("sketch." + name, h);
        if (m != null) {
            m.callback("init", this);
        }
        return m;
    }

    private Object callMethod(final String cname, final Object args) {
        // cname has the form "Module.method", split at the last dot. For example,
        // "ChangeSelection.changeSelection" loads module "sketch.ChangeSelection" and calls
        // "changeSelection". A name without a dot makes substring(0, -1) throw.
        int i = cname.lastIndexOf((int) '.');
        CallbackIface m = loadModule(cname.substring(0, i), null);
        if (m != null) {
            return m.callback(cname.substring(i + 1), args);
        }
        return null;
    }

    public boolean callBoolean(final String cname, final Object args) {
        final Boolean b = (Boolean) callMethod(cname, args);
        // A null result counts as false.
        return (b != null && b);
    }

    public int callInteger(final String cname, final Object args) {
        final Integer i = (Integer) callMethod(cname, args);
        // A null result counts as 0.
        return (i != null) ? i : 0;
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    public boolean setSketchMode(SketchMode sm, boolean unsel) {
        return setSketchMode(sm, unsel, false);
    }

    /**
     * Returns true when a history step was recorded. The current fragment is cleared first in
     * every case.
     */
    public boolean setSketchMode(SketchMode sm, boolean changeSelection, boolean keepSgroup) {
        boolean hist = false;
        Molecule mol = (sm != null) ? sm.getMol() : null;

        clearCurfrag();
        this.bondrawMode = false;

        this.atomBranchPiece = null;
        this.showMolecule = null;

        // A non-empty template first tries to overwrite the pointed atom or bond. When that is
        // handled, the sketch mode is left unchanged.
        if ((mol != null && !mol.isEmpty()) || sm instanceof MoleculeSM) {
            boolean[] b2 = pointToObjectAndChangeItsType(mol, keepSgroup);
            hist |= b2[1];
            if (!b2[0]) {
                this.sketchMode = sm;
                // The piece is a clone, so setPiece0's transform does not touch the caller's
                // molecule.
                setPiece0(MoleculeSM.cloneMol(mol), mol);
                MDocument mdoc = mol.getDocument();
                if (mdoc == null || mdoc.isSimpleMolecule()) {
                    Molecule newPiece = this.piece;

                    if (newPiece.isAtom() || newPiece.isBond()) {
                        if (newPiece.isBond()) {
                            MolAtom atom0 = piece.getAtom(0);
                            MolAtom atom1 = piece.getAtom(1);
                            DPoint3 loc = piece.getLocation();

                            // Lays out the bond template horizontally from the piece location. For
                            // example, a location of (2, 3) gives atoms at (2, 3) and (3.54, 3).
                            atom0.setXY(loc.x, loc.y);
                            atom1.setXY(loc.x + 1.54, loc.y);

                            int flag = newPiece.getBond(0).getFlags();

                            // Query bonds remember their query string. Plain bonds clear it and
                            // remember their flags instead.
                            if (newPiece.getBond(0) instanceof QueryBond) {
                                lastQueryBondString = newPiece.getBond(0).getQuerystr();
                            } else {
                                lastQueryBondString = null;
                                lastBondFlags = flag;
                            }
                        }

                        if (changeSelection && hasSelection()) {
                            hist |= callBoolean("ChangeSelection.changeSelection", newPiece);
                        }
                    }
                }
            }
        } else {
            this.sketchMode = sm;
            setPiece0(null, null);

            // Selection handling runs only when none of the display option bits 0x38 are set.
            if ((painter.getCommon().getDispopts() & 0x38) == 0) {
                if (sm.isRubber()) {
                    if (changeSelection && !selectionDoc.isEmpty()) {
                        this.bondrawMode = false;
                        clearCurfrag();
                        edit(20);
                        // This early return skips initAtNewPos(), historize() and setNotifiy().
                        return true;
                    }
                } else if (!sm.isSelector()) {
                    unselect();
                }
            }

            document.unhighlightAll();
            this.setFocus(null);
        }
        initAtNewPos();
        if (hist) historize();


        if (sketchMode != null)
            sketchMode.setNotifiy();

        return hist;
    }

    // returns {handled, result}
    private boolean[] pointToObjectAndChangeItsType(final Molecule mol, boolean keepSgroup) {
        MDocument mdoc = mol.getDocument();

        boolean handled = false;
        boolean result = false;

        if (this.pntObject != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object res = null;
            // With keepSgroup set, an S-group atom over a pointed atom is not handled, so the
            // caller switches to the template instead.
            if (mol.isAtom() && mol.getAtom(0) instanceof SgroupAtom && pntObject instanceof AtomPO && keepSgroup) {
                handled = false;
                result = false;
            } else if (mol.isAtom() && pntObject instanceof AtomPO) {
                res = getObjectOverwriter().callback("overwriteAtom", new Object[]{pntObject, mol.getAtom(0)});
                handled = true;
            } else if (mol.isBond() && pntObject instanceof BondPO) {
                res = getObjectOverwriter().callback("overwriteBond", new Object[]{pntObject, mol.getBond(0)});
                pntAB(false);
                handled = true;
            }
            // A null reply from the overwriter leaves result false.
            if (res != null) {
                result = ((Boolean) res).booleanValue();
            }
        }

        return new boolean[]{handled, result};
    }

    void setPiece0(Molecule p, Molecule po) {

        // Maps the piece through the inverse view rotation, in place, so that painting it with the
        // rotation shows it as drawn.
        if (p != null) p.transform(painter.getInvRTransformRef());
        this.piece = p;
        this.pieceOriginalObject = po;
    }

    public void setPntbond(MolBond b) {
        BondPO bpo = pntObject instanceof BondPO ? (BondPO) pntObject : null;
        // Clears the pointed object only when it is a bond. A pointed atom survives
        // setPntbond(null).
        if (b == null && bpo != null) {
            this.setPointedObject(null);
        } else if (b != null && (bpo == null || bpo.getBond() != b)) {
            this.setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() {
        return pntObject;
    }

    public void setPointedObject(PointedObject ob) {
        pntObject = ob;
    }


    private void reset0() {
        this.setPointedObject(null);
        setPntbond(null);
        this.pntSgroups = new Sgroup[0];

        if (sketchMode != null) {
            sketchMode.reset();
        }

        this.canMovCurfrag = false;
        this.canRotCurfrag = false;
        setMoveMode(0, false);
        this.jointAtom = null;
        this.dragged = false;
        setAtomSelectionMode(0);
        if (prevCurfrag != null) {
            // prevCurfrag is emptied, not dropped.
            prevCurfrag.clear();
        }
    }

    public void clearCurfrag() {
        curfrag.clear();
        this.flyingBondMol = null;
        clearIndexesToRot();
    }

    private void convertBoardMolecule() {
        // A reaction template dropped on a non-reaction document turns the main graph into a
        // reaction with the template's arrow.
        if (RxnMolecule.getReaction(piece) != null && RxnMolecule.getReaction(document.getMainMoleculeGraph()) == null) {
            final RxnMolecule board_rxn = RxnMolecule.getReaction(piece);
            final MoleculeGraph g = document.getMainMoleculeGraph();
            // For an RgMolecule, only its root is wrapped, so the R-group structure is kept. Other
            // graph types are left as they are.
            if (g instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) g;
                rgm.setRoot(RxnMolecule.createReaction(rgm.getRoot(), board_rxn.getReactionArrow(), board_rxn.getReactionArrowType()));
            } else if (g instanceof Molecule) {
                RxnMolecule rxn = RxnMolecule.createReaction((Molecule) g, board_rxn.getReactionArrow(), board_rxn.getReactionArrowType());
                document.setMainMoleculeGraph(rxn);
            }
        }
    }

    void putPiece() {
        convertBoardMolecule();
        final Molecule graph = getMol();

        synchronized (graph.getLock()) {

            if (piece == null) {
                return;

            } else if (!piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }
            // A template with S-group ligands is cloned again from the original and moved to the
            // pointer, instead of using the transformed piece.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);
                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule curFrag = MoleculeSM.cloneMol(piece);

            String state = curFrag.getProperty("sgroupState");
            // A sgroupState of "expand" expands the S-groups. Any other non-null value contracts
            // them.
            if (piece.isSgroup() && state != null) {
                if (state.equals("expand")) {
                    curFrag.expandSgroups();
                } else {
                    curFrag.contractSgroups();
                }
            }

            MDocument currfragdoc = curFrag.getDocument();
            if (currfragdoc == null) {
                currfragdoc = new MDocument(curFrag);
            }

            setCurfrag(currfragdoc);
            removeSuperfluousAttachmentPoints(curFrag);
            if (graph.getDocument() != null && curFrag.getDocument() != null) {
                ColorSetUtil.mergeSets(curFrag.getDocument(), graph.getDocument());
            }

            // The capture distances scale the 1.54 template bond length. For example, a stickdst
            // of 0.5 gives 0.77.
            final MolJoin actualCurfragJoin = new MolJoin(graph, curFrag, 1.54 * stickdst, 1.54 * mergedst,
                    jointAtom, painter.getRTransformRef());
            curfragJoin = actualCurfragJoin;
            MolAtom[] primary = (actualCurfragJoin != null) ? actualCurfragJoin.getPrimary() : null;
            boolean bber = false;
            boolean anyatom = piece.isAtom();
            if (anyatom) {
                MolAtom _a = piece.getAtom(0);
                int zn = _a.getAtno();
                // These atom numbers (138 only without an R-group attachment order) need a join
                // partner. With no primary pair, the placement is cancelled.
                bber = zn == 0 || zn == 209 || zn == 210 || (zn == 138 && _a.getRgroupAttachmentPointOrder() == -1);
                if (bber && primary == null) {
                    // nothing to join the placed atom to
                    this.bondrawMode = false;
                    clearCurfrag();
                    curfragJoin = null;
                    return;
                }
            }

            // With a primary pair, atom0 and atom1 are the joined atoms. Otherwise both are the
            // placed atom, or null when the piece is not an atom.
            MolAtom atom0 = !anyatom ? null : (primary != null ? primary[0] : curFrag.getAtom(0));
            MolAtom atom1 = !anyatom ? null : (primary != null ? primary[1] : curFrag.getAtom(0));

            int joinFlag = (piece.isAtom()) ? 9 : 1;
            MDocument parent = join(actualCurfragJoin, curfrag, joinFlag);

            if (parent != null) {
                parent.getMainMoleculeGraph();
                setCurfrag(parent);
                restoreNonReactionIfPossible();

                if (atom1 != null && isAttachmentPointChanged(atom1, atom0)) {
                    addRgroupAttachment(atom0);
                }
            } else {
                if (atom0 != null) {
                    atom0.valenceCheck();
                }
            }

            if (anyatom) {
                // Picks whichever atom of the pair ended up in the document after the join.
                MolAtom refAtom1 = document.getMainMoleculeGraph().contains(atom0) ? atom0 : atom1;

                if (refAtom1 != null && !bber) {
                    if (refAtom1.getBondCount() == 1) correctBondlen1(refAtom1);
                    else if (refAtom1.getBondCount() == 2) correctBondlen2(refAtom1);
                }

                PointedObject actualPO = this.getPointedObject();
                if (actualPO != null && actualPO instanceof AtomPO) {
                    MolAtom refAtom2 = ((AtomPO) actualPO).getAtom();
                    // If the pointed atom was merged away at the same location, the pointer is
                    // moved to the surviving atom.
                    if (refAtom2 != refAtom1 && refAtom2.getLocation().equals(refAtom1.getLocation())) {
                        actualPO = new AtomPO(refAtom1);
                        this.setPointedObject(actualPO);
                    }
                }

            }

            this.setMoveMode(0, false);
            if (primary != null) {
                Object[] o = calcRotGeom(this.curfrag);
                if (o.length > 1) {
                    boolean rotate3d = (graph.getDim() == 3 ||
                            painter.getRTransform().is3d()) ? true : false;
                    final MolAtom[] aa = (actualCurfragJoin != null) ?
                            actualCurfragJoin.getSecondary() : null;
                    // Two primary atoms, no secondary pair, 2D: rotation about primary[1]. 2D
                    // without a secondary pair: mode 1. 3D or a secondary pair: rotation about an
                    // axis.
                    if (primary.length == 2 && aa == null && rotate3d == false) {
                        this.setMoveMode(2, false); // rotation about a point
                    }
                    else if (rotate3d == false && aa == null) {
                        this.setMoveMode(1, false);
                    } else {
                        this.setMoveMode(3, false); // rotation about an axis
                        final MolAtom atom = primary[1];
                        rotO.x = atom.getX();
                        rotO.y = atom.getY();
                        rotO.z = atom.getZ();

                        // The axis runs from primary[1] to either a point derived from the
                        // fragment or the second secondary atom.
                        if (primary.length == 2 && aa == null) {
                            setRotAxisPoint(this.curfrag, primary[1]);
                            setActualRotate3dPhiX_Y(false);
                        } else if (primary.length == 2 && aa.length == 2) {
                            MolAtom axis = aa[1];
                            rotAxisPoint = new DPoint3(axis.getX(), axis.getY(), axis.getZ());
                            setActualRotate3dPhiX_Y(false);
                        }

                    }
                    // Mode 2 starts at zero angle, with primary[1] as both the centre and the
                    // joint atom.
                    if (moveMode == 2) {
                        rotMethod = 0;
                        final MolAtom atom = primary[1];
                        rotO.x = atom.getX();
                        rotO.y = atom.getY();
                        rotO.z = atom.getZ();
                        rotateZPhi = 0.0;
                        jointAtom = atom;
                    } else if (moveMode != 3) {
                        // Outside modes 2 and 3, the centre is calcRotGeom's first element, given
                        // as either a point or an atom.
                        if (o[0] instanceof DPoint3) {
                            final DPoint3 point = (DPoint3) o[0];
                            rotO.x = point.x;
                            rotO.y = point.y;
                            rotO.z = point.z;
                        } else if (o[0] instanceof MolAtom) {
                            MolAtom atom = (MolAtom) o[0];
                            rotO.x = atom.getX();
                            rotO.y = atom.getY();
                            rotO.z = atom.getZ();
                        }
                    }
                    // calcRotGeom's second element holds the fragment radius as a Double.
                    this.curfragR = ((Double) o[1]).doubleValue();
                }
            }

        }
    }
}
