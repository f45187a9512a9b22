package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.IntIntQuickSort;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one molecule flattened into parallel int arrays indexed by search atom, plus a flat bond
 * table, for the matcher. Every *Length field stays -1 until its array is first sized.
 */
class StructureSearch extends Search {

    /**
     * Tells the matcher how hydrogen atoms are handled.
     * When initMode==0, explicit hydrogens are not stored as search atoms
     * but are counted per heavy atom.
     * When initMode==1, explicit hydrogens are kept as search atoms.
     * When initMode==2, implicit hydrogens are also added as search atoms.
     */
    private int initMode = 1;
    /**
     * Molecule atom types for matching
     */
    int[] matom;
    protected int matomLength = -1;
    /**
     * Isotope information for matching.
     * For values see Molecule.getMassno() values
     */
    int[] isotope;
    private int isotopeLength = -1;
    /**
     * array marks which query atoms were mapped onto
     * the target.
     */
    protected boolean[] usd;

    protected int usdLength = -1;
    /**
     * Backtrack index array.
     */
    protected int[] ind;

    private int indLength = -1;
    private boolean initialized = false;
    private boolean hasExplicitHydrogen = false;
    /**
     * Molecule atoms to process.
     */
    MolAtom[] atoms;
    int atomsLength = -1;
    /**
     * Maps search atom indexes to indexes in the <tt>atoms</tt>
     * array. Added implicit hydrogens are set to -1.
     */
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;
    /**
     * Reverse mapping between the <tt>matoms</tt>
     * array and the initial indexes. If a particular atom
     * isn't to be processed, and thus is not stored
     * in <tt>matoms</tt>, the field will be set to -1
     */
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;
    /**
     * a new array for keeping the bonds in the current Molecule
     * this array stores the number of bonds for each atom, and
     * there is no bond that will not be possible to be mapped
     */
    int[] abonds;
    /**
     * since the numbers of bonds will take place in the new array,
     * the array index is given always to the next atom of the
     * current Molecule for searching its bonds
     */
    int[] bondidx;
    /**
     * we need the bond types to
     * be able to compare the bonds
     * in the source and target
     * Molecules
     */
    int[] btyp;
    int btypLength = -1;
    /**
     * starting point stores the first atom code of each
     * bond;
     */
    int[] bFrom;
    /**
     * this array contains the search atom index
     * where the bond goes to.
     */
    int[] bto;
    private int btoLength = -1;
    /**
     * stores the greatest number of bonds of an atom in the molecule.
     */
    private int maxbonds = 0;
    /**
     * list of possible atoms
     */
    private int[] lst;
    private int[] lstcnt;
    private int[] lstidx;
    /**
     * atom charges in the Molecule
     */
    int[] acharge;
    private int[] radical;
    /**
     * the number of hydrogen atoms
     */
    int[] hcount;
    protected int hcountLength = -1;
    private int[] hidx;
    /**
     * stores the position of the hydrogen atoms
     * in the Molecule, -minus atom key
     */
    int[] hydrogens;
    private int hydrogensLength = -1;
    /** If true it indicates that the current query/molecule has at least one Double bond stereo
     *  info that shall take into account eg: (S)<Atom>=<Atom>/<Atom> */
    boolean hasDoubleBondStereo;
    // Number of atoms being excluded from the search.
    private int excludedAtomsLength = -1;
    protected boolean _IAmTheQuery = false;
    // Number of records in ctiRecords (number of double-bond stereochemistries in the molecule).
    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;
    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;
    private boolean[] isSymmetrical = null;
    private boolean hasMultiValent = false;
    private boolean[] multiValentV = null;
    private boolean[] multiValentVCisT = null;
    protected Molecule molecule;
    private boolean optIsExactBondMatching = false;
    InitializationIndicator targetInit = new InitializationIndicator();
    int[] bondTopology = null;
    /**
     * Preprocessed SMARTS bond constraint trees of the query.
     */
    public SimpleNode[] smartsBondTrees = null;
    private boolean hasLP;
    private IntVector lpIndices;

