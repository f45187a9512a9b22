package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolEditor implements Serializable, StereoConstants {

    private MSelectionDocument selectionDoc;
    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;
    boolean mouseInside;
    boolean dragged;
    private History history;
    private MolPainter painter;
    private Molecule piece;
    private SketchMode sketchMode;

    /**
     * Returns the object a data S-group can be created for.
     * @param obj the selection document
     * @return If 2 objects are in the document: the bracket of an existing S-group
     *   when no atom is selected, or the parent rectangle of a rectangle point.
     *   If 1 object is in the document: the single selected atom or bond.
     *   Otherwise null.
     */
    public Object getDataSgroupObject(Object obj) {
        Object ret = null;
        MSelectionDocument selDoc = (obj instanceof MSelectionDocument) ? (MSelectionDocument) obj : null;
        // Only the object at index 1 is examined. A bracket counts only when no atom is selected
        // and it belongs to an existing S-group.
        if (selDoc.getObjectCount() == 2) {
            if (selDoc.getObject(1) instanceof MBracket
                    && selDoc.getMainMoleculeGraph().getAtomCount() == 0
                    && findContainingSgroup((MBracket) selDoc.getObject(1)) != null) {
                ret = (MBracket) selDoc.getObject(1);
            }
            else if (selDoc.getObject(1) instanceof MRectanglePoint) {
                ret = ((MRectanglePoint) selDoc.getObject(1)).getParentRect();
            }
        }
        else if (selDoc.getObjectCount() == 1) {
            if (selDoc.getMainMoleculeGraph().getAtomCount() == 1) {
                ret = selDoc.getMainMoleculeGraph().getAtom(0);
            }
            else if (selDoc.getMainMoleculeGraph().getBondCount() == 1) {
                ret = selDoc.getMainMoleculeGraph().getBond(0);
            }
        }
        return ret;
    }

    /**
     * @return True if the document is the current selection and no data S-group
     * object is found in it, or if the found object is a bracket, a rectangle point,
     * an atom or a bond.
     */
    public boolean isDataSgroupCreationPossible(MSelectionDocument selDoc) {
        Object selObj = getDataSgroupObject(selDoc);
        // An empty result is accepted only for the editor's own selection document, compared by
        // reference.
        if (selDoc == getSelectionDocument() && selObj == null) {
            return true;
        }
        else if (selObj != null && (selObj instanceof MBracket || selObj instanceof MRectanglePoint)
                || (selObj instanceof MolAtom || selObj instanceof MolBond)) {
            return true;
        }
        return false;
    }

    /** @return always true */
    public boolean isAutoAtomMappingPossible() {
        return true;
    }

    public boolean hasDataSgroup() {
        return getCurrentDataSgroup() != null;
    }

    public DataSgroup getCurrentDataSgroup() {
        DataSgroup ds = getSelectedDataSgroup();
        if (ds == null) {
            ds = getPointedDataSgroup();
        }
        return ds;
    }

    /**
     * Lookup order: an S-group at the pointer position, then the pointed atom, S-group or bond.
     * For a bond, atom1 is tried before atom2.
     */
    public DataSgroup getPointedDataSgroup() {
        Molecule mol = getMol();
        DPoint3 pos = getPointerPos();
        Sgroup sg = findSgroupAt(pos.x, pos.y);
        if (sg instanceof DataSgroup) {
            return (DataSgroup) sg;
        }
        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            DataSgroup ds = getDataSgroupOfAtom(((AtomPO) po).getAtom(), mol);
            if (ds != null) {
                return ds;
            }
        }
        else if (po instanceof SgroupPO) {
            SgroupPO sgPO = (SgroupPO) po;
            if (sgPO.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgPO.getSgroup();
            }
        }
        else if (po instanceof BondPO) {
            BondPO boPO = (BondPO) po;
            DataSgroup ds = getDataSgroupOfAtom(boPO.getBond().getAtom1(), mol);
            if (ds != null) {
                return ds;
            }
            ds = getDataSgroupOfAtom(boPO.getBond().getAtom2(), mol);
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Returns the first DataSgroup that contains a selected atom, or null.
     */
    public DataSgroup getSelectedDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph selMol = selectionDoc.getMainMoleculeGraph();
        // Selected atoms are tried in selection order and the first match is returned.
        for (int i = 0; i < selMol.getAtomCount(); i++) {
            DataSgroup ds = getDataSgroupOfAtom(selMol.getAtom(i), mol);
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    private DataSgroup getDataSgroupOfAtom(MolAtom atom, Molecule mol) {
        // Atoms of type SgroupAtom never map to a data S-group. Otherwise the first matching
        // S-group in molecule order wins.
        if (atom instanceof SgroupAtom) {
            return null;
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof DataSgroup && sg.indexOf(atom) != -1) {
                return (DataSgroup) sg;
            }
        }
        return null;
    }

    public boolean isLinkNodeCreationPossible() {
        MoleculeGraph molG = selectionDoc.getMainMoleculeGraph();
        int atoms = molG.getAtomCount();
        // True only for exactly 1 or 3 selected atoms lying in a single fragment.
        return (atoms == 1 || atoms == 3) && molG.getFragCount() == 1;
    }

    public synchronized boolean edit(int editMode, boolean active) {
        boolean ret = true;
        Molecule mol = getMol();

        switch (editMode) {
        case 10:
            sketchMode.buttonUp(0, active);
            dragged = false;
            mouseInside = true;
            // Deactivating restores a clone of the document kept in history and resets the sketch
            // mode. This case returns before the history step, so it never adds an entry.
            if (!active) {
                setDocument(history.getDocument().cloneDocument(), false);
                sketchMode.reset();
            }
            return true;

        case 13:
            synchronized (mol.getLock()) {
                setAbsStereo(mol, active);
                invalidateNameTextBox();
            }
            break;

        case 11:
            try {
                synchronized (mol.getLock()) {
                    if (!hydrogenize(active)) {
                        ret = false;
                        // This break leaves the switch with ret false, so no history entry is made
                        // when hydrogenize reports no change.
                        break;
                    }
                }
            }
            catch (Throwable t) {
                internalError(t);
                ret = false;
            }
            break;

        case 12:
            try {
                synchronized (mol.getLock()) {
                    // Work on the selection if there is one, otherwise on the whole molecule.
                    MoleculeGraph molG = mol;
                    if (this.hasSelection()) {
                        molG = this.getSelectionMolecule();
                    }
                    int atoms = molG.getAtomCount();
                    if (active) {
                        molG.addExplicitLonePairs();
                    }
                    else {
                        molG.removeExplicitLonePairs();
                    }
                    // An unchanged atom count means no lone pair was added or removed, and no
                    // history entry is made.
                    if (molG.getAtomCount() == atoms) {
                        ret = false;
                        break;
                    }
                }
            }
            catch (Throwable t) {
                internalError(t);
                ret = false;
            }
            break;

        case 14:
            synchronized (mol.getLock()) {
                // A history entry is made only when invertSelection returns false.
                ret = !invertSelection(active);
            }
            break;

        default:
            return false;
        }

        // Only a successful edit is recorded in history. The default case and mode 10 return
        // earlier.
        if (ret) {
            historize();
        }
        return ret;
    }

    private void setAbsStereo(Molecule mol, boolean active) {
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            mol.setAbsStereo(active);
        }
        else {
            setAbsStereoInSelection(mol, sel, active);
        }
    }
    
    /**
     * An empty selection is passed as null, which makes every graph count as selected. The result
     * is true when at least one graph's flag differs from active.
     */
    public boolean canSetAbsStereo(boolean active) {
        final Molecule mol = getMol();
        final SelectionMolecule sel = getSelectionMolecule();
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, active);
    }

    /**
     * Only called with a non-empty selection. With R-groups, the root and every group member are
     * set one by one; in a reaction the components take the place of the root.
     */
    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean active) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rm = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rm != null && rm.getRgroupCount() > 0) {
            MoleculeGraph rootG = rm.getRootG();
            if (rxn != null) {
                setAbsStereoForReactionComponent(rxn, sel, active);
            }
            else if (sel.contains(rootG)) {
                rootG.setAbsStereo(active);
            }
            int gc = rm.getRgroupCount();
            for (int g = 0; g < gc; g++) {
                int mc = rm.getRgroupMemberCount(g);
                for (int m = 0; m < mc; m++) {
                    MoleculeGraph memG = rm.getRgroupMemberG(g, m);
                    if (sel.contains(memG)) {
                        memG.setAbsStereo(active);
                    }
                }
            }
        }
        else {
            if (rxn != null) {
                setAbsStereoForReactionComponent(rxn, sel, active);
            }
            else if (sel.contains(mol)) {
                mol.setAbsStereo(active);
            }
        }
    }

    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean active) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rm = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rm != null && rm.getRgroupCount() > 0) {
            MoleculeGraph rootG = rm.getRootG();
            if (rxn != null) {
                if (canSetAbsStereoForReactionComponent(rxn, sel, active)) {
                    return true;
                }
            }
            else if ((sel == null || sel.contains(rootG)) && rootG.isAbsStereo() != active) {
                return true;
            }
            int gc = rm.getRgroupCount();
            for (int g = 0; g < gc; g++) {
                int mc = rm.getRgroupMemberCount(g);
                for (int m = 0; m < mc; m++) {
                    MoleculeGraph memG = rm.getRgroupMemberG(g, m);
                    if ((sel == null || sel.contains(memG)) && memG.isAbsStereo() != active) {
                        return true;
                    }
                }
            }
        }
        else {
            if (rxn != null) {
                return canSetAbsStereoForReactionComponent(rxn, sel, active);
            }
            if (sel == null || sel.contains(mol)) {
                return mol.isAbsStereo() != active;
            }
        }
        return false;
    }

    private void setAbsStereoForReactionComponent(RxnMolecule rxn, SelectionMolecule sel, boolean active) {
        // Component types 0 to 2 are all visited.
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                Molecule rcomp = rxn.getComponent(t, i);
                if (sel.contains(rcomp))
                    rcomp.setAbsStereo(active);
            }
        }
    }

    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxn, SelectionMolecule sel, boolean active) {
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                Molecule rcomp = rxn.getComponent(t, i);
                if ((sel == null || sel.contains(rcomp))
                        && rcomp.isAbsStereo() != active) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * With a selection only the selection changes. Without one, piece is changed too, but the
     * result comes only from the molecule call.
     */
    private boolean hydrogenize(boolean active) {
        MoleculeGraph molG = getMol();
        if (hasSelection()) {
            molG = getSelectionMolecule();
        }
        else if (piece != null) {
            piece.hydrogenize(active);
        }
        boolean r = molG.hydrogenize(active);
        molG.valenceCheck();
        return r;
    }

    /**
     * @param param Additional parameter for editing: an atom or bond index,
     * or for 21 the aromatization method.
     */
    public synchronized boolean edit(int editMode, int param) {
        Molecule mol = getMol();
        MoleculeGraph molG = mol.getGraphUnion();
        Object lock = mol.getLock();

        switch (editMode) {

        case 10:
            {
                MolAtom atom = molG.getAtom(param);
                // The atom is taken out of its S-group before removal; if the removal action
                // fails, false is returned and no history is recorded.
                ungroupSgroupOf(atom, true);
                if (!callBoolean("AtomActions.remove", atom)) {
                    return false;
                }
            }
            break;

        case 11:
            synchronized (lock) {
                removeBond(molG, param);
            }
            break;

        case 16:
            // The result of branch is returned directly, so no history entry is made for this
            // mode.
            return branch(molG.getAtom(param)) != 0;

        case 12:
            // The atom is taken out of its S-group before its attach value is changed.
            ungroupSgroupOfAPO(molG.getAtom(param), true);
            changeAttach(param);
            break;

        case 13:
            alignToBond(param, false);
            break;

        case 14:
            alignToBond(param, true);
            break;

        case 15:
            rxnGroupFrags(param, true);
            break;

        case 23:
            rxnGroupFrags(param, false);
            break;

        case 17:
        case 18:
        case 19:
        case 20:
            if (!callBoolean("SgroupUtil.editSgroup", new int[] { editMode, param } )) {
                return false;
            }
            break;

        case 21:
        case 22:
            try {
                synchronized (mol.getLock()) {
                    molG = mol;
                    if (this.hasSelection()) {
                        molG = this.getSelectionMolecule();
                    }
                    // Mode 21 aromatizes with param as the method; mode 22 calls aromatize(false).
                    if (editMode == 21) {
                        molG.aromatize(param);
                    }
                    else {
                        molG.aromatize(false);
                    }
                 }
            }
            catch (Throwable t) {
                internalError(t);
                return false;
            }
            break;
            
        default:
            return false;
        }

        historize();
        return true;
    }

    private void removeBond(MoleculeGraph molG, int index) {
        Molecule mol = getMol();
        MoleculeGraph selMol = selectionDoc.getMainMoleculeGraph();
        MolBond bond = molG.getBond(index);
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // The component ID is read before the bond is removed. After removal the component may
        // fall apart and is split into separate components.
        long compID = -1;
        if (rxn != null) {
            compID = rxn.getComponentID(bond);
        }
        ungroupSgroupOf(bond);
        // The bond leaves the selection before the molecule so the selection never holds a bond
        // that is no longer in the molecule.
        selMol.removeBond(bond);
        mol.removeBond(bond);
        if (compID != -1) {
            rxn.splitDisconnectedComponent(compID);
        }
    }

    /**
     * Groups or ungroups reaction component parts
     * @param group true to group, false to ungroup
     */
    private void rxnGroupFrags(int atomID, boolean group) {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            if (rxn != null) {
                MoleculeGraph vertexG = selectionDoc.getMainMoleculeGraph();
                if (group) {
                    rxn.mergeComponentParts(vertexG, atomID, true);
                }
                else {
                    rxn.splitComponentParts(vertexG, atomID);
                }
                // For an R-group molecule the reaction is set as root again after its components
                // change; the selection is cleared afterwards.
                if (mol instanceof RgMolecule) {
                    ((RgMolecule) mol).setRoot(rxn);
                }
                vertexG.removeAll();
            }
        }
    }

    /**
     * fragIDs is indexed like the graph union, so atomIndex must be a valid index of the union,
     * not of a single component.
     */
    private void changeAttach(int atomIndex) { 
        Molecule mol = getMol();
        MoleculeGraph molG = mol.getGraphUnion();
        int[] fragIDs = molG.getFragIds();
        int fragID = fragIDs[atomIndex];
        MolAtom atom = molG.getAtom(atomIndex);
        Sgroup sgroup = mol.findSgroupContaining(atom);
        int attach = atom.getAttach();
        List<MolAtom> aList = new ArrayList<MolAtom>();
        aList.add(atom);

        if (attach != 0) {
            // An atom with attach 1 goes to 3, one with 2 or 3 goes to 0. For example attach 1
            // becomes 3 and any other attached atom in the fragment is cleared, while attach 2
            // becomes 0 and another atom at 2 drops to 1.
            int nAttach = (attach == 1) ? 3 : 0;
            atom.setAttach(nAttach, sgroup);
            int ai = fragIDs.length - 1;
            for (; ai >= 0; ai--) {
                if (fragIDs[ai] == fragID && ai != atomIndex) {
                    sgroup = mol.findSgroupContaining(atom);
                    MolAtom a = molG.getAtom(ai);
                    int attachA = a.getAttach();
                    if (attachA > 0) {
                        if (nAttach == 0) {
                            if (attachA == 2) {
                                attachA = 1;
                            }
                        }
                        else {
                            attachA = 0;
                        }
                        a.setAttach(attachA, sgroup);
                        aList.add(a);
                    }
                }
            }
        }
        else {
            // minA ends as the highest attach value among the other atoms of the same fragment,
            // and nmAtom as the atom holding it; on ties, the highest index wins because the scan
            // runs downward with a strict comparison.
            int minA = 0;
            MolAtom nmAtom = null;
            int ai = fragIDs.length - 1;
            for (; ai >= 0; ai--) {
                if (fragIDs[ai] == fragID && ai != atomIndex) {
                    MolAtom oa = molG.getAtom(ai);
                    int oaa = oa.getAttach();
                    if (oaa > minA) {
                        minA = oaa;
                        nmAtom = oa;
                    }
                }
            }
            // When the atom has no implicit hydrogen, one explicit hydrogen that could be made
            // implicit is removed before the attach value is raised.
            if (atom.getImplicitHcount() == 0) {
                MolAtom hl = getHLigand(atom);
                if (hl != null) {
                    mol.removeAtom(hl);
                }
            }
            // With a highest value of 0 or 1 this atom takes the next value (0 gives 1, 1 gives
            // 2). Otherwise the holder is cleared: a holder at 2 hands 2 to this atom, a holder at
            // 3 leaves this atom with 1.
            if (minA < 2) {
                atom.setAttach(minA + 1, sgroup);
            }
            else {
                nmAtom.setAttach(0);
                atom.setAttach(minA == 2 ? 2 : 1, sgroup);
                aList.add(nmAtom);
            }
        }
        // Every atom whose attach value changed is in aList, so each gets a valence check after
        // the implicit H count is zeroed.
        atom.setImplicitHcount(0);
        for (int i = 0; i < aList.size(); i++) {
            aList.get(i).valenceCheck();
        }
    }

    /**
     * Ligands are scanned from the last bond, so the hydrogen found last in bond order is
     * returned.
     */
    private static MolAtom getHLigand(MolAtom atom) {
        int i = atom.getBondCount() - 1;
        for (; i >= 0; i--) {
            MolAtom l = atom.getLigand(i);
            if (l.isImplicitizableH(0)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Rotates the fragments of the bond and of the selection around the bond center
     * so that the bond becomes axis-aligned on screen.
     * @param bondID bond index(from atom1 to atom2)
     */
    private void alignToBond(int bondID, boolean aligned) {
        MoleculeGraph molG = getMol().getGraphUnion();
        synchronized (molG.getLock()) {
            MoleculeGraph selMol  = selectionDoc.getMainMoleculeGraph();

            MolBond bond = molG.getBond(bondID);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            SelectionMolecule selection = new SelectionMolecule();
    
            molG.findFrag(molG.indexOf(a1), selection);
            int i = selMol.getAtomCount() - 1;
            for (; i >= 0; i--) {

                molG.findFrag(molG.indexOf(selMol.getAtom(i)), selection);
            }
            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            // The bond ends are moved into screen coordinates so that the alignment is judged as
            // the bond appears on screen.
            CTransform3D screen = painter.getRTransform();
            screen.transform(p1);
            screen.transform(p2);
            DPoint3 ctr = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            // The bond angle is measured from the screen y axis when aligned is true and from the
            // x axis otherwise. It is folded so the bond direction does not matter. For example
            // dx=1, dy=1 gives 45 degrees when aligned and -45 degrees when not.
            double angle;
            double a;
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            if (aligned) {
                if (dy > 0) {
                    angle = dy;
                    a = dx;
                }
                else {
                    angle = -dy;
                    a = -dx;
                }
            }
            else {
                if (dx > 0) {
                    angle = dx;
                    a = -dy;
                }
                else {
                    angle = -dx;
                    a = dy;
                }
            }
            double angl = Math.atan2(a, angle);
            CTransform3D rotation = new CTransform3D();
            rotation.setRotation(0, 0, 1, angl);
            rotation.setRotationCenter(ctr);
            // The inverse screen transform, the rotation and the screen transform are combined so
            // the selected fragments keep model coordinates.
            CTransform3D inv = painter.getInvRTransform();
            inv.mul(rotation);
            inv.mul(painter.getRTransformRef());
            selection.transform(inv);
        }
    }

    /**
     * An unknown valueType changes nothing and no history entry is made.
     */
    public synchronized void edit(int valueType, double value) {
        switch (valueType) {
            case 10:
                atomSize = value;
                break;
            case 11:
                bondSpacing = value;
                break;
            case 12:
                mergedst = value;
                break;
            case 13:
                stickdst = value;
                break;
        }
    }

    private void extendMolGraph(MoleculeGraph extension, Molecule mol) {
        MoleculeGraph molG = mol.getGraphUnion();
        // The loop bound is read on every pass, so atoms added by findFrag are also visited.
        for (int i = 0; i < extension.getAtomCount(); i++) {
            molG.findFrag(molG.indexOf(extension.getAtom(i)), extension);
        }
    }

    /**
     * Unlike the other edit methods, this one never records a history entry itself.
     */
    public synchronized boolean edit(int editMode, String label) {
        boolean ret = true;
        Molecule mol = getMol();
        Object lock = mol.getLock();
        int type = -1;
        // The first character of the label holds a type digit for these modes.
        if (editMode == 11 || editMode >= 15 && editMode <= 31) {
            type = Integer.valueOf(label.substring(0, 1)).intValue();
            label = label.substring(1);
        }

        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // In a reaction, the selection must belong to one component type. Otherwise nothing
        // changes and false is returned; if it does, its parts are merged into one component
        // first.
        if (rxnMol != null) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
            int compType = rxnMol.getType(mg);
            if (compType == -1) {
                return false;
            }
            rxnMol.mergeComponentParts(mg, compType, false);
        }

        switch (editMode) {
            case 10:
                synchronized (lock) {
                    createSuperatomSgroup(label);
                }
                break;
            case 11:
                synchronized (lock) {
                    createMultipleSgroup(label, type);
                }
                break;
            case 12:
                synchronized (lock) {
                    createDataSgroup(label);
                }
                break;
            case 13:
            case 32:
                synchronized (lock) {
                    ret = attachData(label, editMode);
                }
                break;
            case 14:
                synchronized (lock) {
                    ret = createRgroup(label);
                }
                break;

            case 15:
                synchronized (lock) {
                    createComponentSgroup(13, label, true, type);
                }
                break;
            case 16:
                synchronized (lock) {
                    createComponentSgroup(8, label, false, type);
                }
                break;
            case 17:
                synchronized (lock) {
                    createComponentSgroup(9, label, false, type);
                }
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 31:
                synchronized (lock) {
                    createPolymerSgroup(label, editMode, type);
                }
                break;

            case 26:
            case 28:
            case 30:
                synchronized (lock) {
                    createSimpleSgroup(label, editMode, type);
                }
                break;

            default:
                return false;
        }
        return ret;
    }

}
