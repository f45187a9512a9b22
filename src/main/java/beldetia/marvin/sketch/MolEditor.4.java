package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class MolEditor implements Serializable, StereoConstants {

    private MSelectionDocument selectionDoc;

    //sgroup
    private DataSgroup dataSgroupObject = null;

    private SketchMode sketchMode;

    private boolean createRgroup(String label) {
        MoleculeGraph mainSer = selectionDoc.getMainMoleculeGraph();
        extendMolGraph(mainSer, (Molecule)mainSer.getAtom(0).getParent());
        MolAtom rgroup = new MolAtom(134);
        int newRgroup = 0;
        if (!label.equals("R")) {
            // A bare "R" keeps group number 0, and "R3" and "3" both give 3. Any other text throws
            // NumberFormatException.
            String number = label.startsWith("R") ? label.substring(1) : label;
            newRgroup = Integer.parseInt(number);
        }
        rgroup.setRgroup(newRgroup);
        // Selection is cleared and history recorded only when the change succeeded. On false
        // nothing is recorded.
        boolean ok = callBoolean("ChangeSelection.changeSelection",
                new Molecule(null, rgroup));
        if (ok) {
            unselect();
            historize();
        }
        return ok;
    }

    private void createSuperatomSgroup(String label) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        // Every selected atom is taken to belong to the molecule of the first one, and an empty
        // selection fails here on getAtom(0).
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SuperatomSgroup superSgroup = new SuperatomSgroup(mol);
        addToSgroupHierarchy(mol, superSgroup, null);
        superSgroup.setSubscript(label);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), superSgroup, true);
        }
        setAttachmentPoints(superSgroup);
        unselect();

        historize();
    }

    /**
     * Attachment points are guessed only when no atom of the group has one yet and exactly two
     * bonds cross the boundary. Two bonds from the same inner atom give that atom value 3. Two
     * different atoms get 1 and 2, and the crossing bonds are then re-sorted.
     */
    private void setAttachmentPoints(SuperatomSgroup superSgroup) {
        ArrayList<MolAtom> attachments = new ArrayList<MolAtom>();
        for (int i = 0; i < superSgroup.getAtomCount(); ++i) {
            if (superSgroup.getAtom(i).getAttach() != 0) {
                attachments.add(superSgroup.getAtom(i));
            }
        }
        if (attachments.size() == 0) {
            MolBond[] halfExternalBonds = superSgroup.findCrossingBonds();
            MolAtom[] crossingAtoms = superSgroup.getCrossingAtoms(halfExternalBonds);
            if (halfExternalBonds.length == 2 && crossingAtoms.length == 2) {
                if (crossingAtoms[0] == crossingAtoms[1]) {
                    crossingAtoms[0].setAttach(3, superSgroup);
                } else {
                    crossingAtoms[0].setAttach(1, superSgroup);
                    crossingAtoms[1].setAttach(2, superSgroup);
                    superSgroup.sortXBonds();
                }
            }
        }
    }


    private void createMultipleSgroup(String label, int style) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToSubgraph(selectedMol, selectionDoc, mol);
        MultipleSgroup multipleSgroup = new MultipleSgroup(mol, false);
        addToSgroupHierarchy(mol, multipleSgroup, null);

        multipleSgroup.setSubscript(label);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), multipleSgroup, true);
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            multipleSgroup.setRepeatingUnitAtom(selectedMol.getAtom(i), true);
        }
        CleanUtil.generateBracketCoords(multipleSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    private void createSimpleSgroup(String label, int command, int style) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();

        // Command 26 widens the selection to the connected subgraph, 28 and 30 to whole fragments,
        // and any other command keeps the selection as it is.
        switch (command) {
        case 26: {
            SgroupUpdate.extendSgroupSelectionToSubgraph(selectedMol, selectionDoc, mol);
            break;
        }
        case 28:
        case 30:
            SgroupUpdate.extendSgroupSelectionToWholeFragments(selectedMol, selectionDoc, mol);
            break;
        }

        Sgroup simpleSgroup = new Sgroup(mol, getSgroupType(command));
        addToSgroupHierarchy(mol, simpleSgroup, null);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), simpleSgroup, true);
        }
        CleanUtil.generateBracketCoords(simpleSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        // The charge location is the last character of the label, so "ab2" gives 2. A non-digit
        // throws NumberFormatException and an empty label throws StringIndexOutOfBoundsException.
        simpleSgroup.setChargeLocation(Integer.valueOf(label.substring(label.length() - 1, label.length())));
        unselect();
        historize();
    }

    private void createPolymerSgroup(String label, int command, int style) {
        int len = label.length();

        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        // The first three characters are the divider, so the label needs at least three of them.
        // For commands 28 and 30 the last character is the charge location and is left out of the
        // subscript. "abcxy2" gives divider "abc", subscript "xy" and charge location 2.
        String divider = label.substring(0, 3);
        RepeatingUnitSgroup polymerSgroup = new RepeatingUnitSgroup(mol, divider, getSgroupType(command));
        addToSgroupHierarchy(mol, polymerSgroup, null);
        if (command == 28 || command == 30) {
            polymerSgroup.setSubscript(label.substring(3, len - 1));
        } else {
            polymerSgroup.setSubscript(label.substring(3));
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), polymerSgroup, true);
        }
        // Star atoms are added only after all selected atoms have joined the group.
        polymerSgroup.addStarAtoms();

        //set subtype
        polymerSgroup.setSubType(getSgroupSubType(command));

        //merge the bracket pairs crossing the left and right edges of the selection rectangle
        if (command == 31 || command == 19) {
            // The rectangle is read as x, y, width, height. The left edge runs from (x, y) to (x,
            // y+h), the right edge from (x+w, y) to (x+w, y+h). Pairs are merged only when exactly
            // two bonds cross each edge, and this happens before the bracket coordinates are
            // generated.
            double[] sel = sketchMode.getSelectUtil().getMolSelRect();
            if (sel != null) {
                MolBond[] crossingBonds = polymerSgroup.findCrossingBonds();
                MolBond[] f = DrawingUtil.getCrossingBonds(crossingBonds, new DPoint3(sel[0], sel[1], 0), new DPoint3(sel[0], sel[1] + sel[3], 0), true);
                MolBond[] s = DrawingUtil.getCrossingBonds(crossingBonds, new DPoint3(sel[0] + sel[2], sel[1], 0), new DPoint3(sel[0] + sel[2], sel[1] + sel[3], 0), true);
                if (f.length == 2 && s.length == 2) {
                    polymerSgroup.mergeBrackets(f[0], f[1]);
                    polymerSgroup.mergeBrackets(s[0], s[1]);
                }
            }
        }
        CleanUtil.generateBracketCoords(polymerSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        if (command == 28 || command == 30) {
            polymerSgroup.setChargeLocation(Integer.valueOf(label.substring(len - 1, len)));
        }
        unselect();
        historize();
    }

    private void createDataSgroup(String label) {
        MoleculeGraph selectedModifiedMol = selectionDoc.getMainMoleculeGraph();
        // With nothing selected the data group covers the whole molecule.
        if (selectedModifiedMol.getAtomCount() == 0) {
            selectedModifiedMol = getMol();
        }
        if (label.endsWith("Atom")) {
            // One data group is made per atom, and each atom is dropped from the selection once
            // its group exists.
            MolAtom[] selectedAtoms = selectedModifiedMol.getAtomArray();
            for (int i = 0; i < selectedAtoms.length; ++i) {
                MoleculeGraph selectedSubMol = new SelectionMolecule();
                selectedSubMol.add(selectedAtoms[i]);
                createSgroupForMol(label, selectedSubMol);
                selectedModifiedMol.removeAtom(selectedAtoms[i]);
            }
        } else if (label.endsWith("Single Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, true, 1);
        } else if (label.endsWith("Double Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, true, 2);
        } else if (label.endsWith("\u9999Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, false, -1);
        } else if (label.endsWith("Fragment")) {
            // First data sgroup around the fragments
            Molecule molecule   = getMol();
            SelectionMolecule selectedFragments = new SelectionMolecule();

            // Every whole fragment that holds the first atom of a selected fragment is collected,
            // so a partly selected fragment is taken in full. Each resulting fragment then gets
            // its own data group.
            MoleculeGraph[] allFrags = molecule.findFrags(SelectionMolecule.class);
            MoleculeGraph[] selectedFrags = selectedModifiedMol.findFrags(SelectionMolecule.class);
            for (int i = 0; i < allFrags.length; i++) {
                for (int j = 0; j < selectedFrags.length; j++) {
                    MolAtom[] selectedAtoms = selectedFrags[j].getAtomArray();
                    if ((selectedAtoms.length > 0) && allFrags[i].contains(selectedAtoms[0])) {
                        MolAtom[] atoms = allFrags[i].getAtomArray();
                        MolBond[] bonds = allFrags[i].getBondArray();
                        for (int k = 0; k < atoms.length; k++) {
                            selectedFragments.add(atoms[k]);
                        }
                        for (int k = 0; k < bonds.length; k++) {
                            selectedFragments.add(bonds[k]);
                        }
                    }
                }
            }
            MoleculeGraph frags[] = selectedFragments.findFrags(SelectionMolecule.class);
            unselect();
            for (int i = 0; i < frags.length; i++) {
                MolAtom[] atoms = frags[i].getAtomArray();
                MolBond[] bonds = frags[i].getBondArray();
                MoleculeGraph fragMol = new SelectionMolecule();
                fragMol.fuse(frags[i], false);
                createSgroupForMol(label, fragMol);
                for (int j = 0; j < atoms.length; j++) {
                    selectedModifiedMol.removeAtom(atoms[j]);
                }
                for (int j = 0; j < bonds.length; j++) {
                    selectedModifiedMol.removeBond(bonds[j]);
                }
            }
            selectedModifiedMol = null;
        } else { //Whole
            createSgroupForMol(label, selectedModifiedMol);
        }
        unselect();

        historize();
    }

    private void createSgroupForBonds(String label, MoleculeGraph selectedModifiedMol, boolean filterByType, int type) {
        MoleculeGraph selectedSubMol;
        SelectionMolecule linkedSelectedBonds = new SelectionMolecule();
        // The selection is copied before unselect, and all later bond work reads the copy.
        linkedSelectedBonds.fuse(selectedModifiedMol, false);

        unselect();
        //drop the bonds of other types, and their ends unless another bond of the
        //wanted type keeps them
        MolBond[] bonds = linkedSelectedBonds.getBondArray();
        // A bond of another type is dropped, and so are its end atoms unless a bond of the wanted
        // type still in the set touches them. For C-C=C with type 2 the single bond and the end
        // carbon that has no double bond go, and the double bond is kept.
        for (int i = 0; i < bonds.length; ++i) {
            if (filterByType && bonds[i].getType() != type) {
                linkedSelectedBonds.removeBond(bonds[i]);
                boolean isAtom1Removable = true;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount() && isAtom1Removable; ++j) {
                    if (linkedSelectedBonds.contains(bonds[i].getAtom1().getBond(j)) &&
                            bonds[i].getAtom1().getBond(j).getType() == type) {
                        isAtom1Removable = false;
                    }
                }
                if (isAtom1Removable) {
                    linkedSelectedBonds.removeAtom(bonds[i].getAtom1());
                }
                boolean isAtom2Removable = true;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount() && isAtom2Removable; ++j) {
                    if (linkedSelectedBonds.contains(bonds[i].getAtom2().getBond(j)) &&
                            bonds[i].getAtom2().getBond(j).getType() == type) {
                        isAtom2Removable = false;
                    }
                }
                if (isAtom2Removable) {
                    linkedSelectedBonds.removeAtom(bonds[i].getAtom2());
                }
            }
        }
        bonds = linkedSelectedBonds.getBondArray();
        // Each remaining bond gets its own data group holding the bond and its two atoms.
        for (int i = 0; i < bonds.length; ++i) {
            if (!filterByType || bonds[i].getType() == type) {
                selectedSubMol = new SelectionMolecule();
                selectedSubMol.add(bonds[i]);
                selectedSubMol.add(bonds[i].getAtom1());
                selectedSubMol.add(bonds[i].getAtom2());
                createSgroupForMol(label, selectedSubMol);
                linkedSelectedBonds.removeBond(bonds[i]);
                linkedSelectedBonds.removeAtom(bonds[i].getAtom1());
                linkedSelectedBonds.removeAtom(bonds[i].getAtom2());
            }
        }
    }

    private void createSgroupForMol(String label, MoleculeGraph selectedSubMol) {
        Molecule mol = (Molecule)selectedSubMol.getAtom(0).getParent();
        DataSgroup dataSgroup = new DataSgroup(mol);
        fillDataSgroupFromString(dataSgroup, label);
        addToSgroupHierarchy(mol, dataSgroup, selectedSubMol);
        Vector<DPoint3> midPoints = new Vector<DPoint3>();
        // Midpoints of the existing data groups are gathered before the new group receives its
        // atoms.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (mol.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dataSgroup2 = (DataSgroup)mol.getSgroup(i);
                DPoint3 p2 = new DPoint3();
                dataSgroup2.getObjectsMiddle(p2);
                midPoints.add(p2);
            }
        }
        for (int i = 0; i < selectedSubMol.getAtomCount(); ++i) {
            mol.setSgroupParent(selectedSubMol.getAtom(i), dataSgroup, true);
        }
        if (dataSgroup.isDataDetached()) {
            DPoint3 p = new DPoint3();
            dataSgroup.getObjectsMiddle(p);
            // Each gathered midpoint closer than 1 moves the label down by 0.77. With two such
            // neighbours n is 1.54, so y changes by 1 - 1.54 = -0.54. The x shift is 0.77 plus
            // half the group width.
            double n = 0;
            for (DPoint3 p2 : midPoints) {
                if (p.distance2D(p2) < 1) {
                    n += 0.77;
                }
            }
            p.x += 0.77 + dataSgroup.getSgroupGraph().calcWidth() / 2;
            p.y += 1 - n;
            dataSgroup.setAbsoluteXY(p);
        }
    }

    private boolean attachData(String label, int command) {
        // dataSgroupObject must be set before this call.
        DataSgroup dataSgroup = dataSgroupObject;
        boolean ok = fillDataSgroupFromString(dataSgroup, label);
        DPoint3 p = null;
        // A detached label keeps its stored absolute position. When there is none it starts from
        // the objects' middle shifted by (0.77, 0.77).
        if (dataSgroup.isDataDetached()) {
            p = dataSgroup.getAbsoluteXY();
        }
        if (ok && dataSgroup.isDataDetached()) {
            if (p == null) {
                p = new DPoint3();
                dataSgroup.getObjectsMiddle(p);
                p.x += 0.77;
                p.y += 0.77;
            }
            //position data sgroup under it's parent sgroup
            if (dataSgroup.getAtomCount() == 0 //is bracket attached
                    && dataSgroup.getParentSgroup() != null
                    && dataSgroup.isAbsolutePlacement()
                    && command == 32) {
                Sgroup parentSgroup = dataSgroup.getParentSgroup();
                // cnt starts at -1, so the first data child gives 0 and each later one moves the
                // label another 0.77 lower. A parent of height 2 with cnt 1 puts y at center - (1
                // + 1.54) - 0.77, which is center - 3.31.
                int cnt = -1;
                for (int i = 0; i < parentSgroup.getChildSgroupCount(); i++) {
                    if (parentSgroup.getChildSgroup(i) instanceof DataSgroup) {
                        cnt++;
                    }
                }
                SelectionMolecule parentSgroupMol = parentSgroup.getSgroupGraph();
                p = parentSgroupMol.calcCenter();
                p.x -= 0.77;
                p.y -= (parentSgroupMol.calcHeight() / 2 + 1.54) + (cnt * 1.54 / 2);
            }

            dataSgroup.setAbsoluteXY(p);
        }
        unselect();
        if (ok) {
            historize();
        }
        return ok;
    }


    //--------------------- SGROUPS---------------------------
    //

    private Sgroup ungroupAncestors(Sgroup sgroup, Molecule parent) {
        boolean needGarbageCollection = false;
        // The walk goes from the given group up to the root and ungroups type 0 groups and
        // expanded multiple groups. The returned group is the nearest one on that path that was
        // not ungrouped, or null.
        for (Sgroup sg = sgroup; sg != null; ) {
            // The parent is read before ungrouping, so the walk goes on from the original parent.
            Sgroup up = sg.getParentSgroup();
            if (sg.getType() == 0 ||
                    (sg.getType() == 1 && ((MultipleSgroup)sg).isExpanded())) {
                if (sgroup == sg) {
                    sgroup = up;
                }
                parent.ungroupSgroup(sg, 0);
                needGarbageCollection = true;
            }
            sg = up;
        }
        // Ungrouped groups are cleared once, after the whole walk.
        if (needGarbageCollection) {
            removeUngroupedSgroups();
        }
        return sgroup;
    }


    /**
     * Commands not listed have subtype 0.
     */
    private int getSgroupSubType(int command) {
        switch (command) {
        case 22:
            return 1;
        case 23:
            return 3;
        case 24:
            return 2;
        }
        return 0;
    }

    /**
     * Commands not listed map to type 0, the same as command 10.
     */
    public static int getSgroupType(int command) {
        switch (command) {
        case 10:
            return 0;
        case 11:
            return 1;
        case 15:
            return 13;
        case 16:
            return 8;
        case 17:
            return 9;
        case 18:
        case 19:
        case 31:
            return 2;
        case 20:
            return 11;
        case 21:
        case 22:
        case 23:
        case 24:
            return 5;
        case 25:
            return 6;
        case 26:
            return 12;
        case 27:
            return 15;
        case 28:
            return 4;
        case 29:
            return 7;
        case 30:
            return 3;
        }
        return 0;
    }



    private void createComponentSgroup(int command, String label, boolean containsCharge, int style) {
        int len = label.length();
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToWholeFragments(selectedMol, selectionDoc, mol);

        // The command is passed as the type itself, not through getSgroupType.
        Sgroup compSgroup = new Sgroup(mol, command);
        addToSgroupHierarchy(mol, compSgroup, null);
        // The last character is always cut from the subscript, even when containsCharge is false.
        // With an empty label and containsCharge set, the substring call throws.
        if (len > 0) {
            compSgroup.setSubscript(label.substring(0, len - 1));
        }
        if (containsCharge) {
            compSgroup.setChargeLocation(Integer.valueOf(label.substring(len - 1, len)));
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), compSgroup, true);
        }
        CleanUtil.generateBracketCoords(compSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }


    /**
     * A null subgraph means the current selection is used.
     */
    public void addToSgroupHierarchy(Molecule mol, Sgroup newSgroup, MoleculeGraph selectedSubMol) {
        if (selectedSubMol == null) {
            selectedSubMol = selectionDoc.getMainMoleculeGraph();
        }
        int sgCnt = mol.getSgroupCount();
        //first we look for a parent level sgroup that has at least one of the selected atoms
        Sgroup parent = null;
        // The deepest partly selected group wins, because a descendant replaces the one found
        // before it.
        for (int i = 0; i < sgCnt; ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.isPartSelected(selectedSubMol)) {
                if (parent == null || sg.isDescendantOf(parent)) {
                    parent = sg;
                }
            }
        }
        if (parent != null) {
            if (SgroupValidate.isStructureChanging(newSgroup.getType())) {
                parent = ungroupAncestors(parent, mol);
            }
        }
        // The count is read again because ungroupAncestors may have removed groups.
        sgCnt = mol.getSgroupCount();

        if (parent != null) {
            for (int i = 0; i < parent.getChildSgroupCount(); ++i) {
                Sgroup child = parent.getChildSgroup(i);
                if (child.isTotalSelected(selectedSubMol)) {
                    // A type 14 group is never nested directly inside another type 14 group. When
                    // both the new group and the parent are type 14, the new group goes under the
                    // grandparent and under no group at all if there is none.
                    if (!(newSgroup.getType() == 14 && child.getType() == 14)) {
                        parent.removeChildSgroup(child);
                        newSgroup.addChildSgroup(child);
                    }
                }
            }
            if (newSgroup.getType() != 14 || parent.getType() != 14) {
                parent.addChildSgroup(newSgroup);
            } else {
                Sgroup grandParent = parent.getParentSgroup();
                if (grandParent != null) {
                    grandParent.addChildSgroup(newSgroup);
                }
            }
        } else {
            // Without a parent, only the topmost fully selected groups become children: one whose
            // own parent is fully selected is left under that parent.
            for (int i = 0; i < sgCnt; ++i) {
                Sgroup parent2 = mol.getSgroup(i);
                if (parent2.isTotalSelected(selectedSubMol)) {
                    Sgroup grandParent = parent2.getParentSgroup();
                    if (grandParent == null || !grandParent.isTotalSelected(selectedSubMol)) {
                        if (!(newSgroup.getType() == 14 && parent2.getType() == 14)) {
                            newSgroup.addChildSgroup(parent2);
                        }
                    }

                }
            }
        }
    }

    /**
     * Polymer groups pair only with polymer groups. A non-polymer original accepts a polymer only
     * when it has exactly one bracket.
     */
    private boolean canHaveSameBrackets(Sgroup sg, Sgroup origSg) {
        // Generic sgroups never share brackets
        if (origSg.getType() == 0 || sg.getType() == 0) {
            return false;
        }

        // origSg is not polymer
        if (!(origSg instanceof RepeatingUnitSgroup)) {
            if (sg instanceof RepeatingUnitSgroup && sg.getBracketCount() != 1) {
                return false;
            }
        }
        // origSg is polymer
        if (origSg instanceof RepeatingUnitSgroup) {
            if (!(sg instanceof RepeatingUnitSgroup)) {
                return false;
            }
        }
        return true;
    }


}