    /**
     * Gathers all necessary preprocessings, information
     * required for matching.
     *
     * @throws SearchException
     */
    protected void initMolecule() throws SearchException {
        hasLP = false;

        int atomCount = atomsLength;
        int[] implicitHCounts = new int[atomCount];
        int explicitHCount = 0;
        int implicitHCount = 0;
        int nonieh = 0;
        int excludedCount = 0;
        int lonePairCount = 0; //lone pairs
        multiCenterCount = 0;
        idxAtomInMatomArray = ArrayTools.initArray(idxAtomInMatomArray, atomCount);
        idxAtomInMatomArrayLength = atomCount;
        int i;
        //counting hydrogens first, need to know their numbers
        for (i = 0; i < atomCount; i++) {
            if (isExcluded(i)) {
                ++excludedCount;
                continue;
            }
            int atno = atoms[i].getAtno();
            switch (atno) {
                case 1: //explicit hydrogen
                    ++explicitHCount;
                    break;
                case 130: //a LP
                    hasLP = true;
                    if (lpIndices == null) {
                        lpIndices = new IntVector();
                    }
                    lpIndices.addElement(i);
                    ++lonePairCount;
                    break;
                case 137: //multicenter
                    ++multiCenterCount;
                    break;
                default:
                    implicitHCounts[i] = atoms[i].getImplicitHcount();
                    if (implicitHCounts[i] >= 0) {
                        implicitHCount += implicitHCounts[i];
                    }
                    break;
            }
        }
        hasExplicitHydrogen = (explicitHCount != 0);
        // Search atoms are the non-excluded atoms minus lone pairs and multicenter atoms, adjusted
        // for hydrogens. Example: 10 atoms with 1 excluded, 1 lone pair and 3 explicit H give 5 in
        // mode 0 and 8 in mode 1. Mode 2 with 4 implicit H gives 8 + 4 = 12.
        int atomsInSearch = atomCount - excludedCount
                - lonePairCount - multiCenterCount;
        if (initMode == 0) {
            atomsInSearch -= explicitHCount;
        } else if (initMode == 2) {
            atomsInSearch += implicitHCount;
        }
        matom = ArrayTools.initArray(matom, atomsInSearch);
        abonds = ArrayTools.initArray(abonds, atomsInSearch);
        isotope = ArrayTools.initArray(isotope, atomsInSearch, 0);
        atomIdxInAtomsArray = ArrayTools.initArray(atomIdxInAtomsArray, atomsInSearch);
        matomLength = atomsInSearch;
        isotopeLength = atomsInSearch;
        atomIdxInAtomsArrayLength = atomsInSearch;
        int k = 0;
        i = 0;
        int bondsCount = 0;
        int listLength = 0;
        // Sizing pass. It must skip exactly the atoms the filling pass skips, in the same order,
        // so that index k names the same atom in both passes. Otherwise bondidx offsets and abonds
        // counts drift apart.
        for (; i < atomCount; ++i) {
            idxAtomInMatomArray[i] = -1;
            MolAtom atom = atoms[i];
            int atomNo = atom.getAtno();
            if (isExcludedOrLP(i, atomNo) || atomNo == 137) {
                continue;
            }
            int internalBondCount = atom.getBondCount();
            int numLigands = internalBondCount;
            // Neighbours are walked only when some could be dropped or expanded. Otherwise the
            // plain bond count is already the number of bonds the filling pass stores.
            if (((initMode == 0) && hasExplicitHydrogen)
                    || lonePairCount > 0 || excludedAtomsLength > 0
                    || multiCenterCount > 0) {
                for (int j = 0; j < numLigands; ++j) {
                    MolAtom oatom = atom.getLigand(j);
                    int oAtomIndex = molecule.indexOf(oatom);
                    int atno = oatom.getAtno();
                    // Excluded and lone pair neighbours get no stored bond. Hydrogen ligands in
                    // mode 0 are left to the explicit hydrogen subtraction below.
                    if (isExcludedOrLP(oAtomIndex, atno) && !isNonInitH(atno)) {
                        --internalBondCount;
                    } else if (atno == 137) {
                        --internalBondCount;
                        internalBondCount += getMultiCenterInternalAtomCount(oatom);
                    }
                }
                //Count the bonds reached through multicenter sgroups containing this atom
                MulticenterSgroup msg;
                if (multiCenterCount >= 0) {
                    // Bonds reached through a multicenter Sgroup are credited to every member
                    // atom, mirroring the multicenter loop of the filling pass.
                    for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                        Sgroup sg = molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup && sg.indexOf(atom) != -1) {
                            msg = (MulticenterSgroup) sg;
                            MolAtom c = msg.getCentralAtom();
                            for (int m = c.getBondCount() - 1; m >= 0; --m) {
                                MolAtom coatom = c.getLigand(m);
                                int coAtomIndex = molecule.indexOf(coatom);
                                int coatno = coatom.getAtno();
                                if (coatno == 137) {
                                    internalBondCount += getMultiCenterInternalAtomCount(coatom);
                                } else if (isInternalAtom(coAtomIndex, coatno)) {
                                    ++internalBondCount;
                                }
                            }
                        }
                    }
                }
            }
            if (initMode == 0) {
                if (atomNo == 1) { //atom is a H
                    continue;
                }
                internalBondCount -= atom.getExplicitHcount();
            } else if (initMode == 2) {
                // In mode 2, each implicit H costs one bond slot on this atom. The slots are
                // filled with back-references after the main loop.
                internalBondCount += implicitHCounts[i];
            }
            abonds[k] = internalBondCount;
            if (maxbonds < abonds[k]) {
                maxbonds = abonds[k];
            }
            bondsCount += abonds[k];
            // List and not-list atoms are summed so that lst can be one flat array. lstidx and
            // lstcnt give each atom's slice.
            if (atomNo == 128
                    || atomNo == 129) { //atom is list or not list
                listLength += atoms[i].getList().length; //sum of atoms in all lists
            }
            matom[k] = atomNo;
            isotope[k] = atom.getMassno();
            atomIdxInAtomsArray[k] = i;
            idxAtomInMatomArray[i] = k++;
        }
        // Reserves the other side of each implicit H bond: one slot per added H, appended after
        // all heavy atom bonds. Example: CH4 in mode 2 gets 4 carbon slots plus 4 hydrogen slots,
        // 8 in total.
        if (initMode == 2) {
            bondsCount += implicitHCount;
        }
        bto = ArrayTools.initArray(bto, bondsCount);
        bFrom = ArrayTools.initArray(bFrom, bondsCount);
        btyp = ArrayTools.initArray(btyp, bondsCount);
        btoLength = bondsCount;
        btypLength = bondsCount;
        lst = ArrayTools.initArray(lst, listLength);

        bondidx = ArrayTools.initArray(bondidx, atomsInSearch);

        lstidx = ArrayTools.initArray(lstidx, atomsInSearch, 0);
        lstcnt = ArrayTools.initArray(lstcnt, atomsInSearch, 0);

        // initializing atom charge array
        acharge = ArrayTools.initArray(acharge, atomsInSearch, 0);
        radical = ArrayTools.initArray(radical, atomsInSearch, 0);
        //Creating auxilary array for backpropagation purposes.
        initBacktrackArrays(maxbonds + 1);
        hasDoubleBondStereo = false;
        ctiRecordsLength = 0;
        boolean isDaylightFormat = MolHandler.isDaylightFormat(molecule.getInputFormat());
        boolean hadDBSInSmarts = (smartsBondTrees != null) ? hasDoubleBondStereo : false;
        if (initMode == 0) {
            hcount = ArrayTools.initArray(hcount, atomsInSearch, 0);
            hidx = ArrayTools.initArray(hidx, atomsInSearch, 0);
            hcountLength = atomsInSearch;
            hydrogens = ArrayTools.initArray(hydrogens, (explicitHCount + implicitHCount) * 3, 0);
            hydrogensLength = (explicitHCount + implicitHCount) * 3;
        } else { // invalidate
            // An unallocated array keeps -1, and a length of 0 marks it unused. Either way the
            // hcountLength > k test below fails outside mode 0, so hcount is not written.
            if (hcountLength != -1) {
                hcountLength = 0;
            }
            if (hydrogensLength != -1) {
                hydrogensLength = 0;
            }
        }
        k = 0;
        bondsCount = 0;
        listLength = 0;
        int j;
        int atomNo;
        int hydrogenPos = 0;
        // Filling pass. bondidx[k] is the running bond count, so each atom's bonds form a
        // contiguous block of abonds[k] entries.
        for (i = 0; i < atomCount; ++i) {
            MolAtom atom = atoms[i];
            int edgeCount;
            atomNo = atom.getAtno();
            if ((isExcludedOrLP(i, atomNo) || atomNo == 137) || isNonInitH(atomNo)) {
                continue;
            }
            if (atomNo == 128 || atomNo == 129) { //list or not list
                int[] l = atom.getList();
                lstcnt[k] = l.length;
                lstidx[k] = listLength;
                for (j = 0; j < lstcnt[k]; ++j) {
                    lst[listLength + j] = l[j];
                }
                listLength += lstcnt[k];
            } else {
                lstcnt[k] = 0;
                lstidx[k] = -1;
            }
            acharge[k] = atom.getCharge();
            radical[k] = atom.getRadical();
            bondidx[k] = bondsCount;
            if (initMode == 0) {
                hidx[k] = hydrogenPos;
            }
            edgeCount = atom.getBondCount();
            implicitHCount = implicitHCounts[i];
            if ((hcountLength > k)) {
                hcount[k] = 0;
            }
            for (j = 0; j < edgeCount; ++j) {
                MolBond bond = atom.getBond(j);
                MolAtom oatom = bond.getOtherAtom(atom);
                int o = molecule.indexOf(oatom);
                int oAtno = oatom.getAtno();
                // Each bond is stored from both ends, because every atom walks its own bonds.
                if (isExcludedOrLP(o, oAtno)) {
                    continue;
                }
                if (initMode == 0 && oAtno == 1) {
                    hydrogens[hydrogenPos] = o;
                    hcount[k]++;
                    ++hydrogenPos;
                } else {
                    // The bits under 0xc00 travel as the bond's topology. storeBond treats any
                    // non-zero value as needing ring membership data.
                    bondsCount += storeBond(bondsCount, i, o, oatom, oAtno, bond.getType(),
                            (bond.getFlags() & 0xc00));
                }
            }
            //handle multicenters
            if (multiCenterCount > 0) {
                for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                    Sgroup sg = molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup && sg.indexOf(atom) != -1) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        MolAtom centralAtom = msg.getCentralAtom();
                        for (int m = centralAtom.getBondCount() - 1; m >= 0; --m) {
                            MolBond bond = centralAtom.getBond(m);
                            MolAtom oatom = bond.getOtherAtom(centralAtom);
                            int oIdx = molecule.indexOf(oatom);
                            int oAtno = oatom.getAtno();
                            if (isInternalAtom(oIdx, oAtno)) { //handle only the atoms taking part in the search
                                bondsCount += storeBond(bondsCount, i, oIdx, oatom, oAtno, bond.getType(),
                                        (bond.getFlags() & 0xc00));
                            }
                        }
                    }
                }
            }
            if (initMode == 2) {
                // Skips the implicit H slots reserved in this atom's block. They are filled after
                // all atoms are processed.
                bondsCount += implicitHCount;
            } else if (initMode == 0) {
                for (j = 0; j < implicitHCount; ++j) {
                    // An implicit H is stored as the negated index of its heavy atom. Atom 0 uses
                    // Integer.MIN_VALUE, because -0 would equal an explicit H at atom index 0.
                    hydrogens[hydrogenPos] = (i == 0) ? Integer.MIN_VALUE : (-i);
                    ++hydrogenPos;
                }
                hcount[k] += implicitHCount;
            }
            k++;
        }
        if (initMode == 2) {
            // Added hydrogens take search indices right after the real search atoms. hydrogenPos
            // is reused here as that next free index.
            hydrogenPos = atomCount - excludedCount
                    - lonePairCount - multiCenterCount;
            // Only non-excluded atoms that are not lone pairs or multicenters can have a non-zero
            // implicitHCounts entry, so intI is never -1 inside the inner loop.
            for (i = 0; i < atomCount; ++i) {
                int intI = idxAtomInMatomArray[i];
                implicitHCount = implicitHCounts[i];
                for (j = 0; j < implicitHCount; ++j) {
                    abonds[hydrogenPos] = 1;
                    matom[hydrogenPos] = 1; // H atom
                    isotope[hydrogenPos] = 0; //natural Hs are stored
                    acharge[hydrogenPos] = 0;
                    radical[hydrogenPos] = 0;
                    atomIdxInAtomsArray[hydrogenPos] = -1;
                    // Each added H owns a one-bond block at the tail of the bond table.
                    bondidx[hydrogenPos] = bondsCount;
                    lstcnt[hydrogenPos] = 0;
                    lstidx[hydrogenPos] = -1;
                    bto[bondsCount] = intI;
                    bFrom[bondsCount] = hydrogenPos;
                    btyp[bondsCount] = 1;
                    // Fills the j-th of the implicitHCount slots at the end of the heavy atom's
                    // block with the back-reference to this H.
                    bto[bondidx[intI] + abonds[intI] - implicitHCount + j] = hydrogenPos;
                    bFrom[bondidx[intI] + abonds[intI] - implicitHCount + j] = intI;
                    btyp[bondidx[intI] + abonds[intI] - implicitHCount + j] = 1;
                    ++hydrogenPos;
                    ++bondsCount;
                }
            }
        }
        initMultiValence();
        // SMARTS bond trees are built only for the query or for exact bond matching. A parse
        // failure surfaces as a SearchException.
        if (_IAmTheQuery || optIsExactBondMatching) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException ex) {
                throw new SearchException(ex);
            }
            SmartsBondMatcher.analyseTrees(this, targetInit);
        }
        if (hadDBSInSmarts) {
            hasDoubleBondStereo = true;
        }
        initDBStereo(isDaylightFormat);
        logAtInit();
        // Set last, so a failure anywhere above leaves the search uninitialized.
        initialized = true;
    }

    /**
     * Precomputes the multivalence flags of the search atoms.
     */
    private void initMultiValence() {
        multiValentV = ArrayTools.initArray(multiValentV, matomLength);
        multiValentVCisT = ArrayTools.initArray(multiValentVCisT, matomLength);
        for (int i = 0; i < matomLength; ++i) {
            multiValentV[i] = isMultivalent(i, true);
            multiValentVCisT[i] = isMultivalent(i, false);
            hasMultiValent = hasMultiValent || multiValentV[i] || multiValentVCisT[i];
        }
    }


    protected void initBacktrackArrays(int len) {
        usd = ArrayTools.initArray(usd, len);
        ind = ArrayTools.initArray(ind, len);
        usdLength = len;
        indLength = len;
    }

    private void logAtInit() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(
                    "Array lengths: \n" +
                            "btypLength:" + btypLength);
        }
    }

    private static final Logger logger =
            Logger.getLogger(StructureSearch.class.getName()
                    + ".general");

    /**
     * Counts the number of actual nodes that belongs to a multicenter atom.
     *
     * @param oatom the multicenter atom
     * @return int The number of actual atoms in the multicenter
     */
    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        // Counts members that become search atoms. The sizing pass relies on this matching the
        // bonds storeBond deposits for the same multicenter.
        int mcInnerAtoms = 0;
        beldetia.struc.sgroup.MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    ++mcInnerAtoms;
                }
            }
        }
        return mcInnerAtoms;
    }

    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 130;
    }

    /**
     * An internal atom is a non-excluded atom that is not a lone pair and, in mode 0, not a
     * hydrogen.
     */
    private boolean isInternalAtom(int oAtomIndex, int atno) {
        return !isExcluded(oAtomIndex)
                && (initMode != 0 || atno != 1)
                && atno != 130;
    }

    private final boolean isNonInitH(int atno) {
        return (initMode == 0) && atno == 1;
    }

    /**
     * Stores a bond, or one bond per internal atom of a multicenter.
     *
     * @param bondIdx    the position where the bond is stored
     * @param fromAtom   the index of the from atom in the molecule
     * @param toAtomIdx  the index of the to atom in the molecule
     * @param toAtom     the to atom
     * @param toAtno     the atomic number of the to atom
     * @param type       the bond type
     * @param topology   the bond topology flags
     * @return the number of stored bonds
     */
    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx,
                          MolAtom toAtom, int toAtno,
                          int type, int topology) {
        // Returns the number of entries written, so the caller can advance its bond index. A
        // multicenter target expands into one entry per internal member.
        int deposited = 0;
        if (toAtno == 137) {
            //recursion through multicenters
            MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        // A multicenter whose Sgroup lists itself would recurse without end, so it
                        // is rejected.
                        if (toAtomIdx == sgAtomIdx) {
                            throw new IllegalArgumentException(
                                    "Multicenter atom (atom " + toAtomIdx
                                            + ") contains itself in the "
                                            + " multicenter Sgroup.");
                        }
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo,
                                type, topology);
                    }
                }
            }
        } else {
            // bto and bFrom hold search indices, not molecule indices.
            bto[bondIdx] = idxAtomInMatomArray[toAtomIdx];
            bFrom[bondIdx] = idxAtomInMatomArray[fromAtom];
            btyp[bondIdx] = type;
            // bondTopology is allocated only when some bond carries topology bits. It is sized for
            // the whole bond table with zeros elsewhere.
            if (topology != 0) {
                targetInit.isRingMembershipNeeded = true;
                bondTopology = ArrayTools.initArray(bondTopology, btypLength, 0);
                bondTopology[bondIdx] = topology;
            }
            ++deposited;
        }
        return deposited;
    }

    private int multiCenterCount = 0;

    protected void initDBStereo(boolean isDaylightFormat) {
        int[] grinv = null;
        for (int bondIdx = 0; bondIdx < btoLength; bondIdx++) {
            // Each double bond appears twice, once from each end, so it is examined in both
            // directions.
            if (btyp[bondIdx] == 2) {
                int atom1 = bFrom[bondIdx]; // comp. meaningful atom idx
                int atom2 = bto[bondIdx];
                int origAtom1 = atomIdxInAtomsArray[atom1];
                int origAtom2 = atomIdxInAtomsArray[atom2];
                // btyp keeps only the type, so the molecule bond is looked up again through the
                // molecule indices of both ends.
                int origBondIdx = molecule.getBondTable().getBondIndex(origAtom1, origAtom2);
                MolBond bond = molecule.getBond(origBondIdx);
                if (isCTCheckNeeded(bond, isDaylightFormat)) {
                    storeCTIForBond(bondIdx, bond, atom1, atom2); // meaningful atom index
                    if (searchOptions.getStereoModel() == 1) {
                        // Graph invariants are computed at most once per call, and only when the
                        // stereo model needs symmetry checks.
                        if (grinv == null) {
                            grinv = new int[molecule.getAtomCount()];
                            molecule.getGrinv(grinv, 3);
                        }
                        // Verify the symmetry of the neighbors to the double bond
                        if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                            // isSymmetrical is allocated only when the first symmetrical double
                            // bond is found.
                            isSymmetrical = ArrayTools.initArray(isSymmetrical, btypLength);
                            isSymmetrical[bondIdx] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each stereo record can be evaluated only once backtracking has mapped every atom it depends
     * on. Sorting by that atom lets the matcher take records in order.
     */
    protected void initDBSWaitsFor() {
        // This procedure generates the dBSWaitsFor and dBSRecord arrays.
        // Allocate record arrays with the appropriate size:
        dBSWaitsFor = ArrayTools.initArray(dBSWaitsFor, ctiRecordsLength);
        dBSRecord = ArrayTools.initArray(dBSRecord, ctiRecordsLength);
        // For every recorded stereochemistry, calculate the maximum index of atoms it depends on
        // (i.e. this evaluation must wait for backtrack to reach the maximum index atom).
        for (int i = 0; i < ctiRecordsLength; i++) {
            // Record the identity of the CTIRecord entry.
            dBSRecord[i] = i;
            // Find the maximum index of atoms it depends on, i.e. each of the two substituents,
            // and the 2 atoms of the double bond itself.
            int max = ctiRecords[i * 4 + 1];
            max = Math.max(max, ctiRecords[i * 4 + 2]);
            int bi = ctiRecords[i * 4 + 0];
            int a1 = bFrom[bi];
            max = Math.max(max, a1);
            int a2 = bto[bi];
            max = Math.max(max, a2);
            dBSWaitsFor[i] = max;
        }
        // dBSRecord is sorted together with dBSWaitsFor, so each record id stays paired with its
        // wait index. With no records the range 0..-1 is empty.
        IntIntQuickSort sorter = new IntIntQuickSort(1, dBSWaitsFor, dBSRecord);
        sorter.qsort(0, ctiRecordsLength - 1);
        if (searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Dumper.dumpIntArray(dBSWaitsFor));
            System.err.println("DBSRecord  :" + Dumper.dumpIntArray(dBSRecord));
        }
    }

    /**
     * Checks whether the neighbours of a double bond atom, apart from its double bond
     * partner, are symmetrical.
     *
     * @param atom1     search index of the checked double bond atom
     * @param atom2     search index of the double bond partner
     * @param grinv     graph invariants of the molecule atoms
     * @param origAtom1 index of the atom whose hydrogens are counted
     * @return whether the neighbours are symmetrical
     */
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        int nBonds = abonds[atom1];
        // With 2 or 3 bonds, and the partner among them, 1 or 2 other neighbours remain, which
        // fits the two-slot array.
        if (nBonds < 4 && nBonds > 1) { // non-chiral
            int[] neighbours = new int[2];
            int nc = 0;  // index of neighbours
            for (int i = 0; i < nBonds; i++) {
                int n1 = bto[bondidx[atom1] + i];
                if (n1 != atom2) {           // skip double bonded neighbours
                    neighbours[nc++] = n1;
                }
            }
            for (int i = 0; i < nc; i++) {
                neighbours[i] = atomIdxInAtomsArray[neighbours[i]];
            }
            if (nc == 2) {                 // 2 neighbour atoms
                // An added implicit H maps to -1, so two added hydrogens compare equal.
                int g0 = (neighbours[0] == -1) ? -1 : grinv[neighbours[0]];
                int g1 = (neighbours[1] == -1) ? -1 : grinv[neighbours[1]];
                return g0 == g1;
            } else {                       // 1 neighbour atom
                int g0 = (neighbours[0] == -1) ? -1 : grinv[neighbours[0]];
                // With one stored neighbour, the case counts as symmetrical only when the missing
                // neighbour is an added H and the atom carries exactly one hydrogen.
                if (g0 == -1) { // the neighbour is an added implicit H
                    MolAtom atom = atoms[origAtom1];
                    return atom.getImplicitHcount() + atom.getExplicitHcount() == 1;
                } else {
                    return false;
                }
            }
        } else { // terminal or too many neighbours
            return false;
        }
    }


}
