package beldetia.marvin.io.formats.smiles;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class embodies the SMILES exporter module.
 */

public class SmilesExport extends MolExportModule implements StereoConstants {

    private static final Logger logger = Logger.getLogger(SmilesExport.class.getName());
    private static final Level FINE = Level.FINE;
    private static final Level FINEST = Level.FINEST;
    private static boolean DEBUG_UNCROWD = false;
    private static boolean DEBUG_DB_EXPORT = false;

// Instance Fields

    int[] smilesAtoms;
    int[][] ringAtoms;
    int[][] ringNumbers;
    MoleculeGraph molecule;
    private int[][] origCtab;
    private BondTable origBtab;
    /**
     * Indexed by SMILES position, and holds neighbours as SMILES positions.
     */
    int[][] smiCtab;
    /**
     * Maps an original atom index to its SMILES position. smilesAtoms maps the other way.
     */
    int[] ctab2smi;
    /**
     * Each row describes one bond. [0] holds the flag bits, [1] and [2] the end atoms as original
     * atom indices, [5] and [6] the reference single-bond row for the first and second end, and
     * [7] a ring-number slot. Bit 1 marks a row as processed, 2 as active, 4 as a double bond,
     * 0x80 as a ring closure, and 0x100 is the direction bit, logged as "/".
     */
    int[][] dbsActiveBonds;

    /**
     * Passed unchanged to getStereo2 when the cis/trans relation across a double bond is read.
     */
    private boolean gInvCheck = true;

    /**
     * Maps a BondTable bond index to a row of dbsActiveBonds. smiToOrigBondIdx maps a row back to
     * the molecule's bond index.
     */
    int[] smilesBondIdx = null;
    int[] smiToOrigBondIdx = null;

// sets the ring flag (0x80) on the bond if its atoms are not adjacent in the
//  SMILES order but share a ring closure number

    private void setDBSASBARB(int bondIndex) {
        final int[][] ringNums = this.ringNumbers;
        final int[][] h = this.dbsActiveBonds;

        int smi1 = h[bondIndex][0 + 1];
        int smi2 = h[bondIndex][1 + 1];

        // Ends that sit next to each other in the SMILES string are written directly, so they
        // never need a ring-closure flag.
        if (Math.abs(ctab2smi[smi1] - ctab2smi[smi2]) == 1) {
            return;
        }

        // Only the first ring number of the first atom that also appears on the second atom is
        // used. The reverse scan makes [7] the last matching slot of the second atom, and -1 marks
        // an empty slot.
        for (int i = 0; i < ringNums[smi1].length; i++) {
            int ringNum = ringNums[smi1][i];
            if (ringNum != -1) {
                for (int j = ringNums[smi2].length - 1; j >= 0; j--) {
                    if (ringNum == ringNums[smi2][j]) {
                        h[bondIndex][0] |= 0x80;
                        h[bondIndex][7] = j;
                        return;
                    }
                }
            }
        }
    }

    // sets the ring flag (0x80) if the second atom is a ring atom of the first one

    private void setDBSADBARB(int bondIndex) {
        final int[][] ki = this.ringAtoms;
        final int[][] h = this.dbsActiveBonds;

        // orig center smi's
        int smi1 = h[bondIndex][0 + 1];
        int smi2 = h[bondIndex][1 + 1];

        // This needs bits 2, 4 and 0x10 all set. Any other combination leaves the row untouched.
        if ((h[bondIndex][0] & 0x16) == 0x16) {
            for (int j = ki[smi1].length, i = 0; i < j; i++) {
                if (ki[smi1][i] == smi2) {
                    h[bondIndex][0] |= 0x80;
                    return;
                }
            }
        }
    }

