package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;
import java.util.List;

/**
 * The <CODE>MolEditor</CODE> class provides: <BR>
 * - a 2D graphical molecule editor <BR>
 * - selection in a molecule <BR>
 * - undo functionalities <BR>
 * - group management
 */
public class MolEditor implements Serializable, StereoConstants
{
    private transient PointedObject pntObject = null;
    
    public transient Sgroup[] pntSgroups; // for paint only
    
    private int moveMode = 0;
    
    private MDocument document;
    private MSelectionDocument selectionDoc;
    
    // -------------- Members for drawing helpers ---------------------
    
    private double stickdst;
    private double mergedst;
    
    boolean mouseInside;
    boolean dragged;
    private double ptrX, ptrY;
    private transient double ptrPhi;
    
    private History history;
    private MolPainter painter; // draw it to the screen
    
    
    // -------------- Members for cyclic chain drawing, rotate, move --------
    
    private MDocument curfrag; // fragment picked up for move or rot
    private MDocument prevCurfrag; // the prev curfrag for multiple selection
    // makes for drawing multiple selection's shadow
    
    public MoleculeGraph flyingBondMol;
    
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    
    private double rotateZPhi;
    private double rotate3dPhiX, rotate3dPhiY, rotate3dPhi;
    
    Molecule atomBranchPiece;
    
    
    // -------------- Members for primitive chain drawing -----------------
    
    private Molecule piece; // fragment in hand
    
    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;
    
    // -------------- Members for drawing helper operations -----------------
    
    private SketchMode sketchMode;
    
    // -------------- Other members -----------------------------------
    
    MolAtom jointAtom = null;
    
    private boolean bondDraggedAlong = true;
    
    private boolean documentEdited = false;
    
    private int[] scrollBarVals = new int[4];
    
    private int rotation3DMode = -1;
    
