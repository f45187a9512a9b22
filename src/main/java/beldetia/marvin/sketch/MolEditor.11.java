package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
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
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pointer, pointed-object and fragment move/rotate state of the sketch editor; pointer
 * coordinates and hit tests work in the frame of the painter's rotation transform.
 */
public class MolEditor implements Serializable, StereoConstants {

    // the current move mode
    private int moveMode = 0;
    private transient PointedObject pntObject;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private double stickdst; // the stick distance to the bonds and atoms
    boolean dragged;
    private double ptrX, ptrY;

    /**
     * Must never be null: pntAB and removeUngroupedSgroups read its length without a check.
     */
    public transient Sgroup pntSgroups[]; // sgroups being pointed
    /**
     * Cleared and refilled by every findSgroupAt call, so it must be allocated before pointing.
     */
    private transient List<Sgroup> pntSgroupsV;
    /**
     * Stays null until allocated; findFreeAtomMap needs it.
     */
    private transient int[] atomAtomMaps = null;

    //============================================= fragment rotation
    // the painter of the molecule (used for coordinate tranformation)
    private MolPainter painter;

    boolean canRotCurfrag, canMovCurfrag; // it is true if ther is rot. frag.

    private double curfragR; // the max radius of the curr. frag around rotO.

    private DPoint3 rotO = new DPoint3(); // the origo of the frag. rotation -
                                          // vertical axis

    private boolean isAxisSet; // whether the rotation axis is fixed

    private double rotateZPhi; // the z rotation angle in radian

    //============================================= fragment rotation end

    // the fragment of the previous moved atom
    private Molecule piece;

    // the original fragment of the previous moved atom
    private Molecule pieceOriginalObject;

    // the current sketch mode
    private SketchMode sketchMode;

    // the atom is rotated in rotO. We use it to find neighbour atoms for
    // regularize
    MolAtom jointAtom = null;

    // Indicate a data sgroup pointed or not (true: data sgroup label is pointed /
    // false: data sroup desc value is pointed)
    private boolean isDataSgroupLabelPointed = false;