    private boolean checkActiveDoubleBond(int atom) {
        final int[][] h = dbsActiveBonds;

        // Every neighbour in origCtab must have a bond in origBtab that maps to a row, or the
        // lookup below fails.
        for (int i = 0, j = origCtab[atom].length; i < j; i++) {
            int atom2 = origCtab[atom][i];
            if ((h[smilesBondIdx[origBtab.getBondIndex(atom2, atom)]][0] & 6) == 6) {
                return true;
            }
        }
        return false;
    }

    private void forceDoubleBondStereoOptions(int bondIndex, MolBond bond) {
        int[] h = dbsActiveBonds[bondIndex];
        int opt = h[0];

        // Bit 0x80000 always removes the active bit.
        if ((opt & 2) != 0 && (opt & 0x80000) != 0) {
            opt &= ~2;
        }

        // checkForSingleBonds is only consulted for double bonds. Other bonds keep their active
        // bit.
        boolean sb = ((opt & 4) != 0) ? checkForSingleBonds(bond)
                : true;

        if ((opt & 2) != 0 && !sb) {
            opt &= ~2;
        }

        h[0] = opt;
    }


// Scans the other bonds at one end atom (row index 1 or 2 of the given bond)
//  and marks them processed (bit 1), clearing the positive bit (2) where needed.

    private void uncrowd(int bondIndex, int side) {
        final BondTable btab = this.origBtab;
        final int[][] h = this.dbsActiveBonds;

        // side is the row column, 1 or 2, so atom is an original index.
        int atom = h[bondIndex][side];

        int[] nei = smiCtab[ctab2smi[atom]];
        int degree = nei.length;

        if (logger.isLoggable(FINEST) && DEBUG_UNCROWD) {
            int idx1 = h[bondIndex][0 + 1] + 1;
            int idx2 = h[bondIndex][1 + 1] + 1;

            // in the logger, we use the original atom numbers
            logger.finest("uncrowd (original indexing) " + (atom + 1) + " at bond " + idx1 + "=" + idx2);

            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                int flags = h[idx][0];
                idx1 = h[idx][0 + 1] + 1;
                idx2 = h[idx][1 + 1] + 1;
                logger.finest(i + "th: " + idx1 + " " + idx2 + " f " + flagsToString(flags));
            }
        }


//  try to use alternative mechanism on more complicated cases

        if (degree > 2) {
            // Candidates are the other active, non-double bonds at this atom. Processed ones are
            // counted but still collected, so their flags are written back unchanged.
            int countFixed = 0;
            int dbCount = 0;
            int[] bondidx = new int[degree];
            int nicestBond = -1;
            int fixedBond = -1;

            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                if (idx == bondIndex) {  // skip the original bond
                    continue;
                }
                int flags = h[idx][0];

                if ((flags & 4) != 0) {  // double bonds are skipped
                    continue;
                }
                if ((flags & 2) == 0) {
                    continue;
                }
                if ((flags & 1) != 0) { // already processed
                    countFixed++;
                } else {
                    // active, non-ring bond is preferred
                    if ((flags & 0x92) == 0x12) {
                        // The test needs bits 2 and 0x10 set and the ring bit clear. If several
                        // bonds qualify, the last one wins.
                        fixedBond = dbCount;
                    }

                    if ((flags & 2) != 0 && fixedBond == -1) {
                        int at3 = h[idx][0 + 1];
                        if (at3 == atom) {
                            at3 = h[idx][1 + 1];
                        }
                        // The offset is 2*side-3. Side 1 gives -1, the atom just before in the
                        // SMILES string, and side 2 gives +1, the atom just after.
                        if (ctab2smi[atom] + (side << 1) - 3 == ctab2smi[at3]) {
                            nicestBond = dbCount;
                        }
                    }
                }
                bondidx[dbCount++] = idx;
            }

            if (fixedBond != -1) {
                nicestBond = fixedBond;
            }

