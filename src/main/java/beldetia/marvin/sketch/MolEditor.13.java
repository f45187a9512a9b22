package beldetia.marvin.sketch;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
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
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {
    private MSelectionDocument selectionDoc;
    private double stickdst;
    private double mergedst;
    private History history;
    private MolPainter painter;
    private CallbackIface sketchCanvas;

    private MDocument curfrag;
    /**
     * The molecule fragment that was temporarily unselected to select a new atom
     * if the atom selection mode is enabled.
     */
    private MDocument prevCurfrag;

    private int atomSelectionMode = 0;
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private transient boolean nameTextBoxValid = true;
    private boolean deleteRemovesTerminalAtoms = true;

    // rotates the fragment of the first selected atom so that the first three
    // selected atoms lie in a plane parallel to the screen
    private boolean plane3DFragment() {
        // The fragment of the first selected atom is moved as a whole, and at least three atoms
        // must be selected. Every step works in screen coordinates from trs, and each transform is
        // wrapped as inverse view, then step, then view, so the step acts on screen axes but is
        // applied to model coordinates.
        CTransform3D tr = new CTransform3D();
        MolAtom a[] = selectionDoc.getMainMoleculeGraph()
                .getAtomArray();
        MoleculeGraph mol = getMol().getGraphUnion();
        int atomnum = mol.indexOf(a[0]);
        SelectionMolecule sm = new SelectionMolecule();
        mol.findFrag(atomnum, sm);
        CTransform3D trs = painter.getRTransform();
        DPoint3[] plea = new DPoint3[3];
        // min keeps the signed z of the atom with the smallest absolute screen z. Translating by
        // -min puts that atom exactly on z = 0.
        double min = Double.MAX_VALUE;
        int mincoord = 0;
        for (int i = 0; i < 3; i++) {
            plea[i] = (DPoint3) a[i].getLocation();
            trs.transform(plea[i]);
            if (Math.abs(plea[i].z) < Math.abs(min)) {
                min = plea[i].z;
                mincoord = i;
            }
        }
        tr.setTranslation(0, 0, -min);
        CTransform3D itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        // the atom with the lowest absolute z coordinate is on the x-y plane
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        // The atom at index 0 or 1 that is not mincoord. Together with index 2, or index 1 when
        // mincoord is 2, at line 119, this always picks the two other atoms, which are distinct.
        int otherthan0 = mincoord == 0 ? 1 : 0;
        plea[1] = (DPoint3) a[otherthan0].getLocation();
        trs.transform(plea[1]);
        double tetab = Math.atan2(plea[1].z - plea[0].z, plea[1].x - plea[0].x);
        // The angle is folded into [-PI/2, PI/2] so the turn about y is never more than a quarter
        // turn. For example, 3*PI/4 becomes -PI/4. A line is levelled just as well either way.
        if (tetab > Math.PI / 2) {
            tetab -= Math.PI;
        } else if (tetab < -Math.PI / 2) {
            tetab += Math.PI;
        }
        CTransform3D tmp = new CTransform3D();
        tmp.setRotation(0, 1, 0, tetab);
        tmp.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tmp);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        plea[1] = (DPoint3) a[otherthan0].getLocation();
        trs.transform(plea[1]);
        // The in-plane angle of the now level pair. Rotating by -teta lays the pair along the
        // screen x axis, so the following x axis rotation leaves both atoms in place.
        double teta = Math.atan2(plea[0].y - plea[1].y, plea[0].x - plea[1].x);
        tr.setIdentity();
        tr.setRotation(0, 0, 1, -teta);
        tr.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        plea[2] = (DPoint3) a[mincoord == 2 ? 1 : 2].getLocation();
        trs.transform(plea[2]);
        // The height of the third atom above the x-y plane, seen along x. Rotating by -tetab about
        // x brings it to z = 0, so all three atoms end up in the plane parallel to the screen.
        tetab = Math.atan2(plea[2].z - plea[0].z, plea[2].y - plea[0].y);
        if (tetab > Math.PI / 2) {
            tetab -= Math.PI;
        } else if (tetab < -Math.PI / 2) {
            tetab += Math.PI;
        }
        tmp.setIdentity();
        tmp.setRotation(1, 0, 0, -tetab);
        tmp.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tmp);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        tr.setIdentity();
        // This undoes the -teta turn, so the pair keeps its original on-screen direction.
        tr.setRotation(0, 0, 1, teta);
        tr.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        return true;
    }

    public boolean canMirror(int mode) {
        switch (mode) {
            case 18:
            case 19:
            case 32:
                return canTransformStructure();
            case 33:
                return canMirrorSelection();
        }
        // Only modes 18, 19, 32 and 33 are accepted.
        throw new IllegalArgumentException();
    }

    public boolean canMirrorSelection() {
        if (!hasSelection()) {
            return false;
        }
        SelectionMolecule sm = getSelectionMolecule();
        // Mirroring needs exactly one selected fragment joined to the rest by an outgoing bond.
        if (sm.getFragCount() != 1) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean mirrorSelection() {
        SelectionMolecule selection = getSelectionMolecule();
        MolAtom refs[] = new MolAtom[3];
        if (createMirrorPlane(selection, refs)) {
            Mirror.mirror(selection, refs);
            return true;
        }
        return false;
    }

    private boolean createMirrorPlane(SelectionMolecule selection,
                                      MolAtom refs[]) {
        MolBond bb = findOutgoingBond();
        if (bb == null) {
            return false;
        }
        refs[0] = bb.getAtom1();
        refs[1] = bb.getAtom2();
        MolAtom sa = selection.contains(refs[0]) ? refs[0] : selection.contains(refs[1]) ? refs[1] : null;
        if (sa == null) {
            return false;
        }
        // Each other neighbour of sa is cloned, so the rotation below never moves a real atom. A
        // neighbour that is collinear with bb clears refs[2] again.
        for (int i = sa.getBondCount(); i > 0; --i) {
            MolBond b = sa.getBond(i - 1);
            if (b == null || b == bb) {
                continue;
            }
            refs[2] = (MolAtom) b.getOtherAtom(sa).clone();
            if (bb.isCollinear(refs[2])) {
                refs[2] = null;
            }
        }
        // can occur if sa has no additional bonds
        if (refs[2] == null) {
            // Otherwise any selected atom that is not collinear with bb is used.
            for (MolAtom a : new HashSet<MolAtom>(Arrays.asList(selection
                    .getAtomArray()))) {
                if (!bb.isCollinear(a)) {
                    refs[2] = (MolAtom) a.clone();
                }
            }
        }
        if (refs[2] != null) {
            // Turning the third point a quarter turn about the bond axis gives a mirror plane that
            // contains bb.
            MoleculeGraph dummyCol = new MoleculeGraph();
            dummyCol.add(refs[2]);
            Rotate.rotate(dummyCol, refs[0].getLocation(), refs[1]
                    .getLocation(), Math.PI / 2);
            return true;
        } else {
            return false;
        }
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean flipSelection() {
        MolBond bb = findOutgoingBond();
        if (bb == null) {
            return false;
        }
        MoleculeGraph reference = getDocument().getMainMoleculeGraph();
        // A half turn about the outgoing bond flips the copied selection atoms and bonds.
        CTransform3D ctr = CleanUtil.createRotationAboutBond(bb, Math.PI);
        SelectionMolecule transformedCol = new SelectionMolecule();
        for (int ii = 0; ii < getSelectionMolecule().getAtomCount(); ii++) {
            transformedCol.add(getSelectionMolecule().getAtom(ii));
        }
        for (int ii = 0; ii < getSelectionMolecule().getBondCount(); ii++) {
            transformedCol.add(getSelectionMolecule().getBond(ii));
        }
        transformedCol.transform(ctr);
        // reset the dimension after the transformation
        reference.setDim(reference.getDim());
        return true;
    }

    public Sgroup getExtraSgroup(MolAtom atom) {
        Sgroup topSgroup = null;
        Molecule mol = getMol();
        // For atoms with atno 137, the containing multicenter group is returned. Otherwise, the
        // parent superatom group is returned only if it covers the smallest group, or is covered
        // by it. null means no such group.
        if (atom.getAtno() == 137) {
            topSgroup = mol.findContainingMulticenterSgroup(atom);
        } else {
            Sgroup smallestSgr = mol.findSmallestSgroupContaining(atom);

            if (smallestSgr != null) {
                Sgroup parentSgr = smallestSgr.getParentSgroup();
                if (parentSgr instanceof SuperatomSgroup) {
                    if (smallestSgr.getType() == 14) {
                        if (parentSgr.containsAllAtomsOf(smallestSgr)
                                && parentSgr.indexOf(((MulticenterSgroup) smallestSgr).getCentralAtom()) > -1) {
                            topSgroup = smallestSgr.getParentSgroup();
                        }
                    } else if (!(smallestSgr instanceof Expandable) && smallestSgr.containsAllAtomsOf(parentSgr)) {
                        topSgroup = smallestSgr.getParentSgroup();
                    }
                }
            }

        }
        return topSgroup;
    }

    public void updateMolecule() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    private void invalidateNameTextBox() {
        nameTextBoxValid = false;
    }

    public CallbackIface getCanvas() {
        return sketchCanvas;
    }

    private boolean doDirectedMerge() {
        SelectionMolecule first = new SelectionMolecule();
        SelectionMolecule second = new SelectionMolecule();
        Vector assignments = getAssignments(first, second, true);
        if (assignments.size() > 0) {
            return doDirectedMerge(first, second, assignments);
        }
        return false;
    }

    /**
     * Each assignment is {atom of first, atom of second}, and ma2 is merged into ma1. Only 1 to 3
     * assignments succeed, which matches isDirectedMergeEnabled. More than 3 restores the
     * historized document and fails.
     */
    private boolean doDirectedMerge(MoleculeGraph first, MoleculeGraph second, Vector<MolAtom[]> assignments) {
        Molecule mol = getMol();
        if (assignments.size() == 1) // one assignment: shifting
        {
            MolAtom ma1 = assignments.get(0)[0];
            MolAtom ma2 = assignments.get(0)[1];
            DPoint3 dp1 = ma1.getLocation();
            DPoint3 dp2 = ma2.getLocation();
            // This translation moves ma2 onto ma1. For example, ma1 at (2,0,0) and ma2 at (0,1,0)
            // give v = (2,-1,0).
            DPoint3 v = new DPoint3(dp1.x - dp2.x, dp1.y - dp2.y, dp1.z - dp2.z);
            CTransform3D ctr = new CTransform3D();
            ctr.setTranslation(v);
            curfrag = second.getDocument();
            // A graph without a document is wrapped, so curfrag is never null below.
            if (curfrag == null) {
                curfrag = new MDocument(second);
            }
            curfrag.transform(ctr, 0, getPainter()
                    .getRTransformRef());
            mol.mergeAtoms(ma2, ma1);
            selectFragment(curfrag);
        } else if (assignments.size() > 1) // multiple assignments: aligning
        {
            curfrag = second.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(second);
            }
            double dist = DirectedMerge.align(first, curfrag
                    .getMainMoleculeGraph(), assignments);
            // Both thresholds are scaled by the same factor. dist, the distance left after
            // alignment, decides between joining and direct merging.
            double distS = stickdst * 1.54;
            double distM = mergedst * 1.54;
            if (assignments.size() == 2) // two assignments: rotating about one
            // point
            {
                MolAtom ma1 = assignments.get(0)[0];
                MolAtom ma2 = assignments.get(0)[1];
                // The first merged atom becomes the rotation origin and the second sets the axis,
                // so the user can then rotate about that axis.
                rotO = ma1.getLocation();
                mol.mergeAtoms(ma2, ma1);

                ma1 = assignments.get(1)[0];
                ma2 = assignments.get(1)[1];
                rotAxisPoint = ma1.getLocation();
                isAxisSet = true;
                mol.mergeAtoms(ma2, ma1);
                // After the merge, the clone of ma2 is put exactly on ma1's position.
                MolAtom merged = mol.findAtomClone(ma2);
                merged.setLocation(ma1.getLocation());
                selectFragment(curfrag);

            } else {
                if (assignments.size() != 3) {
                    setDocument(history.getDocument(), true);
                    clearCurfrag();
                    return false;
                }
                // three assignments: rotating about two points
                if (dist < distM) { // join the fragments first
                    MolJoin joiner = new MolJoin(mol, curfrag
                            .getMainMoleculeGraph(), distS, distM,
                            null, (CTransform3D) painter.getRTransformRef(), 40);
                    if (joiner.join(curfrag
                            .getMainMoleculeGraph(), 0) == null) {
                        // A failed join rolls the whole edit back to the last historized document.
                        setDocument(history.getDocument(), true);
                        clearCurfrag();
                        return false;
                    }
                } else { // merge the assigned atoms directly

                    MolAtom ma1 = assignments.get(0)[0];
                    MolAtom ma2 = assignments.get(0)[1];
                    mol.mergeAtoms(ma2, ma1);

                    ma1 = assignments.get(1)[0];
                    ma2 = assignments.get(1)[1];
                    mol.mergeAtoms(ma2, ma1);
                    MolAtom merged = mol.findAtomClone(ma2);
                    merged.setLocation(ma1.getLocation());

                    rotO = assignments.get(0)[0].getLocation();
                    rotAxisPoint = assignments.get(1)[0].getLocation();
                    isAxisSet = true;
                    selectFragment(curfrag);
                }
            }
        }
        // This path returns true without selecting the fragment.
        return (assignments.size() <= 3 && assignments.size() >= 1);
    }

    private void selectFragment(MDocument fragment) {
        // A null or empty fragment leaves the current selection untouched.
        if (fragment == null || fragment.isEmpty()) {
            return;
        }
        selectionDoc.clear();
        MoleculeGraph frag = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph curfragcol = fragment.getMainMoleculeGraph();
        for (int f = 0, fatomcnt = curfragcol.getAtomCount(); f < fatomcnt; ++f) {
            selectAtom(curfragcol.getAtom(f), frag);
        }
        // The event is fired once, after all atoms are selected.
        invokeSelectionChangedEvent();
    }

    public Vector<MolAtom[]> getAssignments(SelectionMolecule selection1, SelectionMolecule selection2, boolean removeObjects) {
        Vector result = new Vector();
        MDocument doc = (MDocument) getMol().getDocument();
        Iterator it = doc.getAllObjects().iterator();
        ArrayList<MAssigner> delObjs = new ArrayList<MAssigner>();
        // Assigners are collected in delObjs and removed only after the loop, so the collection
        // being iterated is never changed.
        while (it.hasNext()) {
            MObject ob = (MObject) it.next();
            if (ob instanceof MAssigner) {
                delObjs.add((MAssigner) ob);
                MolAtom[] atoms = null;
                int pointcount = ob.getPointCount();
                // Points are scanned from last to first, so atoms[0] is the last single-atom point
                // and atoms[1] is the one before it. Points holding several atoms are ignored.
                for (int pp = pointcount - 1; pp >= 0; pp--) {
                    MPoint p = ob.getPoint(pp);
                    if (!(p instanceof MAtomSetPoint)) {
                        continue;
                    }
                    MolAtom[] a = ((MAtomSetPoint) p).getAtoms();
                    if (a.length != 1) {
                        continue;
                    }
                    if (atoms == null) {
                        atoms = new MolAtom[2];
                        atoms[0] = a[0];
                    } else {
                        atoms[1] = a[0];
                    }
                }
                if (atoms != null) {
                    result.add(atoms);
                }
            }
        }
        if (result.size() > 0) {
            // selection1 is filled from the fragment of the first pair's atoms[0] and selection2
            // from that of its atoms[1].
            MolAtom atom = ((MolAtom[]) result.get(0))[0];
            MoleculeGraph mg = atom.getParent();
            mg.findFrag(mg.indexOf(atom), selection1);
            mg.findFrag(mg.indexOf(((MolAtom[]) result.get(0))[1]), selection2);
        }
        // When removeObjects is set, every assigner is removed, including assigners that gave no
        // pair.
        if (removeObjects) {
            for (Iterator<MAssigner> i = delObjs.iterator(); i.hasNext();) {
                doc.removeObject(i.next());
            }
        }
        return result;
    }

    public boolean isDirectedMergeEnabled() {
        int assignCnt = 0;
        for (MObject ob : (List<MObject>) (List) getMol().getDocument().getAllObjects()) {
            if (ob instanceof MPolyline && (MPolyline) ob instanceof MAssigner) {
                assignCnt++;
            }
        }
        // This is the same 1 to 3 range that doDirectedMerge accepts.
        return (assignCnt > 0 && assignCnt < 4);
    }

    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }

    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    public void addRgroupAttachment(MolAtom dummyBranch) {
        CallbackIface ac = loadModule("AtomActions", null);
        if (ac != null) {
            ac.callback("rAttachmentBranch", dummyBranch);
        }
        historize();
    }

    public void setRgroupAttachmentPointOrder(MolAtom a, int atomap) {
        GroupUtil.changeAttachmentPointOrder(a, atomap);
        historize();
    }

    private void setAtomSelectionMode(int mode) {
        if (atomSelectionMode == mode) {
            return;
        }
        // On entering any selection mode from mode 0, the current selection is saved to
        // prevCurfrag and cleared. Switching between nonzero modes keeps prevCurfrag.
        if (!isInAtomSelectionMode()) {
            prevCurfrag = (MDocument) selectionDoc.cloneDocument();
            selectionDoc.clear();
        }
        atomSelectionMode = mode;
    }

    /**
     * Mode 1 picks one atom for endCenterSelection and mode 2 picks two for endAxisSelection. Mode
     * 0 allows none.
     */
    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    boolean isInAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    boolean canEndAtomSelectionMode() {
        return getMaxSelectedAtomCount() == getSelectionMolecule()
                .getAtomCount();
    }

    void addToAtomSelection(MolAtom... aa) {
        // A batch that would exceed the limit is ignored as a whole. For example, in mode 2 with
        // one atom already picked, adding two atoms does nothing.
        if (aa.length + getSelectionMolecule().getAtomCount() > getMaxSelectedAtomCount()) {
            return;
        }
        for (MolAtom a : aa) {
            selectAtom(a, getSelectionMolecule());
        }
        getDocument().setObjectContainingSelection(null);
        getSelectionDocument().setObjectContainingSelection(null);
        clearCurfrag();
    }

    void endAtomSelectionMode() {
        if (atomSelectionMode == 0) {
            return;
        }
        // The mode-specific edit runs under the molecule lock, and the mode is reset to 0
        // afterwards.
        synchronized (getMol().getLock()) {
            switch (atomSelectionMode) {
                case 1:
                    endCenterSelection();
                    break;
                case 2:
                    endAxisSelection();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        setAtomSelectionMode(0);
    }

    private void endCenterSelection() {
        // The picked atoms are read before fusePrevCurf, because it replaces the selection with
        // the saved fragment. The mirror then acts on the restored fragment through the picked
        // atom.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        fusePrevCurf();
        Mirror.mirror(getSelectionMolecule(), aa[0]);
    }

    private void endAxisSelection() {
        // The two picked atoms define the rotation axis before the saved fragment is selected
        // again.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        fusePrevCurf();
        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }

    private void fusePrevCurf() {
        MDocument cf = prevCurfrag;
        unselect();
        MoleculeGraph dst = cf.getMainMoleculeGraph();
        getSelectionMolecule().fuse(dst);
        setCurfrag(cf);
        select();
    }

    private boolean invertSelection(boolean on) {
        if (on) {
            setAtomSelectionMode(1);
        } else {
            // Several fragments are mirrored one by one, each about itself.
            MoleculeGraph[] frags = getSelectionMolecule().getFragCount() > 1 ? (MoleculeGraph[]) getSelectionMolecule()
                    .findFrags(SelectionMolecule.class) : new MoleculeGraph[] {
                    (MoleculeGraph) getSelectionMolecule()
            };
            for (MoleculeGraph m : frags) {
                Mirror.mirror(m);
            }
        }
        return on;
    }

    public void changeLigandOrder(MolAtom start, MolBond ligand, int lo) {
        if (start == null || ligand == null) {
            return;
        }
        if (this.indexOf(start) != -1 && start.indexOf(ligand) != -1) {
            // lo is 1-based and must lie within 1 to the bond count. Unchanged orders and atoms or
            // bonds outside this molecule are ignored, and only real changes are historized.
            if (start.getLigandOrder(ligand.getOtherAtom(start)) == lo || !(lo >= 1 && lo <= start.getBondCount())) {
                return;
            }
            GroupUtil.changeLigandOrder(ligand, start, lo);
            historize();
        } else {
            return;
        }
    }

}
