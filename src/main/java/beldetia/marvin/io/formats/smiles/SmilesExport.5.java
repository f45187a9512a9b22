package beldetia.marvin.io.formats.smiles;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.logging.Level;
import java.util.logging.Logger;

// SMILES exporter. This file covers the double bond stereo analysis:
// building the per-bond flag table, walking ring and chain bonds, and
// clearing markers that cannot be kept. The members below are used here but
// declared in other parts of the class:
//   private void setDBSASBARB(int smiBond)
//   private void setDBSADBARB(int smiBond)
//   private boolean checkActiveDoubleBond(int atom)
//   private void forceDoubleBondStereoOptions(int smiBond, MolBond bond)
//   private void uncrowd(int smiBond, int side)
//   private void walkIslands()
//   private void setupUnspecForSingleBonds()
//   private void removeUnspecAroundDoubleBonds()
//   private void removeUnnecessaryUnspec() throws MolExportException
//   private boolean checkUnspecAtSingleBonds()
//   private void writeRecipe()
//   static final boolean canBeCTBond(int type)
//   private static final String flagsToString(int flags)
//   private static final String flagsToString(int[][] flagTable)
public class SmilesExport extends MolExportModule implements StereoConstants {

    private static final Logger logger = Logger
            .getLogger(SmilesExport.class.getName());
    private static final Level FINE = Level.FINE;
    private static final Level FINEST = Level.FINEST;
    /**
     * If true, then the debug info about the double bonds and their stereo
     * flags is logged
     */
    private static boolean DEBUG_DB_FLAGS = true;

    int[] smilesAtoms;
    int[][] ringNumbers;
    /**
     * This is the current molecule that is being exported
     */
    MoleculeGraph molecule;
    /**
     * The original table of connections of the export molecule. The atoms are
     * in the order as in the mol.
     */
    private int[][] origCtab;
    /**
     * The original bond table of the export molecule. The atoms are
     * in the order as in the mol.
     */
    private BondTable origBtab;
    /**
     * The table of connections of the export molecule. The atoms are in the
     * order as written out in the SMILES
     */
    int[][] smiCtab;
    /**
     * Map to convert the built-in atom indices to SMILES ordering. The array is
     * indexed by the ctab indices and return the SMILES ordering indices of the
     * atoms
     */
    int[] ctab2smi;
    /**
     * Double bond stereo data, one row of 9 elements per SMILES bond:
     * [0] flags, [1] and [2] the ctab indices of the bond's end atoms,
     * [3] and [4] neighbour counters of the two ends, [5] and [6] the SMILES
     * indices of the neighbouring ring bonds, [8] the number of SSSR rings
     * containing the bond.
     */
    int[][] dbsActiveBonds;
    /**
     * One element per atom of the original connection table.
     */
    private int[] dbsActiveAtoms;

    /**
     * Active double bond flags for the atoms, indexed in SMILES order. Each
     * atom has one element for every ring it belongs to.
     */
    private int[][] dbsActiveRingAtomFlags;

    /**
     * Passed to getStereo2 as its invariant check option.
     */
    private boolean gInvCheck = true;

    int[] smilesBondIdx = null; // Mapping of bond indices: original -> SMILES
    int[] smiToOrigBondIdx = null; // Mapping of bond indices: SMILES -> original

    /**
     * If true, cis/trans markers are also computed for double bonds that are
     * not active.
     */
    boolean cx = false;
    /**
     * Strictness level of the export. At 7 or above a non-stereo double bond
     * between active cis/trans bonds makes the export fail.
     */
    private int SMILES_strictness = 5;