    // -------------- Inner functions ---------------------------------
    
    
    /**
     * Gets the current bond, selection based or mouse based
     * @return the current BondPO or null
     */
    public BondPO getBondPO() {
        // A bond chosen by selection wins. The pointed object is used only when nothing is
        // selected.
        BondPO bondPO = getBondPOForMenu();
        if (bondPO == null) {
            PointedObject po;
            if (selectionDoc.isEmpty()) {
                po = getPointedObject();
            }
            else {
                po = null;
            }
            bondPO = (po instanceof BondPO) ? (BondPO)po : null;
        }
        return bondPO;
    }
    
    
    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }
    
    
    private SgroupPO getSgroupPOForObjects() {
        SgroupPO po;
        // The raw cast views the selection's objects as MObjects. The first one that maps to an
        // Sgroup is returned.
        for (MObject obj : (List<MObject>) (List) selectionDoc.getAllObjects()) {
            po = getSgroupPOFor(obj);
            if (po != null) {
                return po;
            }
        }
        return null;
    }
    
    
    private SgroupPO getSgroupPOFor(MObject obj) {
        SgroupPO po = null;
        if (obj instanceof MRectanglePoint)      {
            // A rectangle point is resolved through its parent rectangle.
            po = getSgroupPOFor(((MRectanglePoint)obj).getParentRect());
        }
        else if (obj instanceof MBracket) {
            po = createPOFor(findContainingSgroup((MBracket)obj));
        }
        return po;
    }
    
    
    private SgroupPO createPOFor(Sgroup sg) {
        return (sg != null) ? new SgroupPO(sg) : null;
    }
    
    
    public SgroupPO getSgroupPOfor(BondPO boPO) {
        MolBond bo = boPO.getBond();
        // The first atom's Sgroup is preferred, and the second atom's is used only when the first
        // has none.
        SgroupPO sgPO = getSgroupPOfor(bo.getAtom1());
        if (sgPO == null) {
            sgPO = getSgroupPOfor(bo.getAtom2());
        }
        return sgPO;
    }
    
    
    /**
     * Gets the current Sgroup, selection based or mouse based
     * @return the current SgroupPO or null
     */
    public SgroupPO getSgroupPO() {
        SgroupPO sgPO = getSgroupPOForMenu();
        if (sgPO == null) {
            sgPO = getPointedSgroupPO();
        }
        return sgPO;
    }
    
    
    private SgroupPO getPointedSgroupPO() {
        PointedObject po = null;
        // Pointer-based lookup applies only when the selection is empty.
        if (!selectionDoc.isEmpty()) {
            return null;
        }
        po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO)po;
        }
        else if (po instanceof  AtomPO) {
            return getSgroupPOfor(((AtomPO)po).getAtom());
        }
        else if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO)po);
        }
        else if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO)po).getMObject());
        }
        else {
            return null;
        }
    }
    
    /**
     * Gets the current atom, selection based
     * @return the current AtomPO or null
     */
    public AtomPO getAtomPOForMenu() {
        MoleculeGraph mgt;
        AtomPO atomPO = null;
        if (selectionDoc.isSimpleMolecule()) {
            mgt = selectionDoc.getMainMoleculeGraph();
            if (mgt.isAtom()) {
                atomPO = new AtomPO(mgt.getAtom(0));
            }
        }
        return atomPO;
    }
    
    
    /**
     * Gets the current bond, selection based
     * @return the current BondPO or null
     */
    public BondPO getBondPOForMenu() {
        MoleculeGraph mgt;
        BondPO bondPO = null;
        if (selectionDoc.isSimpleMolecule()) {
            mgt = selectionDoc.getMainMoleculeGraph();
            // Exactly one bond with at most two atoms counts as a single-bond selection.
            if ((mgt.getAtomCount() <= 2) && (mgt.getBondCount() == 1)) {
                bondPO = new BondPO(mgt.getBond(0));
            }
        }
        return bondPO;
    }
    
    
    /**
     * Gets the current group from selection
     * @return the current SgroupPO or null
     */
    public SgroupPO getSgroupPOForMenu() {
        SgroupPO sgPO = getSgroupPO(selectionDoc.getMainMoleculeGraph());
        if (sgPO == null) {
            sgPO = getSgroupPOForObjects();
        }
        return sgPO;
    }
    
    
    // ------------------ Utility --------------------------
    
    /**
     * Gets common SgroupPO for all atoms in the given graph, null if not exist.
     */
    public SgroupPO getSgroupPO(MoleculeGraph mgt) {
        Sgroup sg = null;
        Molecule mol = getMol();
        // Keeps the outer Sgroup when the atoms lie in nested Sgroups. It returns null when two
        // atoms are in unrelated Sgroups, or one is in none while another is in one. An empty
        // graph gives null.
        for (int i = 0; i < mgt.getAtomCount(); i++) {
            Sgroup sg2 = mol.findSmallestSgroupContaining(mgt.getAtom(i));
            if (i == 0) {
                sg = sg2;
            }
            else if (sg != sg2) {
                if ((sg2 != null) && (sg != null)) {
                    if (sg.isDescendantOf(sg2)) { // sg is inside sg2
                        sg = sg2;
                    }
                    else if (sg2.isDescendantOf(sg)) {
                        // sg is ok...
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null 
;                }
            }
        }
        SgroupPO sgPO = (sg != null) ? new SgroupPO(sg) : null;
        return sgPO;
    }
    
    
    public PointedObject getObjectForMenu() {
        MDocument selectionDoc = this.selectionDoc;
        PointedObject po = null;
        if (selectionDoc.isEmpty()) {
            MTextBox tbox = getFocusedMTextBox();
            po = (tbox != null) ? new MObjectPO(tbox) : null;
        }
        else if (selectionDoc.isSimpleMolecule()) {
            // For a simple selection the order is atom, then bond, then Sgroup.
            if(null != (po = getAtomPOForMenu())) {
                return po;
            }
            if (null != (po = getBondPOForMenu())) {
                return po;
            }
            if (null != (po = getSgroupPOForMenu())) {
                return po;
            }
        }
        // two objects with an empty molecule: the one that is not a chemical struct
        else if (selectionDoc.getObjectCount() == 2) {  
            if (selectionDoc.getMainMoleculeGraph().isEmpty()) {
                // Returns the first object that is not a chemical struct. When both are chemical
                // structs, po stays null.
                for (int i = 0; i < 2; i++) {
                    MObject obj = selectionDoc.getObject(i);
                    if (!(obj instanceof MChemicalStruct)) {
                        po = createMObjectPO(obj);
                        return po;        
                    }
                }
            }
        }
        return po;
    }
    
    
    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        // The pointed object is used only when the selection is empty and no menu object was
        // found.
        if (po != null)
            return po;
        else if (selectionDoc.isEmpty()) {
            return getPointedObject();
        }
        else {
            return null;
        }
    }
    
    
    // ---------------- Paints the whole document -------------
    
    public synchronized void paint(Graphics2D g, Dimension bounds,
            int dispOpts, boolean painterGraphicsHasClip, boolean printMode,
            double printFactor) {
        
        MolPainterCommon common = painter.getCommon();
        ColorCollection colors = painter.getColors();
        
        // A zero or negative width or height returns here, before the scale, corner or display
        // options are changed, so there is nothing to restore.
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        synchronized (this) {
            
            Point savedOrigin = getCorner();
            double enlarge = painter.getScale();
            // Print mode scales the painter and its corner by printFactor, rounding to the nearest
            // pixel. For example, corner (10, 21) with factor 2.5 becomes (25, 53). Both values
            // are put back at the end of this method.
            if (printMode) {
                painter.setScale(enlarge*printFactor);
                painter.setCorner(
                        new Point(
                        (int)(savedOrigin.x*printFactor+0.5),
                        (int)(savedOrigin.y*printFactor+0.5)));
            }
            else {
                g.setColor(colors.getBackground());
                g.fillRect(0, 0, bounds.width, bounds.height);
            }
            
            Molecule mol = getMol();
            Molecule primary = piece;
            MDocument curfr = curfrag;
            Molecule secondary = showMolecule;
            // Both distances are multiplied by 1.54, the same factor passed to regularize for the
            // piece in hand. For example, a stickdst of 0.5 gives 0.77.
            double stickDst = this.stickdst * 1.54, mergeDst = this.mergedst * 1.54;
            boolean mouseInside = this.mouseInside;
            boolean dragged = this.dragged;
            sketchMode.prepareMolPaint();
            // The caller's display options replace the common ones only while painting. The old
            // value is put back near the end of the method.
            int dispOpts0 = common.getDispopts();
            common.setDispopts(dispOpts);
            MDocument doc = mol.getDocument();
            updateName(g, doc);
            
            // without a clip, restrict painting to the bounds
            if (g.getClip() == null) {
                g.setClip(0, 0, bounds.width, bounds.height);
            }
            
            PointedObject po = getPointedObject();
                    
            // In atom selection mode prevCurfrag must not be null. Its atoms and bonds get a
            // shadow before the document is painted over them.
            if (isInAtomSelectionMode() && (!prevCurfrag.isEmpty())) {
                Color c1 = new Color(153, 255, 102);
                paintShadowOnDocument(g, prevCurfrag, c1);
            }
            if ((po != null) && (po instanceof AtomPO) && (secondary != null)) {
                MolAtom a = ((AtomPO)po).getAtom();
                // The shown molecule is only previewed on an atom when its implicit H count minus
                // its bond count is below 2. For example, 3 H and 1 bond gives 2, so the document
                // is painted unchanged.
                if ((a != null) && ((a.getImplicitHcount() - a.getBondCount()) < 2)) {
                    if (a instanceof SgroupAtom) {
                        // For an SgroupAtom the preview is painted on a clone, so the live
                        // molecule is never modified. If the atom has no clone, the plain document
                        // is painted.
                        Molecule clone = mol.cloneMoleculeWithDocument();
                        MolAtom a1 = clone.findAtomClone(a);
                        if (a1 != null) {
                            a1.set(((Molecule)secondary.clone()).getAtom(0));
                            painter.paintDocument(g, clone.getDocument(), selectionDoc);
                        }
                        else {
                            painter.paintDocument(g, doc, selectionDoc);
                        }
                    }
                    else {
                        // 'secondary' should be drawn as attachment point for Sgroup
                        if (secondary.isSgroup()) {
                            // The atom number is set to 0 only for this one paint and then
                            // restored. Painting must stay between the two set calls.
                            int atno = a.getAtno();
                            a.setAtno(0);
                            painter.paintDocument(g, doc, selectionDoc);
                            a.setAtno(atno);
                        }
                        else {
                            // The implicit H count is hidden for this paint only and restored
                            // right after it.
                            int hc = a.getImplicitHcount();
                            a.setImplicitHcount(0);
                            painter.paintDocument(g, doc, selectionDoc);
                            a.setImplicitHcount(hc);
                        }
                    }
                }
                else {
                    painter.paintDocument(g, doc, selectionDoc);
                }
            }
            else {
                painter.paintDocument(g, doc, selectionDoc);
            }

            painter.paintMultipage(g, doc);
            painter.paintMultipageHeader(g, doc);

            // Drawing helpers are painted only on screen, with the mouse inside or a drag going
            // on, and with none of the 0x38 bits set in dispOpts. The block below uses the same
            // test, so keep the two in step.
            if ((mouseInside || dragged) && !printMode && ((dispOpts & 0x38) == 0)) {
                common.setErrorVisible(false);
                
                // The moving fragment takes priority over the piece in hand. curfr must never be
                // null, because isEmpty and getMainMoleculeGraph are called on it unconditionally.
                MoleculeGraph primary_mol = (!curfr.isEmpty()) ?
                    curfr.getMainMoleculeGraph() : (primary != null ? primary : null);
                
                // if the primary molecule is not empty
                MoleculeGraph cuf = curfr.getMainMoleculeGraph();
                MolJoin mj_original = null;
                if ((primary_mol != null) &&
                        sketchMode.isCurrentJoinHighlighted() &&
                        (primary == null || !primary.isBond() || cuf.isBond() || ChainSM.isChain(cuf)))
                {
                    // The joint atom is passed to the join only while rotating (moveMode 2 or
                    // canRotCurfrag). Otherwise the join is computed without one.
                    MolAtom ja = (moveMode == 2
                            || canRotCurfrag) ? jointAtom : null;
                    
                    int size = primary_mol.getAtomCount();
                    
                    // Atom corners are zeroed before the MolJoin is built from this graph.
                    for (int n = 0; n < size; n++) {
                        primary_mol.getAtom(n).setCorners(0, 0, 0, 0);
                    }
                    
                    mj_original = new MolJoin(mol, primary_mol, stickDst, mergeDst, ja, painter.getRTransformRef());
                }
                
                // pointing at an atom or bond while dragging: paint the shown molecule
                if ((po != null) && ((po instanceof AtomPO && ((AtomPO)po).getAtom() != null) || 
                    (po instanceof BondPO && ((BondPO)po).getBond() != null)) && 
                    (secondary != null) && dragged) {
                    paintShowMoleculeWhileDrawing(g, secondary);
                }
                else if (curfr.isEmpty()) {
                    paintAnythingOverSomethingElse(g, primary_mol, mj_original, painterGraphicsHasClip);
                }
                else if ((primary != null)
                && ((primary.isBond() && cuf.isBond())||(ChainSM.isChain(primary) && ChainSM.isChain(cuf))
                || atomBranchPiece != null)) {
                    paintBondWhileDrawing(g, primary_mol, mj_original, painterGraphicsHasClip);
                }
                else {
                    if (mj_original !=null && !painterGraphicsHasClip) {
                        sketchMode.hilitJoins(mj_original, painter, mol, primary_mol, stickDst, g);
                    }
                }
                common.setErrorVisible(true);
                
                if (sketchMode.isTemporaryObjectPaintingNeeded()) {
                    sketchMode.paintTemporaryObject(g);
                }
            }
            
            if ((mouseInside || dragged) && !printMode && ((dispOpts & 0x38) == 0)) {
                MObject obj = null;
                if ((pntObject != null) && (pntObject instanceof MObjectPO)) {
                    obj = ((MObjectPO)pntObject).getMObject();
                }
                // The empty branch means a focused or internally selectable object gets no rotate
                // or move picture.
                if ((obj != null) && (obj == this.document.getFocus() || obj.isInternalSelectable())) {
                    ;
                }
                else if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
                    painter.rot2dPic(rotO, curfragR, rotateZPhi, g, dragged);
                }
                else if (moveMode == 3) {
                    DPoint3 rotOrig = rotO;
                    if (rotAxisPoint != null) {
                        // With an axis point, the 3D picture is centred halfway between it and
                        // rotO. For example, rotO (0,0,0) and axis (2,4,0) give (1,2,0).
                        rotOrig = new DPoint3((rotAxisPoint.x+rotO.x)/2.0, (rotAxisPoint.y+rotO.y)/2.0, (rotAxisPoint.z+rotO.z)/2.0);
                    }
                    painter.rot3dPic(rotOrig, (double)curfragR, (double)rotate3dPhiX, (double)rotate3dPhiY, (double)rotate3dPhi, g, dragged, rotation3DMode);
                }
                else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
                    painter.movPic(rotO, (double)curfragR, g);
                }
                
                sketchMode.paintTemps1(g);
            }
            common.setDispopts(dispOpts0);
            
            // Undoes the print-mode scaling so later screen paints use the saved scale and corner.
            if (printMode) {
                painter.setScale(enlarge);
                painter.setCorner(savedOrigin);
            }
        }
    }
    
    
    private void paintShadowOnDocument(Graphics2D g, MDocument doc, Color c) {
        MoleculeGraph prevCurFragMol = doc.getMainMoleculeGraph();
        MolAtom atomsArray[] = prevCurFragMol.getAtomArray();
        MolBond bondsArray[] = prevCurFragMol.getBondArray();
        if (atomsArray != null) {
            for (MolAtom atom : atomsArray) {
                painter.paintAtomShadow(g, atom, c);
            }
        }
        if (bondsArray != null) {
            for (MolBond bond : bondsArray) {
                painter.paintBondShadow(g, bond, c);
            }
        }
    }
    
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph primaryMol, MolJoin mj, boolean painterGraphicsHasClip) {
        // PAINT hilited stuff over molecules, making color effects
        
        Molecule mol = getMol();
        
        PointedObject po = pntObject;
        painter.getCommon();
        
        // hilit atoms and bonds, atoms-joins, etc
        if (po != null && !(po.getContainedObject() instanceof MObject)) {
            mj = po.highlightMe(g, sketchMode, mj, piece, this);
        }
        
        Sgroup sg = null;
        if (pntSgroups != null) {
            // Falls back to the first Sgroup. The downward loop then leaves sg at the lowest-index
            // Sgroup that has no children. An empty array gives null.
            sg = (pntSgroups.length > 0) ? pntSgroups[0] : null;
            for (int si = pntSgroups.length-1; si >= 0; si--) {
                if (pntSgroups[si].getChildSgroupCount() == 0) {
                    sg = pntSgroups[si];
                }
            }
            // Sgroups of type 14 are never highlighted here.
            if (sg != null && sg.getType() != 14) {
                painter.hilitSgroup(mol, sg, g);
            }
        }
        
        // paint the piece in hand if nothing is pointed at
        if (piece != null && pntObject == null && !painterGraphicsHasClip) {
            MolBond bond = piece.isBond() ? piece.getBond(0) : null;
                    
            if (bondDraggedAlong) {
                if (bond != null) {
                    // The bond in hand is straightened toward the pointer (ptrPhi + PI) only when
                    // there is no flyingBondMol.
                    if (flyingBondMol == null) {
                        regularize(piece.getAtom(0), piece.getAtom(1), 1.54, ptrPhi+Math.PI);
                    }
                }
                else if ((sketchMode instanceof ChainSM && ChainSM.isChainInHand(piece))) {
                    ((ChainSM)sketchMode).regularizeChainInHand(piece, ptrPhi);
                }
            }
            
            MolPainterCommon common = painter.getCommon();
            int dispOpts = common.getDispopts();
            int dispOptsExt = common.getDispoptsExt();
            int dispOpts1 = dispOpts;
            int dispOptsExt1 = dispOptsExt;
            // For a single atom or bond in hand, the 0x2a00 display bits and extended bit 8 are
            // cleared while it is painted. Both option words are restored after the paint.
            if (piece.isAtom() || piece.isBond()) {
                dispOpts1 &= ~0x2a00;
                dispOptsExt1 &= ~8;
            }
            
            if (sketchMode.isFloatingObjectPainted()) {
                common.setDispopts(dispOpts1);
                common.setDispoptsExt(dispOptsExt1);
                MDocument docp = piece.getDocument();
                if (docp != null) {
                    painter.paintDocument(g, docp, null);
                }
                else {
                    // lone pairs are hidden while they are auto-calculated
                    boolean vis = common.areLonePairsVisible();
                    if (common.areLonePairsAutoCalc()) {
                        common.setLonePairsVisible(false);
                    }
                    else {
                        common.setLonePairsVisible(true);
                    }
                    painter.paintMolecule(g, piece);
                    common.setLonePairsVisible(vis);
                }
                
                common.setDispopts(dispOpts);
                common.setDispoptsExt(dispOptsExt);
            }
        }
        if (mj != null && !painterGraphicsHasClip) {
            double stickDst = this.stickdst * 1.54;
            sketchMode.hilitJoins(mj, painter, mol, primaryMol, stickDst, g);
        }
    }
    
    
    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph primaryMol, MolJoin mj, boolean painterGraphicsHasClip) {
        Molecule mol = getMol();
        double stickDst = this.stickdst * 1.54, mergeDst = this.mergedst * 1.54;
        // The flyingBondMol join replaces the current one when that join found no primary atoms,
        // or when its second primary is the first atom of primaryMol.
        if (sketchMode.isCurrentJoinHighlighted() && (flyingBondMol != null)) {
            MolJoin mjLmlb = new MolJoin(mol, flyingBondMol, stickDst, mergeDst,
            jointAtom, painter.getRTransformRef());
            
            MolAtom foundPrim[] = mj.getPrimary();
            MolAtom foundPrim_lmlb[] = mjLmlb.getPrimary();
            if (foundPrim == null || foundPrim.length == 2 && foundPrim[1] == primaryMol.getAtom(0)) {
                mj = mjLmlb;
                primaryMol = flyingBondMol;
            }
        }
        MolAtom prim = primaryMol.getAtom(0);
        DPoint3 loc = prim.getLocation();
        painter.getRTransformRef().transform(loc);
        
        double dx = ptrX - loc.x, dy = ptrY - loc.y;
        // Squared distances avoid a square root. For example, with stickDst 0.77, dx 0.5 and dy
        // 0.5 give 0.5 < 0.5929, so the atom is highlighted and join highlighting is dropped.
        if (dx * dx + dy * dy < stickDst * stickDst) {
            painter.hilitAtom(prim, stickDst, g);
            mj = null;
        }
        else {
            // temporarily switching off some display options
            MolPainterCommon common = painter.getCommon();
            int dispOpts = common.getDispopts();
            int dispOptsExt = common.getDispoptsExt();
            // Clears the 0xa00 display bits and extended bit 8 for this paint only. Both are
            // restored below.
            int tempDispOpts = dispOpts & ~0xa00;
            int tempDispOptsExt = dispOptsExt & ~8;
            common.setDispopts(tempDispOpts);
            common.setDispoptsExt(tempDispOptsExt);
            painter.paintMolecule(g, primaryMol);
            // The atom count is drawn at the pointer only for chains longer than two atoms.
            if (primaryMol.getAtomCount() > 2) {
                if (ChainSM.isChain(primaryMol)) {
                    paintChainSize(g, primaryMol);
                }
            }
            common.setDispopts(dispOpts);
            common.setDispoptsExt(dispOptsExt);
        }
        if (mj != null && !painterGraphicsHasClip) {
            sketchMode.hilitJoins(mj, painter, mol, primaryMol, stickDst, g);
        }
    }
    
    private void paintChainSize(Graphics2D g, MoleculeGraph cfmg) {
        DPoint3 loc = getPointerPos();
        painter.drawText(g, loc, String.valueOf(cfmg.getAtomCount()));
    }
    
        
    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph secondary) {
        MolPainterCommon common = painter.getCommon();
        // Attachment points are hidden while previewing. Afterwards they are always set visible
        // again, not restored to their earlier state.
        common.setAttachmentPointsVisible(false);
        double stickDst = this.stickdst * 1.54;
        PointedObject po = getPointedObject();
        if (po != null) {
            if ((po instanceof AtomPO) &&
                    ( ((AtomPO)po).getAtom() != null) ) {
                MolAtom a = ((AtomPO)po).getAtom();
                painter.hilitAtom(a, stickDst, g);
            }
            else if ((po instanceof BondPO) && (((BondPO)po).getBond() != null)) {
                MolBond b = ((BondPO)po).getBond();
                painter.hilitBond(document.getMainMoleculeGraph(), b, stickDst, g);
            }
        }
        if (paintOnlyShowMolecule) {
            int dispOpts = common.getDispopts();
            // The 0x40000000 bit is added for this single paint and then removed.
            common.setDispopts(dispOpts | 0x40000000);
            painter.paintMolecule(g, secondary);
            common.setDispopts(dispOpts);
        }
        else {
            painter.paintMolecule(g, secondary);
        }
        common.setAttachmentPointsVisible(true);
    }
    
    // ---------------- Update of UNDO array and document --------------
    
    public int getMolDim() {
        Molecule mol = getMol();
        int molDim = (mol != null) ? mol.getDim() : 0;
        // The result is never below 2. A null molecule or a dimension of 0 or 1 gives 2, and 3
        // stays 3.
        return (molDim >= 2) ? molDim : 2;
    }
    
    
    public int getUndo() {
        return history.getCapacity();
    }
    
    
    public void setUndo(int ms) {
        // The capacity is set before the current state is historized.
        history.setCapacity(ms);
        historize();
    }
    
    
    public void clearHistory() {
        history.clear();
    }
    
    
    public void setHistory(History h) {
        this.history = h;
    }
    
    public History getHistory() {
        return history;
    }
    
    
    public boolean hasChanged() {
        return history.hasChanged();
    }
    
    
    public boolean isModified() {
        return documentEdited;
    }
    
    
    public void setDocumentEdited() {
        documentEdited = true;
    }
    
    
    public boolean isUndoEnabled() {
        return history.isUndoable();
    }
    
    
    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }
    
    
    public synchronized boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }
    
    
    public synchronized boolean undo() {
        MObject focus = this.document.getFocus();
        // A focused, non-empty text box is historized first, so its typed text becomes an undoable
        // step.
        if (focus != null && focus instanceof MTextBox && !focus.isEmpty()) {
            historize();
        }
        // The corner and scale are read before back(), so the view change can be measured
        // afterwards.
        Point savedOrigin = history.getCorner();
        double savedScale = history.getScale();
        if (history.isUndoable()) {
            // Index 0 holds the molecule before the step back and index 1 the one after. Listeners
            // get both.
            Molecule mols[] = new Molecule[2];
            mols[0] = history.getMolecule();
            MDocument bak = history.back();
            Point newPoint = history.getCorner();
            painter.setCorner(newPoint);
            double newScale = history.getScale();
            painter.setScale(newScale);

            // The document is replaced before the edit notice, the property change and the
            // selection flag, which all read the new state.
            setDocument(bak, true);
            edit(10);
            mols[1] = history.getMolecule();
            fireMolPropertyChange(mols);
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            scrollBarVals = history.getScrollBarHist();
            painter.setRTransform(history.getRotationMatrix());
            // comparison of Point
            double x = savedOrigin.distance(newPoint);
            // The transform is recorded when the corner moves more than 0.1 in scaled units, or
            // when the scale changes. For example, 5 pixels at scale 20 gives 0.25.
            if (x / newScale > 0.1 || savedScale != newScale) {
                setPreviousTransfMatrForUndo();
            }
            invalidateNameTextBox();
            return true;
        }
        return false;
    }
    
}
