package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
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
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.iterator.IteratorFactory;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MolEditor implements Serializable, StereoConstants {

    private MDocument document;

    /**
     * This document contains the selected objects.
     */
    private MSelectionDocument selectionDoc;

    private MolPainter painter;
    private SketchMode sketchMode;
    public boolean bondrawMode = false;

    /**
     * Applies one atom or bond edit. param1 is an index into the graph union, or −1 to edit index
     * 0 of getPiece(). Returns true only when something changed, and only then is the step
     * historized. The lock order is the editor monitor, then the molecule lock.
     */
    public synchronized boolean abEdit(int type, int param1, int param2) {
        Molecule mol = this.getMol();
        MoleculeGraph currentFragment = mol;
        if (param1 == -1) { //atom/bond type command
            currentFragment = this.getPiece();
            param1 = 0;
        }
        boolean success = false;
        synchronized (mol.getLock()) {
            MoleculeGraph fu = currentFragment.getGraphUnion();
            // The same index selects both an atom and a bond. Out of range gives null, so cases
            // that test for null do nothing.
            MolAtom atom = (param1 < fu.getAtomCount()) ? fu.getAtom(param1) :
                    null;
            MolBond bond = (param1 < fu.getBondCount()) ? fu.getBond(param1) :
                    null;
            switch (type) {
                case 20: //AB_ATOM_TYPE
                	if (atom != null) {
                        atom.set(new MolAtom(param2));
                        ungroupSgroupOf(atom, true);
                        success = true;
                        atom.valenceCheck();
                	}
                    break;
                case 21: //AB_MASSNO
                	if (atom != null) {
                        // bit 0x1000 marks the preferred isotope symbol
                        atom.setMassno(param2 & ~0x1000);
                        atom.setSpecIsotopeSymbolPreferred((param2 & 0x1000) != 0);
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 22: //AB_ATOM_CHARGE
                	if (atom != null) {
                        atom.setCharge(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, false);
                        success = true;
                	}
                    break;
                case 23: //AB_ATOM_RADICAL
                	if (atom != null) {
                        atom.setRadical(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 24: //AB_ATOM_RGROUP
                	if (atom != null) {
                        // clear() resets the atom, so the repetition counts are saved first and
                        // put back afterwards.
                        int minRep = atom.getMinRepetitions();
                        int maxRep = atom.getMaxRepetitions();
                        atom.clear();
                        atom.setMinRepetitions(minRep);
                        atom.setMaxRepetitions(maxRep);
                        atom.setAtno(134);
                        atom.setMassno(0);
                        atom.setRgroup(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 25: //AB_ATOM_CHIRALITY
                	if (atom != null) {
                        // A zero chirality is ignored and success stays false. Otherwise success
                        // is whatever setChirality reports.
                        if (param2 != 0) {
                            ungroupSgroupOf(atom, true);
                            success = fu.setChirality(param1, param2);
                        }
                	}
                    break;
                case 26: //AB_ATOM_MAPPING
                	if (atom != null) {
                        // Setting the same map again is not a change, so it adds no history step.
                        if (atom.getAtomMap() != param2) {
                            atom.setAtomMap(param2);
                            success = true;
                        }
                	}
                    break;
                case 27: //AB_LINK_NODE_PART
    				// Link-node commands always report false here, so abEdit never historizes
    				// them.
    				createLinkNode(type, param1, param2);
    				success = false;
                    break;
                case 28: //AB_UNLINK_NODE
                	createLinkNode(type, param1, param2);
                    success = false;
                    break;
                case 29: //AB_ATOM_REACTION_STEREO
                    if (atom != null) {
                    	int oldStereo = atom.getReactionStereo();
                        if (oldStereo != param2) {
                            ungroupSgroupOf(atom, true);
                            atom.setReactionStereo(param2);
                            success = true;
                        }
                    }
        			break;
                case 30: //AB_ATOM_STEREO_GROUP
                	if (atom != null) {
                		// low 16 bits: group type, high bits: group number
                		int stereoGroup = atom.getStereoGroupType() & 0xFFFF;
                		// Only types 2 and 3 carry a group number. For example, type 3 with number
                		// 2 packs to 3 | (2 << 16) = 0x20003, which is then compared with param2
                		// packed the same way.
                		if (stereoGroup == 2 || stereoGroup == 3) {
                			stereoGroup |= (atom.getStereoGroupNumber() << 16);
                		}
                		if (stereoGroup != param2) {
                			ungroupSgroupOf(atom, true);
                			stereoGroup = param2 & 0xFFFF;
                			atom.setStereoGroupType(stereoGroup);
                			if (stereoGroup == 2 || stereoGroup == 3) {
                    			atom.setStereoGroupNumber(param2 >> 16);
                    		}
                			success = true;
                		}
                		// Runs even when the stereo group did not change.
                		invalidateNameTextBox();
                	}
                	break;
                case 31: //AB_ATOM_VALENCE
                	atom.setValenceProp(param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 32: //AB_ATOM_X
                	atom.setQProp("X", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 33: //AB_ATOM_D
                	atom.setQProp("D", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 34: //AB_ATOM_H
                	atom.setQProp("H", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 35: //AB_ATOM_h
                	atom.setQProp("h", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 36: //AB_ATOM_R
                	atom.setQProp("R", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 37: //AB_ATOM_r
                	atom.setQProp("r", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 38: //AB_ATOM_a
                	atom.setQProp("a", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 39: //AB_ATOM_s
                	atom.setQProp("s", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 40: //AB_ATOM_rb
                	atom.setQProp("rb", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 41: //AB_ATOM_u
                	atom.setQProp("u", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 42: //AB_BOND_FLAGS
    				// Flags equal to the current ones are skipped, which adds no history step.
    				if (bond != null && bond.getFlags() != param2) {
    					ungroupSgroupOf(bond);
    					MolBond newbond = setBondFlags(bond, param2); 
    					// Valence is checked on the atoms of the bond that setBondFlags returns.
    					MolAtom a1 = newbond.getAtom1();
    					MolAtom a2 = newbond.getAtom2();
    					a1.valenceCheck();
    					a2.valenceCheck();
    					success = true;
    				}
                	break;
                default:
                    break;

            }
        }
        // Historizing happens after the molecule lock has been released.
        if (success) {
            historize();
        }
        return success;
    }

    /**
     * Commands 10 to 15 return true at once and are never historized. The others return whether
     * something changed, and only then historize.
     */
    public synchronized boolean edit(int com) {
        MDocument doc = this.document;
        Molecule mol = this.getMol();
        boolean somethingChanged = false;
        synchronized (mol.getLock()) {
            switch (com) {
                case 10: // SY_INIT
                    reset0();
                    return true;
                case 11: // UNDO
                    clearCurfrag();
                    bondrawMode = false;
                    return true;
                case 12: //DESELECT
	                clearCurfrag();
	                bondrawMode = false;
	                // The nested edit(14) takes the same monitors again, which Java allows because
	                // locks are reentrant.
	                edit(14);
	                reset0();
	                invokeSelectionChangedEvent();
	                return true;
                case 13: { //SELOBJ_INV
                	// Inverts the object selection: the whole graph union goes into the selection
                	// graph, and every object except the one holding the edited molecule is
                	// selected.
                	MoleculeGraph level = mol.getGraphUnion();
                	selectionDoc.clear();
                	sketchMode.reset();

                	MoleculeGraph selectionLevel = selectionDoc.getMainMoleculeGraph();
                	selectionLevel.fuse(level);

                	List objects = doc.getAllObjects();
                	for (int i = objects.size() - 1; i >= 0; i--) {
                		MObject object = (MObject) objects.get(i);
                		if (object instanceof MChemicalStruct) {
                			if (((MChemicalStruct) object).getMoleculeGraph() != mol) {
                				selectionDoc.addObject(object);
                			}
                		} else {
                			selectionDoc.addObject(object);
                		}
                	}
                	select();
                	invokeSelectionChangedEvent();
                }
                    return true;
              case 14: { //SEL_INV
                    unselect();
                    select();
                    invokeSelectionChangedEvent();
                }
                    return true;
                case 15: { //SELECT_ALL
                    // The selected name text box is read before clear(), so it can be put back
                    // into the new selection.
                    MTextBox nameTextBox = getTheSelectedMTextBox();
                    selectionDoc.clear();
                    selectionDoc.setObjectContainingSelection(getDocument().getObjectContainingSelection());
                    if (nameTextBox != null) {
                        selectionDoc.addObject(nameTextBox);
                    }
                    getDocument().selectAllObjects(false);
                    selectionDoc.selectAllObjects(true);
                }
                    return true;

                // Acts on the selection when there is one, otherwise on the whole document.
                case 16: case 17: case 18: case 19: case 31: case 32: //EB_FLIP_STRUCTURE
                    if (!selectionDoc.isEmpty()) {
                        doc = selectionDoc;
                    }
                    if (!doc.isEmpty()) {
                        flip_Mirror_Structure(com);
                        somethingChanged = true;
                    }
                    break;
                case 20: //MSE_DELETE
                    if (!selectionDoc.isEmpty()) {
                        deleteSelection();
                        somethingChanged = true;
                    }
                    invokeSelectionChangedEvent();
                    break;
                case 21: // MDE_CLEAR
                    // doc is still this.document here, because only the flip cases reassign it.
                    doc.clear();
                    selectionDoc.clear();
                    restoreNonReactionIfPossible();
                    reset0();
                    setIdentityTransform();
                    somethingChanged = true;
                    invokeSelectionChangedEvent();
                    break;
                case 22: { // SGROUP_CONTRACT_ALL
                    somethingChanged = callBoolean("SgroupUtil.contractAll", null);
                    break;
                }
                case 23: //SGROUP_EXPAND_ALL
                case 24: //SGROUP_UNGROUP_ALL
                    // com is passed on so the callee can tell expand from ungroup.
                    somethingChanged = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(com));
                    break;
                case 25: //MERGE_MAPPED_ATOMS
                case 26: //ATOM_MAP_CLEAR
                    somethingChanged = callBoolean("AtomMapper.mapAtoms", new Integer(com));
                    break;
                case 27: //COPY_ATOMMAPPING_FROM_REACTANTS
                case 28: //COPY_ATOMMAPPING_FROM_PRODUCTS
                case 29: //SMART_ATOMMAPPING
                    somethingChanged = callBoolean("AtomMapper.atomMappingMethod", new Integer(com));
                    break;
                case 30: //SEL_FLIP_STEREO_GROUP
                	somethingChanged = flipSelection();
                	break;
                case 33: //SEL_MIRROR_STEREO_GROUP
                	somethingChanged = mirrorSelection();
                	break;
                case 34: //SEL_PLANE_STEREO_GROUP
                	somethingChanged = plane3DFragment();
                	break;
                case 35: //DIRECTED_MERGE
                	somethingChanged = doDirectedMerge();
                	break;
                default:
                    break;
            }
        }
        if (somethingChanged) {
            historize();
        }
        return somethingChanged;
    }

	/**
	 * Builds a diagonal matrix per command. 16 negates x and z, 17 negates y and z, 31 negates x
	 * and y, 18 negates x only, 19 negates y only, 32 negates z only, and any other command leaves
	 * the identity. Two negations give a 180° rotation that keeps handedness; a single negation is
	 * a mirror.
	 */
	private void flip_Mirror_Structure(int com) {
        MDocument doc = this.document;
		if (!selectionDoc.isEmpty()) {
            doc = selectionDoc;
        }
        if (!doc.isEmpty()) {

            CTransform3D inv = painter.getRTransform();

            CTransform3D trans = new CTransform3D();

            MoleculeGraph mol = doc.getMainMoleculeGraph().getGraphUnion();
            CTransform3D transform = new CTransform3D();
            if (com == 16) { // MSE_HFLIP
                transform.m00 = -1.0;
                transform.m22 = -1.0;
            } else if (com == 17) { // MSE_VFLIP
                transform.m11 = -1.0;
                transform.m22 = -1.0;
            } else if (com == 31) { // MSE_FLIP_4D
                transform.m00 = -1.0;
                transform.m11 = -1.0;
            } else if (com == 18) { // MSE_MIRROR
                transform.m00 = -1.0;
            } else if (com == 19) { // MSE_FLIP
                transform.m11 = -1.0;
            } else if (com == 32) { // MSE_ROTATE_4D
                transform.m22 = -1.0;
            }

            List atoms = getStructureJoinAtoms(doc);

            // With exactly one join atom the whole document turns about that atom. Otherwise each
            // fragment turns about its own center, so fragments keep their places relative to each
            // other.
            if (atoms.size() != 1) {
                int fragCount = mol.getFragCount();

                for (int i = 0; i < fragCount; i++) {
                    SelectionMolecule fragment = new SelectionMolecule();

                    mol.findFragById(i, fragment);

                    DPoint3 center = fragment.calcCenter();
                    // The center is moved into view coordinates, because the flip is applied in
                    // view space and not in stored coordinates.
                    inv.transform(center);

                    // trans was overwritten by getInvRTransform in the previous pass, so it must
                    // be reset before it is reused as the shift to the origin.
                    trans.setIdentity();
                    trans.setTranslation(-center.x, -center.y, -center.z);

                    // The combined map is invR · (+c · M · −c) · R: into view space, shift the
                    // center to the origin, flip, shift back, then leave view space. For a
                    // horizontal flip about x = 2, a point at x = 3 goes to −(3 − 2) + 2 = 1.
                    CTransform3D finalTransform = new CTransform3D();
                    finalTransform.set(transform);
                    finalTransform.setTranslation(center);
                    finalTransform.mul(trans);
                    finalTransform.mul(painter.getRTransformRef());
                    painter.getInvRTransform(trans);
                    trans.mul(finalTransform);
                    fragment.transform(trans);
                }
            } else {
                DPoint3 vector = ((MolAtom) atoms.get(0)).getLocation();
                inv.transform(vector);
                trans.setTranslation(-vector.x, -vector.y, -vector.z);
                transform.setTranslation(vector);
                transform.mul(trans);
                transform.mul(painter.getRTransformRef());
                painter.getInvRTransform(trans);
                trans.mul(transform);
                doc.transform(trans);
            }
        }
    }

    private void deleteSelection() {
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        List comps = new ArrayList();
        SelectionMolecule selMol = getSelectionMolecule();
        int aCount = selMol.getAtomCount();
        // Atoms are removed from the highest index down, so the indices still to be visited stay
        // valid.
        for (int i = aCount - 1; i >= 0; i--) {
            MolAtom atom = selMol.getAtom(i);
            removeBrokenSgroup(atom);
            ungroupSgroupOf(atom, true);
            // Both calls run before removeAtom, while the atom still has its parent.
            // updateAttachmentPointOrder does nothing without one.
            updateAttachmentPointOrder(atom);
            removeAtom(document, atom);
            if (rxn != null) {
                long compId = rxn.getComponentID(atom);
                if (compId != -1) {
                    Molecule component = rxn.getComponent(compId);
                    // Each touched reaction component is collected once.
                    if (!comps.contains(component)) {
                        comps.add(component);
                    }
                }
            }
        }
        selMol.removeAll();
        for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
            MObject mobj = selectionDoc.getObject(i);
            // Chemical structures are not removed as objects; their atoms have already been
            // deleted above.
            if (!(mobj instanceof MChemicalStruct)) {
                removeObject(document, mobj);
            }
        }
        //split the touched reaction components:
        for (int i = comps.size() - 1; i >= 0 && rxn != null; --i) {
            Molecule comp = (Molecule) comps.get(i);
            long compId = rxn.getComponentID(comp);
            if (compId != -1) {
                rxn.splitDisconnectedComponent(compId);
            }
        }
        restoreNonReactionIfPossible();
        rebuildReaction();
        // The view transform resets only when nothing is left in the document.
        if (document.isEmpty()) {
            setIdentityTransform();
        }
        reset0();
    }

    /**
     * Decrements the attachment point orders in the parent molecule of <code>atom</code> that are greater than the
     * order of <code>atom</code>, so that they stay contiguous once <code>atom</code> is removed.
     */
    public void updateAttachmentPointOrder(final MolAtom atom) {
        if (atom.getRgroupAttachmentPointOrder() > 0 && atom.getParent() != null && atom.getParent().isMolecule()) {
            int order = atom.getRgroupAttachmentPointOrder();
            // Only atoms with atno 138 or a nonzero order are visited. For example, orders 1, 2, 3
            // with order 2 removed leave 1 and 2.
            IteratorFactory.AtomIterator iterator = (new IteratorFactory((Molecule) atom.getParent()) {
                public boolean isExcludedAtom(MolAtom a) {
                    return a.getAtno() != 138 && a.getRgroupAttachmentPointOrder() == 0;
                }
            }).createAtomIterator();
            while (iterator.hasNext()) {
                MolAtom a = (MolAtom) iterator.next();
                if (a.getRgroupAttachmentPointOrder() > order) {
                    a.setRgroupAttachmentPointOrder(a.getRgroupAttachmentPointOrder() - 1);
                }
            }
        }
    }

    /**
     * Only assigners that contain the atom trigger renumbering.
     */
    private void updateAtomObjects(MolAtom atom, MDocument document) {
        for (int i = document.getObjectCount() - 1; i >= 0; i--) {
            MObject obj = document.getObject(i);
            if (obj.containsAtom(atom)) {
                if (obj instanceof MAssigner) {
                    updateObjects(obj, document);
                }
            }
        }
    }

    /**
     * After an assigner is removed, every other assigner with a higher order moves down by one.
     * Order 1 never changes. For example, orders 1, 2, 3, 4 with order 2 removed become 1, 2, 3.
     */
    private void updateObjects(MObject obj, MDocument document) {
        if (obj instanceof MAssigner) {
            Iterator it = document.getAllObjects().iterator();
            while (it.hasNext()) {
                MObject mobj = (MObject) it.next();
                if (mobj instanceof MAssigner) {
                    MAssigner assigner = (MAssigner) mobj;
                    if (assigner != obj && assigner.getOrder() > 1) {
                        if (assigner.getOrder() > ((MAssigner) obj).getOrder()) {
                            assigner.setOrder(assigner.getOrder() - 1);
                        }
                    }
                }
            }
        }
    }

    public void removeAtom(MDocument aDocument, MolAtom aAtom) {
        // Renumbering runs before the removal, while the objects still contain the atom.
        updateAtomObjects(aAtom, aDocument);
        aDocument.removeAtom(aAtom);
    }

    public void removeObject(MDocument aDocument, MObject aObject) {
        MObject h = aObject;
        // An internally selectable part is replaced by its container, except for a polyline that
        // is not an arrow, where only the part is removed. The class test is by name, so any class
        // whose name contains "MPolyline" counts.
        if (aObject.isInternalSelectable()) {
            MObject container = getContainerMObject(aObject);
            if (!container.getClass().getName().contains("MPolyline") ||
                    ((MPolyline) container).isArrow()) {
                h = container;
            }
        }
        Sgroup group = null;
        if (h instanceof MBracket) {
            // The group is looked up before the bracket leaves the document.
            group = findContainingSgroup((MBracket) h);
        }
        aDocument.removeObject(h);
        selectionDoc.removeObject(h);
        updateObjects(h, aDocument);
        if(group!=null) {
            if (group.getType() == 2) {
                ((RepeatingUnitSgroup)group).removeStarAtoms();
            }
            // Empty child groups of type 10 are ungrouped before the parent group itself.
            for (int i = 0; i < group.getChildSgroupCount(); i++) {
                if (group.getChildSgroup(i).getType() == 10
                        && group.getChildSgroup(i).isEmpty()) {
                    getMol().ungroupSgroup(group.getChildSgroup(i), 0);
                }
            }
            getMol().ungroupSgroup(group, 0);
        }
        // Removing a reaction arrow may turn the reaction back into a plain molecule.
        if (RxnMolecule.getReaction(getMol()) != null && h instanceof MRArrow) {
            restoreNonReactionIfPossible();
            rebuildReaction();
            simplifyToMolecule();
        }
    }

    public void removeBrokenSgroup(MolAtom atom) {
        MoleculeGraph mol = atom.getParent();
        if (mol != null && mol instanceof Molecule) {
            Molecule molecule = (Molecule) mol;
            // An atom with atno 137 takes its multicenter group with it. For any other atom, a
            // multicenter group left with one atom is ungrouped.
            if (atom.getAtno() == 137) {
                molecule.
                        ungroupSgroup(molecule.findContainingMulticenterSgroup(
                        atom));
            } else {
                Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);
                if (sgroup instanceof MulticenterSgroup &&
                        sgroup.getAtomCount() == 1) {
                    molecule.ungroupSgroup(sgroup);
                }
            }
        }
    }

    public boolean hasMappedAtom() {
        boolean hasMapped = false;
        MoleculeGraph level = selectionDoc.getMainMoleculeGraph();
        // Checks the selection when it is not empty, otherwise the whole molecule. Stops at the
        // first map above zero.
        MoleculeGraph moleculeToBeChecked = level != null && !level.isEmpty() ? level : getMol();
        for(int i=0; !hasMapped && i<moleculeToBeChecked.getAtomCount(); i++){
            if(moleculeToBeChecked.getAtom(i).getAtomMap() > 0){
                hasMapped = true;
            }
        }
        return hasMapped;
    }

    /**
     * isExpanded = true asks whether something can be contracted; false asks whether something can
     * be expanded. With no selection the whole molecule is checked.
     */
    public boolean hasContractableOrExpandableSgroup(boolean isExpanded) {
        boolean hasSgroup = false;
        Molecule mol = getMol();
        MoleculeGraph level = selectionDoc.getMainMoleculeGraph();
        if (mol.getSgroupCount() != 0) {
            if (level.isEmpty()) {
                boolean hasExpandable = (mol.findExpandableSgroup() != null);
                boolean hasContractable = (mol.findContractableSgroup() != null);
                hasSgroup = ((hasExpandable && !isExpanded) || (hasContractable && isExpanded));
            } else {
                boolean hasExpandable = false;
                boolean hasContractable = false;
                for (int i = 0; i < level.getAtomCount(); i++) {
                    MolAtom atom = level.getAtom(i);
                    // A contracted group atom always counts as expandable.
                    if (atom instanceof SgroupAtom) {
                        hasExpandable = true;
                    } else {
                        Sgroup sgroup = mol.findSgroupContaining(atom);
                        if (sgroup != null) {
                            if (sgroup instanceof Expandable) {
                                hasExpandable |= !((Expandable)sgroup).isExpanded();
                            }
                            if (sgroup instanceof Expandable) {
                                hasContractable |= ((Expandable)sgroup).isExpanded();
                            }
                        }
                    }
                }
                hasSgroup = ((hasExpandable && !isExpanded) || (hasContractable && isExpanded));
            }
        }
        return hasSgroup;
    }

    public boolean hasUngroupableGroup() {
        return hasUngroupableGroup(getSetOfAllOrSelectedAtoms());
    }

    /**
     * True for an R-group within the set, a group atom, or any group other than data and
     * multicenter groups.
     */
    public boolean hasUngroupableGroup(Set atomSet) {
        Molecule mol = getMol();
        if ((mol instanceof RgMolecule) &&
                ((RgMolecule)mol).hasRgroupContainedBy(atomSet)) {
            return true;
        }
        for (Iterator it=atomSet.iterator(); it.hasNext();) {
            MolAtom atom = (MolAtom)it.next();
            if (atom instanceof SgroupAtom) {
                return true;
            }
            Sgroup sgroup = mol.findSgroupContaining(atom);
            if (sgroup != null &&
                    !(sgroup instanceof DataSgroup ||
                            sgroup instanceof MulticenterSgroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only selected brackets whose orientation is 4.
     */
    private ArrayList<MBracket> getBrackets() {
        List objList = this.selectionDoc.getAllObjects();
        ArrayList bracketList = new ArrayList();
        if (objList.size() != 0) {
            for (int i = 0; i < objList.size(); i++) {
                if (objList.get(i) instanceof MBracket) {
                    if (((MBracket) objList.get(i)).getBracketOrientation() == 4) {
                        bracketList.add((MBracket) objList.get(i));
                    }
                }
            }
        }
        return bracketList;
    }

    public boolean isBracketMergePossible() {
        ArrayList list = getBrackets();
        Sgroup containateSgr;
        Sgroup containerSgr2;
        // Needs exactly two such brackets belonging to the same group of type 2.
        if (list.size() == 2) {
            containateSgr = findContainingSgroup((MBracket) list.get(0));
            containerSgr2 = findContainingSgroup((MBracket) list.get(1));
            if (containateSgr != null && containateSgr == containerSgr2 && containateSgr.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group whose bracket list holds an equal bracket, or null when there is
     * none or the bracket is null.
     */
    public Sgroup findContainingSgroup(MBracket bracket) {
        if (bracket == null) {
            return null;
        }
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup tmp = mol.getSgroup(i);
            ArrayList containateBracket = tmp.getBrackets();
            if (containateBracket != null) {
                for (int j = 0; j < containateBracket.size(); j++) {
                    if (((MObject) containateBracket.get(j)).equals(bracket)) {
                        return tmp;
                    }
                }
            }
        }
        return null;
    }

    public Sgroup findContainingSgroup(MolAtom[] atoms) {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup tmp = mol.getSgroup(i);
            // Matching is by size and membership only, so the order of atoms does not matter.
            if (tmp.getAtomCount() == atoms.length) {
                boolean isEqual = true;
                for (int j = 0; j < atoms.length && isEqual; j++) {
                    isEqual = tmp.indexOf(atoms[j]) >= 0 ? true : false;
                }
                if (isEqual) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * True only when the selection has atoms and all of them share one parent graph.
     */
    private boolean isMulticenterCreationPossible() {
        MoleculeGraph g = selectionDoc.getMainMoleculeGraph();
        int atomCount = g.getAtomCount();
        boolean possible = atomCount != 0;
        MoleculeGraph parent = null;
        for (int i = 0; i < atomCount && possible; i++) {
            MoleculeGraph gp = (g.getAtom(i)).getParent();
            if (parent == null) {
                parent = gp;
            }
            if (parent != gp) {
                possible = false;
            }
        }
        return possible;
    }

}