    private void initStereo2(BondTable bTab) throws MolExportException {
        MoleculeGraph mol = this.molecule;

        int bn = mol.getBondCount();
        boolean dbsUnspc = false;

        int[][] dbsAB = new int[bn][9];
        this.dbsActiveBonds = dbsAB;

        for (int i = 0; i < bn; i++) {
            //the originalix of the bond numbering used
            MolBond bnd = mol.getBond(smiToOrigBondIdx[i]);
            int type = bnd.getType();
            int flags = bnd.getFlags();
            // possible cis/trans, double and any bonds are candidates
            if (canBeCTBond(type) || type == 2 || type == 0) {
                dbsAB[i][0] = 2;
            }
            // Bond flag 0x100 on a double bond turns on the unspecified-stereo passes below.
            if ((type == 2) && ((flags & 0x100) == 0x100)) {
                dbsUnspc = true;
            }
        }

        int n = origCtab.length;
        this.dbsActiveAtoms = new int[n];

        this.dbsActiveRingAtomFlags = new int[n][];
        // Rows are indexed by SMILES atom. ringNumbers is read through smilesAtoms, so each row
        // gets one element per ring of that atom.
        for (int i = 0; i < n; i++) {
            dbsActiveRingAtomFlags[i] = new int[ringNumbers[this.smilesAtoms[i]].length];
        }

        // *** deciding which DB can be CTBond
        grabDBSActiveBonds(bTab);

        // Clearing bit 1 lets setDBSProps4Bond compute rows again in the passes after this, since
        // it returns early while bit 1 is set.
        for (int i = 0; i < dbsAB.length; i++) {
            dbsAB[i][0] &= ~1;
        }
        walkIslands();

        if (cx) {
            removeFCXCTFlag(dbsAB, mol, smiToOrigBondIdx);
        }
        removeActiveWithoutConn(dbsAB);
        if (dbsUnspc) {
            setupUnspecForSingleBonds();
            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            if (!checkUnspecAtSingleBonds() == true) {
                System.err.println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }

        // Only rows that were set up hold two different end atoms. Rows never set up keep 0 and 0
        // and stay without bit 1.
        for (int i = 0; i < dbsAB.length; i++) {
            if (dbsAB[i][1] != dbsAB[i][2]) {
                dbsAB[i][0] |= 1;
            }
        }

        writeRecipe();
    }

    private void grabDBSActiveBonds(BondTable bTab) throws MolExportException {


        int[][] dbsAB = this.dbsActiveBonds;
        MoleculeGraph mol = this.molecule;

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS)
            logger.fine("Mine active doublebonds from rings");

        int[][] sssr = mol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            // This loop handle the atoms in a ring which have stereo according
            // to the ring's atoms on the sssr path.
            int[] ring = sssr[i];
            boolean alternateRing = true;
            int nrOfUnfixedCis = 0;
            int nrOfElems = 0;
            int len = ring.length;
            if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS)
                logger.finest(i + "th ring size:" + len);
            int firstBondType = -1;
            for (int j = 0; j < len; j++) {
                int firstAtom = ring[j];
                int secondAtom = ring[(j + 1) % len];
                int bi = bTab.getBondIndex(firstAtom, secondAtom);
                int smiBondIdx = smilesBondIdx[bi];
                MolBond bnd = mol.getBond(bi);
                int type = bnd.getType();
                // alternateRing stays true only while every bond and the bond before it are
                // single/double or double/single. The first comparison uses the closing bond
                // ring[len-1]-ring[0]; after that firstBondType holds the previous bond's type. An
                // aromatic (4) bond ends it.
                if (alternateRing) {
                    if (firstBondType == -1) {
                        firstBondType = mol.getBond(bTab.getBondIndex(ring[len - 1], firstAtom)).getType();
                    }
                    if ((firstBondType != 1 || type != 2)
                            && (firstBondType != 2 || type != 1)) {
                        alternateRing = false;
                    }
                }

                int dbsFlags = dbsAB[smiBondIdx][0] | 0x10; // set it in a ring flag

                //sum up, that the bond number
                // i belongs to number of j rings
                dbsAB[smiBondIdx][8]++;
                // if the double bond has more rings, delete the fixed cis flag from it
                if (dbsAB[smiBondIdx][8] == 2) {
                    dbsFlags &= ~0x400;
                }
                if (len < 8) {
                    // atom is in small ring
                    dbsFlags |= 0x40;
                }

                if (type == 2) {
                    //setup double bond in a ring
                    int firstBond = ring[(j + len - 1) % (len)];
                    int secondBond = ring[(j + 2) % (len)];
                    int otherBi2 = bTab.getBondIndex(firstBond, firstAtom);
                    int otherBi1 = bTab.getBondIndex(secondAtom, secondBond);
                    int smiBi2 = smilesBondIdx[otherBi2];
                    int smiBi1 = smilesBondIdx[otherBi1];
                    MolBond bnd2 = mol.getBond(otherBi2);
                    MolBond bnd1 = mol.getBond(otherBi1);
                    // Fills columns 1 and 2 and the parent flags. It must run before the end
                    // comparison below, which reads column 1.
                    setDBSProps4Bond(smiBondIdx);
                    dbsFlags |= dbsAB[smiBondIdx][0]; // from parent
                    int bnd2Type = bnd2.getType();
                    int bnd1Type = bnd1.getType();
                    if ((bnd2Type == 1 || bnd2Type == 4) &&
                            (bnd1Type == 1 || bnd1Type == 4)) {
                        MolAtom at = mol.getAtom(firstBond);
                        MolAtom at1 = mol.getAtom(secondBond);
                        // Column 5 always holds the ring bond on the side of end [1], the atom
                        // written first in the SMILES. Column 6 holds the other.
                        if (dbsAB[smiBondIdx][1] == firstAtom) {
                            dbsAB[smiBondIdx][5] = smiBi2;
                            dbsAB[smiBondIdx][6] = smiBi1;
                        } else {
                            dbsAB[smiBondIdx][5] = smiBi1;
                            dbsAB[smiBondIdx][6] = smiBi2;
                        }
                        int stereoInfo;
                        // In a ring smaller than 8, a double bond that can be cis/trans is taken
                        // as cis (128). Otherwise its stereo is invalid (0), and getStereo2 is not
                        // asked.
                        if ((dbsFlags & 0x40) != 0) {
                            if (mol.canBeCT(firstAtom, secondAtom)) {
                                stereoInfo = 128;
                            } else {
                                stereoInfo = 0;
                            }
                        } else {
                            stereoInfo = mol.getStereo2(bnd, at, at1, gInvCheck);
                        }
                        int ctInfo = stereoInfo & 0xc0;
                        if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS) {
                            logger.finest(j + " bond stereo "
                                    + (mol.indexOf(bnd.getCTAtom1()) + 1)
                                    + "-" + (mol.indexOf(bnd.getAtom1()) + 1) + "="
                                    + (mol.indexOf(bnd.getAtom2()) + 1) + "-"
                                    + (mol.indexOf(bnd.getCTAtom4()) + 1)
                                    + " "
                                    + ((ctInfo & 0x80) != 0 ? "CIS"
                                    : "")
                                    + ((ctInfo & 0x40) != 0 ? "TRANS"
                                    : ""));
                        }
                        if (ctInfo == 128) {
                            //clasical case the double bond is active !
                            dbsFlags |= 0x400; // set the fixed flag
                            if ((dbsFlags & 0x80000) == 0) {
                                nrOfUnfixedCis++;
                            }
                        } else if (ctInfo == 192 || ctInfo == 0) {
                            // if stereo invalid
                            dbsFlags = (dbsFlags | 0x100000) & ~2;
                        }
                        if ((stereoInfo & 0x100) == 0x100) {
                            dbsFlags = dbsFlags | 0x200;
                        }
                    } else {
                        dbsFlags &= ~2;
                    }
                }

