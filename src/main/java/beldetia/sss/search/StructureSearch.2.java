package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search {

    MolAtom[] atoms;
    int atomsLength = -1;

    /**
     * indexes of atoms (entries in atoms array) in atomIdxInAtomsArray
     */
    int[] atomIdxInAtomsArray;

    protected StructureSearch sub;

    /**
     * initialization mode
     * 0 - hydrogens not needed
     * 1 - hydrogens excluded
     * 2 - hydrogens handled as molecule signature
     */
    private int initMode = 1;

    /**
     * initialized flag
     */
    private boolean initialized = false;

    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false;

    ArrayList<beldetia.sss.search.SearchHit> hits = null;

    /**
     * check if the original (unmodified) query atoms are needed
     */
    protected boolean isHitArrayNeeded = true;

    private int excludedAtomsLength = -1;

    protected Molecule molecule;

    // speed up search options:
    // timigs can depend the value of these options
    // they are initialized for every search
    private boolean optIsPerfectSearch = false;
    private boolean optIsExactQueryAtomMatching = false;
    private boolean optIsExactBondMatching = false;
    private boolean optHasUserComparators = false;
    private int optRadicalMatching = 0;
    private int optIsotopeMatching = 0;
    private int optChargeMatching = 0;

    private boolean optIsExactStereoMatching = false;

    private boolean optCheckSpHyb = false;

    private boolean isTetrahedralStereoSearch = true;
    private boolean isDoubleBondStereoSearch = true;

    // this will be true, if none of the above optimalizations are used,
    // false it will be set to false if any of these optimalizations
    private boolean isFastSearch = true;

    // information if hs needed, atomnumbers, etc. for target
    InitializationIndicator targetInit = new InitializationIndicator();

    private boolean hasLP;
    private IntVector lpIndices;

    ArrayList molcomparators = new ArrayList<>();
    ArrayList usedMolComparators = null;
    ArrayList maybeUsedMolComparators = new ArrayList<>();
    boolean areStandardMolComparatorsAdded = false;


    //polymer matcher, set if the query or the target contains polymers
    PolymerMatcher polymerSU = null;

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");


    //is the count of multicentric transformations
    private int multiCenterCount = 0;


    private int getTotalOrigAtoms() {
        // Example: 12 atoms with 3 excluded, 2 lone pairs and 1 multicenter atom give 6.
        // excludedAtomsLength starts at -1, so only positive values are subtracted. lpIndices is
        // read only when hasLP is set.
        int r = atomsLength;
        if (excludedAtomsLength > 0)
            r -= excludedAtomsLength;
        if (hasLP)
            r -= lpIndices.size();
        r -= multiCenterCount;
        return r;
    }

    /**
     * rearranges the indices of a non-query-h-excluded atom hit array with the query-related index arrays in order to get the right indexing
     */
    final int[] restoreRearrangedSingleHitIndices(int[] hit) {
        // When there is no rearrangement map, or the hit array is not needed, the same array
        // instance comes back unchanged.
        if (isHitArrayNeeded && sub.queryRearrangedToOrig != null) {
            // Position i of the hit goes to index queryRearrangedToOrig[i]. Example: map {2,0,1}
            // and hit {7,8,9} give {8,9,7}. The map must cover every hit position; a new array is
            // returned and the input is left as it was.
            int[] origHit = new int[hit.length];
            for (int i = 0; i < hit.length; i++)
                origHit[sub.queryRearrangedToOrig[i]] = hit[i];
            return origHit;
        }
        return hit;
    }

    protected SearchHit restoreRearrangedHitIndices(SearchHit searchHit) {
        int[] singleHit = searchHit.getSingleHit();
        int[] origHit = restoreRearrangedSingleHitIndices(singleHit);
        // The hit object is updated in place; the returned reference is the argument itself.
        searchHit.setSingleHit(origHit);
        return searchHit;
    }

    /**
     * converts the hit indices back to the ones refering to the original target graph
     */
    int[] restorePolymerTransformation(int[] actHit) {
        if (polymerSU != null) {
            actHit = polymerSU.restoreHitIndexes(actHit);
        }
        return actHit;
    }

    /**
     * This method must be called, if any of the derived class "dirtied" the search. Dirty means that the black box
     * data structures is rebuild.
     */
    protected void initSearch() throws SearchException {
        // A dirty option set drops cached data before anything is rebuilt. The dirty flag is
        // cleared only at the end of this method, so an exception midway leaves it dirty.
        if (searchOptions.isDirty())
            unInitialize();
        clearHits();

        // Runs before the options are handed to sub, so both sides see the concrete stereo model.
        selectStereoModel();
        initSearchOptionVariables();
        sub.setSearchOptions(searchOptions);

        // This can only switch verbose on; it never switches it off.
        searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.initSearchOptionVariables();

        // initialize stereo options
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        if (!sub.initialized) {
            handlePolymers(true);
            sub.initAtoms();
            targetInit.fill(sub.targetInit);
        }
        if (!this.initialized) {
            handlePolymers(false);
            this.initAtoms();
        }

        // Needs the atom arrays of both sides built above. setInitMode calls unInitialize when the
        // mode changes, so the initialized flags are tested again below instead of being reused
        // from above.
        selectInitMode();

        // Standard comparators are created once per object; later option changes do not rebuild
        // them.
        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) //here we add the user comparators, but we only need to do this if there were any changes in this
            //field of the search options since last time
            initUserComparators();


        if (!sub.initialized) {
            sub.initMolecule();
            targetInit.fill(sub.targetInit);
            // Query comparators must be set before setTargetForComparators, which only walks the
            // maybe-used list built here.
            setQueryForComparators();
        }
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }


        if (!this.initialized) {
            initMolecule();
            setTargetForComparators();
        }
        if (!this.queryPropertiesInitialized) {
            initQueryProperties();
            this.initAromatic();
        }

        if (isTetrahedralStereoSearch && !sub.chiralityInitialized)
            sub.initChirality();
        // Target chirality is computed only when something can use it: stereo atoms in the query,
        // a target requirement, or exact stereo matching.
        if (isTetrahedralStereoSearch && !this.chiralityInitialized && (sub.hasAtomStereo || targetInit.isChiralityNeeded || optIsExactStereoMatching))
            this.initChirality();

        if (optCheckSpHyb)
            initHybridization(); // only needed if sp hybridization is checked during matching

        isFastSearch = true;

        searchOptions.setDirty(false);

        this.createHomologyMatchers();
    }

    protected void clearHits() {
        hits.clear();
    }

    /**
     * Initializes variables (for speeding up search)
     * that depend on search options, but valid for
     * a whole search session.
     */
    private void initSearchOptionVariables() {
        optIsPerfectSearch = isPerfectSearchType();

        optIsExactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        optIsExactBondMatching = searchOptions.isExactBondMatching();

        optHasUserComparators = searchOptions.hasUserComparators();

        optRadicalMatching = searchOptions.getRadicalMatching();
        optIsotopeMatching = searchOptions.getIsotopeMatching();
        optChargeMatching = searchOptions.getChargeMatching();

        optIsExactStereoMatching = searchOptions.isExactStereoMatching();

        optCheckSpHyb = searchOptions.getCheckSpHyb();

        // Stereo search type 1 switches off both tetrahedral and double bond stereo.
        isTetrahedralStereoSearch = searchOptions.getStereoSearchType() != 1 &&
                !searchOptions.isIgnoreTetrahedralStereo();
        isDoubleBondStereoSearch = searchOptions.getStereoSearchType() != 1 &&
                !searchOptions.isIgnoreDoubleBondStereo();
    }

    /**
     * Replaces stereo model 3 by a concrete one depending on the search type.
     */
    protected void selectStereoModel() {
        MolSearchOptions mso = getSearchOptions();
        // The choice is written back into the options, so model 3 is resolved once and later calls
        // see 1 or 2.
        if (mso.getStereoModel() == 3) {
            if (mso.getSearchType() == 2 ||
                    mso.getSearchType() == 6
            ) {
                mso.setStereoModel(1);
            } else {
                mso.setStereoModel(2);
            }
        }
    }

    /**
     * Starts the transformation of the polymer structure units.
     *
     * @param transformQuery true to transform the query, false to transform the target
     */
    private void handlePolymers(boolean transformQuery) throws SearchException {
        // Otherwise the matcher is dropped, and restorePolymerTransformation returns hits
        // unchanged.
        if (searchOptions.isPolymerMatching() && !searchOptions.isMarkushEnabled() &&
                (PolymerUtil.hasPolymerSgroup(sub.molecule) || PolymerUtil.hasPolymerSgroup(this.molecule))
                ) {
            transformPolymers(transformQuery);
        } else
            polymerSU = null;
    }

    /**
     * Performs the polymer transformation.
     */
    protected void transformPolymers(boolean transformQuery) throws SearchException {
        if (polymerSU == null) {
            polymerSU = new PolymerMatcher();
            // On the first call the matcher is created and the opposite side is transformed
            // through this same method. polymerSU is no longer null then, so the recursion stops
            // after one level and both query and target end up transformed.
            transformPolymers(!transformQuery);
            //sharing the same molcomparator object between the query and the target, since it stores polymer references (structure units)
            for (int i = 0; molcomparators != null && i < molcomparators.size(); i++)
                if (molcomparators.get(i) instanceof BracketComparator) {
                    // Only the first BracketComparator in the list is attached; the loop stops
                    // there.
                    polymerSU.setComparator((BracketComparator) molcomparators.get(i));
                    break;
                }

        }

        polymerSU.setSearchOptions(searchOptions);
        if (transformQuery) {
            polymerSU.setQuery(sub.molecule);
            polymerSU.transform(transformQuery);
        } else {
            polymerSU.setTarget(this.molecule);
            polymerSU.transform(transformQuery);
        }
    }

    /**
     * Runs a valence check on SMARTS queries when sp hybridization is checked.
     */
    private void doValenceCheckIfNeeded() {

        if (optCheckSpHyb && (sub.molecule.getInputFormat().equalsIgnoreCase("cxsmarts") || sub.molecule.getInputFormat().equalsIgnoreCase("smarts"))) {
            sub.molecule.valenceCheck();
            Object nonEnumerated = null;
            if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
                Molecule nonEnum = (Molecule) nonEnumerated;
                nonEnum.valenceCheck(); // noenum molecule valence might have changed compared to the enum mol
            }
        }

    }

    protected void createHomologyMatchers() {

    }

    /**
     * Calculates the hybridization states of the target and of the query
     * (or of its non-enumerated form, if present).
     */
    private void initHybridization() {
        molecule.calcHybridization();
        Object nonEnumerated;
        // Query hybridization goes on the non-enumerated molecule when present, which is where
        // checkSpHyb reads it.
        if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule) nonEnumerated;
            nonEnum.calcHybridization();
        } else
            sub.molecule.calcHybridization();
    }

    /**
     * @param queryAtom  - query atom index
     * @param targetAtom - target atom index
     * @return true if the sp hybridizations match, if either of them is unknown (0),
     * or if an atom is not mapped to a molecule atom
     */
    private boolean checkSpHyb(int queryAtom, int targetAtom) {

        // A negative index means no molecule atom stands behind the graph node; such pairs always
        // pass.
        if (atomIdxInAtomsArray[targetAtom] >= 0 && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
            int tHyb = molecule.getAtom(atomIdxInAtomsArray[targetAtom]).getHybridizationState();

            // get hybridization of query atom, which might be in the not enumerated molecule
            int qHyb = 0;
            Object nonEnumerated;
            if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
                Molecule nonEnum = (Molecule) nonEnumerated;
                int qInd = 0;
                // The non-enumerated molecule is indexed through queryRearrangedToOrig whenever a
                // rearrangement exists.
                if (sub.queryRearrangedToOrig == null)
                    qInd = sub.atomIdxInAtomsArray[queryAtom];
                else
                    qInd = sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[queryAtom]];
                qHyb = nonEnum.getAtom(qInd).getHybridizationState();
            } else
                qHyb = sub.molecule.getAtom(sub.atomIdxInAtomsArray[queryAtom]).getHybridizationState();
            // 0 is unknown hybridization and matches anything.
            if (tHyb == qHyb || (tHyb == 0 || qHyb == 0)) {
                return true;
            } else return false;

        }
        return true;
    }

    //these functions are needed by molcomparators
    private final void setTargetForComparators() {
        int mcNo = maybeUsedMolComparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) maybeUsedMolComparators.get(i);
            mc.setTarget(this.molecule);
            if (mc.isUsefulForTarget() == 0)
                addToUsedMolComparators(mc); //based on the target properties, it will be possible to filter out the mc-s that are not useful.
        }
        // Comparators accepted at the query stage get the target here too; the ones just added
        // receive it a second time.
        if (usedMolComparators != null) {
            mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc = (MolComparator) usedMolComparators.get(i);
                mc.setTarget(this.molecule);
            }
        }
    }

    private final void setQueryForComparators() {
        // Each new query restarts the selection. isUsefulForQuery 0 means the comparator is always
        // used, 1 means the decision waits for the target, and any other value drops it.
        usedMolComparators = null;
        maybeUsedMolComparators.clear();
        int mcNo = molcomparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setQuery(sub.molecule);
            int usefulForQuery = mc.isUsefulForQuery();
            if (usefulForQuery == 0)
                addToUsedMolComparators(mc); //based on the query properties, it will be possible to filter out the mc-s that are not useful.
            else if (usefulForQuery == 1)
                maybeUsedMolComparators.add(mc);
        }
    }

    private final void addToUsedMolComparators(MolComparator mc) {
        if (usedMolComparators == null)
            usedMolComparators = new ArrayList<>();
        // we check if the same "kind" of MolComparator is already added (e.g. ar-ar)
        // if so, we skip this mc
        String currClassName = mc.getClass().getName();
        for (int i = 0; i < usedMolComparators.size(); i++) {
            if (currClassName.equals(
                    usedMolComparators.get(i).getClass().getName())) {
                return;
            }
        }
        usedMolComparators.add(mc);
    }

    /**
     * Adds the standard comparators (attached data, duplicate marker, brackets, reacting center).
     */
    protected void createMolComparators() {
        if (this.searchOptions.getAttachedDataMatch() != 0)
            addComparator(new DataSgroupComparator(this.searchOptions.getAttachedDataMatch(), this.searchOptions.getAttachedDataPrefixes()));

        if (this.searchOptions.getSearchType() == 5) {
            addComparator(new DataSgroupComparator(2, "[DUP]"));
        }

        if ((this.searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) && !searchOptions.isMarkushEnabled()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            // When the matcher already exists it gets this comparator; when the matcher is created
            // later, transformPolymers links it.
            if (this.polymerSU != null)
                polymerSU.setComparator(bComp);
        }
        addComparator(new ReactingCenterComparator());
    }

    /**
     * Sets the initialization mode of this search (target side) and of
     * its query sub search, depending on the implicit H matching option
     * and on the hydrogens present in the query and the target.
     */

    protected void selectInitMode() {
        int tm = 0, qm = 0;
        int impHMatch = searchOptions.getImplicitHMatching();
        if (impHMatch == 0 ||
                impHMatch == 1) {
            int i;
            int an;
            // In the query scan, an explicit H counts when the original hit array is needed or the
            // H is special. Atom types that may carry H also count.
            int ac = sub.atomsLength;
            for (i = 0; i < ac; i++) {
                an = sub.atoms[i].getAtno();
                if ((an == 1 && (isHitArrayNeeded || isSpecialH(sub.atoms[i], sub.molecule)))
                        || sub.canContainH(an, i))
                    break;
            }
            if (i < ac) {
                tm = Math.max(tm, 2); // hydrogens handled as molecule signature
                // Query H stays as signature only for full fragment search with radical, isotope
                // or charge matching set to 1; otherwise query H is excluded.
                if (this.searchOptions.isFullFragment() &&
                        (optRadicalMatching == 1 ||
                                optIsotopeMatching == 1 ||
                                optChargeMatching == 1))
                    qm = Math.max(qm, 2); // hydrogens handled as molecule signature
                else qm = Math.max(qm, 1); // hydrogens excluded
            }

            if (qm == 0) {
                for (i = 0; i < preMatchLength; i++) {
                    if (isHydrogen(preMatchQueryAtoms[i], (sub.origQuery == null ? sub.molecule : sub.origQuery)))
                        qm = Math.max(qm, 1); // atom map on hydrogen needs the usage of excluded / wildcard H setting as well
                }
            }

            ac = this.atomsLength;
            // The target scan only looks for special H atoms, and it is skipped once mode 2 is
            // already chosen.
            if (tm == 2) {
                // we already know that hydrogens are needed for matching: do nothing
            } else {
                for (i = 0; i < ac; i++) {
                    an = atoms[i].getAtno();
                    if ((an == 1 && isSpecialH(atoms[i], molecule)))
                        break;
                }
                if (i < ac) {
                    tm = Math.max(tm, 2);
                    if (searchOptions.isFullFragment())
                        qm = Math.max(qm, 2); // hydrogens handled as molecule signature
                    else qm = Math.max(qm, 1); // hydrogens excluded
                }
            }

            if (targetInit.isAllHydrogensNeeded) {
                tm = Math.max(tm, 2);
                if (qm == 0)
                    qm = Math.max(qm, 1); // hydrogens excluded
            }

            if (tm == 0) {
                for (i = 0; i < preMatchLength; i++) {
                    if (isHydrogen(preMatchTargetAtoms[i], molecule))
                        tm = Math.max(tm, 1); // atom map on hydrogen needs the usage of excluded / wildcard H setting as well
                }
            }

            // Modes only grow through Math.max. Example: query mode 2 with no target H lifts the
            // target to 2.
            if (tm < qm) tm = qm; // the target mode is at least the query mode
            setInitMode(tm);
        } else if (impHMatch == 2) {
            // Implicit H matching 2 fixes both sides to mode 1 and 3 fixes both to mode 0; any
            // value outside 0 to 3 fails.
            setInitMode(qm = 1);
        } else if (impHMatch == 3) {
            setInitMode(qm = 0);
        } else throw new AssertionError();
        // sub.targetInit is detached while the query mode is set and put back afterwards, so the
        // query's setInitMode runs without it and the same object is kept.
        InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(qm);
        sub.targetInit = save_ti;
    }

    /**
     * Checks whether an atom of the given type can carry hydrogens
     * (bracket and query atom types, some special pseudo atoms).
     *
     * @param atomType atom type (atomic number)
     * @param index    atom index
     * @return true if the atom can contain H, otherwise false
     */
    private boolean canContainH(int atomType, int index) {
        if (atomType == 134 || atomType == 138 || atomType == 128
                || atomType == 129 || atomType == 133
                ) return true;
        if (atomType == 136) {
            int i = getSpecialPseudoIndex(index);
            if (i == 0 || i == 21 || i == 19 || i == 23 || i == 1)
                return true;
        }
        return false;
    }

    private boolean isSpecialH(MolAtom atom, Molecule mol) {
        boolean isCTspecificH = false;
        if (atom.getBondCount() > 0) {
            // Only the first ligand is inspected. When that neighbor has exactly two bonds, its
            // other bond is checked for a double bond with cis/trans stereo.
            MolAtom neighbor = atom.getLigand(0);
            int neighborBondCount = neighbor.getBondCount();
            if (neighborBondCount == 2) {
                MolBond bond = neighbor.getLigand(0) == atom ? neighbor.getBond(1) : neighbor.getBond(0);
                if (bond.getType() == 2) {
                    // if the double bond has a cis/trans configuration -- 128, 64 -- we treat
                    // this hydrogen as relevant for stereo calculations
                    MolAtom ctAtom1 = bond.getCTAtom1();
                    MolAtom ctAtom4 = bond.getCTAtom4();
                    if (ctAtom1 != null && ctAtom4 != null) {
                        int stereo = getStereo2(mol, bond, ctAtom1, ctAtom4);
                        if (stereo == 128 || stereo == 64) isCTspecificH = true;
                    }
                }
            }
        }

        // An H with zero or several bonds is always special, as is one with a mass number, charge,
        // radical or query bond, or one bound to another H.
        return atom.getBondCount() != 1 || // hs without exactly one bond
                atom.getMassno() != 0 || atom.getCharge() != 0 || atom.getRadical() != 0 || atom.hasQueryBonds() || // is it a special atom?
                (atom.getBondCount() == 1 && atom.getLigand(0).getAtno() == 1) || // hydrogen bound to hydrogen (H2)
                isCTspecificH; // hydrogen on a double bond with cis/trans configuration
    }

    /**
     * Sets the initialization mode; uninitializes the search if the mode changes.
     */
    protected final void setInitMode(int mode) {
        // Setting the same mode again keeps all cached initialization.
        if (initMode != mode) {
            initMode = mode;
            unInitialize();
        }
    }

    /**
     * Returns initialization mode this search.
     */
    final int getInitMode() {
        return initMode;
    }
}