    /**
     * This method accepts mouse coordinate. Finds the pointed object
     * on it. Accepts the pointed object and sets selectedobject there.
     * @param group true to check whether the pointer is over a movable
     *        or rotatable fragment, false otherwise
     * @return true if the pointed object is changed
     */
    public boolean pntAB(boolean group) {
        Molecule mol = getMol();
        // The same pick radius, stickdst times 1.54, is used by findObjectAt, findPointAt and
        // findSgroupAt; changing one alone makes the hit tests disagree.
        double groundRadius = stickdst * 1.54;
        boolean changed = false;

        // findSgroupAt takes this same lock again, which Java monitors allow on the same thread.
        synchronized (mol.getLock()) {
            // The old values are captured so the result also reports a change of rotation state,
            // rotation origin, radius or Sgroup count, not only of the pointed object.
            boolean rot_old = canRotCurfrag;
            boolean mov_old = canMovCurfrag;
            double rotateZPhi_old = rotateZPhi;
            double curfragR_old = curfragR;
            double rotO_old_x = rotO.x;
            double rotO_old_y = rotO.y;
            double rotO_old_z = rotO.z;
            PointedObject oldPntObject = pntObject;
            int pntSgroupsL = pntSgroups.length;
            MolAtom atom1 = null;
            MolBond bond = null; MolAtom M[] = null;
            MObject pointedMObject = null;
            MObject containerMObject = null;

            setPointedObject(null);
            document.unhighlightAll();
            MolAtom freejump = null;
            Sgroup pntSgroup = null;
            canMovCurfrag = canRotCurfrag = false;
            SelectUtil selectUtil = sketchMode.getSelectUtil();
            boolean isSelecting = (selectUtil != null ? selectUtil.isSelecting() : false);

            // While moving or selecting no hit test runs, so every candidate stays null and the
            // pointed object ends up cleared.
            if (moveMode == 0 && !isSelecting) {
                CTransform3D tr = painter.getRTransformRef();

                if (sketchMode.canPointToAtom()) {
                    MolAtom[] activePointableAtoms = sketchMode.getPointableAtoms(mol);
                    atom1 = MolJoin.findNearAtom(activePointableAtoms, ptrX,
                                                 ptrY, groundRadius, true,
                                                 tr);
                    freejump = MolJoin.findNearAtom(activePointableAtoms, ptrX,
                                                    ptrY, groundRadius, false,
                                                    tr);
                }

                // An atom found with the false flag stops the bond, atom-pair and fragment checks;
                // one found only with the true flag still lets a pair win.
                if (freejump == null) {

                    // only when we don't point to atom we want to point to bond
                    if(atom1 == null) {
                        if (sketchMode.canPointToBond()) {
                            bond = MolJoin.findNearBond(
                                    sketchMode.getPointableBonds(mol), ptrX,
                                    ptrY, groundRadius, tr);
                        }
                    }

                    if (bond == null && sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
                        double minDstRatioToBondPnt = sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] md_M = MolJoin.findNearAtomPair(pp, ptrX,
                                                                  ptrY,
                                                                  groundRadius,
                                                                  minDstRatioToBondPnt,
                                                                  tr);
                        // a found atom pair takes precedence over the pointed atom
                        if (atom1 == null || (atom1 != null && md_M != null)) {
                            // With no pointed atom, M takes md_M even when it is null; with a
                            // pointed atom, only a found pair replaces it, and freejump is cleared
                            // as well.
                            atom1 = freejump = null;
                            M = md_M;
                        }
                    }

                    if (group && (atom1 == null && !dragged)) {
                        // is it rotate geometry
                        Object[] o = calcRotGeom(selectionDoc);

                        if (o != null && o.length == 2) {
                            rotateZPhi = 0;

                            // With a fixed axis rotO and jointAtom keep their values, while the
                            // thresholds below still use the current pointer distance from rotO.
                            if (o[0] instanceof DPoint3 && !isAxisSet) {
                                DPoint3 p1 = (DPoint3) o[0];
                                rotO.x = p1.x;
                                rotO.y = p1.y;
                                rotO.z = p1.z;
                                jointAtom = null;
                            } else if (o[0] instanceof MolAtom && !isAxisSet) {
                                MolAtom ma = (MolAtom) o[0];
                                rotO.x = ma.getX();
                                rotO.y = ma.getY();
                                rotO.z = ma.getZ();
                                jointAtom = ma;
                            }
                            
                            double dx = ptrX - rotO.x;
                            double dy = ptrY - rotO.y;
                            double dst = Math.sqrt(dx * dx + dy * dy);
                            double area = (Double)o[1];
                            curfragR = Math.sqrt(area);

                            // calculate cleanup, rotate mode
                            if (getTheSelectedMTextBox() == null) {
                                // The thresholds compare a screen distance with the area value
                                // itself, while curfragR holds its square root: with area 4 the
                                // fragment moves for dst below 2, rotates for dst from 2 up to 4,
                                // and curfragR becomes 2.
                                canMovCurfrag = dst < 0.5 * area;
                                canRotCurfrag = 
                                    dst < area &&
                                    !canMovCurfrag &&
                                    canTransformStructure();
                            }

                            // A fragment move or rotation overrides every atom, bond, pair and
                            // Sgroup candidate, and the Sgroup search below is skipped.
                            if (canRotCurfrag || canMovCurfrag) {
                                pntSgroup = null;
                                bond = null;
                                atom1 = freejump = null;
                                M = null;
                            }
                            // end cleanup, rotate mode
                        }
                    }
                }
                
                MObject focus = document.getFocus();
                
                // MObjects are pointable only when nothing has focus or the focused object is
                // selected.
                if (sketchMode.canPointToMObject() &&
                    (focus == null || focus.isSelected())) {
                    
                    // If an object is pointed
                    double[] dist = new double[1];
                    if ((pointedMObject = findObjectAt(ptrX, ptrY, dist)) != null) {
                        // A minimum distance of exactly 0 skips the point lookup and leaves
                        // changed untouched, so the object is pointed as a whole.
                        if (dist[0] != 0) {
                            // If the object's point is pointed
                            MObject pointedObjPoint = findPointAt(pointedMObject, ptrX, ptrY);
                            
                            if (pointedObjPoint != null && pointedObjPoint.isTransformable()) {
                                containerMObject = pointedMObject;
                                pointedMObject = pointedObjPoint;
                            }
                            changed = true;
                        }
                    }
                    
                    // Get the rounded rectangles which pointer is inside.
                    List<MObject> rrList = findRoundedRectanglesPointerIn(ptrX, ptrY);
                    
                    if (!rrList.isEmpty()) {
                        // Walking rrList backwards checks rrList[0], the last rounded rectangle in
                        // document order, last, so its hit point overrides earlier rectangles and
                        // the object found above. Being inside any rectangle marks the state
                        // changed even when none of its points is hit.
                        for (int i = rrList.size() - 1; i >= 0; i--) {
                            MObject obj = rrList.get(i);
                            
                            if (obj != null) {
                                MObject constainerPoint = findPointAt(obj, ptrX, ptrY);
                                
                                if (constainerPoint != null && constainerPoint.isTransformable()) {
                                    containerMObject = obj;
                                    pointedMObject = constainerPoint;
                                }
                                changed = true;
                            }
                        }
                    }
                }

                // find sgroups only if there is no fragment rotation or move
                if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag) {
                    pntSgroup = findSgroupAt(ptrX, ptrY);
                }
            }

