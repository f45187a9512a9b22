package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class  MolEditor implements Serializable, StereoConstants {
    private transient int[] atomAtomMaps = null;
    private transient double[] ptrHist;
    private transient int ptrHistLen;
    private MSelectionDocument selectionDoc;
    private transient CTransform3D transformMatrix;
    private MDocument document;
    private MolPainter painter;
    private transient List<Sgroup> pntSgroupsV;
    public transient Sgroup[] pntSgroups;
    private transient boolean deserializing = false;
    
    private DPoint3 rotO = new DPoint3(); // start point
    private DPoint3 rotAxisPoint; // end point
    private boolean isAxisSet;
    
    private boolean dataSgroupLabelMoving = false;
    private DataSgroup dataSgroupObject =  null;
   
    private CallbackIface sketchCanvas;
    
    private boolean hadSelection = true;
    
    /**
     * The name text box is valid if it represents the 
     * current state of the Molecule.
     */
    private transient boolean nameTextBoxValid = true;

    
    
    
    /**
     * If the current document contains an RxnMolecule with only one 
     * ReactionStep, the corresponding RMolecule will be converted to
     * this ReactionStep.
     */
    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();        
        RxnMolecule rmol = null;
        RgMolecule rgmol = null;
        
        if (mol instanceof RxnMolecule) {
            rmol = (RxnMolecule)mol;
            
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                rmol = (RxnMolecule)root;
            }
        }
        if (rmol != null) {
            if (rmol.isSingleStepReaction()) {
                // A single-step reaction is reduced to a plain molecule only when it has no
                // reactants, products, agents or arrow. A one-step reaction that is not
                // single-step is rebuilt by fusing all its fragments into a new Molecule.
                if (rmol.getReactantCount() == 0 && rmol.getProductCount() == 0 &&
                        rmol.getAgentCount() == 0 && rmol.getReactionArrow(false) == null) {
                    Molecule newmol = rmol.simplifyToMolecule();
                    // For an R-group molecule only the root is replaced, so the R-group
                    // definitions are kept.
                    if (rgmol != null) {
                        rgmol.setRoot(newmol);
                        
                    } else {
                        document.setMainMoleculeGraph(newmol);                    
                    }
                }
                
            } else if (rmol.getReactionSteps().size() == 1) {
                Molecule newmol = new Molecule();
                for (MoleculeGraph frag : rmol.getAllFragments()) {
                    newmol.fuse(frag);
                }
                if (rgmol != null) {
                    rgmol.setRoot(newmol);
                    
                } else {
                    document.setMainMoleculeGraph(newmol);                    
                }
                
            }
        }
    }
    
    public void setIdentityTransform() {
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }
    
    
    static SelectionMolecule createSelectionMol(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            // The graph union is used so that selected atoms in every part of the molecule are
            // collected.
            mol = mol.getGraphUnion();
        }
        SelectionMolecule selectionMol = new SelectionMolecule();
        
        for (int i=mol.getAtomCount()-1;i>=0;--i) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isSelected()) {
                selectAtom(atom, selectionMol);
            }
        }
        return selectionMol;
    }
    
    
    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule selectionMol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(selectionMol);
    }
    
    
    public boolean isTransform3D() {
        CTransform3D ct3d = getPainter().getRTransformRef();
        // These entries couple z with x or y. They are all zero for an in-plane rotation, scale or
        // shift, so any nonzero value means the view has been rotated out of the drawing plane.
        return ct3d.m02 != 0.0 || ct3d.m12 != 0.0 ||
            ct3d.m20 != 0.0 || ct3d.m21 != 0.0;
    }
    
    
    private void initTransient() {
        ptrHistLen = 0;
        // Transient fields are null after deserialization, so readObject calls this to rebuild
        // them with fresh buffers and empty group lists.
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<Sgroup>();
    }
    
    
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // The deserializing flag is true only while the transient fields are being rebuilt.
        deserializing = true;
        initTransient();
        deserializing = false;
    }
    
    
    public void createLinkNode(int mode, int atomIndex, int repetitions) { 
        Molecule mol = getMol();
        MolAtom mnode = null;
        MoleculeGraph frag = mol.getGraphUnion();
        int middleAtomIndex = atomIndex;
        int[] fromToAtomIndex = new int[] {-1, -1};
        boolean atomSpecified = false;
        int nmin = 1;
        int nmax = 1;
        // An index of -1 means the link node comes from the selection. The middle atom is the one
        // bonded to every other selected atom. The first two other selected atoms give its outer
        // ligand indices, and a slot stays -1 if fewer are selected.
        if (atomIndex == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            mnode = getMiddleSelectionAtom();
            middleAtomIndex = frag.indexOf(mnode);             
            int found = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && found < 2; i++) {
                MolAtom parA = selectionMol.getAtom(i);
                if (parA == mnode) {
                    continue;
                }
                fromToAtomIndex[found++] = mnode.getLigandIndex(parA);
            }

        } else {
            atomSpecified = true;
            mnode = frag.getAtom(atomIndex);
        }
        // Mode 27 sets the minimum from repetitions and keeps the stored maximum. Mode 28 does the
        // reverse. Any other mode leaves both bounds at 1.
        switch (mode) {
            case 27:
                nmax = mnode.getMaxRepetitions();
                nmin = repetitions;
                break;
            case 28:
                nmax = repetitions;
                nmin = mnode.getMinRepetitions();
                break;
        }

        boolean updated = false;
        // An explicitly given atom with at least two bonds gets default outer atoms and skips the
        // validity check. Every other case must pass isValidLinkNode or an
        // IllegalArgumentException is thrown before anything is changed.
        if (mnode != null && atomSpecified && mnode.getBondCount() >= 2) {
            frag.setLinkNodeDefaultOuters(mnode);
            updated = true;
        } else {
            if (!frag.isValidLinkNode(middleAtomIndex, fromToAtomIndex[0], fromToAtomIndex[1])) {
                throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
            }
            if (mnode != null && mnode.getLinkNodeOuterAtom(0) != fromToAtomIndex[0]) {
                mnode.setLinkNodeOuterAtom(0, fromToAtomIndex[0]);
                updated = true;
            }
            if (mnode != null && mnode.getLinkNodeOuterAtom(1) != fromToAtomIndex[1]) {
                mnode.setLinkNodeOuterAtom(1, fromToAtomIndex[1]);
                updated = true;
            }
        }
        if (mnode != null && mnode.getMaxRepetitions() != repetitions) {
            mnode.setMaxRepetitions(nmax);
            updated = true;
        }
        if (mnode != null && mnode.getMinRepetitions() != repetitions) {
            mnode.setMinRepetitions(nmin);
            updated = true;
        }
        // Undo history is recorded only when at least one property was actually written.
        if (updated) {
            historize();
        }
    }
    
    
    
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom middleAtom = null;
        // Returns the first selected atom that is bonded to all other selected atoms. Returns null
        // for an empty selection or when no such atom exists. A one-atom selection returns that
        // atom.
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom atom = selectionMol.getAtom(i);
            boolean isMiddle = true;
            for (int j = 0; j < selectionMol.getAtomCount(); j++) {
                MolAtom atom2 = selectionMol.getAtom(j);
                if (atom2 != atom && !atom2.isBoundTo(atom)) {
                    isMiddle = false;
                    break;
                }
            }
            if (isMiddle) {
                middleAtom = atom;
                break;
            }
        }
        return middleAtom;
    }
    
    
    public void setDataSgroupLabelMoving(boolean dataSgroupLabelMoving) {
        this.dataSgroupLabelMoving = dataSgroupLabelMoving;
    }
    
    /**
     *  Returns true if the data sgroup label is moving with the mouse.
     */
    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }
    
    
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = getPointerPosDiff();
        // With zero pointer movement nothing is moved and false is returned. Otherwise
        // dataSgroupObject must be set.
        if (diff.x == 0 && diff.y == 0) {
            return false;
        }
        DPoint3 centerpoint = dataSgroupObject.getAbsoluteXY();
        centerpoint.x += diff.x;
        centerpoint.y += diff.y;
        centerpoint.z += diff.z;
        dataSgroupObject.setAbsoluteXY(centerpoint);
        return true;
    }    
    
    
    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }
    
    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }
    
    
    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }
    
    
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return  painter.getHeightFitScale(size,document);
        }
        return 1.54;
    }
    
    
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getSelectedMultipageCell(pageSettings);
        }
        return new DPoint3 (0,0,0);
    }
    
    
    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }
    
    
    public Dimension getMultipageCellBounds() {
        Dimension size = new Dimension(0,0);
        if (isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getMultipageCellBounds(pageSettings);
        }
        return size;
    }
    
    
    public Rectangle calcMultipageBoundingRectangle () {
        int X;
        int Y;
        int W;
        int H;
        
        PageSettings pageSettings = document.getPageSettings();
        
        Rectangle rect = calcMolBoundingRectangle();
        // With no rows or columns there is no page grid, so only the molecule bounds are returned.
        if (pageSettings.getColumnCount() == 0 || pageSettings.getRowCount() == 0 ) {
            return rect;
        }
        
        Point corner = getCorner();
        DPoint3 p = new DPoint3(pageSettings.getUpperLeftPoint().x, pageSettings.getUpperLeftPoint().y, 0);
        // The grid spans columns times width and rows times height from the upper-left point in
        // model coordinates. Example: 2 columns of width 10 starting at x=5 reach x=25. Both
        // corners are then converted to screen coordinates, and the result covers both the grid
        // and the molecule.
        DPoint3 p2 = new DPoint3(pageSettings.getUpperLeftPoint().x + (pageSettings.getColumnCount() * pageSettings.getWidth()),
                pageSettings.getUpperLeftPoint().y + (pageSettings.getRowCount() * pageSettings.getHeight()), 0);
        painter.calcGP(p);
        painter.calcGP(p2);
        X = (int) Math.round(p.x + corner.x);
        W = (int) Math.round(p2.x - p.x);
        Y = (int) Math.round(p.y + corner.y);
        H = (int) Math.round(p2.y - p.y);
        
        int maxX = Math.max(X + W, rect.x + rect.width);
        int maxY = Math.max(Y + H, rect.y + rect.height);
        int minX = Math.min(X, rect.x);
        int minY = Math.min(Y, rect.y);
        
        return new Rectangle (minX, minY, Math.abs(maxX - minX), Math.abs(maxY - minY)); 
    }
    
    
    public boolean isMultipageEnabled() {
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }
    
    
    public void mergeBrackets() {
        ArrayList mbrks = getBrackets();
        // Only exactly two brackets are merged. Each must cross exactly one of the group's
        // crossing bonds, measured between its points 0 and 3. The ladder brackets take the first
        // bracket's type. Unselect and history run even when nothing was merged.
        if (mbrks.size() == 2) {
            // The cast requires the group containing the first bracket to be a repeating unit.
            RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup)findContainingSgroup((MBracket)mbrks.get(0));
            MolBond bds[] = sgroup.findCrossingBonds();
            MBracket mbrk1 = (MBracket)mbrks.get(0);
            MBracket mbrk2 = (MBracket)mbrks.get(1);
            MolBond[] frstFrag = DrawingUtil.getCrossingBonds(bds,mbrk1.getPoint(0).getLocation(),mbrk1.getPoint(3).getLocation(),true);
            MolBond[] scndFrag = DrawingUtil.getCrossingBonds(bds,mbrk2.getPoint(0).getLocation(),mbrk2.getPoint(3).getLocation(),true);
            if (frstFrag.length == 1 && scndFrag.length == 1) {
                sgroup.mergeBrackets(frstFrag[0],scndFrag[0]);
                sgroup.removeObject(mbrk1);
                sgroup.removeObject(mbrk2);
                DrawingUtil.generateLadderBrackets(sgroup,frstFrag[0],scndFrag[0],mbrk1.getType());
            }
        }
        unselect();
        historize();
    }
    
    
    public void createMulticenter() {
        MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
        // The selection must hold at least one atom, because atom 0 is read before
        // isMulticenterCreationPossible is checked.
        Molecule molecule = (Molecule)mol.getAtom(0).getParent();
        
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup mulSgroup = new MulticenterSgroup(molecule);
            addToSgroupHierarchy(molecule, mulSgroup, null);
            
            for (int i=0; i<mol.getAtomCount(); i++) {
                MolAtom atm = mol.getAtom(i);
                if (atm.getAtno() != 137) {
                    molecule.setSgroupParent(atm, mulSgroup, true);
                }
            }
            mulSgroup.addCentralAtom();
        }
        
        unselect();
        historize();
    }
    
    
    
    public void addMarkushBond() {
        MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
        Molecule molecule = (Molecule)mol.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup mulSgroup = new MulticenterSgroup(molecule);
            addToSgroupHierarchy(molecule, mulSgroup, null);
            for (int i=0; i<mol.getAtomCount(); i++) {
                MolAtom atm = mol.getAtom(i);
                if (atm.getAtno() != 137) {
                    molecule.setSgroupParent(atm, mulSgroup, true);
                }
            }
            GroupUtil.addMarkushBond(mulSgroup);
        }
        
        historize();
    }
    
    
    private void updateName(java.awt.Graphics2D g, MDocument doc) {
        if (doc == null) {
            return;
        }
        MoleculeGraph graph = doc.getMainMoleculeGraph();
        if (graph != null && graph instanceof Molecule) {
            Molecule molecule = (Molecule)graph;
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox objTb = (MNameTextBox) doc.getObject(i);
                    // The name is regenerated when the box was marked invalid or when the
                    // molecule's change counter has moved past the value stored in the box. The
                    // box is stamped before generation, so a structure that cannot be named is not
                    // retried until it changes again.
                    if (!nameTextBoxValid || molecule.getGrinvCC() > objTb.getGrinv()) {
                            nameTextBoxValid = true;
                            objTb.setGrinv(molecule.getGrinvCC());
                            String name;
                            try {
                                name = molecule.toFormat("name");
                            } catch (IllegalArgumentException iae) {
                                // Name generation reports unsupported structures with
                                // IllegalArgumentException. The box then shows this message
                                // instead of staying stale.
                                name = "A name cannot be generated for this structure";
                            }
                            objTb.setText(name);
                            painter.alignNameBox(g, molecule, objTb);
                    }
                }
            }
        }
    }
    
    /**
     * @return the only bond that exits this fragment or null.
     */
    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }
        MolBond bond = null;
        // A bond leaves the fragment when only one of its ends is selected. Such a bond is met
        // only from its selected end, so it is counted once. Two or more leaving bonds, or an
        // empty selection, give null.
        Set selectionss = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));
        for (Iterator iter=selectionss.iterator();iter.hasNext();) {
            MolAtom atom = (MolAtom)iter.next();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond curBond = atom.getBond(i);
                if (!selectionss.contains(curBond.getAtom1()) || !selectionss.contains(curBond.getAtom2())) {
                    // can the molecule be fragmented twice?
                    if (bond != null) {
                        return null;
                    }
                    bond = curBond;
                }
            }
        }
        return bond;
    }
    
    
    
    /**
     * Invokes the "fireSelectionPropertyChange" method on the 
     * callback object if the selection state has changed since
     * the last selectionChanged event. 
     */
    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !selectionDoc.isEmpty();
        // This fires when a non-empty selection has changed or when the selection switches between
        // empty and non-empty. hadSelection starts true, so the first call with nothing selected
        // reports "unselected".
        if ((hasChanged() && hasSelection) || hadSelection != hasSelection) {
            String state = hasSelection ? "selected":"unselected";
            hadSelection = hasSelection;
            if (hasSelection) {
                selectionDoc.selectAllObjects(true);
            }
            sketchCanvas.callback("fireSelectionPropertyChange", state);
        }
    }
    
    
    public boolean isReactionArrowMidPoint(MObject obj) {
        boolean isArrowMidPoint = false;
        // if the clicked point is a midpoint of the arrow
        if (obj instanceof MMidPoint) {
            MPolyline pline = ((MMidPoint)obj).getParentLine();
            if (pline != null) {
                MoleculeGraph dobj = getDocument().getMainMoleculeGraph();
                if (dobj instanceof RgMolecule) {
                    dobj = ((RgMolecule)dobj).getRoot();
                }
                // The result depends only on whether the midpoint's parent line is a reaction
                // arrow.
                isArrowMidPoint = pline instanceof MRArrow;  
            }
        }
        return isArrowMidPoint;
    }
    
    public boolean canTransformStructure() {
        if (!hasSelection()) {
            return true;
        }
        // Joins are selected atoms bonded to unselected ones. A selection made of several
        // fragments must be fully detached. A single fragment may hang on at most one join, which
        // serves as the pivot. An empty selection means the whole structure, which can always be
        // transformed.
        int joins = getStructureJoinAtoms(selectionDoc).size();
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return joins == 0;
        } else {
            return joins <= 1;
        }                    
    }
    
    
    public boolean can3DRotateStructure() {
        if (!hasSelection()) {
            return false;
        }
        // 3D rotation needs a selection. A single fragment may have up to two joins, since two
        // joins define the axis directly.
        int joins = getStructureJoinAtoms(selectionDoc).size();
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return joins == 0;
        } else {
            return joins <= 2;
        }
    }
    
    
    public boolean can3DRotateGroup() {
        if (!hasSelection()) {
            return false;
        }
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return false;
        }
        // Group rotation needs an anchor: one join, where the axis comes from its outside bonds,
        // or two joins, where it runs between them.
        int join = getStructureJoinAtoms(selectionDoc).size();
        return join == 1 || join == 2;
    }
    
        
    public List<MolAtom> getSelectedStructureJoinAtoms() {
        return getStructureJoinAtoms(getSelectionDocument());
    }
    
    
    public List<MolAtom> getStructureJoinAtoms(MDocument selDoc) {
        List<MolAtom> joinAtoms = new ArrayList<MolAtom>();
        MoleculeGraph graph = selDoc.getMainMoleculeGraph();
        for (int j = 0; j < graph.getAtomCount(); j++) {
            MolAtom atom = graph.getAtom(j);
            // The break adds each atom at most once, however many of its bonds leave the
            // selection.
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                if (!graph.contains(atom.getLigand(i))) {
                    joinAtoms.add(atom);
                    break;
                }
            }
        }
        return joinAtoms;
    }    

    
    /**
     * Sets the start point of the rotation axis.
     * @param origo the start point.
     */
    public void setRotationOrigoPoint(DPoint3 origo) {
        rotO = origo;
    }

    
    public DPoint3 getRotationOrigoPoint() {
        return rotO;
    }
    
    /**
     * Sets the end point of the rotation axis.
     * @param point the end point.
     */
    public void setRotationAxisPoint(DPoint3 point) {
        rotAxisPoint = point;
    }

    
    public DPoint3 getRotationAxisPoint() {
        return rotAxisPoint;
    }
    
    
    
    
    /**
     * Finds the rotation axis.
     * @return number of AA joins.
     */
    public int setRotationAxisPoint() {
        // Returns 0 once the axis is fixed, and -1 when the only joining atom has three or more
        // outside bonds. Otherwise it returns the number of joining atoms. With more than two
        // joins the count is returned without touching the axis.
        if (isAxisSet) {
            return 0;
        }
        if (selectionDoc != null) {
            List<MolAtom> joins = getStructureJoinAtoms(selectionDoc);
            int joinsSize = joins.size();
            if (joinsSize == 1) {
                // rotO is set before the donor check, so it has already moved even when -1 is
                // returned.
                rotO = joins.get(0).getLocation();//we have just one join
                // Returns number of donor atoms in the selected structure
                if (setRotAxisPoint(selectionDoc, (MolAtom)joins.get(0)) >= 3) {
                    return -1;
                }
            } 
            if (joinsSize == 2) {//we have two joins
                rotO = joins.get(0).getLocation();
                rotAxisPoint = joins.get(1).getLocation();
            }
            return joinsSize;
        }
        return 0;
    }

    
    /**
     * Finds the rotation axis.
     * @param selDoc the selected structure
     * @param atom the joining atom inside the selected structure
     * @return number of donors.
     */
    private int setRotAxisPoint(MDocument selDoc, MolAtom atom) {
        // Bonds from the joining atom to atoms outside the selection are the donors. One donor
        // gives the axis point at that neighbour; two give a balanced midpoint. Zero or three or
        // more leave rotAxisPoint unchanged, and the caller handles that case through the returned
        // count.
        MoleculeGraph selMolGraph = selDoc.getMainMoleculeGraph();
        List<MolBond> donors = new ArrayList<MolBond>();
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (!selMolGraph.contains(atom.getLigand(i))) {
                donors.add(atom.getBond(i));
            }
        }
        int donorSize = donors.size();
        if (donorSize == 1) {
            rotAxisPoint = donors.get(0).getOtherAtom(atom).getLocation();
        } else if (donorSize == 2) {
            //-- we need pairs with the same distance
            MolAtom araidA = donors.get(0).getOtherAtom(atom);
            MolAtom araidB = donors.get(1).getOtherAtom(atom);
            DPoint3 AA = atom.getLocation();
            DPoint3 rai1 = araidA.getLocation();
            DPoint3 rai2 = araidB.getLocation();
            double distRaiA = AA.distance(rai1);
            double distRaiB = AA.distance(rai2);
            
            // When the two outside neighbours sit at different distances, the second one is slid
            // along its bond from the joining atom until it is as far away as the first. The axis
            // point then lies midway between two equidistant neighbours. Example: joining atom at
            // (0,0,0), neighbours at (1,0,0) and (0,2,0), so the second becomes (0,1,0) and the
            // axis point is (0.5,0.5,0).
            if (distRaiA != distRaiB) {
                double dx = AA.x + (rai2.x - AA.x) * distRaiA / distRaiB;
                double dy = AA.y + (rai2.y - AA.y) * distRaiA / distRaiB;
                double dz = AA.z + (rai2.z - AA.z) * distRaiA / distRaiB;
                rai2.set(new DPoint3(dx, dy, dz));
            }
            rotAxisPoint = new DPoint3((rai1.x + rai2.x) / 2.0, (rai1.y + rai2.y) / 2.0, (rai1.z + rai2.z) / 2.0);
        }
        return donorSize;
    }    
    
    
    public boolean canFragmentPlanedIn3D() {
        if (!hasSelection()) {
            return false;
        }
        MolAtom atoms[] = getSelectionDocument().getMainMoleculeGraph().getAtomArray();
        if (atoms.length != 3) {
            return false;
        }
        // Fragment ids come from the whole molecule, so the three selected atoms must belong to
        // one connected fragment even if the atoms between them are not selected.
        MoleculeGraph graph = getMol().getGraphUnion();
        int frags[] = graph.getFragIds();
        int ids[] = new int[] {graph.indexOf(atoms[0]), 
            graph.indexOf(atoms[1]),
            graph.indexOf(atoms[2])};
        if (frags[ids[0]] == frags[ids[1]] && frags[ids[1]] == frags[ids[2]]) {
            return true;
        }
        return false;
    }
}