                if ((dbsFlags & 0x80000) != 0) {
                    nrOfElems++;
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                firstBondType = type;
            }

            // this part iterate iver the bonds of the ring and compare their
            // flags for determining if the generated stereo loop can be
            // put into the SMILES format or not. If not. the algorithm forced
            // some of the bonds to set a bit flags to create mandatory stereo
            // on them.
            nrOfElems = (nrOfElems + 1) / 2;
            boolean oddHandling = false;
            // The ring needs forced handling only when it alternates strictly and the number of
            // cis bonds plus the rounded-up half of the already forced bonds is odd. Example: a
            // six-ring 1,2,1,2,1,2 with one unfixed cis bond and no forced bond gives 1, so every
            // ring bond gets flag 0x80000.
            if (alternateRing && ((nrOfUnfixedCis + nrOfElems) % 2 == 1)) {
                oddHandling = true;
            }
            for (int j = 0; j < len; j++) {
                int bi = bTab.getBondIndex(ring[j], ring[(j + 1) % len]);
                int smiBondIdx = smilesBondIdx[bi];
                MolBond bnd = mol.getBond(bi);
                int type = bnd.getType();
                int dbsFlags = dbsAB[smiBondIdx][0];
                if (type == 2) {
                    if ((dbsFlags & 2) != 0) {
                        int firstBond = ring[(j + len - 1) % len];
                        int secondBond = ring[(j + 2) % len];
                        MolAtom at = mol.getAtom(firstBond);
                        MolAtom at1 = mol.getAtom(secondBond);
                        // The fixed flag picks cis (128) as the value to transform, else trans
                        // (64). The result sets one of the two marker bits, 0x20000 or 0x40000.
                        if (bnd.transformCT(at, at1,
                                (dbsFlags & 0x400) != 0 ? 128 : 64) == 128) {
                            dbsFlags |= 0x20000;
                        } else {
                            dbsFlags |= 0x40000;
                        }
                    }
                }
                if (oddHandling) {
                    dbsFlags |= 0x80000;
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                forceDoubleBondStereoOptions(smiBondIdx, bnd);
            }
        }