            // jointAtom survives only while a rotation is offered or in move mode 2.
            if (!canRotCurfrag && moveMode != 2) {
                jointAtom = null;
            }

            // a pointed bracket wins over the bond and the sgroup
            if (pointedMObject != null && bond != null) {
                // A bracket, or a point of one, takes over from a bond and drops any Sgroup; atom
                // and atom-pair candidates are unaffected.
                if (pointedMObject instanceof MBracket ||
                    containerMObject instanceof MBracket) {

                    bond = null;
                    pntSgroup = null;
                }
            }

            PointedObject newPntObject = null;

            // Precedence is atom, bond, atom pair, Sgroup, then MObject; an earlier candidate
            // hides every later one, with no distance comparison between kinds.
            if (atom1 != null) {
                newPntObject = new AtomPO(atom1);
            } else if (bond != null) {
                newPntObject = new BondPO(bond);
            } else if (M != null) {
                newPntObject = new AtomPairPO(M,
                                              sketchMode.getAtomPairLocationWeights());
            } else if (pntSgroup != null) { // point to sgroup only if no frag rot....
                newPntObject = new SgroupPO(pntSgroup);
                
                if (isDataSgroupLabelPointed) {
                    ((SgroupPO) newPntObject).isDataLabelPointed = true;
                }
            } else if (pointedMObject != null) {
                newPntObject = createMObjectPO(pointedMObject);
                
                document.highlight(pointedMObject);
                
                if (containerMObject != null) {
                    // For a reaction arrow's midpoint the container becomes the pointed object;
                    // the point and the container are highlighted either way.
                    if (isReactionArrowMidPoint(pointedMObject)) {
                        newPntObject = createMObjectPO(containerMObject);
                    }
                    document.highlight(containerMObject);
                }
            }

            // Changed if:
            // - New pointed object is not null, but old pointed object was null
            // - Old pointed object is not null, but the new one is null or different
            // - The saved param values were changed 
            if ((oldPntObject == null && newPntObject != null)
                    || (oldPntObject != null && (newPntObject == null || 
                            oldPntObject.getContainedObject() 
                            != newPntObject.getContainedObject())) 
                    || (pntSgroupsL != pntSgroups.length
                            || rot_old != canRotCurfrag
                            || mov_old != canMovCurfrag || 
                            rotateZPhi_old != rotateZPhi
                            || rotO_old_x != rotO.x
                            || rotO_old_y != rotO.y
                            || rotO_old_z != rotO.z 
                            || curfragR_old != curfragR)) {

                // Pointed objects are compared by identity of their contained object, so a new PO
                // wrapping the same atom is not a change.
                changed = true;
            }
            
