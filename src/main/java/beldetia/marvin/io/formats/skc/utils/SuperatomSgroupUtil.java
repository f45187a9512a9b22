/*
 * Reorganises drawing objects (atoms, bonds, Sgroups and nested Segment groups) around the Sgroups
 * whose type code is 0, which the code's own comments call superatom Sgroups. Connected components
 * are found by a depth-first walk along bonds, and Sgroups are matched to components or segments
 * by counting shared atoms. Per component, expanded Sgroups keep their atoms and bonds, while each
 * contracted Sgroup is replaced by a new pseudo atom at its stored position, and bonds leaving the
 * group are re-pointed onto that atom. A bond touching two contracted, non-nested Sgroups is a
 * bridge and gets a copy joining the two pseudo atoms. Expanded/contracted flags and stored
 * positions come from the constructor's maps; results pile up in instance maps, never cleared,
 * which callers read through the getters.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance carries state between calls: bridge bonds found by isNeedCleanMolecule or
 * getFinalTopObjectsOfSegment stay in bridgeBondSgroupMap, and the superatom maps grow with each
 * contracted component processed.
 */
public class SuperatomSgroupUtil {

    /**
     * Result codes of getStateOfExpandedOrContract, selecting the branch taken in
     * getObjectsOfTopSegment.
     */
    private static final int EXPANDED = 0;
    private static final int CONTRACT = 1;
    private static final int EXPANDED_AND_CONTRACT = 2;

    // bridge bond -> connected SuperSgroups
    private Map<MolBond, List<Sgroup>> bridgeBondSgroupMap = new HashMap<MolBond, List<Sgroup>>();
    // super atom --> bridge bonds
    private Map<MolAtom, List<MolBond>> superatomAndAcrossBondMap = new HashMap<MolAtom, List<MolBond>>();
    // super atom --> objects it stands for
    private Map<Object, List<Object>> superAtomMap = new HashMap<Object, List<Object>>();
    // store Sgroup values by SelectionMolecule
    private Map<SelectionMolecule, List<Sgroup>> smSgroupMap = new HashMap<SelectionMolecule, List<Sgroup>>();
    // determine SuperSgroup is Expanded or Contract
    private Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap = new HashMap<Sgroup, Boolean>();
    // bonds to super atom
    private Map<MolBond, MolBond> abbreviationBondsMap = new HashMap<MolBond, MolBond>();
    // store the original position of the atoms
    private Map<Object, DPoint3> originalDPoint3Map = new HashMap<Object, DPoint3>();

    /**
     * With this constructor the flag and position maps start empty, so any contracted Sgroup
     * processed later fails on its missing stored position; only helpers that tolerate missing
     * flags, such as isExpanded, are usable.
     */
    public SuperatomSgroupUtil() {
    }

    /**
     * Both maps are kept by reference, so later changes by the caller are seen here; a true flag
     * means expanded (isExpanded, getStateOfExpandedOrContract). Positions are looked up both by
     * Sgroup (pseudo atom placement) and by MolAtom (coordinate restore).
     */
    public SuperatomSgroupUtil(Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap, Map<Object, DPoint3> originalDPoint3Map) {
        this.sgroupContractOrExpandedFlagMap = sgroupContractOrExpandedFlagMap;
        this.originalDPoint3Map = originalDPoint3Map;
    }

    /**
     * Returns the bond registered for tmpBond, or null if none was registered; entries map an
     * original bond to its re-pointed copy (expanded Sgroups) or to itself (bonds listed by
     * getNewObjectListForBridge).
     */
    public MolBond getAbbreviationBond(MolBond tmpBond) {
        return abbreviationBondsMap.get(tmpBond);
    }

    /**
     * Live map, filled per pseudo atom with the copied bonds that now end at it; populated only by
     * processContractSuperSgroupWithBridge.
     */
    public Map<MolAtom, List<MolBond>> getSuperatomAndAcrossBondMap() {
        return superatomAndAcrossBondMap;
    }

    /**
     * Live map from each pseudo atom to the object list it replaces, built by
     * getNewObjectListForBridge or getObjectsForComponentIsSuperSgroup.
     */
    public Map<Object, List<Object>> getSuperAtomMap() {
        return superAtomMap;
    }

    /**
     * Non-atom objects are ignored, but the walk in findConnectedAtom follows every bond, so a
     * returned component can include atoms that were not in segmentObjects.
     */
    public List<List<MolAtom>> getAllComponentsFromObjects(List<Object> segmentObjects) {
        List<MolAtom> atomList = new ArrayList<MolAtom>();
        if (segmentObjects == null || segmentObjects.isEmpty()) {
            // Null or empty input yields an empty component list.
            return getAllComponentsFromAtomList(atomList);
        }

        Iterator<Object> objectsIter = segmentObjects.iterator();
        while (objectsIter.hasNext()) {
            Object object = objectsIter.next();
            if (object instanceof MolAtom) {
                atomList.add((MolAtom) object);
            }
        }
        return getAllComponentsFromAtomList(atomList);
    }