            // Any bond already fixed overrides both preferences, so the count rules below decide.
            if (countFixed > 0) {
                nicestBond = -1;
            }
            // With nothing preferred and nothing fixed, only the first unprocessed candidate keeps
            // its active bit. flipF is 0 after it, so every later one is cleared.
            int flipF = 1;
            for (int i = 0; i < dbCount; i++) {
                int idx = bondidx[i];
                int flags = h[idx][0];

                if ((flags & 1) == 0) {
                    if (nicestBond != -1) {
                        if (nicestBond != i) {
                            flags &= ~2;
                        }
                    } else if (countFixed == 0) {
                        if (flipF != 0) {
                            flipF = flipF == 0 ? 1 : 0;
                        } else {
                            flags &= ~2;
                        }
                    } else if (countFixed == 1) {
                        // nothing at all to do; situation is settled
                    } else {  // this case means multiple forced bonds and nothing else can be done
                        flags &= ~2;
                    }
                    // Every unprocessed candidate ends up processed, whether or not it stays
                    // active.
                    flags |= 1;
                }
                h[idx][0] = flags;
            }
        } else {
            // This relies on the atom having at least one neighbour, the other end of bondIndex.
            // With degree 1 and that neighbour being bondIndex itself, nothing is marked.
            int bondIdx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[0]])]; // make in to atom index

            if (bondIdx != bondIndex) {
                h[bondIdx][0] |= 1;
            } else if (degree == 2) {
                bondIdx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[1]])];
                h[bondIdx][0] |= 1;
            }
        }

        if (logger.isLoggable(FINEST) && DEBUG_UNCROWD) {
            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                int flags = h[idx][0];
                int idx1 = h[idx][0 + 1] + 1;
                int idx2 = h[idx][1 + 1] + 1;

                logger.finest(i + "th: " + idx1 + " " + idx2 + " f " + flagsToString(flags));
            }
        }
    }


    /**
     * walks the islands of double bonds and fixes the directions of their single bonds
     */
    private void walkIslands() {
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;

        // setupDB sets bit 1 on every double bond it handles, and both searches skip rows with bit
        // 1. Each pass therefore consumes bonds, and the loop ends once none are left.
        for (int db = findIslandEndDoubleBond(); db > -1; db = findIslandEndDoubleBond()) {
            // With no reference on either end, the first active, unprocessed single bond at the
            // first atom becomes one. finalizeSB records it on the double bonds it touches.
            if ((h[db][0] & 0x3000) == 0) {

                // Despite the name, this is an original atom index.
                int smi1 = h[db][1];

                int[] nei = ctab[ctab2smi[smi1]];

                for (int i = 0; i < nei.length; i++) {
                    int bi = smilesBondIdx[btab.getBondIndex(smi1, smilesAtoms[nei[i]])];

                    if ((h[bi][0] & 7) == 2) {
                        finalizeSB(bi);
                        break;
                    }
                }
            }

            while (db > -1) {
                setupDB(db);
                db = findNextDoublebondWithFixedEnd();
            }
        }
    }

    int findIslandEndDoubleBond() {
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;
        final int l = h.length;
        // first pass: an end atom without other bonds flagged 4 or 0x20
        // second pass: an end atom without other bonds flagged 4

        for (int bi = 0; bi < l; bi++) {
            // This selects active double bonds that are not yet processed and have none of bits
            // 0x4000, 0x8000 or 0x10000 set.
            if ((h[bi][0] & 0x1c007) == 6) {
                int c1, c2, i;
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];

                for (i = 0, c1 = 1; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];

                    if (oa1 != a2 && (h[bi2][0] & 0x24) != 0) {
                        c1 = 0;
                        break;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 1; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];

                    if (oa2 != a1 && (h[bi3][0] & 0x24) != 0) {
                        c2 = 0;
                        break;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }

        // In this second pass an end only fails if another bond there is a double bond, so 0x20 no
        // longer blocks it. The result is -1 only when neither pass finds one.
        for (int bi = 0; bi < l; bi++) {
            if ((h[bi][0] & 0x1c007) == 6) {
                int c1, c2, i;
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];

                for (i = 0, c1 = 1; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];

                    if (oa1 != a2 && (h[bi2][0] & 4) != 0) {
                        c1 = 0;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 1; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];

                    if (oa2 != a1 && (h[bi3][0] & 4) != 0) {
                        c2 = 0;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }
        return -1;
    }

    int findNextDoublebondWithFixedEnd() {
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;
        final int l = h.length;
        int i, c1, c2;

        for (int bi = 0; bi < l; bi++) {
            // Unlike the island search, the active bit is not required here. The bond qualifies if
            // some other bond at either end is already processed.
            if ((h[bi][0] & 0x1c005) == 4) {
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];
                for (i = 0, c1 = 0; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];
                    if (oa1 != a2 && (h[bi2][0] & 1) != 0) {
                        c1 = 1;
                        break;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 0; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];
                    if (oa2 != a1 && (h[bi3][0] & 1) != 0) {
                        c2 = 1;
                        break;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }
        return -1;
    }


// sets the directions of the single bonds on both sides of a double bond,
//  relative to its reference single bond

    private void setupDB(int bondIdx) {
        final MoleculeGraph molecule = this.molecule;
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;

        int j;
        int origAtomNum1 = -1;
        int orig1 = -1;
        MolAtom atom1 = null;
        int db_smi = h[bondIdx][0];

        // side 0 means the reference is on the first end. smi1 is then the referenced end and smi2
        // the far end.
        int side = ((db_smi & 0x1000) != 0) ? 0 : 1;
        // Both reference bits and the processed bit are set before recursing. Because the
        // recursion only follows rows with bit 1 clear, chains of adjacent double bonds cannot
        // loop back here.
        h[bondIdx][0] |= 0x3001;

        int smi1 = h[bondIdx][1 + side];
        int smi2 = h[bondIdx][2 - side];

        int molecule1 = ctab2smi[smi1];
        int smi2_mol = ctab2smi[smi2];

        // neighbors of current db atoms + reference (a) of atoms
        int[] nei = ctab[molecule1];

        // These are the reference single bond's row, its ring-closure flag and its direction bit.
        // Every new direction is set relative to them.
        int db_smi2 = h[bondIdx][5 + side];
        int smi2_act = h[db_smi2][0];
        boolean SBshape = (smi2_act & 0x80) != 0;
        boolean SBside = (smi2_act & 0x100) != 0;

        // This finds the SMILES position and atom that the reference bond leads to. If none
        // matches, atom1 stays null.
        for (int i = 0; i < nei.length; i++) {
            int idx1 = nei[i];
            int orig = smilesAtoms[idx1];
            int bi = btab.getBondIndex(smi1, orig);
            if (smilesBondIdx[bi] == db_smi2) {
                origAtomNum1 = idx1;
                orig1 = orig;
                atom1 = molecule.getAtom(orig1);
                break;
            }
        }

        if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
            logger.fine("Setup DB (orig idx): " + (orig1 + 1) + "-" + (smi1 + 1) + "=" + (smi2 + 1) + " is " + ((SBside) ?
                    "/" :
                    "\\") + " side 1");
            logger.fine("Setup DB (smi idx): " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + " " + ((SBside) ? "/" : "\\") + " side 1");
        }

        for (int i = 0; i < nei.length; i++) {  // process left side
            int idx1 = nei[i];
            int orig = smilesAtoms[idx1];
            int bi = btab.getBondIndex(smi1, orig);
            int db_smi3 = smilesBondIdx[bi];
            int smi2_active = h[db_smi3][0];
            boolean SBforkSide = (smi2_active & 0x80) != 0;

            if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                logger.fine("try side 1: " + idx1 + "-" + molecule1);
            }
            if (db_smi3 != db_smi2 && (smi2_active & 3) == 2) {
                if ((smi2_active & 4) == 0) {
                    // outside db, reference atom
                    // standard situations
                    boolean flipF = true;

                    // flipF starts as "opposite of the reference". Each condition below toggles it
                    // according to whether the reference or this bond lies before or after the
                    // double-bond atom in SMILES order, or is a ring closure.
                    if (molecule1 < smi2_mol) {
                        if ((!SBshape && origAtomNum1 < molecule1) || (!SBforkSide && idx1 < molecule1)) {
                            flipF = !flipF;  // toggle
                        }
                    }

                    if (SBshape) {
                        if (origAtomNum1 > molecule1) {
                            flipF = !flipF;
                        }
                    }

                    if (SBforkSide) {
                        if (idx1 > molecule1) {
                            flipF = !flipF;
                        }
                    }
                    // and set bit
                    if (flipF) {
                        // Only ORs are applied, so a direction bit already set on this row is
                        // never cleared.
                        smi2_active |= (!SBside) ? 0x100 : 0;
                    } else {
                        smi2_active |= (!SBside) ? 0 : 0x100;
                    }

                    if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
                        int bottomcount = orig + 1;
                        int atomcount = smi1 + 1;
                        int topcount = smi2 + 1;

                        logger.fine("fixed (orig) " + bottomcount + "-" + atomcount + "=" + topcount + " " + ((smi2_active & 0x100) != 0 ? "/" : "\\") + " side 1");
                    }
                    h[db_smi3][0] = smi2_active;

                    finalizeSB(db_smi3);
                } else if ((h[db_smi3][0] & 0x18000) == 0) {

                    // For an adjacent double bond, the shared atom decides which side (0x1000 with
                    // [5], or 0x2000 with [6]) gets this reference.
                    boolean alternate = (h[db_smi3][1] == smi1);
                    h[db_smi3][0] |= alternate ? 0x1000 : 0x2000;
                    h[db_smi3][5 + (alternate ? 0 : 1)] = db_smi2;

                    setupDB(db_smi3);
                }
            }
        }

        nei = ctab[smi2_mol]; // same for other db atom

        for (int i = 0; i < nei.length; i++) {
            int idx = nei[i];
            int bi = btab.getBondIndex(smi2, smilesAtoms[idx]);
            int db_smi3 = smilesBondIdx[bi];
            int smi2_active = h[db_smi3][0];
            boolean SBforkSide = (smi2_active & 0x80) != 0;
            if (db_smi3 != bondIdx && (smi2_active & 3) == 2) {
                if ((smi2_active & 4) == 0) {
                    j = h[db_smi3][1];
                    if (j == smi2) {
                        j = h[db_smi3][1 + 1];
                    }
                    MolAtom atom = molecule.getAtom(j);

                    // Without the reference neighbour, no direction is set, yet the row is still
                    // stored and finalized.
                    if (atom1 != null) {  // otherwise don't care anyway

                        int sb = molecule.getStereo2(molecule.getBond(smiToOrigBondIdx[bondIdx]), atom1, atom, gInvCheck) & 0xc0;

                        int smiBondTemp = ctab2smi[j];
                        // The starting parity comes from the masked stereo value being 128. Later
                        // toggles adjust it for ring double bonds and for positions in SMILES
                        // order.
                        boolean singleFlip = (sb == 128);

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest("orig " + (orig1 + 1) + "-" + (smi1 + 1) + "=" + (smi2 + 1) + "-" + (j + 1) +
                                    " cis " + (sb == 128) + " flip " + singleFlip);

                            logger.finest("SMI idx " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + "-" + smiBondTemp + " " + " cis " + (sb == 128) + " flip " + singleFlip);

                            logger.finest(" reference single bond is ring " + SBshape + "\n actual single bond is ring " + SBforkSide);
                        }
                        if ((db_smi & 0x80) != 0) {  // toggle for ring double bond
                            singleFlip = !singleFlip;
                        }
                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip0 " + singleFlip);
                        }

                        if ((!SBshape && (molecule1 < smi2_mol) && (origAtomNum1 > molecule1))
                                || (!SBforkSide && (smi2_mol < molecule1) && (smiBondTemp > smi2_mol))) {
                            singleFlip = !singleFlip;
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip1 " + singleFlip);
                        }

                        if (SBshape) {
                            if (((molecule1 < smi2_mol) && (origAtomNum1 < molecule1))
                                    || ((molecule1 > smi2_mol) && (origAtomNum1 > molecule1))) {
                                singleFlip = !singleFlip;
                            }
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip2 " + singleFlip);
                        }

                        if (SBforkSide) {
                            if (((molecule1 < smi2_mol) && (smiBondTemp > smi2_mol))
                                    || ((molecule1 > smi2_mol) && (smiBondTemp < smi2_mol))) {
                                singleFlip = !singleFlip;
                            }
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip f " + singleFlip);
                        }
                        if (singleFlip) {
                            smi2_active |= (!SBside) ? 0x100 : 0;
                        } else {
                            smi2_active |= (!SBside) ? 0 : 0x100;
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest("smi " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + "-" + smiBondTemp + " side2 " + ((smi2_active & 0x100) != 0 ? "/" : "\\"));
                        }
                    }

                    h[db_smi3][0] = smi2_active;

                    if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
                        int bottomcount = orig1 + 1;
                        int smcomp2 = smi1 + 1;
                        int smi2Mol2 = smi2 + 1;
                        int atomcomp2 = j + 1;

                        logger.fine("fixed (orig) " + bottomcount + "-" + smcomp2 + "=" + smi2Mol2 + "-" + atomcomp2 + " side 2 " + ((smi2_active & 0x100) != 0 ? "/" : "\\"));
                    }
                    finalizeSB(db_smi3);
                } else if ((h[db_smi3][0] & 0x18000) == 0) {
                    boolean alternate = (h[db_smi3][1] == smi2);

                    h[db_smi3][0] |= alternate ? 0x1000 : 0x2000;
                    h[db_smi3][5 + (alternate ? 0 : 1)] = db_smi2;

                    setupDB(db_smi3);
                }
            }
        }
    }

    private void finalizeSB(int bondIndex) {
        final int[][] h = dbsActiveBonds;
        int i;
        int smiDA = h[bondIndex][1];
        int smiAA = h[bondIndex][2];

        // Every double-bond row touching either end of this single bond is pointed at it,
        // overwriting any earlier reference on that side.
        for (i = 0; i < h.length; i++) {
            if ((h[i][0] & 4) == 4) {
                // If the first end matches, the second end is not checked, so each double bond
                // gains at most one reference per call.
                if (h[i][1] == smiDA || h[i][1] == smiAA) {
                    // first atom of the double bond touches this single bond
                    h[i][0] |= 0x1000;
                    h[i][5] = bondIndex;
                } else if (h[i][2] == smiDA || h[i][2] == smiAA) {
                    // second atom of the double bond touches this single bond
                    h[i][0] |= 0x2000;
                    h[i][6] = bondIndex;
                }
            }
        }

        // Marking the bond processed last lets findNextDoublebondWithFixedEnd pick up the double
        // bonds just linked.
        h[bondIndex][0] |= 1;

    }

    private void setupUnspecForSingleBonds() {
// marks both reference single bonds of finished double bonds flagged 0x200

        final int[][] h = dbsActiveBonds;

        for (int i = 0, j = h.length; i < j; i++) {
            // This matches double bonds that are active, processed and carry 0x200. Both [5] and
            // [6] must hold valid rows by then.
            int t1 = 0x207;
            if ((h[i][0] & t1) == t1) {
                h[h[i][5]][0] |= 0x200;
                h[h[i][6]][0] |= 0x200;
            }
        }
    }

}