            setPointedObject(newPntObject);
            // The pointed bond is set only for a BondPO and cleared otherwise.
            setPntbond(newPntObject != null && newPntObject instanceof BondPO ?
                                bond : null);
        }

        return changed;
    }

    private MObjectPO createMObjectPO(MObject mObj) {
        return new MObjectPO(mObj);
    }

    public void setFreePieceMap() {
        // sketchMode must be an AtomSM here; the same map, 0 when none is free, goes on the piece,
        // its original and the sketch mode's atom.
        int am = findFreeAtomMap();
        piece.getAtom(0).setAtomMap(am);
        pieceOriginalObject.getAtom(0).setAtomMap(am);
        ((AtomSM)sketchMode).getAtom().setAtomMap(am);
    }

    /**
     * Gives free atom map for the new atom.
     * @return must be a positive number. Return 0 if there is no free mapping.
     */
    public int findFreeAtomMap() {
        MoleculeGraph mol = getMol().getGraphUnion();
        // reset
        for(int i = 0; i < atomAtomMaps.length; i++)
            atomAtomMaps[i] = 0;
        // reinit
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Every atom map in the graph union must be below atomAtomMaps.length, which is never
            // grown here, and the array must be allocated before the first call. Example: maps
            // 0,1,1,3 with length 5 give counts 1,2,0,1,0 and the result 2.
            atomAtomMaps[a.getAtomMap()]++;
        }

        // zero intentionaly ignored
        for (int i = 1; i < atomAtomMaps.length; i++) {
            if (atomAtomMaps[i] == 0)
                return i;
        }
        
        return 0;
    }

    /**
     * Gives the MTextBox with mode to edit the text of the box.
     */
    public MTextBox getFocusedMTextBox() {
        MObject focus = document.getFocus();
        if (focus == null || !(focus instanceof MTextBox))
            return null;
        MTextBox tb = (MTextBox) focus;
        if (!tb.isEditable())
            return null;
        return tb;
    }

    /**
     * Search pointed mobject in the document.
     * @param mx The x coordinate of the pointer.
     * @param my The y coordinate of the pointer.
     * @param distBuff If not null this will be filled with
     * minimal distance for the first three dimension.
     * @return The pointed object, null if none pointed.
     */
    public MObject findObjectAt(double mx, double my, double distBuff[]) {
        MDocument doc = getDocument();
        MObject draggedObject = doc.getDraggedObject();
        MObject tmp = null;
        MObject obj = null;
        double minDist = Double.MAX_VALUE;
        double minDist2 = Double.MAX_VALUE;
        CTransform3D tr = painter.getRTransformRef();
        List<MObject> docObjList = doc.getAllObjects();
        
        // Backwards iteration with a strict comparison gives ties to the object later in the list.
        // tmp may be the dragged object, obj never is, and the second test lets the nearest object
        // not containing the dragged one as a child win.
        for (int i = docObjList.size() - 1; i >= 0; i--) {
            MObject mobj = (MObject) docObjList.get(i);
            double dst = mobj.distanceFrom(mx, my, tr);

            if (dst < minDist && dst < stickdst * 1.54) {
                minDist = dst;
                tmp = mobj;
                if (doc.getDraggedObject() != mobj) {
                    obj = mobj;
                }
            }
            
            // select object under dragged object
            if (draggedObject != null && mobj != draggedObject) {
                boolean childOf = draggedObject.isChildOf(mobj);

                if (!childOf && dst < minDist2 && dst < stickdst * 1.54) {
                    minDist2 = dst;
                    obj = mobj;
                }
            }
        }

        // distBuff gets the overall minimum, dragged object included, and Double.MAX_VALUE when
        // nothing lies within the radius.
        if (distBuff != null)
            distBuff[0] = minDist;
        return obj != null ? obj : tmp;
    }

    /**
     * Returns the list of rounded rectangles which pointer is inside.
     * 
     * @param mx The x coordinate of the pointer.
     * @param my The y coordinate of the pointer.
     * @return The list of rounded rectangles which pointer is inside.
     */
    public List<MObject> findRoundedRectanglesPointerIn(double mx, double my) {
        MDocument doc = getDocument();
        CTransform3D tr = painter.getRTransformRef();
        List<MObject> docObjList = doc.getAllObjects();
        List<MObject> rrList = new ArrayList<>();
        
        // The result is in reverse document order.
        for (int i = docObjList.size() - 1; i >= 0; i--) {
            MObject mobj = (MObject) docObjList.get(i);
            
            if (mobj instanceof MRoundedRectangle) {
                boolean containsPoint = mobj.containsPoint(new DPoint3(mx, my, 0), tr);
             
                if (containsPoint) {
                    rrList.add(mobj);
                }
            }
        }
            
        return rrList;
    }

    public MObject getContainerMObject(MObject mObj) {
        MDocument doc = getDocument();
        List<MObject> docObjList = doc.getAllObjects();

        // Returns the first object in document order that mObj is a child of, or mObj itself when
        // there is none.
        for (MObject obj: docObjList) {
            boolean childOf = mObj.isChildOf(obj);
            if (childOf) {
                return obj;
            }
        }

        return mObj;
    }

    public boolean ungroupSgroupOfAPO(MolAtom atom1, boolean ungroupMulticenterSgroup) {
        MoleculeGraph mg = atom1.getParent();

        if (mg instanceof Molecule) {
            Sgroup sp = ((Molecule)mg).findSmallestSgroupContaining(atom1);
            // Only a type 1 Sgroup that is the smallest one containing the atom triggers the
            // ungroup; atoms whose parent is not a Molecule are left as they are.
            if (sp != null && sp.getType() == 1) {
                return ungroupSgroupOf(atom1, ungroupMulticenterSgroup);
            }
        }
        return false;
    }

    public boolean ungroupSgroupOf(MolAtom atom1, boolean ungroupMulticenterSgroup) {
        Molecule mol = getMol();
        Sgroup sgr[] = MolJoin.getRemovableSgroups(atom1, mol);

        if (sgr != null) {
            MolJoin.ungroupSgroupOf(mol, sgr);
        }

        // If atom1 was in a multicenter sgroup and it is requested,
        // dissolve the whole MUL sgroup
        MulticenterSgroup cmul = mol.findContainingMulticenterSgroup(atom1);
        // The return value reflects only the removable Sgroups, not whether a multicenter Sgroup
        // was dissolved.
        if (cmul != null && ungroupMulticenterSgroup) {
            mol.ungroupSgroup(cmul);
        }

        // after ungroup drop the references to the removed sgroups
        removeUngroupedSgroups();
        return sgr != null;
    }

    /**
     * Ungroups both ending atoms of the bond.
     */
    public void ungroupSgroupOf(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        // Multicenter Sgroups are never dissolved through this overload.
        ungroupSgroupOf(atom1, false);
        ungroupSgroupOf(atom2, false);
    }

    /**
     * Drops the references to Sgroups that are no longer in the molecule.
     */
    private void removeUngroupedSgroups() {
        Molecule mol = getMol();
        // clean pointed sroup point:
        if (pntObject != null && pntObject instanceof SgroupPO &&
            mol.indexOf(((SgroupPO)pntObject).getSgroup()) < 0) {
            
            // Cleared directly, without going through setPointedObject.
            pntObject = null;
        }

        // clean pntSgroups:
        List<Sgroup> vp = new ArrayList<Sgroup>();
        for (int i = 0; i < pntSgroups.length; i++) {
            if (mol.indexOf(pntSgroups[i]) >= 0)
                vp.add(pntSgroups[i]);
        }
        pntSgroups = new Sgroup[vp.size()];
        vp.toArray(pntSgroups);
    }

    /**
     * Gives back wich object and on wich point it is to the coordinate given.
     * @return points to the found object 0.obj and 1.pt indexes
     * (both 0 if nothing is found)
     */
    public int[] findClosestObjectTo(MDocument mydoc, double x, double y) {
        // {0, 0} is returned both for an empty document and for a hit on point 0 of object 0; ties
        // go to the higher object index and midpoints are never candidates.
        double minDist2 = Double.MAX_VALUE;
        MPoint p = null;
        int indexPt = 0;
        int indexObj = 0;
        CTransform3D tr = painter.getRTransformRef();

        for (int i = mydoc.getObjectCount() - 1; i >= 0; i--) {
            int pcount;
            MObject mobj = mydoc.getObject(i);

            // Only the first 8 points of a rounded rectangle are considered
            if (mobj instanceof MRoundedRectangle) {
                pcount = 8;
            } else {
                pcount = mobj.getPointRefCount();
            }

            for (int j = 0; j < pcount; j++) {
                p = mobj.getPointRef(j, tr);

                if (!((Object) p instanceof MMidPoint)) {
                    DPoint3 d = p.getLocation(tr);
                    double dx = d.x - x;
                    double dy = d.y - y;
                    double dst2 = dx * dx + dy * dy;

                    if (dst2 < minDist2) {
                        minDist2 = dst2;
                        indexObj = i;
                        indexPt = j;
                    }
                }
            }
        }
        return new int[] { indexObj, indexPt };
    }

    MPoint findPointAt(MObject mobj, double mx, double my) {
        double radius = stickdst * 1.54;
        // Only points strictly within the pick radius qualify; the nearest wins, ties go to the
        // lower index, and null means none.
        double minDist2 = radius * radius;
        MPoint pt = null;
        CTransform3D tr = painter.getRTransformRef();
        for (int k = 0; k < mobj.getPointRefCount(); k++) {
            MPoint p = mobj.getPointRef(k, tr);
            DPoint3 d = p.getLocation(tr);
            double dx = d.x - mx;
            double dy = d.y - my;
            double dst2 = dx * dx + dy * dy;

            if (dst2 < minDist2) {
                minDist2 = dst2;
                pt = p;
            }
        }

        return pt;
    }

    /**
     * Gives the group which contains the point with mx, my coordinates.
     */
    private Sgroup findSgroupAt(double mx, double my) {
        // Reset first so a stale label flag never carries into the next pntAB result.
        isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double minDist2 = Double.MAX_VALUE;
        Sgroup pnt = null;
        pntSgroupsV.clear();

        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            CTransform3D tr = painter.getRTransformRef();
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                double minX, minY, maxX, maxY;
                Sgroup sgroup = mol.getSgroup(i);

                // data sroup label handling
                if (sgroup.isVisible() &&
                    !(sgroup instanceof SuperatomSgroup &&
                      mol.contains(((SuperatomSgroup)sgroup).getSuperAtom()))) {

                    // a data Sgroup is pointed when the pointer is on its label
                    if (sgroup instanceof DataSgroup) {
                        DataSgroup ds = (DataSgroup) sgroup;
                        boolean isAtomSelected = isInDataSgroupLabel(ds, mx, my);
                        if (isAtomSelected) {
                            pnt = sgroup;
                            // Setting minDist2 to 0 lets a label hit beat every padded box area
                            // while stickdst is positive; a later data Sgroup whose label is hit
                            // still replaces it.
                            minDist2 = 0;
                            pntSgroupsV.add(sgroup);
                            isDataSgroupLabelPointed = true;
                        }
                    }

                    minX = minY = Double.MAX_VALUE;
                    maxX = maxY = -Double.MAX_VALUE;
                    // An Sgroup without atoms keeps minX at Double.MAX_VALUE and maxX at
                    // -Double.MAX_VALUE, so no pointer falls inside it even after padding.
                    for (int j = 0; j < sgroup.getAtomCount(); j++) {
                        sgroup.getAtom(j).getLocation(p);
                        tr.transform(p);
                        if (p.x < minX)
                            minX = p.x;
                        if (p.y < minY)
                            minY = p.y;
                        if (p.x > maxX)
                            maxX = p.x;
                        if (p.y > maxY)
                            maxY = p.y;
                    }
                    minX -= stickdst * 1.54;
                    minY -= stickdst * 1.54;
                    maxX += stickdst * 1.54;
                    maxY += stickdst * 1.54;
                    if (mx > minX && mx < maxX && my > minY && my < maxY) {
                        pntSgroupsV.add(sgroup);

                        // the sgroup with the smallest enclosing area wins
                        double rectArea = (maxX - minX) * (maxY - minY);
                        if (rectArea < minDist2) {
                            minDist2 = rectArea;
                            pnt = sgroup;
                        }
                    }
                }
            }

            // A fresh array replaces pntSgroups on each call, so arrays held elsewhere keep the
            // previous set.
            pntSgroups = new Sgroup[pntSgroupsV.size()];
            pntSgroupsV.toArray(pntSgroups);
            Sgroup.sort(pntSgroups, 2);

            return pnt;
        }
    }

    /**
     * Determines if the pointer is on the label of the data Sgroup.
     * 
     * @param dataSgroup The data Sgroup whose label is checked
     * @param mx The X position of the pointer
     * @param my The Y position of the pointer
     * @return true if the pointer is on the data Sgroup label
     */
    public boolean isInDataSgroupLabel(DataSgroup dataSgroup, double mx, double my) {
        boolean isAtomSelected = false;
        DPoint3 p = new DPoint3();
        Rectangle r = MolPainter.getDataLabelBounds(dataSgroup, painter.getNormalFontMetrics());

        // A detached label is tested at its absolute position only; an attached one at every atom,
        // and any hit counts.
        if (dataSgroup.isDataDetached()) {
            DPoint3 f = dataSgroup.getAbsoluteXY();
            if (isInThisDataSgroupLabel(f, r, mx, my))
                isAtomSelected = true;
        } else {
            for (int j = 0; j < dataSgroup.getAtomCount(); j++) {
                dataSgroup.getAtom(j).getLocation(p);
                if (isInThisDataSgroupLabel(p, r, mx, my)) {
                    isAtomSelected = true;
                }
            }
        }

        return isAtomSelected;
    }
    
    /**
     * Determines if the pointer is on the data Sgroup label placed at the
     * given location.
     *
     * @param p The location of the label (transformed in place)
     * @param r The bounds of the label
     * @param mx The x position of the pointer
     * @param my The y position of the pointer
     * @return true if the pointer is on the label
     */
    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle r, double mx, double my) {
        // p is transformed in place; isInDataSgroupLabel refills it from the atom before each
        // call.
        painter.getRTransformRef().transform(p);

        // size of one pixel measured on the screen
        double nmulti = painter.getScale() / 1.54;
        // rectangle points of the label
        DPoint3 f1 = new DPoint3(p.x + r.x / nmulti, p.y - r.y / nmulti, 0);
        DPoint3 f2 = new DPoint3(p.x + (r.x + r.width) / nmulti,
                p.y - (r.y + r.height) / nmulti, 0);

        // Because y is subtracted, f2.y is the smaller bound; points on the edges do not count.
        return f1.x < mx && mx < f2.x && f2.y < my && my < f1.y;
    }

    /**
     * creates the bond with the same atoms as b.
     * locate the new bond in the molecule
     * and let it in selectionMolecule.
     */
    public MolBond setBondFlags(MolBond b, int btype) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // The new bond takes b's place in both the molecule and the selection, so callers continue
        // with the returned bond.
        MolBond nb = new MolBond(a1, a2, btype);
        Molecule mol = getMol();
        SelectionMolecule sm = getSelectionMolecule();
        mol.replaceBond(b, nb);

        // keep the selection in sync
        sm.replaceBond(b, nb);
        return nb;
    }

    private void regularize(MolAtom ma1, MolAtom ma2, double bondlen,
            double ang) {
        DPoint3 pc = ma1.getLocation();
        painter.getRTransformRef().transform(pc);
        // ma2 goes bondlen from ma1 along ang in the transformed frame, keeping ma1's transformed
        // z, then is mapped back; ang 0 puts it bondlen further along x.
        DPoint3 p = new DPoint3(pc.x + bondlen * Math.cos(ang), pc.y
                + bondlen * Math.sin(ang), pc.z);
        painter.getInvRTransformRef().transform(p);
        ma2.setLocation(p);
    }

    private static double getInitialRotationAngle(MolAtom ma, MolAtom ma0) {
        double[] a = DrawingUtil.getLargestBondAngle2D(ma);
        // Example: a values {0.2, 1.0} for ma and {1.0, 0.6} for ma0 give 0.7 and 1.3, so the
        // result is π + 0.7 − 1.3 = π − 0.6.
        double ang = a[0] + a[1] / 2;
        a = DrawingUtil.getLargestBondAngle2D(ma0);
        ang = Math.PI + ang - (a[0] + a[1] / 2);
        return ang;
    }
    
    public void restoreMolFromReaction() {
        Molecule mol = getMol();

        RxnMolecule rxn = null;
        RgMolecule rg = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            }
        }

        if (rxn == null)
            return;

        // Products, agents and reactants are fused in that order; for an RgMolecule only its root
        // is replaced, so the R-group wrapper remains.
        if (rxn.isSingleStepReaction()) {
            Molecule m = new Molecule();
            rxn.properties();
            for (int i = 0; i < rxn.getProductCount(); i++) {
                m.fuse(rxn.getProduct(i));
            }
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                m.fuse(rxn.getAgent(i));
            }
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                m.fuse(rxn.getReactant(i));
            }
            Molecule molecule = m.cloneMolecule();
            if (rg != null) {
                rg.setRoot(molecule);
            } else {
                document.setMainMoleculeGraph(molecule);
            }
        } else {
            // Multi-step reactions keep their reaction form and only rebuild their structures.
            rxn.rebuildStructures();
        }
    }

    /**
     * Simplifies a molecule containing a single step reaction to a plain
     * molecule.
     */
    public void simplifyToMolecule() {
        Molecule mol = getMol();
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            }
        }

        if (rxn == null) {
            return;
        }
        // Multi-step reactions are left unchanged.
        if (rxn.isSingleStepReaction()) {
            Molecule simplified = rxn.simplifyToMolecule();
            if (rg != null) {
                rg.setRoot(simplified);
            } else {
                document.setMainMoleculeGraph(simplified);
            }
        }
    }


} // MolEditor