    /**
     * True when some connected component of the molecule has at least one bridge bond between
     * type-0 Sgroups; as a side effect every bridge found is recorded in bridgeBondSgroupMap.
     */
    public boolean isNeedCleanMolecule(Molecule molecule) {

        List<List<MolAtom>> components = getAllComponentsFromAtomList(Arrays.asList(molecule.getAtomArray()));
        // With no Sgroups, or none of type 0, the answer is false without inspecting bonds.
        if (molecule.getSgroupCount() > 0) {
            Sgroup[] allSgroups = molecule.getSgroupArray();
            List<Sgroup> superSgroups = new ArrayList<Sgroup>();
            for (Sgroup sgroup : allSgroups) {
                if (sgroup.getType() == 0) {
                    superSgroups.add(sgroup);
                }
            }
            if (!superSgroups.isEmpty()) {
                for (List<MolAtom> components1 : components) {
                    // Stops at the first component that has a bridge; superSgroups is non-empty
                    // here, which getSuperSgroupBridgeBonds needs for its list capacity.
                    List<MolBond> tmpBridgeBond = getSuperSgroupBridgeBonds(components1, superSgroups);
                    if (tmpBridgeBond != null && !tmpBridgeBond.isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * For each component, gathers the Sgroups whose atoms all lie in it, then asks
     * getObjectsOfTopSegment for that component's replacement objects and concatenates them in
     * component order.
     */
    public List<Object> getFinalTopObjectsOfSegment(List<List<MolAtom>> components, List<Sgroup> superSgroups, List<Object> segmentObjects) {

        List<Object> outputObjectList = new ArrayList<Object>();
        Map<List<MolAtom>, List<Sgroup>> tmpTopObjectsMap = new HashMap<List<MolAtom>, List<Sgroup>>();
        List<List<MolAtom>> singleComponentList = new ArrayList<List<MolAtom>>();

        for (int m = 0; m < components.size(); m++) {
            List<MolAtom> component = components.get(m);

            for (int i = 0; i < superSgroups.size(); i++) {
                Sgroup sgroup = superSgroups.get(i);
                int atomCount = 0;
                MolAtom[] atomArray = sgroup.getAtomArray();
                for (MolAtom atom : atomArray) {
                    if (component.contains(atom)) {
                        ++atomCount;
                    }
                }

                // Subset test: an Sgroup of atoms {a,b} in component [a,b,c] gives count 2 equal
                // to its length 2 and is kept; one with atoms {a,d} gives 1 and is skipped. An
                // Sgroup with no atoms is never kept.
                if (atomCount != 0 && atomCount == atomArray.length) {
                    if (tmpTopObjectsMap.containsKey(component)) {
                        tmpTopObjectsMap.get(component).add(sgroup);
                    } else {
                        List<Sgroup> supergroupList = new ArrayList<Sgroup>();
                        supergroupList.add(sgroup);
                        tmpTopObjectsMap.put(component, supergroupList);
                        // The separate list keeps components in first-matched order, since
                        // iterating the HashMap would not.
                        singleComponentList.add(component);
                    }
                }
            }
        }

        // No Sgroup lies wholly inside any component, so nothing is replaced and an empty list is
        // returned.
        if (tmpTopObjectsMap.isEmpty()) {
            return outputObjectList;
        }
        for (int j = 0; j < singleComponentList.size(); j++) {
            List<MolAtom> compnent = singleComponentList.get(j);
            List<Sgroup> sGroupList = tmpTopObjectsMap.get(compnent);
            List<Object> tmpResult = getObjectsOfTopSegment(compnent, sGroupList, segmentObjects);
            outputObjectList.addAll(tmpResult);

        }

        return outputObjectList;
    }

    /**
     * Refreshes smSgroupMap for every selection in seleMols, then returns the entry for
     * tmpSeleMol.
     */
    public List<Sgroup> getSuperSgroupsOfSeleMole(SelectionMolecule tmpSeleMol, SelectionMolecule[] seleMols, Molecule paraMol) {

        if (seleMols != null && seleMols.length > 0) {
            for (SelectionMolecule selectionMolecule : seleMols) {
                findSuperSgroupsOfSelecMol(selectionMolecule, paraMol);
            }
        }

        // Stays null when tmpSeleMol touches no type-0 Sgroup, because findSuperSgroupsOfSelecMol
        // stores only non-empty lists; an entry from an earlier call can still be returned.
        List<Sgroup> superSgroups = null;
        if (!smSgroupMap.isEmpty() && smSgroupMap.containsKey(tmpSeleMol)) {
            superSgroups = smSgroupMap.get(tmpSeleMol);
        }

        return superSgroups;
    }

    /**
     * Splits each selection molecule's atoms into bond-connected components; a selection with no
     * atoms maps to an empty list.
     */
    public Map<SelectionMolecule, List<List<MolAtom>>> getComponentsOfSeleMolecule(SelectionMolecule[] seleMols, Molecule paramMol) {

        Map<SelectionMolecule, List<List<MolAtom>>> seleMolComMap = new HashMap<SelectionMolecule, List<List<MolAtom>>>();
        // Shared across all selections, so an atom already reached from an earlier selection
        // starts no component in a later one; since the walk follows every bond, a component can
        // also pull in atoms outside its own selection.
        ArrayList<MolAtom> hasProcessedAtomList = new ArrayList<MolAtom>();
        if (seleMols != null && seleMols.length > 0) {
            for (SelectionMolecule mol : seleMols) {
                MolAtom[] atoms = mol.getAtomArray();
                List<List<MolAtom>> componentList = new ArrayList<List<MolAtom>>();
                if (atoms == null || atoms.length == 0) {
                    seleMolComMap.put(mol, componentList);
                    continue;
                }

                // Atoms are visited from the last array slot backwards, which sets the order of
                // the resulting components.
                for (int i = atoms.length - 1; i >= 0; i--) {
                    MolAtom atom = atoms[i];
                    if (hasProcessed(hasProcessedAtomList, atom)) {
                        continue;
                    }

                    ArrayList<MolAtom> component = new ArrayList<MolAtom>();
                    findConnectedAtom(atom, component, hasProcessedAtomList);
                    componentList.add(component);
                }
                seleMolComMap.put(mol, componentList);
            }
        }

        return seleMolComMap;
    }

    // moves superatom Sgroups into the sub-segments that hold their atoms
    public void rebuildSpecialSuperSgroup(Segment segment, List<List<MolAtom>> components) {

        // Runs on the segment's own object list; found Sgroups are moved between this list and its
        // child segments.
        List<Object> segmentObjects = segment.getObjects();
        // Picks Sgroups placed directly in this segment whose atoms cover a whole component.
        List<Sgroup> superSgroups = getSpecialSuperSgroups(segmentObjects, components);
        if (superSgroups != null && !superSgroups.isEmpty()) {
            // Once any match is found at this level, child segments are not searched further.
            integrateSuperAndSegment(segment, superSgroups);
        } else {
            // Otherwise each nested Segment is searched the same way, depth first.
            for (int i = 0; i < segmentObjects.size(); i++) {
                Object object = segmentObjects.get(i);
                if (object instanceof Segment) {
                    rebuildSpecialSuperSgroup((Segment) object, components);
                }
            }
        }
    }

    /**
     * An Sgroup qualifies if even one of its atoms is in the selection, so a partly selected
     * Sgroup is included.
     */
    private void findSuperSgroupsOfSelecMol(SelectionMolecule seleMol, Molecule paraMol) {

        Sgroup[] sgroupArray = paraMol.getSgroupArray();
        List<Sgroup> superSgroups = new ArrayList<Sgroup>();

        // A molecule without Sgroups leaves smSgroupMap untouched for this selection.
        if (sgroupArray == null || sgroupArray.length <= 0) {
            return;
        }

        for (Sgroup sgroup : sgroupArray) {
            boolean enableFlag = false;
            if (sgroup.getType() != 0) {
                continue;
            }

            MolAtom[] atomArray = sgroup.getAtomArray();
            for (MolAtom molAtom : atomArray) {
                if (seleMol.contains(molAtom)) {
                    enableFlag = true;
                    break;
                }
            }
            if (enableFlag) {
                superSgroups.add(sgroup);
                enableFlag = false;
            }
        }

        if (!superSgroups.isEmpty()) {
            // Only non-empty results are stored; an earlier entry for the same selection is
            // replaced.
            smSgroupMap.put(seleMol, superSgroups);
        }
    }

    /**
     * Returns each bond-connected group once; atoms already placed in an earlier component are
     * skipped, and the walk may reach atoms outside the given list.
     */
    private List<List<MolAtom>> getAllComponentsFromAtomList(List<MolAtom> atoms) {
        ArrayList<MolAtom> hasProcessedAtomList = new ArrayList<MolAtom>();
        List<List<MolAtom>> componentList = new ArrayList<List<MolAtom>>();
        if (atoms == null || atoms.isEmpty()) {
            return componentList;
        }

        for (int i = atoms.size() - 1; i >= 0; i--) {
            MolAtom atom = atoms.get(i);
            if (hasProcessed(hasProcessedAtomList, atom)) {
                continue;
            }

            ArrayList<MolAtom> component = new ArrayList<MolAtom>();
            findConnectedAtom(atom, component, hasProcessedAtomList);
            componentList.add(component);
        }
        return componentList;
    }

    /**
     * Chooses by flags: all expanded goes to processExpandedSuperSgroup; any contracted Sgroup
     * takes the bridge path, including mixed groups.
     */
    private List<Object> getObjectsOfTopSegment(List<MolAtom> component, List<Sgroup> superSgroups, List<Object> segmentObjects) {

        // Every Sgroup in the list needs a flag entry, since getStateOfExpandedOrContract unboxes
        // the map value directly.
        int type = getStateOfExpandedOrContract(superSgroups);
        List<Object> mergedTopObjects = new ArrayList<Object>();
        switch (type) {
            case EXPANDED:
                mergedTopObjects = processExpandedSuperSgroup(component, superSgroups);
                break;
            case CONTRACT:
            case EXPANDED_AND_CONTRACT:
                List<MolBond> tmpBridgeBond = getSuperSgroupBridgeBonds(component, superSgroups);
                mergedTopObjects = processContractSuperSgroupWithBridge(component, superSgroups, segmentObjects, tmpBridgeBond);
                break;

            default:
                break;
        }

        return mergedTopObjects;
    }

    /**
     * Builds the output for a component whose Sgroups are all expanded; the Sgroups themselves are
     * always appended last.
     */
    private List<Object> processExpandedSuperSgroup(List<MolAtom> component, List<Sgroup> superSgroups) {

        List<Object> mergedTopObjects = new ArrayList<Object>();
        // With two or more Sgroups no grouping is done: atoms, every bond touching them, then the
        // Sgroups, flat.
        if (superSgroups.size() >= 2) {
            List<MolBond> tmpbBonds = getMolBondsByMolAtoms(component);
            mergedTopObjects.addAll(component);
            mergedTopObjects.addAll(tmpbBonds);
            mergedTopObjects.addAll(superSgroups);
            return mergedTopObjects;
        }

        Sgroup sgroup = superSgroups.get(0);
        List<MolAtom> superAtomList = Arrays.asList(sgroup.getAtomArray());
        // A single Sgroup whose atoms make up the whole component is wrapped with its bonds in a
        // new Segment; otherwise the component's atoms and bonds are listed flat.
        if (isConponentContainAllSgroupAtoms(component, superAtomList)) {
            List<MolBond> superBonds = getMolBondsByMolAtoms(superAtomList);
            Segment topSegment = new Segment();
            topSegment.getObjects().addAll(superAtomList);
            topSegment.getObjects().addAll(superBonds);
            mergedTopObjects.add(topSegment);
        } else {
            List<MolBond> tmpbBonds = getMolBondsByMolAtoms(component);
            mergedTopObjects.addAll(component);
            mergedTopObjects.addAll(tmpbBonds);
        }
        mergedTopObjects.addAll(superSgroups);

        return mergedTopObjects;
    }

    /**
     * Counts true flags as expanded (e) and others as contracted (c). Example: flags {true,false}
     * give e=1,c=1 and EXPANDED_AND_CONTRACT; {false,false} give CONTRACT; {true} or an empty list
     * give EXPANDED.
     */
    private int getStateOfExpandedOrContract(List<Sgroup> superSgroups) {
        int type = 0;
        int e = 0;
        int c = 0;
        for (int i = 0; i < superSgroups.size(); i++) {
            Sgroup sgroup = superSgroups.get(i);
            // Unboxing throws NullPointerException when an Sgroup has no flag entry, unlike
            // isExpanded.
            if (sgroupContractOrExpandedFlagMap.get(sgroup)) {
                ++e;
            } else {
                ++c;
            }
        }

        if (e > 0 && c > 0) {
            type = EXPANDED_AND_CONTRACT;
        } else if (c > 0) {
            type = CONTRACT;
        }

        return type;
    }

    /**
     * Collects every bond of every listed atom once, including bonds whose other end lies outside
     * the list.
     */
    private List<MolBond> getMolBondsByMolAtoms(List<MolAtom> component) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        Iterator<MolAtom> it = component.iterator();
        while (it.hasNext()) {
            MolAtom atom = (MolAtom) it.next();
            int bondCount = atom.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond molBond = atom.getBond(j);
                if (!bonds.contains(molBond)) {
                    bonds.add(molBond);
                }

            }

        }

        return bonds;
    }

    /**
     * True when the number of Sgroup atoms found in the component equals the component size.
     * Example: component of 5 atoms with a 3-atom Sgroup inside gives 3 != 5, false; since callers
     * pass Sgroups already inside the component, true means the two atom sets coincide.
     */
    private boolean isConponentContainAllSgroupAtoms(List<MolAtom> component, List<MolAtom> superAtomList) {

        boolean result = false;
        int counter = 0;
        Iterator<MolAtom> atomIter = superAtomList.iterator();
        while (atomIter.hasNext()) {
            MolAtom atom = atomIter.next();
            if (component.contains(atom)) {
                ++counter;
            }
        }

        if (counter != 0 && counter == component.size()) {
            result = true;
        }

        return result;
    }

    /**
     * Builds the output for a component with contracted Sgroups: atoms outside contracted groups
     * with restored coordinates, their bonds re-pointed to pseudo atoms, the pseudo atoms, and
     * expanded Sgroups. bridgeBond must come from getSuperSgroupBridgeBonds on the same instance,
     * which fills bridgeBondSgroupMap for it.
     */
    private List<Object> processContractSuperSgroupWithBridge(List<MolAtom> component,
            List<Sgroup> superSgroups, List<Object> segmentObjects, List<MolBond> bridgeBond) {

        List<Object> mergedTopObjects = new ArrayList<Object>();
        List<MolAtom> hasGotOutsideBondAtoms = new ArrayList<MolAtom>();
        List<MolBond> outsideBond = new ArrayList<MolBond>();
        List<MolAtom> superAtomList = new ArrayList<MolAtom>();
        // Atoms of contracted Sgroups; these are hidden behind pseudo atoms and so are excluded
        // from the collected outside atoms.
        List<MolAtom> exceptionFilter = new ArrayList<MolAtom>();

        //contracted Sgroup atoms
        for (int i = 0; i < superSgroups.size(); i++) {
            Sgroup sgroup = superSgroups.get(i);
            // Filled in a full pass before the next loop, so the exclusion test there sees every
            // contracted atom from the first iteration.
            if (!isExpanded(sgroup)) {
                exceptionFilter.addAll(Arrays.asList(sgroup.getAtomArray()));
            }

        }

        // Sgroup to its pseudo atom; only contracted Sgroups get an entry, so lookups for expanded
        // ones return null.
        Map<Sgroup, MolAtom> superEntry2AtomMap = new HashMap<Sgroup, MolAtom>();
        List<Sgroup> tmpSgroupList = new ArrayList<Sgroup>();

        // create a pseudo atom labelled with the superatom symbol for each contracted Sgroup
        for (int i = 0; i < superSgroups.size(); i++) {
            Sgroup sgroup = superSgroups.get(i);
            if (!isExpanded(sgroup)) {
                // Contracted type-0 Sgroups are assumed to be SuperatomSgroup instances; another
                // class would fail this cast.
                SgroupAtom superAtomOfSgroup = ((SuperatomSgroup) sgroup).getSuperAtom();
                // The pseudo atom is placed at the position stored for the Sgroup; a missing entry
                // fails on dereference.
                DPoint3 dPoint3 = originalDPoint3Map.get(sgroup);
                MolAtom superAtom = new MolAtom(dPoint3.x, dPoint3.y);
                superAtom.setAtno(272);
                superAtom.setAliasstr(superAtomOfSgroup.getSymbol());
                superAtomList.add(superAtom);
                superEntry2AtomMap.put(sgroup, superAtom);
            }

            // All atoms not hidden by a contracted group have their bonds gathered here; because
            // hasGotOutsideBondAtoms persists, only the first outer iteration adds anything.
            for (int j = 0; j < component.size(); j++) {
                MolAtom molAtom = component.get(j);
                if (exceptionFilter.contains(molAtom) || hasGotOutsideBondAtoms.contains(molAtom)) {
                    continue;
                }

                hasGotOutsideBondAtoms.add(molAtom);
                collectOutsideBond(molAtom, outsideBond);
            }

            // Every Sgroup, expanded ones too, starts as a candidate for the no-bridge pass;
            // bridge handling removes the ones it consumes.
            tmpSgroupList.add(sgroup);
        }

        // dealing for bridge
        int size = bridgeBond.size();
        // Previous bridge and its pseudo-atom copy, carried forward so the next bridge's first
        // Sgroup also records the chain link.
        MolBond prevBridgeBond = null;
        MolBond prevNewAtomBond = null;
        for (int j = 0; j < size; j++) {
            MolBond bridgeBond1 = bridgeBond.get(j);
            // The list holds the non-nested contracted Sgroups the bridge touches, in superSgroups
            // order; only the first two are joined by the copy.
            List<Sgroup> refSuperGroups = bridgeBondSgroupMap.get(bridgeBond1);
            Sgroup sgroup1 = refSuperGroups.get(0);
            Sgroup sgroup2 = refSuperGroups.get(1);

            // Sgroups joined by a bridge are handled here and skipped in the later no-bridge pass.
            tmpSgroupList.remove(sgroup1);
            tmpSgroupList.remove(sgroup2);

            // Copy of the bridge with its ends set to the two pseudo atoms; it joins outsideBond
            // so it appears in the output.
            MolBond cloneBond1 = bridgeBond1.cloneBond(superEntry2AtomMap.get(sgroup1), superEntry2AtomMap.get(sgroup2));
            outsideBond.add(cloneBond1);
            int count = j + 1;
            // Only on the last bridge are all referenced Sgroups processed; earlier bridges stop
            // after their first Sgroup (see the break below).
            boolean flag = count == size;

            for (int i = 0; i < refSuperGroups.size(); i++) {
                Sgroup refSgroup = refSuperGroups.get(i);

                MolAtom centerAtom = superEntry2AtomMap.get(refSgroup);
                List<MolAtom> groupAtoms = Arrays.asList(refSgroup.getAtomArray());
                List<MolBond> hasBeenReplacedBonds = new ArrayList<MolBond>();
                List<MolBond> objects = new ArrayList<MolBond>();
                // Scans all collected bonds against this Sgroup's atoms to find those crossing its
                // boundary.
                if (outsideBond.size() > 0) {

                    for (int k = 0; k < outsideBond.size(); k++) {
                        MolBond molBond = outsideBond.get(k);
                        MolAtom atom1 = molBond.getAtom1();
                        MolAtom atom2 = molBond.getAtom2();
                        // A bond with exactly one end in the group is swapped for cloneBond(outer
                        // atom, pseudo atom); the original is kept in objects for the superatom's
                        // record.
                        if (groupAtoms.contains(atom1) && !groupAtoms.contains(atom2)) {
                            MolBond cloneBond = molBond.cloneBond(atom2, centerAtom);
                            hasBeenReplacedBonds.add(cloneBond);
                            // Replacing in place means a bond between two contracted groups is
                            // re-pointed twice, once per group, and ends up joining both pseudo
                            // atoms.
                            outsideBond.set(k, cloneBond);
                            objects.add(molBond);
                        } else if (groupAtoms.contains(atom2) && !groupAtoms.contains(atom1)) {
                            MolBond cloneBond = molBond.cloneBond(atom1, centerAtom);
                            hasBeenReplacedBonds.add(cloneBond);
                            outsideBond.set(k, cloneBond);
                            objects.add(molBond);
                        } else if (prevBridgeBond != null && prevNewAtomBond != null && i == 0) {
                            if (objects.isEmpty() || !objects.contains(prevBridgeBond)) {
                                objects.add(prevBridgeBond);
                            }
                            if (hasBeenReplacedBonds.isEmpty() || !hasBeenReplacedBonds.contains(prevNewAtomBond)) {
                                hasBeenReplacedBonds.add(prevNewAtomBond);
                            }

                            if (objects.isEmpty() || !objects.contains(bridgeBond1)) {
                                objects.add(bridgeBond1);
                            }
                            if (hasBeenReplacedBonds.isEmpty() || !hasBeenReplacedBonds.contains(cloneBond1)) {
                                hasBeenReplacedBonds.add(cloneBond1);
                            }
                        } else {
                            // Bonds not crossing the boundary record the current bridge and its
                            // copy at most once each.
                            if (objects.isEmpty() || !objects.contains(bridgeBond1)) {
                                objects.add(bridgeBond1);
                            }
                            if (hasBeenReplacedBonds.isEmpty() || !hasBeenReplacedBonds.contains(cloneBond1)) {
                                hasBeenReplacedBonds.add(cloneBond1);
                            }
                        }
                    }
                }

                // Each pseudo atom maps to the objects it stands for and to the copied bonds now
                // attached to it.
                if (objects == null || objects.size() <= 0) {
                    superAtomMap.put(centerAtom, getObjectsForComponentIsSuperSgroup(segmentObjects));
                    superatomAndAcrossBondMap.put(centerAtom, hasBeenReplacedBonds);
                } else {
                    List<Object> objectList = getNewObjectListForBridge(refSgroup, groupAtoms, objects);
                    superAtomMap.put(centerAtom, objectList);
                    superatomAndAcrossBondMap.put(centerAtom, hasBeenReplacedBonds);
                }

                // Stops after the first referenced Sgroup unless this is the last bridge.
                if (!flag) {
                    break;
                }
            }

            // Remembered so the next bridge's first Sgroup can link back to this one.
            prevBridgeBond = bridgeBond1;
            prevNewAtomBond = cloneBond1;
        }

        // Original bond to its re-pointed copy, made for contracted Sgroups in the pass below;
        // used afterwards to find copies of bonds leaving expanded Sgroups.
        Map<MolBond, MolBond> bondMap = new HashMap<MolBond, MolBond>();
        List<Sgroup> tmpSgroup2ndList = new ArrayList<Sgroup>();

        // dealing for the Sgroups without bridge bonds
        if (!tmpSgroupList.isEmpty()) {
            // Handles Sgroups no bridge consumed, in their original order.
            for (int i = 0; i < tmpSgroupList.size(); i++) {
                Sgroup sgroup = tmpSgroupList.get(i);
                // Expanded Sgroups are set aside and later output as Sgroups with their boundary
                // bonds mapped; a missing flag throws on unboxing here.
                if (sgroupContractOrExpandedFlagMap.get(sgroup)) {
                    tmpSgroup2ndList.add(sgroup);
                } else {
                    MolAtom centerAtom = superEntry2AtomMap.get(sgroup);
                    List<MolAtom> groupAtoms = Arrays.asList(sgroup.getAtomArray());
                    List<MolBond> hasBeenReplacedBonds = new ArrayList<MolBond>();
                    List<MolBond> objects = new ArrayList<MolBond>();
                    if (!outsideBond.isEmpty()) {

                        // Same boundary test as for bridges, but bonds not crossing the boundary
                        // are ignored and each replacement is recorded in bondMap.
                        for (int j = 0; j < outsideBond.size(); j++) {
                            MolBond molBond = outsideBond.get(j);
                            MolAtom atom1 = molBond.getAtom1();
                            MolAtom atom2 = molBond.getAtom2();
                            if (groupAtoms.contains(atom1) && !groupAtoms.contains(atom2)) {
                                MolBond cloneBond = molBond.cloneBond(atom2, centerAtom);
                                hasBeenReplacedBonds.add(cloneBond);
                                outsideBond.set(j, cloneBond);
                                bondMap.put(molBond, cloneBond);
                                objects.add(molBond);
                            } else if (groupAtoms.contains(atom2) && !groupAtoms.contains(atom1)) {
                                MolBond cloneBond = molBond.cloneBond(centerAtom, atom1);
                                hasBeenReplacedBonds.add(cloneBond);
                                outsideBond.set(j, cloneBond);
                                bondMap.put(molBond, cloneBond);
                                objects.add(molBond);
                            }
                        }
                    }

                    // If no bond crosses the group boundary, the pseudo atom stands for the whole
                    // segment's objects.
                    if (objects == null || objects.size() <= 0) {
                        superAtomMap.put(centerAtom, getObjectsForComponentIsSuperSgroup(segmentObjects));
                        superatomAndAcrossBondMap.put(centerAtom, hasBeenReplacedBonds);
                    } else {
                        List<Object> objectList = getNewObjectListForBridge(sgroup, groupAtoms, objects);
                        superAtomMap.put(centerAtom, objectList);
                        superatomAndAcrossBondMap.put(centerAtom, hasBeenReplacedBonds);
                    }
                }
            }

        }

        // Restores each outside atom to its stored coordinates (an entry per atom is needed) and
        // outputs them in reverse order of collection.
        for (int i = hasGotOutsideBondAtoms.size() - 1; i >= 0; i--) {
            MolAtom moAtom = hasGotOutsideBondAtoms.get(i);
            DPoint3 objectDPoint3 = originalDPoint3Map.get(moAtom);
            moAtom.setXYZ(objectDPoint3.x, objectDPoint3.y, objectDPoint3.z);
            mergedTopObjects.add(moAtom);
        }
        // outsideBond now holds originals for bonds not touching contracted groups and copies for
        // those that were re-pointed.
        mergedTopObjects.addAll(outsideBond);

        // For expanded Sgroups, each boundary bond re-pointed above is registered with its copy so
        // getAbbreviationBond can resolve it.
        if (!tmpSgroup2ndList.isEmpty()) {
            List<MolBond> allAbbreviationBonds = getAllAbbreviationBonds(tmpSgroup2ndList);
            Iterator<MolBond> it = allAbbreviationBonds.iterator();
            while (it.hasNext()) {
                MolBond molBond = (MolBond) it.next();
                if (bondMap.containsKey(molBond)) {
                    abbreviationBondsMap.put(molBond, bondMap.get(molBond));
                }
            }
        }

        // Order of the result: outside atoms, bonds, pseudo atoms, then expanded Sgroups.
        mergedTopObjects.addAll(superAtomList);
        if (!tmpSgroup2ndList.isEmpty()) {
            for (int j = 0; j < tmpSgroup2ndList.size(); j++) {
                mergedTopObjects.add(tmpSgroup2ndList.get(j));
            }
        }

        return mergedTopObjects;
    }

    /**
     * Collects, once each, the bonds from an Sgroup atom to an atom outside that same Sgroup.
     */
    private List<MolBond> getAllAbbreviationBonds(List<Sgroup> tmpSgroup2ndList) {
        List<MolBond> abbreviationBonds = new ArrayList<MolBond>();
        if (!tmpSgroup2ndList.isEmpty()) {
            for (int i = 0; i < tmpSgroup2ndList.size(); i++) {
                Sgroup sgroup = tmpSgroup2ndList.get(i);
                List<MolAtom> groupAtoms = Arrays.asList(sgroup.getAtomArray());
                Iterator<MolAtom> it = groupAtoms.iterator();

                while (it.hasNext()) {
                    MolAtom molAtom = (MolAtom) it.next();
                    int bondCount = molAtom.getBondCount();

                    for (int j = 0; j < bondCount; j++) {
                        MolBond molBond = molAtom.getBond(j);
                        // Tested per Sgroup, so a bond between two listed Sgroups counts for both
                        // but is added once.
                        boolean flag = !groupAtoms.contains(molBond.getOtherAtom(molAtom));
                        if (flag && !abbreviationBonds.contains(molBond)) {
                            abbreviationBonds.add(molBond);
                        }
                    }
                }
            }
        }

        return abbreviationBonds;
    }

    /**
     * Returns one Segment holding all atoms and bonds of segmentObjects, followed by every other
     * object flat, both in original order.
     */
    private List<Object> getObjectsForComponentIsSuperSgroup(List<Object> segmentObjects) {

        List<Object> objects = new ArrayList<Object>();
        // atoms and bonds
        Segment compSegment = new Segment();
        // all other objects
        Segment orderSegment = new Segment();
        Iterator<Object> it = segmentObjects.iterator();

        while (it.hasNext()) {
            Object object = it.next();
            // The second Segment only serves as a temporary list; it is unpacked below.
            if (!(object instanceof MolAtom) && !(object instanceof MolBond)) {
                orderSegment.getObjects().add(object);
            } else {
                compSegment.getObjects().add(object);
            }
        }

        objects.add(compSegment);
        objects.addAll(orderSegment.getObjects());

        return objects;
    }

    /**
     * Missing flags count as contracted, so an Sgroup without an entry is treated like a
     * contracted one.
     */
    private boolean isExpanded(Sgroup sgroup) {

        boolean result = false;
        if (sgroupContractOrExpandedFlagMap.get(sgroup) != null) {
            result = sgroupContractOrExpandedFlagMap.get(sgroup);
        }
        return result;
    }

    /**
     * Returns the component's bridge bonds, each once, ordered by the first Sgroup in superSgroups
     * that owns one of its atoms. superSgroups must be non-empty, since the list capacity is size
     * - 1.
     */
    private List<MolBond> getSuperSgroupBridgeBonds(List<MolAtom> component, List<Sgroup> superSgroups) {

        List<MolBond> bridgeBond = new ArrayList<MolBond>();
        List<MolBond> hasJudgedBond = new ArrayList<MolBond>();
        for (int i = 0; i < component.size(); i++) {
            MolAtom atom = component.get(i);
            int bondCount = atom.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond bond = atom.getBond(j);
                if (hasJudgedBond.contains(bond)) {
                    continue;
                }

                // The bridge test also records the bond's Sgroups in bridgeBondSgroupMap for
                // processContractSuperSgroupWithBridge.
                if (isExistBridgeBond(bond, superSgroups) && !bridgeBond.contains(bond)) {
                    bridgeBond.add(bond);
                }
            }
        }

        // sort by super atom
        int size = superSgroups.size();
        List<MolBond> sortedBridgeBond = new ArrayList<MolBond>(size - 1);
        // Example: Sgroups [S1,S2,S3] with bridges S2-S3 found first and S1-S2 second: S1's pass
        // adds S1-S2, S2's pass adds S2-S3, giving [S1-S2, S2-S3].
        if (!bridgeBond.isEmpty()) {
            for (int i = 0; i < size; i++) {
                Sgroup sgroup = (Sgroup) superSgroups.get(i);
                Iterator<MolBond> bondIter = bridgeBond.iterator();
                while (bondIter.hasNext()) {
                    MolBond molBond = (MolBond) bondIter.next();
                    if (getAllBondsOfSuperSgroup(sgroup).contains(molBond) && !sortedBridgeBond.contains(molBond)) {
                        sortedBridgeBond.add(molBond);
                    }
                }
            }
        }

        return sortedBridgeBond;
    }

    /**
     * Every bond of any atom in the Sgroup, once, including bonds leading out of it.
     */
    private List<MolBond> getAllBondsOfSuperSgroup(Sgroup superSgroup) {

        List<MolBond> allBonds = new ArrayList<MolBond>();
        MolAtom[] atoms = superSgroup.getAtomArray();
        for (MolAtom atom : atoms) {

            int bondCount = atom.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond bond = atom.getBond(j);
                if (!allBonds.contains(bond)) {
                    allBonds.add(bond);
                }
            }
        }
        return allBonds;
    }

    /**
     * A bond is a bridge when at least two contracted Sgroups from the list, not nested with
     * another listed Sgroup, contain one of its ends. Example: atom a in S1 and b in S2, both
     * contracted, gives counter 2, true.
     */
    private boolean isExistBridgeBond(MolBond tmpBond, List<Sgroup> superSgroups) {

        boolean isBridgeBond = false;
        MolBond tmpBridgeBond = tmpBond;

        MolAtom beginAtom = tmpBond.getAtom1();
        MolAtom endAtom = tmpBond.getAtom2();
        int counter = 0;
        List<Sgroup> refSgroups = new ArrayList<Sgroup>();
        for (int i = 0; i < superSgroups.size(); i++) {
            Sgroup superSgroup = superSgroups.get(i);
            // nested and expanded Sgroups are not considered
            List<MolAtom> groupAtomList = Arrays.asList(superSgroup.getAtomArray());
            // Sgroups with a listed parent or child are skipped, so nested groups never form
            // bridges.
            if (isNestWithOtherSuperSgroup(superSgroup, superSgroups)) {
                continue;
            }

            // An end in an expanded Sgroup does not count.
            if (groupAtomList.contains(beginAtom) || groupAtomList.contains(endAtom)) {
                if (!isExpanded(superSgroup)) {
                    ++counter;
                    refSgroups.add(superSgroup);
                }
            }
        }

        // The map entry is overwritten each time the same bond is tested.
        if (counter >= 2) {
            isBridgeBond = true;
            bridgeBondSgroupMap.put(tmpBridgeBond, refSgroups);
        }

        return isBridgeBond;
    }

    /**
     * True when the Sgroup's parent, or any of its children, is also in the list; a null parent
     * simply fails the contains test.
     */
    private boolean isNestWithOtherSuperSgroup(Sgroup tmpSgroup, List<Sgroup> superSgroups) {

        boolean isNestParentGroup = false;
        Sgroup parentSgroup = tmpSgroup.getParentSgroup();
        int childSgroupCount = tmpSgroup.getChildSgroupCount();
        for (int i = 0; i < childSgroupCount; i++) {
            Sgroup childSgroup = tmpSgroup.getChildSgroup(i);
            if (superSgroups.contains(childSgroup)) {
                isNestParentGroup = true;
                break;
            }

        }

        return isNestParentGroup || superSgroups.contains(parentSgroup);
    }

    /**
     * Builds the object list a pseudo atom stands for. Example: group {a,b}, bonds a-b and a-x,
     * objects [a-x] gives [a-b, x, a-x, a, b, Sgroup], and a-x is registered in
     * abbreviationBondsMap to itself.
     */
    private List<Object> getNewObjectListForBridge(Sgroup entrySgroup, List<MolAtom> entryGroupAtoms, List<MolBond> objects) {

        List<Object> objectList = new ArrayList<Object>();
        if (objects.isEmpty()) {
            return objectList;
        }

        List<MolAtom> comAtoms = new ArrayList<MolAtom>();
        List<MolBond> comInnerBond = new ArrayList<MolBond>();
        //get objects of component
        for (int i = 0; i < entryGroupAtoms.size(); i++) {
            MolAtom atom = entryGroupAtoms.get(i);
            comAtoms.add(atom);
            int bondCount = atom.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond bond = atom.getBond(j);
                if (!comInnerBond.contains(bond)) {
                    comInnerBond.add(bond);
                }
            }
        }

        Map<MolAtom, MolBond> outerPartial2WrfBondMap = new HashMap<MolAtom, MolBond>();
        Map<MolAtom, MolAtom> outerPartial2InnerPartialMap = new HashMap<MolAtom, MolAtom>();
        List<MolAtom> outerPartialList = new ArrayList<MolAtom>();
        //get objects of interBond of the component
        for (int i = 0; i < objects.size(); i++) {
            MolBond bond = objects.get(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (!comAtoms.contains(atom1) && comAtoms.contains(atom2)) {
                outerPartial2WrfBondMap.put(atom1, bond);
                outerPartialList.add(atom1);
                outerPartial2InnerPartialMap.put(atom1, atom2);
            }
            if (!comAtoms.contains(atom2) && comAtoms.contains(atom1)) {
                outerPartial2WrfBondMap.put(atom2, bond);
                outerPartialList.add(atom2);
                outerPartial2InnerPartialMap.put(atom2, atom1);
            }
            // Every bond in objects is dropped from the inner set, whichever branch matched.
            comInnerBond.remove(bond);
        }

        //combine to the new object vector
        objectList.addAll(comInnerBond);

        // Each outer atom is followed by its boundary bond; with repeated outer atoms the map
        // keeps the last bond.
        if (!outerPartial2WrfBondMap.isEmpty()) {
            for (int i = 0; i < outerPartialList.size(); i++) {

                MolAtom outPartial =  outerPartialList.get(i);
                objectList.add(outPartial);
                MolBond prevBond = outerPartial2WrfBondMap.get(outPartial);
                objectList.add(prevBond);
                // Marks the bond as an abbreviation bond mapped to itself.
                abbreviationBondsMap.put(prevBond, prevBond);
            }
        }

        // Group atoms and finally the Sgroup close the list.
        for (int i = 0; i < comAtoms.size(); i++) {
            objectList.add(comAtoms.get(i));
        }
        objectList.add(entrySgroup);

        return objectList;
    }
    
    /**
     * Appends each bond of the atom that is not already in the list, preserving first-seen order.
     */
    private void collectOutsideBond(MolAtom atom, List<MolBond> outsideBondsList) {
        
        int bondCount = atom.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            MolBond tmpBond = atom.getBond(k);
            if (!outsideBondsList.contains(tmpBond)) {
                outsideBondsList.add(tmpBond);
            }
        }
    }

