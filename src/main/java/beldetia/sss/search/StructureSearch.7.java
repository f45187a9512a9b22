package beldetia.sss.search;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.RingClassifier;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search class for molecular structure matching with enhanced
 * stereo label ({and,or}1 and {and,or}2 labels) matching
 */
class StructureSearch extends Search {
    /**
     * Rows are query labels and columns are target labels, indexed 0..3. Index 0 means no label,
     * and 1 is also used for an unlabelled atomStereo 32 atom. Query 0 matches every target. Query
     * 1 matches only target 1. Query 2 matches 1 or 2, and query 3 matches 1, 2 or 3. A label
     * outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final boolean enhStereoMatching[][] =
        //         t.0      t.1      t.2      t.3
        { {true,    true,    true,    true}, // q.0
          {false,   true,   false,   false}, // q.1
          {false,   true,    true,   false}, // q.2
          {false,   true,    true,    true} // q.3
        };
    private int initMode = 1;

    int matom[]; // atom types
    protected int matomLength = -1;
    int isotope[];
    protected int[] idx;
    int atomIdxInAtomsArray[];
    protected int idxAtomInMatomArray[];
    int abonds[];
    int bondidx[];
    int[] btyp;
    int[] bFrom;
    int[] bto;
    int[] acharge;
    private int[] radical;
    int[] hcount;
    private int hydrogensLength = -1;
    int[] atomStereo;
    private boolean hasAtomStereo;
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    private int[] prevIndexInStereoGroup;
    int[] parity;
    private int[] gParity = null;
    protected StructureSearch sub;
    int depth;

    /** Cis/Trans information for the molecule */
    protected int ctiRecordsLength = 0;
    /** Cis/Trans information for the molecule */
    protected int[] ctiRecords = null;
    private boolean[] isSymmetrical = null;
    private boolean multiValentV[] = null;
    private boolean multiValentVCisT[] = null;

    protected Molecule molecule;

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

    // Fields for using ring atoms and bond properties
    RingClassifier targetRingClassifier = null;
    int[] bondTopology = null;

    /**
     * SMARTS bond trees for the bonds, the array member is <code>null</code>
     * for a bond without such a tree.
     */
    public SimpleNode[] smartsBondTrees = null;

    // set by compareAtoms when the isotope check has failed but is decided last
    boolean exactIsotopeFailed = false;