        // Mask 68 is 0x40|0x4: every double bond in a ring smaller than 8 loses its active bit.
        removeActiveFlag(dbsAB, 68);

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS)
            logger.fine("Mine active doublebonds from chains");

        int dbsAbs = dbsAB.length;
        // This loop runs over original bond indices. dbsAB has one row per bond, so its length is
        // the bond count, and each index is mapped to its SMILES row.
        for (int i = 0; i < dbsAbs; i++) {
            int smiBondIdx = smilesBondIdx[i];
            MolBond bnd = mol.getBond(i);

            // set doublebond which has not set in a ring
            if (bnd.getType() == 2 && (dbsAB[smiBondIdx][0] & 0x10) == 0) {
                setDBSProps4Bond(smiBondIdx);
                int dbsFlags = dbsAB[smiBondIdx][0];

                // Flag 0x20 means both ends have counted neighbours. Without it there is no
                // reference atom pair to compute stereo from.
                if ((dbsFlags & 0x20) != 0) {
                    // stereo computing
                    int stereoInfo = mol.getStereo2(bnd, bnd.getCTAtom1(),
                            bnd.getCTAtom4(), gInvCheck);
                    int ctInfo = stereoInfo & 0xc0;

                    if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS) {
                        logger.finest(i + " bond stereo "
                                + (mol.indexOf(bnd.getCTAtom1()) + 1) + "-"
                                + (mol.indexOf(bnd.getAtom1()) + 1) + "="
                                + (mol.indexOf(bnd.getAtom2()) + 1) + "-"
                                + (mol.indexOf(bnd.getCTAtom4()) + 1)
                                + " "
                                + ((ctInfo & 0x80) != 0 ? "CIS"
                                : "")
                                + ((ctInfo & 0x40) != 0 ? "TRANS"
                                : ""));
                    }

                    // An invalid double bond loses its active bit. It gets both marker bits and
                    // the invalid flag.
                    if (ctInfo == 192 || ctInfo == 0 || ctInfo == 512) {
                        dbsFlags = ((dbsFlags & ~2) | 0x60000) | 0x100000;
                    }
                    if ((stereoInfo & 0x100) == 0x100) {
                        dbsFlags = dbsFlags | 0x200;
                    }
                } else {
                    dbsFlags &= ~2;
                    int ctabIx1 = mol.indexOf(bnd.getAtom1());
                    int ctabIx2 = mol.indexOf(bnd.getAtom2());
                    // Only in cx mode do inactive double bonds still get a cis or trans marker.
                    if (cx && mol.canBeCT(ctabIx1, ctabIx2)) {
                        int si = mol.getStereo2(bnd, bnd.getCTAtom1(),
                                bnd.getCTAtom4(), gInvCheck);
                        si = si & 0xc0;
                        if (si == 128) {
                            dbsFlags = dbsFlags | 0x20000;
                        } else if (si == 64) {
                            dbsFlags = dbsFlags | 0x40000;
                        }
                    }
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                forceDoubleBondStereoOptions(smiBondIdx, bnd);
            }
        }

        // dbsFlags holds the value from before setDBSProps4Bond. Rows that are active and in a
        // ring (0x12) get setDBSASBARB.
        for (int i = 0; i < dbsAbs; i++) {
            int dbsFlags = dbsAB[i][0];
            if ((dbsFlags & 4) == 0) {
                setDBSProps4Bond(i);
                if ((dbsFlags & 0x12) == 0x12) {
                    // now atom1 and atom2 set
                    setDBSASBARB(i);
                }
            } else {
                // for successive setDSBProps
                dbsAB[i][0] |= 1;
            }
        }

        for (int i = 0; i < dbsAbs; i++) {
            setDBSADBARB(i);
            // Mask 0x436 equal to 0x434 selects a double bond that is fixed cis, in a ring, and
            // has both ends substituted, but is not active. It becomes active again only if both
            // end atoms border an active double bond.
            if ((dbsAB[i][0] & 0x436) == 0x434) {
                int ai1 = dbsAB[i][1];
                int len = origCtab[ai1].length;
                boolean hasActive = false;
                for (int j = 0; j < len; j++) {
                    if (checkActiveDoubleBond(origCtab[ai1][j])) {
                        hasActive = true;
                        break;
                    }
                }
                if (hasActive) {
                    int ai2 = dbsAB[i][2];
                    len = origCtab[ai2].length;
                    hasActive = false;
                    for (int j = 0; j < len; j++) {
                        if (checkActiveDoubleBond(origCtab[ai2][j])) {
                            hasActive = true;
                            break;
                        }
                    }
                    if (!hasActive) {
                        continue;
                    }
                    dbsAB[i][0] |= 2;
                }
            }
        }

        removeABFromDBWithouthASingle(dbsAB, origCtab, origBtab, smilesBondIdx);

        // Uncrowd
        for (int i = 0; i < dbsAB.length; i++) {
            // Rows that are set up, active and double (bits 1, 2 and 4).
            if ((dbsAB[i][0] & 7) == 7) {
                uncrowd(i, 1);
                uncrowd(i, 2);
            }
        }

        // Runs again so the check sees the active bits as uncrowd leaves them.
        removeABFromDBWithouthASingle(dbsAB, origCtab, origBtab, smilesBondIdx);

        // An invalid double bond whose two ends each touch another set-up, active bond outside
        // small rings ((flags & 0x43) == 3) makes the export fail.
        if (SMILES_strictness >= 7) // Forbidden structure
        {
            for (int i = 0; i < dbsAbs; i++) {
                if ((dbsAB[i][0] & 0x100000) != 0) { //inv double Bond
                    boolean both = true;
                    for (int j = 1; j < 3 && both; j++) {
                        int currAtom = dbsAB[i][j];
                        int[] neighbours = origCtab[currAtom];
                        int l = neighbours.length;
                        boolean one = false;
                        for (int k = 0; (k < l) && (both); k++) {
                            int current = neighbours[k];
                            int bIdx = origBtab.getBondIndex(currAtom, current);
                            int dBondIdx = smilesBondIdx[bIdx];
                            int dbFlags = dbsAB[dBondIdx][0];
                            // No same bond, but same atom with db
                            if ((dBondIdx != i) && ((dbFlags & 0x43) == 3)) {
                                one = true;
                                break;
                            }
                        }
                        if (!one) {
                            both = false;
                            continue;
                        }
                    }
                    if (both) {
                        throw new MolExportException("Nonstereo double bond between active CIS TRANS stereo bonds. " +
                                "Not possible to export it correctly to SMILES.");
                    }
                }
            }
        }

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS) {
            logger.fine("Flags \n" + flagsToString(dbsAB));
        }

    }


    /**
     * Clears the active flag (bit 2) in every row of dbsAB whose flags
     * contain all bits of the mask.
     *
     * @param dbsAB     the dbsActiveBonds array
     * @param dbsUSMask the checking mask
     */

    static void removeActiveFlag(int[][] dbsAB, int dbsUSMask) {
        for (int i = 0; i < dbsAB.length; i++) {
            int dbsFlags = dbsAB[i][0];
            if ((dbsFlags & dbsUSMask) == dbsUSMask) {
                dbsAB[i][0] = dbsFlags & ~2;
            }
        }
    }

    /**
     * For every row with flags 0x24 set, checks both end atoms for another
     * active bond. If one end has none, flags 0x22 are cleared.
     *
     * @param dbs      the dbsActiveBonds array
     * @param origCtab the original connection table
     * @param origBtab the original BondTable
     * @param smiles2origBdi translation map from the original bond numbers to the smiles bond numbers
     */
    static void removeABFromDBWithouthASingle(int[][] dbs, int[][] origCtab, BondTable origBtab, int[] smiles2origBdi) {

        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            // Only double bonds (4) with both ends substituted (0x20) are checked.
            if ((dbs[i][0] & 0x24) != 0x24) {
                continue;
            }

            int a1 = dbs[i][1];
            int[] atom1_neighbours = origCtab[a1];
            boolean one = false;
            for (int neighbour : atom1_neighbours) {
                // nbi is an original bond index; smiles2origBdi turns it into a row index.
                int nbi = origBtab.getBondIndex(neighbour, a1);
                int dbsidx = smiles2origBdi[nbi];
                if (dbsidx != i && ((dbs[dbsidx][0] & 2) != 0)) {
                    one = true;
                    break;
                }
            }
            if (!one) {
                // Clears the active bit and the both-ends bit when one end has no other active
                // bond.
                dbs[i][0] &= ~0x22;
                continue;
            }
            int a2 = dbs[i][2];
            int[] atom2_neighbours = origCtab[a2];
            one = false;
            for (int neighbour : atom2_neighbours) {
                int nbi = origBtab.getBondIndex(a2, neighbour);
                int dbsidx = smiles2origBdi[nbi];
                if (dbsidx != i && ((dbs[dbsidx][0] & 2) != 0)) {
                    one = true;
                    break;
                }
            }
            if (!one) {
                dbs[i][0] &= ~0x22;
            }
        }
    }

    /**
     * Where both cis/trans marker bits are set, clears them, unless flag 0x20
     * is set and neither atom of the bond has a wiggly bond.
     *
     * @param dbs the dbsActiveBonds array
     * @param mol  the molecule being exported
     * @param smiles2orig translation map from the smiles bond numbers to the original bond numbers
     */
    static void removeFCXCTFlag(int[][] dbs, MoleculeGraph mol, int[] smiles2orig) {
        int mask = 0x60000;
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags = dbs[i][0];
            // Both marker bits (0x60000) are only kept for a bond with both ends substituted and
            // no wiggly bond at either atom.
            if ((flags & mask) == mask) {
                if ((flags & 0x20) == 0) {
                    flags = flags & ~(mask);
                } else {
                    MolBond bond = mol.getBond(smiles2orig[i]);
                    MolAtom at1 = bond.getAtom1();
                    MolAtom at2 = bond.getAtom2();
                    if (CleanUtil.hasWiggly(at1) || CleanUtil.hasWiggly(at2)) {
                        flags = flags & ~(mask);
                    }
                }
                dbs[i][0] = flags;
            }
        }

    }

    /**
     * Removes the active flag from every bond which has no active neighbour
     * bond found by checkActive.
     *
     * @param dbs the dbsActiveBonds array
     */
    static void removeActiveWithoutConn(int[][] dbs) {
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags = dbs[i][0];
            if ((flags & 2) == 0) {
                continue;
            }
            if (!checkActive(dbs[i][1], dbs[i][2], dbs, i, flags)) {
                dbs[i][0] = flags & ~2;
            }
        }
    }

    /**
     * Checks whether an active bond other than origDb, differing from it in
     * flag bit 4 (set for double bonds), shares an atom with pa1 or pa2.
     *
     * @param pa1    first atom of the active double bond
     * @param pa2    second atom of the active double bond
     * @param dbs    the dbsActiveBonds array
     * @param origDb the double bond to prevent
     * @param flags  the flag of the original active double bond
     * @return true if it has, false otherwise.
     */
    static boolean checkActive(int pa1, int pa2, int[][] dbs, int origDb, int flags) {
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags1 = dbs[i][0];
            // Only bonds of the other kind count: double next to non-double, and the reverse. Each
            // call scans all rows, so the whole pass is quadratic in the bond count.
            if ((i == origDb) || ((flags1 & 2) == 0) || (((flags ^ flags1) & 4) == 0)) {
                continue;
            }

            int a1 = dbs[i][1];
            int a2 = dbs[i][2];
            if (a1 == pa1 || a1 == pa2 || a2 == pa1 || a2 == pa2) {
                return true;
            }
        }
        return false;
    }


    /**********************************************************************************
     DoubleBond Evaluate
     ***********************************************************************************/


    /**
     * Checks the other bonds of both atoms of the specified bond. Returns true
     * if each of them can be a cis/trans bond or has type 0, 5 or 6.
     */
    static boolean checkForSingleBonds(MolBond bond) {

        MolAtom at1 = bond.getAtom1();
        MolAtom at2 = bond.getAtom2();
        for (int i = 0, num = at1.getBondCount(); i < num; i++) {
            MolBond curr = at1.getBond(i);
            int type = curr.getType();
            // The bond itself is skipped. Any other neighbour type makes the result false.
            if (curr == bond || canBeCTBond(type) ||
                    type == 6 || type == 5 || type == 0) {
                continue;
            } else {
                return false;
            }
        }
        for (int i = 0, num = at2.getBondCount(); i < num; i++) {
            MolBond curr = at2.getBond(i);
            int type = curr.getType();
            if (curr == bond || canBeCTBond(type) ||
                    type == 6 || type == 5 || type == 0) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Set up the temporary properties of a bond into the dbsActiveBonds
     * array: its end atoms (the one written first in the SMILES comes first),
     * the neighbour counters and the flags.
     */

    private void setDBSProps4Bond(int smiBondIndex) throws MolExportException {

        int origBondIndex = smiToOrigBondIdx[smiBondIndex];
        MoleculeGraph mol = this.molecule;
        int[][] connectionTble = this.smiCtab;
        BondTable bondTable = this.origBtab;

        MolBond bnd = mol.getBond(origBondIndex);
        int type = bnd.getType();
        int[][] dbsAB = this.dbsActiveBonds;
        int dbsFlags = dbsAB[smiBondIndex][0];
        int atom;

        // Bit 1 marks a row as already set up. Later calls keep the first result.
        if ((dbsFlags & 1) != 0) {
            return;
        }

        boolean firstBondCandidate = true;
        MolAtom at = bnd.getAtom1();
        MolAtom other = null;

        int ai1 = mol.indexOf(at);
        if (ai1 < 0) throw new MolExportException("The molecule doesn't contain the first atom of the bond");
        dbsAB[smiBondIndex][1] = ai1;
        int smiAi1 = ctab2smi[ai1];
        int[] at1_neighbours = connectionTble[smiAi1];

        int at1_neighbour_cnt = at1_neighbours.length;
        // Aromatic (4) counts as 1 in the bond order sum. Example: a double bond plus two singles
        // gives 2+1+1=4 with no flag. One more single gives 5, which sets 0x8000.
        int val1 = type == 4 ? 1 : type;
        boolean spindleCheck = type == 2 && ((dbsFlags & 0x10) == 0);
        // Degree of the bond's atom1 is lower than 4?
        boolean aLess4 = at1_neighbour_cnt < 4;

        if (at1_neighbour_cnt == 1) {
            dbsFlags |= 8;
        }
        int a1Sbact = 0;
        int a1db = 0;
        int a2Sbact = 0;
        int a2db = 0;
        int actFlag = 68;
        for (int i = 0; i < at1_neighbour_cnt; i++) {
            atom = at1_neighbours[i];
            // smiCtab entries are SMILES atom indices. smilesAtoms turns them back into ctab
            // indices for the bond table.
            int nbi = bondTable.getBondIndex(ai1, smilesAtoms[atom]);
            int smiNbi = smilesBondIdx[nbi];
            MolBond b = mol.getBond(nbi);
            if (bnd.equals(b)) {
                continue;
            }

            int valRead = b.getType();
            if (valRead == 2) {
                a1db++;
            }
            valRead = valRead == 4 ? 1 : valRead;
            val1 += valRead;
            // For a non-double bond, column 3 counts neighbouring active double bonds. For a
            // single bond, a1Sbact counts neighbouring double bonds in small rings (actFlag 68).
            // Only double bonds carry bit 4.
            if (type != 2) {
                // is ther next to fix DBS in multi neighbours to a single?
                if (b.getType() == 2 && (dbsAB[smiNbi][0] & 2) != 0) {
                    dbsAB[smiBondIndex][3]++;
                }
                if (type == 1 && (dbsAB[smiNbi][0] & actFlag) == actFlag) {
                    a1Sbact++;
                }
            } else { //double bond
                // A double or triple bond next to a double bond at the same atom sets 0x4000. Any
                // other neighbour is counted in column 3.
                if ((b.getType() == 2) || (b.getType() == 3)) {
                    dbsFlags |= 0x4000;
                } else {

                    dbsAB[smiBondIndex][3]++;
                    if (spindleCheck) {
                        if (at1_neighbour_cnt == 2) {
                            other = b.getOtherAtom(at);
                        }
                    }
                }
            }
        }
        if (val1 > 4) {
            dbsFlags |= 0x8000;
        }


        // now set up at2
        int ai2 = mol.indexOf(bnd.getAtom2());
        if (ai2 < 0) throw new MolExportException("The molecule doesn't contain the second atom of the bond");
        dbsAB[smiBondIndex][2] = ai2;
        int smiAi2 = ctab2smi[ai2];

        // Keeps the end written first in the SMILES in column 1.
        if (smiAi1 > smiAi2) {
            dbsAB[smiBondIndex][1] = ai2;
            dbsAB[smiBondIndex][2] = ai1;
        }

        int[] at2_neighbours = connectionTble[smiAi2];
        int at2_neighbour_cnt = at2_neighbours.length;

        int val2 = type == 4 ? 1 : type;
        // aLess4 stays true only if both ends have fewer than 4 neighbours.
        if (aLess4) aLess4 = at2_neighbour_cnt < 4;

        if (at2_neighbour_cnt == 1) {
            dbsFlags |= 8;
        }

        for (int i = 0; i < at2_neighbour_cnt; i++) {
            atom = at2_neighbours[i];
            int nbi = bondTable.getBondIndex(ai2, smilesAtoms[atom]);
            int smiNbi = smilesBondIdx[nbi];
            MolBond b = mol.getBond(nbi);
            if (bnd.equals(b)) {
                continue;
            }
            int valRead = b.getType();
            if (valRead == 2) {
                a2db++;
            }
            valRead = valRead == 4 ? 1 : valRead;
            val2 += valRead;

            if (type != 2) {
                if (b.getType() == 2 && (dbsAB[smiNbi][0] & 2) != 0) {
                    dbsAB[smiBondIndex][4]++;
                }
                if (type == 1 && (dbsAB[smiNbi][0] & actFlag) == actFlag) {
                    a2Sbact++;
                }
            } else {
                if ((b.getType() == 2) || (b.getType() == 3)) {
                    dbsFlags |= 0x4000;
                } else {
                    dbsAB[smiBondIndex][4]++;
                }
            }
        }
        if (val2 > 4) {
            dbsFlags |= 0x10000;
        }

        //check valence rules

        if ((dbsFlags & 0x4000) != 0) {
            if ((dbsFlags & 0x18000) != 0) {
                dbsFlags &= ~0x4000;
            } else {
                dbsFlags &= ~2;
            }
        }
        // No counted neighbour at either end means no stereo reference, so the bond is made
        // inactive.
        if (dbsAB[smiBondIndex][3] == 0 && dbsAB[smiBondIndex][4] == 0) {
            dbsFlags = dbsFlags & ~2;
        } else if (dbsAB[smiBondIndex][3] > 0 && dbsAB[smiBondIndex][4] > 0) {
            dbsFlags |= 0x20;  // both ends have neighbours to count
        }


        if (type == 2) {
            if (!aLess4) {
                dbsFlags &= ~2;
            }

            // A double bond with a terminal end atom (flag 8) cannot be active.
            if ((dbsFlags & 8) != 0) {
                dbsFlags &= ~2;
            }
            if ((bnd.getFlags() & 0x200) != 0) {
                dbsFlags |= 0x800;
            }
            dbsFlags |= 4;

        }


        if (type != 2 && (dbsFlags & 0x20) != 0) {
            dbsFlags = dbsFlags | 1;
        }

        if ((dbsAB[smiBondIndex][0] & 2) == 0) {
            dbsAB[smiBondIndex][0] |= 1;
        }

        //now we find out if the bond atms equals
        if (type == 1 && a1Sbact == a1db && a2Sbact == a2db) {
            dbsFlags &= ~2;
        }
        dbsAB[smiBondIndex][0] = dbsFlags;
    }
}