    /**
     * Plain membership test; an empty or null list means not processed.
     */
    private boolean hasProcessed(List<MolAtom> hasProcessedAtomList, MolAtom atom) {
        boolean result = false;
        if (hasProcessedAtomList == null || hasProcessedAtomList.size() == 0) {
            return result;
        }

        if (hasProcessedAtomList.contains(atom)) {
            return true;
        }

        return result;
    }

    /**
     * Recursive depth-first walk adding every atom reachable through bonds to both component and
     * hasProcessedAtomList; returns the same component list it was given.
     */
    private List<MolAtom> findConnectedAtom(MolAtom atom, List<MolAtom> component, List<MolAtom> hasProcessedAtomList) {
        // Stops at a missing atom, one already in this component, or one claimed by an earlier
        // component.
        if (atom == null || component.contains(atom)) {
            return component;
        }

        if (hasProcessedAtomList.contains(atom)) {
            return component;
        }

        component.add(atom);
        hasProcessedAtomList.add(atom);
        // Follows every bond without regard to any selection or input list.
        for (int k = 0; k < atom.getBondCount(); k++) {
            MolBond bond = atom.getBond(k);
            MolAtom otherAtom = bond.getOtherAtom(atom);
            findConnectedAtom(otherAtom, component, hasProcessedAtomList);
        }
        return component;
    }