    ArrayList usedMolComparators = null;
    MolComparator[] userDefinedComparators = null;

    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    /**
     * Tells if the atoms with the given indices match, i.e. if the atoms
     * with the given index from the query molecule can match with the atom
     * from the target molecule.
     */
    protected boolean compareAtoms(final int queryAtom, final int targetAtom)
        throws SearchException {

        // The flag is a field, so it is reset on each call to keep an earlier pair's result from
        // leaking.
        exactIsotopeFailed = false;

        if (!compareAtomTypes(queryAtom, targetAtom)) {

            // Failures are logged only when both indices are equal; other pairs fail without
            // logging.
            if (queryAtom == targetAtom) {
                duplicateLogger.finer("Atom type comparison failed.");
            }

            return false;

        }

        if (!compareAromaticity(queryAtom, targetAtom)) {

            if (queryAtom == targetAtom) {
                duplicateLogger.finer("Aromaticity comparison failed.");
            }

            return false;

        }

        // Mode 2 ignores isotopes and mode 1 needs equality. Otherwise only a nonzero query
        // isotope must match; for example, query 0 against target 13 passes.
        if (optIsotopeMatching != 2) {

            if (sub.isotope[queryAtom] != isotope[targetAtom]) {

                if (optIsotopeMatching == 1 // A
                    || (0 != sub.isotope[queryAtom]) // B
                    ) {

                    // The isotope failure is deferred rather than returned. The flag is checked
                    // again near the end, so charge, radical, query property and stereo failures
                    // return first. The flag stays true even when one of those later checks is
                    // what returns false.
                    if (sub.isotope[queryAtom] == 0
                        && optIsotopeMatching == 1
                        && sub.smartsAtomTrees != null
                        && sub.smartsAtomTrees[queryAtom] != null) {
                        // unspecified isotope on a query atom with a SMARTS
                        // atom tree: the atom fails only after the other checks
                        exactIsotopeFailed = true;
                    } else {

                        if (queryAtom == targetAtom) {
                            duplicateLogger.finer("Isotope comparison failed.");
                        }

                        return false;

                    }

                }

            }

        }

        if (optChargeMatching != 2) {

            if (sub.acharge[queryAtom] != acharge[targetAtom]) {

                // Mode 1 needs equal charges. Otherwise a query charge of 0 matches any target
                // charge.
                if (optChargeMatching == 1 // A
                    || (0 != sub.acharge[queryAtom]) // B
                    ) {

                    if (queryAtom == targetAtom) {
                        duplicateLogger.finer("Charge comparison failed " +
                                              "for atom.");
                    }

                    return false;
                }
            }

        }

        // Matching radical state...
        if (optRadicalMatching == 0) {

            // an unspecified query radical matches anything,
            // query radical 2 also matches target radicals 6 and 10
            if (sub.radical[queryAtom] != 0
                && sub.radical[queryAtom] != radical[targetAtom]
                && (sub.radical[queryAtom] != 2
                    || radical[targetAtom] != 6 && radical[targetAtom] != 10)) {
                return false;
            }
        } else if (optRadicalMatching == 1) {
            // exact radical match
            if( sub.radical[queryAtom] != radical[targetAtom]){
                return false;
            }
        }

        if (!compareAtomQueryProperties(queryAtom, targetAtom)) {

            if (queryAtom == targetAtom) {
                duplicateLogger.finer("Atom query property comparison.");
            }

            return false;

        }

        // chiralities are compared in compareChiralities
        if (isTetrahedralStereoSearch) {
            // A stereo query atom cannot match a non-stereo target. This is waived when query
            // parity bit 4 is set, the target is multivalent, or stereo model 1 is used.
            if (0 != sub.atomStereo[queryAtom]
                && ((sub.parity[queryAtom] & 4) == 0)
                && 0 == atomStereo[targetAtom]
                && !multiValentV[targetAtom]
                && searchOptions.getStereoModel() != 1) {
                if (queryAtom == targetAtom) {
                    duplicateLogger.finer("Stereo doesn't match to "
                                          + "non-stereo.");
                }

                return false;

            }

            if ( optIsExactStereoMatching
                 && sub.hasEnoughBondsForStereo(queryAtom)
                 && !multiValentV[targetAtom]
                 && sub.atomStereo[queryAtom] != atomStereo[targetAtom]) {
                // Under stereo model 1, differing stereo fails only when the query atom has none
                // and the target parity from the molecule is positive.
                if (searchOptions.getStereoModel() != 1) {
                    if (queryAtom == targetAtom) {
                        duplicateLogger.finer("Exact stereo " +
                                              "matching failed.");
                    }
                    return false;
                } else {
                    if( 0 == sub.atomStereo[queryAtom]
                        && 0 < getGParityValue(targetAtom) ) {
                        if (queryAtom == targetAtom) {
                            duplicateLogger.finer("Exact stereo " +
                                                  "matching failed.");
                        }
                        return false;
                    }
                }

            }
        }
        
        // This sits before the hybridisation and comparator checks, so those never run for an
        // isotope-failed pair.
        if (exactIsotopeFailed) {
            //every thing but isotopes matched, so this is not a match
            return false;
        }

        if (optCheckSpHyb) {
            if ( checkSpHyb(queryAtom, targetAtom) != true) {
                return false;
            }
        }

        if (usedMolComparators != null) {

            int mcNo = usedMolComparators.size();

            for (int i = 0; i < mcNo; i++) {

                MolComparator mc =
                    (MolComparator)usedMolComparators.get(i);

                if (!mc.compareAtoms(queryAtom, targetAtom)) {

                    logComparatorFailure(queryAtom, targetAtom, mc);
                    return false;

                }

            }

        }

        if (optHasUserComparators) {

            // calling user defined comparators
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {

                if (!userDefinedComparators[i].compareAtoms(queryAtom,
                        targetAtom)) {
                    logComparatorFailure(queryAtom, targetAtom,
                                         userDefinedComparators[i]);

                    return false;
                }
            }
        }

        return true;
    }

