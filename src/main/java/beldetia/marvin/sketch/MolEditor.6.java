package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {

    private int moveMode = 0;
    
    private boolean persistentMoveMode = false;
   

    private int rotMethod = 0;

    
    /** Document of the edited molecule(s) + geometric objects. */
    private MDocument document;

    /** Document of the selection. */
    private MSelectionDocument selectionDoc;

    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

    /** Pointer position in screen coordinates. */
    private double ptrX;
    private double ptrY;
    private double ptrZ;

    /** previous pointer x position to determine move directions */
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;

    /** Position history */
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    /** Movement angle computed from the position history. */
    private transient double ptrPhi;

    private MolPainter painter;

    private MDocument curfrag;

    public MoleculeGraph flyingBondMol;

    boolean canRotCurfrag;
    boolean canMovCurfrag;

    /** Rotation origin */
    private beldetia.struc.DPoint3 rotO = new DPoint3();

    /** Rotation axis for 3D rotation mode */
    private DPoint3 rotAxisPoint;
    /** if rotation axis set then no switching of axes, else switch between 3D rot. axes */
    private boolean isAxisSet;

    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private int rotate3direction;
    

    private int indexToRot = -1;
    private int pointIndexToRot = -1;

    Molecule atomBranchPiece;

    private Molecule piece;

    public boolean bondrawMode;

    //--------------------------------------------------------------------------
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    //--------------------------------------------------------------------------

    /**
     * Get the selected part of the document.
     * Returns an empty molecule if nothing is selected.
     */
    public Molecule getMolSelection() {        
        if (selectionDoc.isEmpty()) {
            return new Molecule();
        }
        Molecule mol = getMol();

        // The objects returned here are passed back to addExtraObjects at the end, after the clone
        // is made.
        List objs = removeExtraObjects(selectionDoc, mol);        
        // Copy all molecules
        Molecule selected = mol.cloneMolecule();
        removeUnselectedSgroup(selected);
        MoleculeGraph selectedgraph = selected.getGraphUnion();
        // Strip the unselected atoms
        for (int i = selectedgraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = selectedgraph.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                selected.removeAtom(a);
            }
        }
        
        RgMolecule rgm = null;
        RxnMolecule rmol = null;
        if (selected instanceof RgMolecule) {
            rgm = (RgMolecule) selected;
            Molecule rootMol = rgm.getRoot();
            if (rootMol instanceof RxnMolecule) {
                rmol = (RxnMolecule) rootMol;
            } 
        } else if (selected instanceof RxnMolecule) {
            rmol = (RxnMolecule) selected;            
        }
        if (rmol != null) { //selected is reaction
            rmol.removeEmptyComponents();
            // A single-step reaction whose arrow is not selected is reduced to a plain molecule;
            // an R-group root is replaced rather than the whole result.
            if (rmol.isSingleStepReaction() &&
                    rmol.getReactionArrow(false) != null &&
                    (!rmol.getReactionArrow(false).isSelected())) {
                Molecule mol1 = new Molecule();
                rmol.simplifyToMolecule().clonelesscopy(mol1);
                if (rgm != null) {
                   rgm.setRoot(mol1);
                } else {
                   selected = mol1;
                }
            } else if (!rmol.isSingleStepReaction()) {
                Molecule sm = rmol.simplifyToMolecule();
                if (selected instanceof RgMolecule) {
                   RgMolecule rgselected = (RgMolecule) selected;
                   if (rgselected.getRoot() instanceof RxnMolecule) {
                       rgselected.setRoot(sm);
                   }
                } else if (selected instanceof RxnMolecule) {
                    selected = sm;
                }
            } else if (rmol.isSingleStepReaction() &&
                    rmol.getReactionArrow(false) != null) { //arrow is selected
                rmol.getReactionArrow(false).setSelected(false);
            }
        }
        MDocument seldoc = new MDocument(selectionDoc);
        ColorSetUtil.copySets(seldoc, document);
        seldoc.setMainMoleculeGraph(selected);
        for (int i = 0; i < seldoc.getObjectCount(); i++) {
            seldoc.getObject(i).setSelected(false);
        }
        deselectReactionArrow(mol, objs);
        addExtraObjects(selectionDoc, objs);
        return selected;
    }   
    
    private void removeUnselectedSgroup(Molecule mol) {
        if (mol instanceof RgMolecule) {
            Molecule skeleton = ((RgMolecule)mol).getRoot();
            removeSgroups(skeleton);
            IteratorFactory.RgComponentIterator rgIt = new IteratorFactory(mol).createRgComponentIterator();
            while (rgIt.hasNext()) {
                Molecule fragment = rgIt.nextComponent();
                removeSgroups(fragment);
            }
        } else removeSgroups(mol);
    }
    
    private void removeSgroups(Molecule mol) {
        // Sgroups are ungrouped while iterating, so the loop runs backwards; types 0 and 1 are
        // always kept.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup group = mol.getSgroup(i);
            if (group.getType() == 1 || group.getType() == 0) {
                continue;
            }
            if (!isSelectedSgroup(group)) {
                mol.ungroupSgroup(group, 0);
            }
        }
    }
    
    /**
     * An Sgroup counts as selected only when all of its atoms are selected, and for a multicenter
     * group, also its central atom when there is one.
     */
    private boolean isSelectedSgroup(Sgroup group) {
        for (int j = group.getAtomCount() - 1; j >= 0; j--) {
            MolAtom a = group.getAtom(j);
            if (!a.isSelected()) {
                return false;
            }
        }
        if (group instanceof MulticenterSgroup) {
            MulticenterSgroup mcs = (MulticenterSgroup) group;
            MolAtom centralAtom = mcs.getCentralAtom();
            if (centralAtom != null) {
                return centralAtom.isSelected();
            }
        }
        return true;
    }    
    

    /**
     * Gets the document containing the selected objects.
     * @return     the selection document.
     */
    public MSelectionDocument getSelectionDocument() {
        return selectionDoc;
    }

    /** @return true if all objects are selected */
    public boolean isAllSelected() {
        MDocument origdoc = this.document;
        MDocument origseldoc = this.selectionDoc;        
        // The object counts are compared first; equal atom counts in the main graphs are then
        // required as well.
        if (origdoc.getConnectedObjectCount() != origseldoc.getObjectCount()) {
            return false;
        }
        MoleculeGraph origg = origdoc.getMainMoleculeGraph().getGraphUnion();
        MoleculeGraph selg = origseldoc.getMainMoleculeGraph().getGraphUnion();
        return (origg.getAtomCount() == selg.getAtomCount());
    }
    
    /**
     * The old fragment is cleared only after the field points at the new one, and passing the
     * current fragment changes nothing.
     */
    public void setCurfrag(MDocument d) {
        if (curfrag != d) {
            MDocument temp = curfrag;
            curfrag = d;
            temp.clear();
        }
    }

    public MDocument getCurfrag() {
        return curfrag;
    }
    
    //-----------------------------------------------------------------------
    
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }

    public void setCurfragJoin(MolJoin join) {
        curfragJoin = join;
    }
    
    //-----------------------------------------------------------------------

    public int getMoveMode() {
        return moveMode;
    }

    public void setMoveMode(int mode, boolean persistent) {
        this.moveMode = mode;
        this.persistentMoveMode = persistent;
        rotMethod = 0;
        if (mode == 3) {
            List atomsList = getStructureJoinAtoms(getSelectionDocument());        
            if (atomsList.size() == 2) {
                setRotationAxisPoint();            
            }
            setActualRotate3dPhiX_Y(false); //off at the beginning of 3D rotation 
            setRotate3direction(0);         
        }       
        // Entering mode 0 resets the 3D rotation mode to -1, so set3DRotationMode cases that call
        // setMoveMode(0, false) always end with rotation3DMode at -1.
        if (mode == 0) {
            set3DRotationMode(-1, false);
        }
    }
    
    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }    
    

    private int rotation3DMode = -1;

    public int get3DRotationMode() {
        return rotation3DMode;
    }

    public void set3DRotationMode(int rotation_type, boolean persistent) {
        rotation3DMode = rotation_type;
        this.persistentMoveMode = persistent;
        switch (rotation3DMode) {
            case -1:
                // An axis that has been fixed survives leaving 3D rotation; only case 5 clears
                // isAxisSet.
                if (!isAxisSet) { 
                    this.rotAxisPoint = null;
                }
                break;
            case 0:      
                List atomsList = getStructureJoinAtoms(selectionDoc);
                int size = atomsList.size();
                if (size == 1) { // switch to atom selection mode
                    setAtomSelectionMode(2);
                    SelectionMolecule selMol = getSelectionMolecule();
                    MolAtom atom = (MolAtom) atomsList.get(0);
                    MolEditor.selectAtom(atom, selMol);
                    this.rotO = atom.getLocation();
                    setMoveMode(0, false);
                    this.rotAxisPoint = null;
                } else if (size == 0) {
                    setAtomSelectionMode(2);
                    setMoveMode(0, false);
                    this.rotAxisPoint = null;
                } else if (size == 2) {
                    this.rotO = ((MolAtom) atomsList.get(0)).getLocation();
                    rotAxisPoint = ((MolAtom) atomsList.get(1)).getLocation();
                    setActualRotate3dPhiX_Y(false); //off at the beginning of 3D rotation 
                }               
                break;
            case 1:            
                this.rotAxisPoint = null;
                rotate3dPhiX = 1;
                rotate3dPhiY = 0;
                rotate3direction = 1;
                break;
            case 2:            
                this.rotAxisPoint = null;
                rotate3dPhiX = 0;
                rotate3dPhiY = 1;
                rotate3direction = -1;
                break;
            case 3:
                // This sets moveMode directly, which skips the axis and angle resets that
                // setMoveMode would do.
                this.moveMode = 2;
                break;
            case 4:
                List listAtoms = getStructureJoinAtoms(selectionDoc);                
                if (listAtoms.size() == 1) {
                    this.rotO = ((MolAtom) listAtoms.get(0)).getLocation();
                }                
                this.rotAxisPoint = null;
                break;
            case 5:                
                setActualRotate3dPhiX_Y(false); 
                isAxisSet = false;
                break;
        }
    }

    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule) selectionDoc.getMainMoleculeGraph();
    }

    /**
     * Get the set of all atoms for the edited document or selected atoms for the
     * selection document.
     */
    public Set <MolAtom> getSetOfAllOrSelectedAtoms() {
        Set <MolAtom> result = new HashSet <MolAtom> ();        
        // The selection is used when anything is selected; otherwise every atom of the edited
        // molecule is included.
        MoleculeGraph mg = hasSelection()
                          ? (MoleculeGraph) getSelectionMolecule()
                          : getMol().getGraphUnion();

        for (int i = 0; i < mg.getAtomCount(); i++) {
            result.add(mg.getAtom(i));
        }
        return result;
    }    
    
    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        // Bounds are computed under the primary molecule's lock; null means the document is empty.
        synchronized (mol.getLock()) {
            if (getDocument().isEmpty()) {
                return null;
            }        
            return painter.preCalcBounds(mol);
        }
    }
    
    private transient double[] cachedMolBounds = null;
    private transient long cachedMolBoundsInvCC = -1;
    
    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }   

    /**
     * The cache is valid only while the molecule's getGrinvCC value matches the stored one;
     * callers get a copy, so they cannot alter the cached array.
     */
    private synchronized double[] getCachedMolBounds() {
        return (cachedMolBounds != null && getMol() != null &&
                getMol().getGrinvCC() == cachedMolBoundsInvCC)
               ? (double[]) cachedMolBounds.clone()
               : null;
    }
    
    private synchronized void setCachedMolBounds(long invCC, double[] mbounds) {
        cachedMolBoundsInvCC = invCC;
        cachedMolBounds = mbounds != null ? (double[]) mbounds.clone() : null;
    }
    
    public java.awt.Rectangle calcMolBoundingRectangle() {
        double[] mbounds = getCachedMolBounds();
        // An empty document gives null bounds, so the bounds are recomputed on every call and the
        // result is a zero-size rectangle.
        if (mbounds == null) {
            mbounds = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), mbounds);
        }
        if (mbounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
            
        Point delta = getCorner();

        // bounds: minimum x, y, z followed by maximum x, y, z
        DPoint3 spx = new DPoint3(mbounds[0],
                mbounds[1],
                mbounds[2]);
        DPoint3 epx = new DPoint3(mbounds[3],
                mbounds[4],
                mbounds[5]);

        painter.calcGP(spx);
        painter.calcGP(epx);
        
        // With the corner at x 5 and transformed x bounds 10 and 50, the rectangle starts at 15
        // and is 40 wide.
        int lx = (int) Math.round(spx.x + delta.x);
        int lw = (int) Math.round(epx.x - spx.x);
        int ly = (int) Math.round(spx.y + delta.y);
        int lh = (int) Math.round(epx.y - spx.y);
        return new Rectangle(lx, ly, lw, lh);
    }    

    /**
     * Returns coordinates of the center of selected objects in Mol coordinate 
     * system and the root mean square distance of the selected elements from their 
     * center.
     * <ul>
     * <li>In case of the structure, it returns the boundary atom 
     * if it is the only one.
     * In the case of the purely geometric objects the center of their 
     * points is used.
     * <li>If there are no selected objects it returns <code>null</code>.
     * </ul>
     * @return <code>Object[]</code>, where 
     * <ul> 
     * <li><code>[0]</code> contains a <code>MolAtom</code> or <code>DPoint3</code> instance,
     * <li><code>[1]</code> is missing if there is only one point, otherwise it is a 
     * <code>Double</code> instance containing the root mean square distance of the elements.
     * <li>Or it returns <code>null</code>.
     * </ul>               
     */
    private Object[] calcRotGeom(MDocument selection) {        
        double sx = 0, sy = 0, sz = 0;
        MolAtom boundaryAtom = null;
        int carbonCount = 0;
        int atomCount = 0;
        int pointCount = 0;

        for (int i = 0; i < selection.getObjectCount(); i++) {
            MObject o = selection.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph().
                                  getGraphUnion();
                for (int j = 0; j < g.getAtomCount(); j++) {
                    MolAtom a = g.getAtom(j);
                    sx += a.getX();
                    sy += a.getY();
                    sz += a.getZ();
                    // Each atom is counted at most once as a boundary atom: setting k to 0 ends
                    // the scan at the first ligand outside the graph.
                    for (int k = a.getBondCount() - 1; k >= 0; k--) {
                        MolAtom b = a.getLigand(k);
                        if (!g.contains(b)) {
                            boundaryAtom = a;
                            carbonCount++;
                            k = 0;
                        }
                    }
                    atomCount++;
                    pointCount++;
                }
            } else {
                DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                sx += p.x;
                sy += p.y;
                sz += p.z;
                atomCount++;
                pointCount += o.getPointCount();
            }
        }
        if (atomCount == 0) {
            return null;
        }

        double msd; // root mean square distance
        sx /= (double) atomCount;
        sy /= (double) atomCount;
        sz /= (double) atomCount;

        Object[] result = new Object[pointCount == 1 ? 1 : 2];

        // with a single point no distance is computed, so the array has one element

        if (carbonCount == 1) {
            sx = boundaryAtom.getX();
            sy = boundaryAtom.getY();
            sz = boundaryAtom.getZ();
 
            result[0] = boundaryAtom;
        } else {
            result[0] = new DPoint3(sx, sy, sz);
        }

        double dx, dy, dz;
        double msdx = 0.0, msdy = 0.0, msdz = 0.0;
        CTransform3D rt = painter.getRTransformRef();
        CTransform3D irt = painter.getInvRTransformRef();

        for (int i = 0; i < selection.getObjectCount(); i++) {
            MObject o = selection.getObject(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                // Points are taken through the rotation transform and back through its inverse, so
                // the distances are in molecule coordinates.
                DPoint3 mp = o.getPoint(j).getLocation(rt);
                irt.transform(mp);
                dx = mp.x - sx;
                dy = mp.y - sy;
                dz = mp.z - sz;
                msdx += dx * dx;
                msdy += dy * dy;
                msdz += dz * dz;
            }
        }

        if (pointCount != 1) {
            // Two points at (0,0,0) and (2,0,0) with center (1,0,0) give sqrt((1 + 1) / 2) = 1.
            msd = (double) Math.sqrt((msdx + msdy + msdz) / (double) pointCount);
            result[1] = new Double(msd);
        }
        return result;
    }

    /** Translates a coordinate position from <em>molecule</em> system to <em>screen</em> system. */
    DPoint3 getScreenFromMolPos(DPoint3 rv) {
        painter.getRTransformRef().transform(rv);
        return rv;
    }

    /** Returns true if no objects. */
    public boolean isEmpty() {
        // The document must have no molecule content and no objects other than connected ones.
        return document.isEmpty() &&
            document.getObjectCount() == document.getConnectedObjectCount();
    }

    public boolean hasSelection() {
        return !selectionDoc.isEmpty();
    }

    public double getAtomSize() {
        return atomSize;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public beldetia.struc.DPoint3 getPointerPos() {
        DPoint3 ptr = getScreenPointerPos();        
        painter.getInvRTransformRef().transform(ptr);
        return ptr;        
    }    
   
    public beldetia.struc.DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }    

    public beldetia.struc.DPoint3 getPrevPointerPos() {
        DPoint3 ptr = getPrevScreenPointerPos();       
        painter.getInvRTransformRef().transform(ptr);
        return ptr;
    }    
    
    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }    

    public beldetia.struc.DPoint3 getPointerPosDiff() {
        // Both positions are new points converted to molecule coordinates, so the difference is in
        // the molecule system.
        DPoint3 ptr = getPointerPos();
        DPoint3 prevPtr = getPrevPointerPos();
        DPoint3 dif = new DPoint3(ptr.x - prevPtr.x,
                                  ptr.y - prevPtr.y,
                                  ptr.z - prevPtr.z);
        return dif;
    }

    //rotation about rotO point
    public double getPointerAngleDiff() {
        DPoint3 ptr = new DPoint3(rotO); //screen coords about rotO
        painter.getRTransformRef().transform(ptr);
        // The two atan2 results are subtracted without wrapping, so the result lies between -2pi
        // and 2pi and jumps by about 2pi when the pointer crosses the negative x side of rotO.
        return Math.atan2(ptrY - ptr.y, ptrX - ptr.x) -
                    Math.atan2(prevPtrY - ptr.y, prevPtrX - ptr.x);
    }
    
    public double getPointerAngleDiffBy15Degrees(boolean handleAtom) {
        DPoint3 ptr = getScreenPointerPos();
        DPoint3 ptrrotAtom;
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        if (handleAtom && !mg.isEmpty()) {            
            MolAtom rotatedAtom = (MolAtom) curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            if (rotatedAtom != null) {
                ptrrotAtom = rotatedAtom.getLocation();
            } else {
                ptrrotAtom = new DPoint3(0, 0, 0);
            }            
        } else if (handleAtom) {
            ptrrotAtom = curfrag.getObject(indexToRot)
                .getPointRef(pointIndexToRot, painter.getRTransform()).getLocation();
        } else {
            ptrrotAtom = curfrag.calcCenter();
        }            
        painter.getRTransformRef().transform(ptrrotAtom); //screen coords
        // rotO is turned into screen coordinates in place and turned back below; both transforms
        // must stay paired or rotO is left in the wrong system.
        painter.getRTransformRef().transform(rotO);
        double angleRotO = ptr.angle2D(rotO.x, rotO.y); 
        double angleRotatedAtom = ptrrotAtom.angle2D(rotO.x, rotO.y); 
        double angleToAlign = Math.PI/12;  
        painter.getInvRTransformRef().transform(rotO);
        // The angle is rounded to a multiple of pi/12 (15 degrees); a raw difference of 0.30 rad
        // gives 0.30 / 0.2618 = 1.15, which rounds to 1, returning 0.2618.
        return (Math.round((angleRotO - angleRotatedAtom) / angleToAlign) * angleToAlign); 
    }  
    
    public double getAngleDiffTo15Degrees() {
        double angleToAlign = Math.PI/12;        
        DPoint3 ptr = new DPoint3(rotO); 
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        if (mg != null && mg.getAtomCount() > 1 && mg.contains(jointAtom)) {
            MolAtom rotatedAtom = mg.findAtomClone(jointAtom);
            MolBond joinbond = (rotatedAtom != null) ? rotatedAtom.getBond(0) : null;            
            if (joinbond != null) {
                double angle = joinbond.getOtherAtom(rotatedAtom).getLocation().angle2D(ptr.x, ptr.y);
                // IEEEremainder gives a value within pi/24 of zero, and negating it gives the turn
                // that reaches the nearest 15 degree multiple; an angle of 0.30 rad returns -(0.30
                // - 0.2618) = -0.038.
                return - Math.IEEEremainder(angle, angleToAlign);
            } else {
	       return 0.0;
            }
        } else {
            return 0.0;
        }
    }     

    /**
     * @param pos Requested coordinates in <em>molecule</em> system.
     * @return true if the new coordinates terminates a drawing operation
     * @see #setScreenPointerPos
     */
    public boolean setPointerPos(beldetia.struc.DPoint3 pos) {
        // The caller's pos is overwritten with screen coordinates, and the coordinates are
        // narrowed to float.
        DPoint3 ppos = getScreenFromMolPos(pos);
        return setScreenPointerPos((float) ppos.x, (float) ppos.y, (float) ppos.z);
    }   
    
    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        return setScreenPointerPos0(x, y, z); 
    }

    /**
     * @param x requested x coordinate in <em>screen</em> system.
     * @param y requested y coordinate in <em>screen</em> system.
     * @param z requested z coordinate in <em>screen</em> system.
     * @return true if the new coordinates terminates a drawing operation
     * @see #setPointerPos        
     */  
    public boolean setScreenPointerPos0(float x, float y, float z) {       
        // ptrHist holds x,y pairs with the newest at index 0 and 1; older pairs shift two slots
        // right and the oldest pair drops off the end.
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        // The history length counts points, not doubles, so it stops at half the array length; an
        // array of 8 keeps at most 4 positions.
        if (ptrHistLen < ptrHist.length / 2) {
            ptrHistLen++;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        // The movement angle comes from the newest older point whose squared distance from the
        // pointer exceeds 1, so sub-pixel jitter does not change the direction.
        for (i = 1; i < ptrHistLen; i++) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            if (dx * dx + dy * dy > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // When no older point is far enough, the oldest one is used instead, and ptrPhi is updated
        // only if both differences are nonzero; otherwise it keeps its previous value.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double dx = ptrHist[2 * ptrHistLen - 2] - ptrX;
            double dy = ptrHist[2 * ptrHistLen - 1] - ptrY;
            if (dx != 0 && dy != 0) {
                ptrPhi = Math.atan2(dy, dx);
            }
        }      

        // initAtNewPos reads and edits the edited structure, so it runs under the main graph's
        // lock.
        final Object lock = document.getMainMoleculeGraph().getLock();
        synchronized (lock) {
            return initAtNewPos();
        } // end of synchronized
    }

    public boolean setPointerPos0(beldetia.struc.DPoint3 pos) {
        DPoint3 ppos = getScreenFromMolPos(pos);
        return setScreenPointerPos0((float) ppos.x, (float) ppos.y, (float) ppos.z);
    }
    
    private boolean initAtNewPos() {
        Molecule mol = getMol();        
        MoleculeGraph g = curfrag.getMainMoleculeGraph();

        CTransform3D transform = painter.getRTransformRef();
        // The join is rebuilt on every pointer move from the current transform, with both
        // distances scaled by 1.54; it stays null while the fragment is empty.
        curfragJoin = curfrag.isEmpty() ? null :
                          new MolJoin(mol, g, stickdst * 1.54, mergedst * 1.54,
                            jointAtom, transform);


        // Without a piece, the result of pntAB decides whether the drawing operation ends.
        if (piece == null) {
            return pntAB(true);
        }

        MoleculeSM.moveTo(getPointerPos(), piece);
        canMovCurfrag = false;
        canRotCurfrag = false;

        if (bondrawMode) {
            if (piece == null ||
                    (!piece.isBond() &&
                    !ChainSM.isChain(piece) &&
                    !(atomBranchPiece != null &&
                    atomBranchPiece.isAtom()))) {
                clearCurfrag();
                bondrawMode = false;
                return false;
            }
            // In bond draw mode, the type of the piece's first bond is copied onto both the flying
            // bond and the fragment's first bond; true is returned only when the type changed.
            int bt = piece.getBond(0).getType();
            MolBond moveableGraphBond = curfrag.getMainMoleculeGraph().getBond(0);
            if (moveableGraphBond.getType() != bt) { 
                flyingBondMol.getBond(0).setType(bt);
                moveableGraphBond.setType(bt);                
                return true;
            }          
        }
        return false;
    }

    public synchronized int command(int aid, int mf) {
        int cmdCode = command0(aid, mf);
        return cmdCode;
    }

}