    /**
     * Type-0 Sgroups placed directly in the list whose atoms cover a whole component; nested
     * segments are not searched here.
     */
    private List<Sgroup> getSpecialSuperSgroups(List<Object> segmentObjects, List<List<MolAtom>> components) {

        List<Sgroup> superSgroups = new ArrayList<Sgroup>();
        Iterator<Object> it = segmentObjects.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object instanceof Sgroup) {
                Sgroup sgroup = (Sgroup) object;
                if (sgroup.getType() == 0 && isContainedByConponent(sgroup, components)) {
                    superSgroups.add(sgroup);
                }
            }
        }
        return superSgroups;
    }

    /**
     * True when, for some component, the count of Sgroup atoms found in it equals its size.
     * Example: component [a,b,c] and Sgroup {a,b,c,d} give 3 == 3, true; Sgroup {a,b} gives 2 !=
     * 3.
     */
    private boolean isContainedByConponent(Sgroup sgroup, List<List<MolAtom>> components) {

        boolean isContained = false;
        MolAtom[] atoms = sgroup.getAtomArray();

        Iterator<List<MolAtom>> it = components.iterator();
        while (it.hasNext()) {
            List<MolAtom> component = it.next();
            int atomCount = 0;
            MolAtom[] arr = atoms;
            int val = atoms.length;

            for (int i = 0; i < val; i++) {
                MolAtom atom = arr[i];
                if (component.contains(atom)) {
                    ++atomCount;
                }
            }

            // The first matching component ends the search.
            if (atomCount != 0 && atomCount == component.size()) {
                isContained = true;
                break;
            }
        }

        return isContained;
    }

    /**
     * For each child Segment, moves the Sgroups whose atoms cover that child into it.
     */
    private void integrateSuperAndSegment(Segment segment, List<Sgroup> superSgroups) {

        // iterate over a copy, the Sgroups are removed from the segment meanwhile
        List<Object> segmentObjects = new ArrayList<Object>(segment.getObjects());
        // Iterates the copy, since addSuperSgroupToSegment removes Sgroups from segment's own
        // list.
        Iterator<Object> iterator = segmentObjects.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Segment) {
                addSuperSgroupToSegment(segment, (Segment) object, superSgroups);
            }
        }
    }

    /**
     * An Sgroup matches when the count of its atoms found in the child equals the child's atom
     * count; a child with no atoms never matches.
     */
    private void addSuperSgroupToSegment(Segment segment, Segment subSegment, List<Sgroup> superSgroups) {

        List<MolAtom> segmentAtoms = subSegment.getMolAtoms();
        for (Sgroup sgroup : superSgroups) {

            int atomCount = 0;
            MolAtom[] atoms = sgroup.getAtomArray();
            for (MolAtom atom : atoms) {
                if (segmentAtoms.contains(atom)) {
                    ++atomCount;
                }
            }
            // The Sgroup is added to the child and removed from the parent, so it is listed where
            // its atoms are.
            if (atomCount != 0 && atomCount == segmentAtoms.size()) {
                subSegment.getObjects().add(sgroup);
                segment.getObjects().remove(sgroup);
            }
        }
    }

}