    private void logComparatorFailure(final int queryAtom,
                                      final int targetAtom,
                                      final MolComparator mc) {

        // The isLoggable check avoids building the message when FINER is off.
        if (queryAtom == targetAtom && duplicateLogger.isLoggable(Level.FINER)) {
            duplicateLogger.finer("Comparison by " + mc.getClass().getName()
                     + " failed.");
        }

    }

    /**
     * Fewer than two bonds, or any triple bond, means false. With a double bond, two neighbours
     * for which isPlainH is false are enough; otherwise three are needed. Example: single bonds to
     * C, C and H give false.
     */
    private boolean hasEnoughBondsForStereo(final int queryAtom) {

        final int bNum = abonds[queryAtom];

        if (bNum < 2) {
            return false;
        }

        int nonHLigands = 0;
        int b = bondidx[queryAtom];
        boolean hasDoubleBond = false;

        for (int i = 0; i < bNum; i++) {

            switch (btyp[b + i]) {
            case 2 :
                hasDoubleBond = true;
                break;
            case 3 : return false; // triple bond
            }

            // Neighbours are counted for every bond type, so the double-bond partner counts too.
            nonHLigands = !isPlainH(bto[b + i]) ? nonHLigands + 1 : nonHLigands;
        }

        if (hasDoubleBond) {
            return nonHLigands >= 2;
        }

        return nonHLigands >= 3;

    }

    /**
     * Compares two bonds. It is assumed that two atoms with the indices
     * <code>queryBond</code> and <code>targetBond</code> from two molecules
     * match each other.
     *
     * @param queryBond  bond index in the query
     * @param targetBond complements the <code>queryBond</code> bond index
     *                   in the target <code>Molecule</code> object
     * @return <code>true</code> if the two bonds "match", <code>false</code> otherwise
     */
    protected boolean compareBonds(final int queryBond, final int targetBond)
        throws SearchException {

        if (!compareBondType(queryBond, targetBond)) {
            return false;
        }

        if (isDoubleBondStereoSearch) {
            // Cis/trans is compared only when both bonds are double.
            if (2 == sub.btyp[queryBond] && 2 == btyp[targetBond]) { // only for double bonds
                if (!compareCT(queryBond, targetBond))
                    return false;
            }            
        }

        if (optIsExactBondMatching) {

            int qTopology = 0;
            int tTopology = 0;

            if (sub.bondTopology != null) {
                qTopology = sub.bondTopology[queryBond];
            }

            if (bondTopology != null) {
                tTopology = bondTopology[targetBond];
            }

            // A missing topology array counts as topology 0 on that side.
            if (qTopology != tTopology) {
                 return false;
            }

            // When a query SMARTS bond tree exists, its result is returned at once, so the
            // comparators below never run for that bond. The same holds for the inexact branch.
            if (sub.smartsBondTrees != null
                && sub.smartsBondTrees[queryBond] != null) {

                if (smartsBondTrees != null
                    && smartsBondTrees[targetBond] != null) {
                    return SimpleNode.compareSMARTSBondTrees(
                           sub.smartsBondTrees[queryBond],
                           smartsBondTrees[targetBond]);
                } else {
                    return false;
                }
            }

        } else {

            // inexact bond matching
            if (sub.bondTopology != null && sub.bondTopology[queryBond] != 0) {

                int qTopology = sub.bondTopology[queryBond];
                // An index of -1 fails a ring bond requirement but passes a chain bond
                // requirement.
                int at1 = atomIdxInAtomsArray[bto[targetBond]];
                int at2 = atomIdxInAtomsArray[bFrom[targetBond]];

                // ring bond required
                if (qTopology == 1024) {

                    if (at1 != -1 && at2 != -1) {
                        if (!targetRingClassifier.isRingBond(at1, at2)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

                // chain bond required
                if (qTopology == 2048) {
                    if (at1 != -1 && at2 != -1) {
                        if (targetRingClassifier.isRingBond(at1, at2)) {
                            return false;
                        }
                    }
                }
            }

            if (sub.smartsBondTrees != null
                && sub.smartsBondTrees[queryBond] != null) {

                // compare these smarts bond trees
                return SmartsBondMatcher.evaluateSmartsBondTree(
                            sub,
                            sub.smartsBondTrees[queryBond],
                            queryBond, this, targetBond);
            }

        }

        if (usedMolComparators != null) {

            int mcNo = usedMolComparators.size();

            for (int i = 0; i < mcNo; i++) {

                MolComparator mc =
                    (MolComparator)usedMolComparators.get(i);

                if (!mc.compareBonds(queryBond, targetBond)) {
                    return false;
                }

            }

        }

        if (optHasUserComparators) {

            // calling user defined comparators
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {

                if (!userDefinedComparators[i].compareBonds(queryBond,
                        targetBond)) {

                    return false;

                }

            }
        }

        return true;

    }

    /**
     * Compares the bond types.
     */
    protected boolean compareBondType(int queryBond, int targetBond) {
        return Search.areMatchingBondTypes(
            sub.btyp[queryBond], btyp[targetBond], optIsExactBondMatching);
    }

    /**
     * @param queryBond -- must be a double bond
     * @param targetBond -- must be a double bond
     */
    protected boolean compareCT(int queryBond, int targetBond) {
        boolean cct = compareCT0(queryBond, targetBond);

        // Under stereo model 1, a failing cis/trans comparison is overridden when the target bond
        // is marked symmetrical.
        if (!cct && (searchOptions.getStereoModel() == 1) &&
            (isSymmetrical != null) && isSymmetrical[targetBond]) {
            return true;
        }

        return cct;
    }

    /**
     * @param queryBond -- must be a double bond
     * @param targetBond -- must be a double bond
     */
    protected boolean compareCT0(final int queryBond,
                                 final int targetBond) {

        // Mode 2 turns off double bond stereo matching entirely.
        if (searchOptions.getDoubleBondStereoMatchingMode() == 2) {
            return true;
        }

        int qCTIPos = sub.findCTIRecs(queryBond);
        int tCTIPos = findCTIRecs(targetBond);

        // A query bond without records matches any target bond. The exception is exact stereo
        // matching with both end atoms having enough bonds; the target bond must then have no
        // records either.
        if (qCTIPos == -1) {

            if (optIsExactStereoMatching
                && (sub.hasEnoughBondsForStereo(sub.bFrom[queryBond])
                    && sub.hasEnoughBondsForStereo(sub.bto[queryBond]))
                ) {
                return (tCTIPos == -1);
            } else {
                return true;
            }

        }

        // When the query bond has records but the target bond has none, it passes only if one of
        // the target end atoms is marked in multiValentVCisT.
        if (qCTIPos != -1 && tCTIPos == -1) {
            return (multiValentVCisT[bto[targetBond]]
                    || multiValentVCisT[bFrom[targetBond]]);
        }

        int qi;
        int tT;
        int tA1;
        int tA2;
        int qA1;
        int qA2;

        // Every query record for this bond needs at least one target record for the target bond
        // whose type matches. Its reference atoms must also pair up under getMap, in either order.
        // One unmatched query record fails the bond.
        for (qi = qCTIPos; qi < sub.ctiRecordsLength &&
             sub.ctiRecords[qi * 4 + 0] == queryBond; qi++) {

            boolean found = false;

            int qT = sub.ctiRecords[qi * 4 + 3];
            qA1 = sub.ctiRecords[qi * 4 + 1];
            qA2 = sub.ctiRecords[qi * 4 + 2];

            for (int ti = tCTIPos; ti < ctiRecordsLength &&
                 ctiRecords[ti * 4 + 0] == targetBond; ti++) {

                tT = ctiRecords[ti * 4 + 3];
                tA1 = ctiRecords[ti * 4 + 1];
                tA2 = ctiRecords[ti * 4 + 2];
                if (areMatchingCTITypes(qT, tT) &&
                    ((getMap(qA1, tA1) && getMap(qA2, tA2)) ||
                     (getMap(qA1, tA2) && getMap(qA2, tA1)))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false; // there was no corresponding CisTrans descriptor for this qT in the target records
            }
        }
        return true;
    }

    /**
     * Both 0 and 0x0c0 are normalised to 448 (0x1c0) on both sides. In exact mode they then
     * compare equal to each other and to 448 itself.
     */
    final boolean areMatchingCTITypes(int qtype, int stype) {

        if (qtype == 0) {
            qtype = 448;
        } else if ((qtype == 0x0c0)) {
            qtype = 448;
        }

        if (stype == 0  || (stype == 0x0c0 )) {
            stype = 448;
        }

        if(optIsExactStereoMatching ){
            return (qtype == stype);
        }

        // A target type of -1 matches any query. A query with both 0x0c0 bits set, which includes
        // the normalised 0, also matches anything.
        if (stype == -1){
            return true;
         }

        // query with both 0x0c0 bits matches anything
        if ((qtype & 0x0c0) == 0x0c0) {
            return true;
        }

        {
            // A target counts as unspecified when 0x100 is set or both 0x0c0 bits are set. Such a
            // target is decided here and never reaches the bit comparison below. Example: query
            // 0x040 against target 0x140 gives false.
            boolean sUnspec = (((stype & 0x100) > 0) || (stype & 0x0c0) == 0x0c0);

            if ((qtype & 0x100) > 0 && sUnspec) {
                return true; // unspecified target matches a query with the 0x100 flag
            } else if ((qtype & 0x100) == 0 && sUnspec) {
                return false; // unspecified target matches no other query
            }    
        }

        // compare the 0x0c0 bits only
        qtype &= 0x0c0;
        stype &= 0x0c0;
        return (stype == qtype);

    }

    /**
     * Find the first occurrence of bondIndex in the CTI records
     * arrays
     *
     * @param bondIndex    the index of the bond
     * @return the array pointer to the first occurence of the bond,
     *         -1 if bondIndex is not in the ctiRecords array
     */
    protected final int findCTIRecs(int bondIndex) {
        // Binary search for the first record of bondIndex. ctiRecords holds four ints per record
        // (bond, atom1, atom2, type), and the records must be sorted by bond index. The loop keeps
        // ctiRecords bond at low < bondIndex <= bond at high. The starting values -1 and length
        // are sentinels and are never read. The result is a record index, not an array offset, so
        // callers multiply by 4. Example: bonds [2,5,5,7], searching 5 returns 1. An empty array
        // returns -1.
        int scan;
        int low;
        int high;

        high = ctiRecordsLength;
        low = -1;

        while (high - low > 1) {
            scan = (high + low) / 2;

            if (ctiRecords[scan * 4 + 0] < bondIndex) {
                low = scan;
            } else {
                high = scan;
            }
        }

        if ((high != ctiRecordsLength) &&
            (ctiRecords[high * 4 + 0] == bondIndex)) {
            return high;
        }

        return -1;
    }

    /**
     * Compares the number of hydrogens between two atoms of the two input
     * <code>Molecule</code> objects.
     *
     * @param queryAtom a query atom from <code>query</code>.
     * @param targetAtom the considered atom from <code>target</code>.
     */
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        int atype;
        int atomIndex;
        int queryH;
        int targetH;
        int queryNonHConnection;
        int targetNonHConnection;
        int b;
        int list = 0;

        if (!optIsExactQueryAtomMatching){
            // Query neighbours of a type other than 1 that canMatchToH accepts are collected in
            // list. They may be met by target hydrogens, so they lower both the non-H and the
            // hydrogen requirement.
            for (b = 0; b < sub.abonds[queryAtom]; b++) {
                atomIndex = sub.bto[sub.bondidx[queryAtom] + b];
                atype = sub.matom[atomIndex];

                if (atype != 1 &&
                    sub.canMatchToH(atomIndex, false)) {
                    list++;
                }
            }
        }

        queryNonHConnection = sub.abonds[queryAtom];
        // Type 1 neighbours are subtracted from the connection count only when initMode is not 0.
        if (sub.initMode != 0) {
            for (b = 0; b < sub.abonds[queryAtom]; b++) {
                if (sub.matom[sub.bto[sub.bondidx[queryAtom] + b]] == 1) {
                    queryNonHConnection--;
                }
            }
        }
        targetNonHConnection = abonds[targetAtom];
        if (initMode != 0) {
            for (b = 0; b < abonds[targetAtom]; b++) {
                if (matom[bto[bondidx[targetAtom] + b]] == 1) {
                    targetNonHConnection--;
                }
            }
        }
        if (optIsPerfectSearch) {
            if (queryNonHConnection != targetNonHConnection) {

                if (queryAtom == targetAtom) {
                    duplicateLogger.finer("Query and target has different non-H connections.");
                }
                return false;
            }
        } else {
            if (searchOptions.isFullFragment() &&
                (targetNonHConnection > queryNonHConnection)) {
                return false;
            }
        }

        // Example: 3 query non-H connections with list 1 pass against 2 target connections.
        if( (queryNonHConnection - list) > targetNonHConnection ){ return false; }

        if (sub.hydrogensLength > 0) {
            if (optIsPerfectSearch) {
                queryH = sub.hcount[queryAtom];
            } else {
                queryH = 0;
                // Only hydrogens entries >= 0 are counted outside perfect search; negative entries
                // are skipped.
                for (b = 0; b < sub.hcount[queryAtom]; b++) {
                    if (sub.hydrogens[sub.hidx[queryAtom] + b] >= 0) {
                        queryH++;
                    }
                }
            }
        } else {
            queryH = sub.abonds[queryAtom] - queryNonHConnection;
        }

        if (hydrogensLength > 0) {
            targetH = hcount[targetAtom];
        } else {
            targetH = abonds[targetAtom] - targetNonHConnection;
        }

        // Mode 3 skips the hydrogen count, but only after the connection checks above.
        if (searchOptions.getImplicitHMatching() == 3) {
            return true;
        }

        // perfect search on atom types 1..109 needs the same hydrogen count
        if( !optIsPerfectSearch || sub.matom[queryAtom] <= 0 || sub.matom[queryAtom] > 109 ) {
            if ((queryH - list) > targetH) {
                return false;
            }
        } else {
            if ((queryH - list) != targetH) {

                if (queryAtom == targetAtom) {
                    duplicateLogger.finer("Query and target has different " +
                            "hydrogen connections.");
                }

                return false;
            }
        }

        return true;
    }

    private final boolean compareEnhParities(final int i, final int j, int prevInGroupMatchingType) {
        if(sub.hasAtomStereo &&
            (2 == sub.stereoGroupType[i] ||
            3 == sub.stereoGroupType[i])){
            // deal with and and or enh stereo labels in query
            if(-1 == prevInGroupMatchingType){
                return true;
            } else if(0 == prevInGroupMatchingType) {
                // prevInGroupMatchingType == 0 --> direct configuration
                try{
                    // Passes when the raw parity equality agrees with equalParities. Prev type 1
                    // inverts this, so the relative configuration within the group must match the
                    // one seen for the previous member.
                    return (( sub.parity[i] ==
                              parity[j]) == equalParities(i, j));
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return true;
                }
            } else {
                // prevInGroupMatchingType == 1 --> reversed configuration
                try{
                    return ((sub.parity[i] ==
                             parity[j]) != equalParities(i, j));
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return true;
                }
            }
        }

        try{
            // Abs/Rel- (flavor) contradiction check
            boolean isQAtomABS =
                isQueryAbsoluteStereo() ||
                getQuery().isAbsStereo() ||
                (sub.hasAtomStereo && sub.stereoGroupType[i] == 1);

            boolean isTAtomABS = isTargetAbsoluteStereo() ||
                getTarget().isAbsStereo() ||
                (hasAtomStereo && stereoGroupType[j] == 1);

            // *** direct stereo configuration check *** //
            return (
                ((sub.parity[i] == parity[j]) == equalParities(i, j))
                && (isQAtomABS == isTAtomABS) );
        } catch (ParityCannotBeEvaluatedYetException e) {
            return true;
        }
    }

    private final int getMatchingTypeForwardOrReverse(final int i, final int j) {
        // return values: -1: atomStereo == 64, no matching
        //                 0: check enhStereo labels directly
        //                 1: check enhStereo labels as reversed
        int rv = -1;
        try{
            // Returns -1 when either atom has atomStereo 64 or the parity cannot be evaluated.
            // compareEnhParities then accepts the group member without checking.
            if (sub.atomStereo[i] != 64 && atomStereo[j] != 64) {
                if ((sub.parity[i] ==
                     parity[j]) == equalParities(i, j)) {
                    // preceding atom has direct configuration
                    rv = 0;
                } else {
                    // preceding atom has reverse configuration
                    rv = 1;
                }
            }
        } catch (ParityCannotBeEvaluatedYetException e) {
            rv = -1;
        }

        return rv;
    }

    final boolean compareEnhLabels(final int i, final int j) {
        int enhLabelI;
        if(sub.hasAtomStereo) {
            enhLabelI = sub.stereoGroupType[i];
        } else {
            enhLabelI = 0;
        }

        //  atomStereo[i] == 32 without a label --> enhLabelI = 1 : Abs
        if((0 == enhLabelI) &&
           (32 == sub.atomStereo[i])) {
            enhLabelI = 1;
        }

        int enhLabelJ;
        if(hasAtomStereo) {
            enhLabelJ = stereoGroupType[j];
        } else {
            enhLabelJ = 0;
        }

        if((0 == enhLabelJ) && (32 == atomStereo[j])) {
            enhLabelJ = 1;
        }

        return enhStereoMatching[enhLabelI][enhLabelJ];
    }

    protected boolean compareChiralities(int q, int t) {
        boolean cc = compareChiralities0(q, t);

        // A failed chirality check is still accepted for a target with parity 0 under stereo model
        // 1, or for a multivalent target.
        if (!cc) {
            if (searchOptions.getStereoModel() == 1) {

                // only non-stereo target atoms are accepted
                int gp = getGParityValue(t);
                if (gp == 0) {
                    cc = true;
                }
            }

            // multivalent target atoms are accepted
            if (!cc && multiValentV[t]) {
                cc = true;
            }
        }

        return cc;
    }

    private int getGParityValue(int t) {
        // The cache is created on first use with size matomLength, which must be set by then. A
        // value of -1 marks an entry not yet computed.
        if (gParity == null) {
            gParity = ArrayTools.initArray(gParity, matomLength, -1);
        }
        int gp = gParity[t];
        if (gp == -1) {
            int origT = atomIdxInAtomsArray[t];
            // Atoms with no index in the atom array give -2, which is not cached.
            if (origT == -1) {
                gp = -2;
            } else {
                gp = molecule.getParity(origT);
                gParity[t] = gp;
            }
        }
        return gp;
    }

    final boolean compareChiralities0(int i, int j) {
        int prevInGroupMatchingType = -1;

        int q = sub.parity[i];
        int t = parity[j];
        int qs = sub.atomStereo[i];
        int ts = atomStereo[j];

        if (optIsExactStereoMatching) {
            
            //exclude query atoms from stereo matching according to the search options            
            if (searchOptions.ignoreChiralityForAtoms!=null)
            {
                if (searchOptions.ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i]))
                    return true;
            }
            
            if (qs == 32) {

                if( sub.hasAtomStereo && (sub.stereoGroupType[i] != 0 && !hasAtomStereo ||
                    sub.stereoGroupType[i] != stereoGroupType[j]) ){
                    return false;
                }

                int jGroupMember;
                if (sub.hasAtomStereo && (sub.prevIndexInStereoGroup[i] != -1)) {
                    // target atom matched to the previous member of the query stereo group
                    jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1;
                    if ( hasAtomStereo && ( stereoGroupType[jGroupMember] != stereoGroupType[j] ||
                                            stereoGroupNumber[jGroupMember] != stereoGroupNumber[j] )){
                        return false;
                    }
                    prevInGroupMatchingType =
                        getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
                }

                if (hasAtomStereo && (prevIndexInStereoGroup[j] != -1)) {
                    // query atom matched to the previous member of the target stereo group
                    int iGroupMember = -1;
                    // Only the first depth positions of idx are matched so far. If the target's
                    // previous group member is not among them, iGroupMember stays -1 and no group
                    // check is made.
                    for(int k = 0; k < depth; k++) {
                        if(idx[k] - 1 == prevIndexInStereoGroup[j]) {
                            iGroupMember = k;
                            break;
                        }
                    }

                    if(sub.hasAtomStereo) {
                        if( -1 != iGroupMember && (sub.stereoGroupType[iGroupMember] != sub.stereoGroupType[i] ||
                            sub.stereoGroupNumber[iGroupMember] != sub.stereoGroupNumber[i] )){
                            return false;
                        }
                    }
                }

                // Exact mode needs a 32 target with the same parity bit 4 and a consistent
                // enhanced configuration.
                return ts == 32 && (q & 4) == (t & 4) && compareEnhParities(i, j, prevInGroupMatchingType);
            }

            return qs == ts || !hasEnoughBondsForStereo(i);
        }
        // inexact stereo matching: a query atom without stereo matches anything
        switch (qs) {
            case 0:
                return true;
            case 64:
                return ts != 0;
        }

        // SMARTS stereo search type: any target stereo matches
        if(searchOptions.getStereoSearchType() == 3) {
            return ts != 0;
        }

        // With parity bit 4 on the query, a target that is not 32 passes. Otherwise the parities
        // are compared with bit 4 masked out.
        if ((q & 4) != 0) {
             try {
                 return ts != 32 || (((q & ~4)==(t & ~4)) == equalParities(i, j));
             } catch (ParityCannotBeEvaluatedYetException e) {
                 return true;
             }
         }

        if(sub.hasAtomStereo){
            int jGroupMember;

            if(sub.prevIndexInStereoGroup[i] != -1){
                jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1;
                if(hasAtomStereo &&
                    ( stereoGroupType[jGroupMember] != stereoGroupType[j]
                      || stereoGroupNumber[jGroupMember] != stereoGroupNumber[j])){
                    return false;
                }
                prevInGroupMatchingType =
                    getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
            }
        }

        return ts == 32 && compareEnhLabels(i, j) && compareEnhParities(i, j, prevInGroupMatchingType);
    }


    /**
     * Exception to signal that a parity cannot be evaluated yet.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {

        ParityCannotBeEvaluatedYetException() { }

        ParityCannotBeEvaluatedYetException(String message) {
            super(message);
        }
    }

}
