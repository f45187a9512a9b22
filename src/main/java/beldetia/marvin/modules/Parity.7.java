package beldetia.marvin.modules;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Handles stereo parities of molecules.
 */
public final class Parity extends MarvinModule implements StereoConstants {

    private MoleculeGraph mol = null;

    private int[][] ctab = null;

    /**
     * Per-atom stereo bits, named as in printStereoInfo: 1 tetrahedral parity, 2 allene parity, 4
     * asymmetric, 8 chiral center, 0x20 has wedge, 0x40 ring atom, 0x80 two equal groups in ring.
     */
    int[] stereoInfo = null;

    /**
     * Writes the indexes held in the lower 16 bits of chaos2rank to the tail of chaos,
     * in ascending order of the rank held in the higher 16 bits.
     */
    static void changeOrder(int[] chaos, int[] chaos2rank) {
        // Sorting descending and then reversing gives ascending rank. The index in the low 16 bits
        // breaks ties, so entries of equal rank end up in ascending ligand position. Example:
        // {(7<<16)+2, (109<<16)+0, 0x7fff0000+1} becomes 2, 0, 1.
        ArrayTools.sortDescending(chaos2rank);
        int order = chaos2rank.length;
        for (int i = 0; i < order; i++) {
            // The mask must come after the sort, which needs the rank. Every index has to fit in
            // 16 bits, and every accepted rank must stay below 0x7fff so the rejected entries sort
            // last.
            chaos2rank[i] &= 0xffff; //remove the higher 16 bits
        }
        for (int i = 0; i < order / 2; i++) {
            int tmp = chaos2rank[i];
            chaos2rank[i] = chaos2rank[order - 1 - i];
            chaos2rank[order - 1 - i] = tmp;
        }
        // The result fills the last chaos2rank.length slots of chaos, which is why callers size
        // chaos2rank as chaos.length - startIndex.
        System.arraycopy(chaos2rank, 0, chaos, chaos.length - order, order);
    }

    //    Search for a single bond to a hydrogen or to a terminal ligand without parity, preferring the lowest non-carbon atno
    static MolBond locateBondToTerminal(MoleculeGraph mol, MolBond bb, MolAtom atom, int[] chaos, int[] stereoInfo) {
        MolBond bondToTerminalNode = null;
        int minAtno = 99999;
        int foundidx = -1;
        int firstCarbon = -1;

        for (int i = 0; i < chaos.length; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int trillbondType;
            liganda = atom.getLigand(i);
            trilligandab = atom.getBond(i);
            trillbondType = trilligandab.getType();
            int ligandatNo = liganda.getAtno();
            // chaos maps ligand position i to its stereoInfo index, and chaos.length is taken as
            // the ligand count.
            int origidx = chaos[i];

            // Hydrogen or atno 130 returns at once. Otherwise non-carbon terminals without parity
            // compete on lowest atno, and the first one is kept on ties.
            if (trilligandab != bb && trillbondType == 1) { // single bond
                if (ligandatNo == 1 || ligandatNo == 130) {
                    return trilligandab; //hydrogen or atno 130
                }

                if (ligandatNo == 6) { //carbon
                    if ((stereoInfo[origidx] & 0x1) == 0 && seemsTerminal(liganda)) {
                        // Later carbons overwrite this, so it holds the last qualifying carbon. It
                        // is used only when no non-carbon qualifies.
                        firstCarbon = i;
                    }
                } else if ((stereoInfo[origidx] & 0x1) == 0 && ligandatNo < minAtno
                           && seemsTerminal(liganda)) {
                    minAtno = ligandatNo;
                    foundidx = i;
                }
            }
        }

        if (foundidx == -1) {
            foundidx = firstCarbon;
        }
        //if foundidx == -1 -> the terminal bond is not found

        if (foundidx != -1) {
            bondToTerminalNode = atom.getBond(foundidx);
        }

        return bondToTerminalNode;
    }

    /**
     * True when at most one ligand is not atno 1, i.e. the atom is terminal apart from its
     * hydrogens. Isotopic hydrogens count as hydrogen here, unlike in isHydrogen.
     */
    static boolean seemsTerminal(MolAtom a) {
        int heavycount = 0;

        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() != 1) {
                heavycount++;
            }
        }
        return heavycount < 2;

    }

    /**
     * True if the atom has exactly one bond.
     */
    static boolean isTerminal(MolAtom a) {
        return a.getBondCount() == 1;
    }

    /**
     * Reorders the entries of flagarray from startIndex on so that the accepted single bonds
     * come first, by ascending atno (carbon counted as 109, parity ligands shifted by 109).
     * Returns the index after the accepted entries.
     */
    static int rearrangeBondBasedOnAtno(MoleculeGraph mol, int[] flagarray,
                                        int startIndex, MolAtom atom,
                                        int[] atno2idx, int[] stereoinfo,
                                        int[] colors, boolean onlyzerocolor,
                                        boolean shouldBeZTerminal) {
        int order = flagarray.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int origatno;
            int origidx;
            int trillbondType;

            int orderedidx = flagarray[i];
            liganda = atom.getLigand(orderedidx);
            trilligandab = atom.getBond(orderedidx);
            trillbondType = trilligandab.getType();
            origatno = liganda.getAtno();
            origidx = atno2idx[orderedidx];
            // Rejected entries keep rank 0x7fff and stay behind the accepted ones. With
            // shouldBeZTerminal set, parity ligands are still accepted, only ranked later.
            if (trillbondType != 1 ||
                (!shouldBeZTerminal && (stereoinfo[origidx] & 1) != 0) ||
                (onlyzerocolor && colors[origidx] != 0)) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                if (origatno == 6) {
                    origatno = 109;
                }
                // Carbon is ranked 109, so it follows every element with a lower atno. Parity
                // ligands get another 109, so they follow all ligands without parity. Example: O
                // 8, C 109, O with parity 117, C with parity 218.
                chaos2rank[i - startIndex] = ((origatno +
                                               ((stereoinfo[origidx] &
                                                 1) > 0 ?
                                                109 : 0)) << 16) + orderedidx;
                singleCount++;
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(flagarray, chaos2rank);
        } //order changes only if necessary
        // The accepted entries occupy startIndex up to this value, since changeOrder placed them
        // first in the tail.
        return startIndex + singleCount;
    }

    /**
     * Finds a single bond of the atom that is not a chiral alias, preferring ligands without parity,
     * then bridge or tree ligands, and within each group the lowest non-carbon atno.
     */
    static MolBond locateBondBasedOnAtno(MoleculeGraph mol, MolAtom atom,
                                         int startIndex, int[] chaos,
                                         int[] stereoInfo,
                                         boolean[] handledBonds, boolean onlyzerocolor,
                                         int[] bprefs, BitSet chiralAliases) { //bprefs may be null
        MolBond recognizedBond = null;
        // Six slots in preference order: 0-1 for ligands without parity, 2-3 for parity ligands
        // with bprefs 0 or 3, and 4-5 for parity ligands when only the first atom counts. Even
        // slots take a non-carbon that lowers minAtno, odd slots anything else, and a later ligand
        // overwrites an earlier one.
        int[] foundidx = new int[] {
            -1, -1, -1, -1, -1, -1
        };
        int indexer = 0;
        int origatno;
        int minAtno = 99999;
        boolean onlyfirst = mol.isOnlyFirstAtomInStereoCalculation();

        for (int i = 0; i < chaos.length; i++) {
            MolAtom liganda = atom.getLigand(i);
            MolBond trilligandab = atom.getBond(i);
            int absorig = mol.indexOf(trilligandab);
            int trillbondtype = trilligandab.getType();
            origatno = liganda.getAtno();
            int origidx = chaos[i];
            // handledBonds is indexed by absolute bond index here and is consulted only when
            // onlyzerocolor is set.
            if (trillbondtype == 1 &&
                !chiralAliases.get(absorig) &&
                (!onlyzerocolor || (onlyzerocolor && !handledBonds[absorig]))) {
                if ((stereoInfo[origidx] & 1) == 0) {
                    indexer = 0;
                } else {
                    if (bprefs != null && (bprefs[origidx] == 0 || bprefs[origidx] == 3)) {
                        indexer = 2;
                    } else{
                         if(onlyfirst){
                             indexer = 4;
                         }
                    }
                }

                if (origatno != 6 && origatno < minAtno) {
                    minAtno = origatno;
                    foundidx[indexer] = i;
                } else {
                    foundidx[indexer + 1] = i;
                }
            }
        }

        int found = -1;
        // The first filled slot wins, so any slot-0 ligand beats a slot-1 carbon, and so on down
        // the list. Null is returned when no slot is filled.
        for (int j = 0; j < foundidx.length && found < 0; j++) {
            found = foundidx[j];
        }

        if (found != -1) {
            recognizedBond = atom.getBond(found);
        }
        return recognizedBond;
    }

    /**
     * Reorders the entries of chaos from startIndex on so that the single bonds to ring ligands
     * without parity come first. Returns the index after these entries.
     */
    static int rearrangeBridgeBond(MoleculeGraph mol, int[] chaos,
                                   int startIndex, MolAtom atom,
                                   int[] ligandatno2idx, int[] stereoinfo,
                                   boolean[] handledBonds) {
        int order = chaos.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            int orderedidx = chaos[i];
            int origidx = ligandatno2idx[orderedidx];
            // An entry is accepted only if its ligand has no parity, handledBonds is set for
            // origidx, and the bond is single.
            if (((stereoinfo[origidx] & 1) != 0) ||
                (!handledBonds[origidx])) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                MolBond trilligandab = atom.getBond(orderedidx);
                if (trilligandab.getType() ==
                    1) {
                    // All accepted entries get the same rank, so after changeOrder they are
                    // ordered by ligand position, not by their previous place.
                    chaos2rank[i - startIndex] = ((1 << 16) + orderedidx);
                    singleCount++;
                } else {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                }
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(chaos, chaos2rank);
        } //order changes only if necessary
        return startIndex + singleCount;
    }

    /**
     * Returns the first single bond in chaos order that passes both tests, or null.
     */
    static MolBond locateBridgeBond(MoleculeGraph mol, MolAtom atom,
                                    int[] chaos, int[] ligandatno2idx,
                                    boolean[] handledBonds) {
        MolBond recognizedBond = null;
        for (int i = 0; i < chaos.length; i++) {
            int orderedidx = chaos[i];
            int origidx = ligandatno2idx[orderedidx];
            if (((origidx & 1) == 0) &&
                handledBonds[orderedidx]) {
                MolBond bondToTerminalNode = atom.getBond(i);
                if (bondToTerminalNode.getType() == 1) {
                    recognizedBond = bondToTerminalNode;
                    break;
                }
            }

        }
        return recognizedBond;
    }

    /**
     * Like rearrangeBondBasedOnAtno, but accepts only single bonds to ring ligands without parity,
     * ranked by ring size first. Returns the index after the accepted entries.
     */
    static int rearrangeSmallestRingBond(MoleculeGraph mol, int[] chaos,
                                         int startIndex, MolAtom atom,
                                         int[] ligandatno2idx,
                                         int[] stereoinfo, int[] rs) {
        int order = chaos.length;
        int singleCount = 0;
        int[] chaos2rank = new int[order - startIndex];
        for (int i = startIndex; i < order; i++) {
            MolAtom liganda;
            MolBond trilligandab;
            int origatno;
            int origidx;
            int trillbondType;

            int orderedidx = chaos[i];
            origidx = ligandatno2idx[orderedidx];
            if ((stereoinfo[origidx] & 1) != 0) {
                chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
            } else {
                liganda = atom.getLigand(orderedidx);
                trilligandab = atom.getBond(orderedidx);
                trillbondType = trilligandab.getType();
                if (trillbondType != 1) {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                } else if (rs[origidx] > 0) {
                    origatno = liganda.getAtno();
                    if (origatno == 6) {
                        origatno = 109;
                    }
                    // Ring size outweighs the atom. C in a 5-ring ranks 109+545=654, ahead of N in
                    // a 6-ring at 7+654=661, and O in a 5-ring comes first at 8+545=553.
                    chaos2rank[i - startIndex] = ((origatno +
                                                   rs[origidx] * 109) << 16) +
                        orderedidx;
                    singleCount++;
                } else {
                    chaos2rank[i - startIndex] = 0x7fff0000 + orderedidx; //mainly for proper sorting
                }
            }
        }
        if (singleCount > 0) {
            Parity.changeOrder(chaos, chaos2rank);
        } //order changes only if necessary
        return startIndex + singleCount;
    }

    static MolBond locateSmallestRingBond(MoleculeGraph mol, MolAtom atom,
                                          int[] chaos, int[] ligandatno2idx,
                                          int[] rs) {
        MolBond recognizedBond = null;
        //choose smallest ring
        //on equal ring size take the lowest non-carbon atno
        int minRs = 99999;
        int foundidx = -1;
        int firstCarbon = -1;
        int minAtno = 99999;
        for (int i = 0; i < chaos.length; i++) {
            int origidx = chaos[i];
            if ((ligandatno2idx[origidx] & 1) == 0) {
                MolAtom liganda = atom.getLigand(i);
                MolBond trilligandab = atom.getBond(i);
                int trillbondType = trilligandab.getType();
                int origatno = liganda.getAtno();

                if (trillbondType == 1) {
                    // A smaller ring resets minRs, but minAtno only when the new ligand is
                    // non-carbon; a carbon just becomes the fallback.
                    if (rs[origidx] < minRs) {
                        minRs = rs[origidx];

                        if (origatno != 6) {
                            minAtno = origatno;
                            foundidx = i;
                        } else {
                            firstCarbon = i;
                        }

                    } else if (rs[origidx] == minRs) {
                        if (origatno != 6 && origatno < minAtno) {
                            minAtno = origatno;
                            foundidx = i;
                        } else {
                            firstCarbon = i;
                        }
                    }
                }
            }
        }

        // Any non-carbon found wins over carbons. firstCarbon holds the last carbon seen and
        // serves only as a fallback, and null is returned when no single bond qualified.
        if (foundidx == -1) {
            foundidx = firstCarbon;
        }

        if (foundidx != -1) {
            recognizedBond = atom.getBond(foundidx);
        }

        return recognizedBond;
    }

    /**
     * Steps the wedge of the bond until the local parity of the atom equals the requested parity
     * (parity 3 is taken as 0).
     *
     * return true if the requested parity has been reached.
     * @param atomIdx int
     * @param bond MolBond
     * @param parity int
     * @param mol MoleculeGraph
     * @return boolean
     */
    static boolean setWedge(int atomIdx, MolBond bond, int parity,
                            MoleculeGraph mol, boolean[] swapvector) {
        return setWedge(atomIdx, bond, parity, mol, swapvector, false);
    }

    /**
     * Like the five-argument setWedge.
     * forceStepping => whether the wedge is stepped once before the parity is checked.
     */
    static boolean setWedge(int atomIdx, MolBond bond, int parity,
                            MoleculeGraph mol, boolean[] swapvector,
                            boolean forceStepping) {
        MolAtom atom = mol.getAtom(atomIdx);
        // Parity 3 is folded to 0 on both sides so the two compare equal. The wedge bits (mask 48)
        // are then cleared, so stepping always starts from a plain bond.
        parity = parity == 3 ? 0 : parity;

        //first, clear the wedge flags of the bond
        bond.setFlags(0, 48);
        if (swapvector != null) {
            int bidx = mol.indexOf(bond);
            swapBond(atom, bond, bidx, swapvector);
        }

        // If the forced step fails, the loop does not run and the result depends on the parity
        // already present.
        boolean isOk = forceStepping ? bond.stepWedge() : true;
        int localParity = mol.getLocalParity(atomIdx);
        localParity = localParity == 3 ? 0 : localParity;
        boolean state = localParity != parity;
        // Ends when the parity matches or stepWedge returns false. In the latter case false is
        // returned, with the bond left in its last stepped state.
        while (state && isOk) { //stops also when the wedge can not be stepped
            isOk = bond.stepWedge();
            localParity = mol.getLocalParity(atomIdx);
            localParity = localParity == 3 ? 0 : localParity;
            state = localParity != parity;
        }
        return !state;
    }

    /**
     * return the index of the value, or -1 if it is missing
     */
    static int indexOf(int value, int[] array) {
        int index = -1;
        // Returns the first occurrence when the value appears more than once.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * For each atom puts the explicit hydrogen count into bits 8-15 and the implicit hydrogen count
     * into the low bits of hinfo; hydrogens get 0x10000.
     */
    static void fillHydrogenInfo(int[] hinfo, MoleculeGraph mol) {
        MolAtom atom;
        int hCondition;
        int viconnection;
        int atomCount = mol.getAtomCount();

        for (int i = 0; i < atomCount; i++) {
            atom = mol.getAtom(i);
            // Hydrogen entries are overwritten, not OR-ed.
            if (isHydrogen(atom)) {
                hinfo[i] = 0x10000; //bit 16 marks hydrogens
            } else {
                hCondition = getExplicitHcount(atom);
                // Uses |=, so non-hydrogen entries must start at zero. Both counts must stay below
                // 256 to keep their bytes apart. Example: 2 explicit and 1 implicit hydrogen give
                // 0x0201.
                hinfo[i] |= hCondition << 8;
                viconnection = atom.getImplicitHcount();
                hinfo[i] |= viconnection;
            }
        }
    }

    /**
     * Counts the hydrogen ligands of the atom.
     */
    static int getExplicitHcount(MolAtom atom) {
        int hconnection = 0;
        for (int i = 0, ii = atom.getBondCount(); i < ii; i++) {
            if (isHydrogen(atom.getLigand(i))) {
                hconnection++;
            }
        }
        return hconnection;
    }

    static boolean isHydrogen(MolAtom atom) {
        // Only mass number 0 counts, so deuterium and tritium atoms are not hydrogens here.
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * Returns true for a nitrogen with more than 3 ligands, and for a 3-connected ring nitrogen
     * whose bprefs value is 3 or whose ligands are all single bonded ring neighbours that are not
     * bridgeheads and whose bonds have an rmap value of at most 12.
     */
    static boolean checkFixedN(MolAtom atom, int atomIdx,
                               BondTable basictable, int[][] fconn,
                               int[] ringcounts, boolean[] bridges,
                               int[] bprefs, int[] rmap) {
        int[] origfcon = fconn[atomIdx];
        // origIdxes is indexed by neighbour atom index and gives the bond index to that neighbour,
        // as used in origIdxes[lid].
        int[] origIdxes = basictable.getBondIndexesToAtom(atomIdx);

        if (atom.getAtno() != 7 || origfcon.length < 3) {
            return false;
        } else if (origfcon.length > 3) {
            return true;
        } else { //3 connected N

            if (ringcounts[atomIdx] == 0) { //not a ring atom
                return false;
            }

            if (bprefs[atomIdx] == 3) {
                return true;
            }
            for (int i = 0; i < origfcon.length; i++) {
                // Bond i is paired with neighbour origfcon[i], so the atom's bond order must match
                // the order in fconn.
                MolBond b = atom.getBond(i);
                int btype = b.getType();
                int lid = origfcon[i];

                // Any ligand failing one test rules the N out: a non-ring bond, a bond that is not
                // single, a bridgehead neighbour, or rmap above 12.
                if (!bridges[origIdxes[lid]] || btype != 1 ||
                    bridgeHead(lid, fconn[lid],
                               basictable.getBondIndexesToAtom(lid),
                               bridges) || rmap[origIdxes[lid]] > 12) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * True if the atom has exactly three ligands and all of them are connected by ring bonds.
     */
    static boolean bridgeHead(int atomIdx, int[] fconn, int[] bondIdxes,
                              boolean[] bridges) {
        int length = fconn.length;
        if (length != 3) {
            return false;
        }
        int ringBondCount = 0;
        for (int i = 0; i < length; i++) {
            if (bridges[bondIdxes[fconn[i]]]) {
                ringBondCount++;
            }
        }
        // With exactly three ligands, more than two ring bonds means all three.
        return ringBondCount > 2;
    }

    /**
     * False if the atom has a bond above double, or a double bond while it is not S, P or N,
     * or more than two double bonds, or a double bonded ligand that is neither terminal nor charged.
     */
    static boolean bondConditionForParity(MolAtom atom) {
        int atno = atom.getAtno();
        boolean considersSeperateDoubleBond = atno == 16 || atno == 15 ||
            atno == 7;

        int doublecount = 0;
        for (int j = 0, jj = atom.getBondCount(); j < jj; j++) {
            MolBond cezb = atom.getBond(j);
            int bondtype = cezb.getType();
            MolAtom cez = atom.getLigand(j);
            if (bondtype == 2) {
                doublecount++;
                if (!considersSeperateDoubleBond) {
                    return false;
                }
                // && binds tighter here. This fails on a third double bond, or on a double bonded
                // ligand that has other bonds and no charge.
                if (doublecount > 2 ||
                    cez.getBondCount() != 1 && cez.getCharge() == 0) {
                    return false;
                }
            } else if (bondtype > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for S or P atoms whose double bonds all lead to terminal atoms and that have no higher bonds.
     */
    static boolean isSulfoxideType(MolAtom atom) {
        int atno = atom.getAtno();
        boolean considersSeperateDoubleBond = atno == 16 || atno == 15;
        if (!considersSeperateDoubleBond) {
            return false;
        }

        int doublecount = 0;
        for (int j = 0, jj = atom.getBondCount(); j < jj; j++) {
            MolBond cezb = atom.getBond(j);
            int bondtype = cezb.getType();
            MolAtom cez = atom.getLigand(j);

            if (bondtype == 2) {
                doublecount++;
                if (!considersSeperateDoubleBond ||
                    cez.getBondCount() != 1) {
                    return false;
                }
            } else if (bondtype > 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an empty array.
     */
    static boolean allValueEquals(int[] intarr, int value) {
        for (int i = 0, ii = intarr.length; i < ii; i++) {
            if (intarr[i] != value) {
                return false;
            }
        }
        return true;
    }

    static boolean allEquals(int[] intarr, int orderedflagarrayength) {
        // intarr[0] is read even when the length is 0, so intarr must not be empty. Only the first
        // orderedflagarrayength entries are compared.
        int lastvalue = intarr[0];
        for (int i = 1; i < orderedflagarrayength; i++) {
            if (lastvalue != intarr[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets bit 1 in storedflags for every atom with a nonzero ring count.
     */
    static void correctCanhaveparity(int[] storedflags, int[] ringcounts) {
        if (storedflags == null || storedflags.length != ringcounts.length) {
            return;
        }
        // Does nothing when storedflags is null or its length differs from ringcounts.
        for (int i = ringcounts.length - 1; i >= 0; i--) {
            if (ringcounts[i] != 0) {
                storedflags[i] |= 1;
            }
        }
    }

    static int[] getBondFlags(MoleculeGraph mol) {
        int bondCount = mol.getBondCount();
        int[] flags = new int[bondCount];
        for (int i = 0; i < bondCount; i++) {
            MolBond a = mol.getBond(i);
            // 0x30 keeps only the wedge bits, the same mask restoreWedges writes back with.
            flags[i] = a.getFlags() & 0x30;
        }
        return flags;
    }

    static void restoreWedges(MoleculeGraph mol, int[] origflags,
                              boolean[] swapflagarray) {
        for (int i = 0; i < origflags.length; i++) {
            MolBond b = mol.getBond(i);
            // The swap has to come first. Wedges are read from atom1, so the flags are valid only
            // once the bond has its original direction. All arrays are indexed by bond index.
            if (swapflagarray[i]) {
                b.swap();
            }
            b.setFlags(origflags[i], 48);
        }
    }

    static int calculateRingCount(MoleculeGraph mol, int[] ringCounts,
                                  boolean[] handledBonds, int[] rsizes,
                                  ArrayList<BitSet> allSssr) {
        BondTable bt = null;
        // handledBonds, rsizes and allSssr are optional and filled only when non-null. The bond
        // table is needed only to find bond indexes.
        if (handledBonds != null) {
            bt = mol.getBondTable();
        }
        // Each ring is a cyclic atom list, so consecutive atoms share a ring bond, including the
        // last and first atoms via the modulo.
        int[][] sssr = mol.getCSSR();
        for (int i = 0, ii = sssr.length; i < ii; i++) {
            BitSet s = new BitSet(8);
            int[] r = sssr[i];
            for (int j = 0, jj = r.length; j < jj; j++) {
                int atomidx = r[j];
                s.set(atomidx);
                if (handledBonds != null) {
                    handledBonds[bt.getBondIndex(atomidx, r[(j + 1) % jj])] =
                        true;
                }

                // Must run before the increment below. rsizes takes the size of the first ring
                // that reaches the atom, and later rings leave it unchanged.
                if (rsizes != null && ringCounts[atomidx] == 0) {
                    //size of the first ring the atom is found in
                    rsizes[atomidx] = jj;
                }

                if (allSssr != null) {
                    allSssr.add(s);
                }
                ringCounts[atomidx]++;
            }
        }
        // Returns the number of rings. ringCounts is only incremented, so it must start zeroed to
        // hold the number of rings per atom.
        return sssr.length;
    }

    //index of the first negative value, or the length if there is none
    static int getFirstNegIdx(int[] sortedints) {
        int idx = sortedints.length;
        for (int i = 0; i < sortedints.length; i++) {
            if (sortedints[i] < 0) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * returns true if the bond starts at the atom and is an up or down wedge
     */
    static boolean isUpDownBond(MolBond bond, MolAtom atom) {
        // Wedge flags are read from atom1, so a wedge that starts at the other end does not count
        // for this atom.
        if (bond.getAtom1() != atom) {
            return false;
        }
        int bondflag = bond.getFlags() & 0x30;
        if (bondflag == 16) {
            return true;
        } else if (bondflag == 32) {
            return true;
        }
        return false;
    }

    public static boolean convertFischerProjection(MoleculeGraph mol) {
        // Only 2D molecules are handled. Returns whether any bond was flagged.
        if (mol.getDim() != 2) {
            return false;
        }
        boolean changed = false;

        Parity currentInstance = new Parity();
        currentInstance.initMolecule(mol);
        // Work continues on the instance's molecule and on the stereo data set up by initMolecule.
        mol = currentInstance.mol;
        int[] stereoflags = currentInstance.stereoInfo;
        int[][] sourceCtab = currentInstance.ctab;
        int atomCount = mol.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = mol.getAtom(atomIndex);
            int[] atomCtab = sourceCtab[atomIndex];
            if (atom.getAtno() != 6) {
                continue;
            }
            // Only carbons with stereo bit 8 and exactly four ligands, and without bit 0x20, are
            // converted. The bit names are those printed by printStereoInfo.
            if ((stereoflags[atomIndex] & 8) > 0) {
                if ((stereoflags[atomIndex] & 0x20) != 0) {
                    continue;
                }
                if (atomCtab.length != 4) {
                    continue;
                }

                MolAtom trillligand1 = atom.getLigand(0);
                MolAtom trillligand2 = atom.getLigand(1);
                MolAtom trillligand3 = atom.getLigand(2);
                MolAtom trillligand4 = atom.getLigand(3);

                double trillligand1x = trillligand1.getX();
                double trillligand1y = trillligand1.getY();
                double trillligand2x = trillligand2.getX();
                double trillligand2y = trillligand2.getY();
                double trillligand3x = trillligand3.getX();
                double trillligand3y = trillligand3.getY();
                double trillligand4x = trillligand4.getX();
                double trillligand4y = trillligand4.getY();

                // Aligned means within 0.077 in coordinates. The bond picked always leads to the
                // first ligand of the pair with equal y. Example: ligands 2 and 4 level, with 1
                // and 3 aligned vertically, gives bond 1.
                MolBond brotOrig = null;

                // one ligand pair on a horizontal line and the other on a vertical line
                if (Math.abs(trillligand1y - trillligand2y) < 0.077 &&
                    Math.abs(trillligand3x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand1y - trillligand3y) < 0.077 &&
                           Math.abs(trillligand2x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand1y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand2x - trillligand3x) < 0.077) {
                    brotOrig = atom.getBond(0);
                } else if (Math.abs(trillligand2y - trillligand3y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand4x) < 0.077) {
                    brotOrig = atom.getBond(1);
                } else if (Math.abs(trillligand2y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand3x) < 0.077) {
                    brotOrig = atom.getBond(1);
                } else if (Math.abs(trillligand3y - trillligand4y) < 0.077 &&
                           Math.abs(trillligand1x - trillligand2x) < 0.077) {
                    brotOrig = atom.getBond(2);
                }

                if (brotOrig == null) {
                    continue;
                }
                // The swap makes the atom the bond's atom1, the end that wedge flags are read
                // from.
                if (atom != brotOrig.getAtom1()) {
                    brotOrig.swap();
                }
                // Flag 16 under mask 48 replaces any earlier wedge bits of the bond.
                brotOrig.setFlags(16, 48);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * At least one up/down flagged bond from atom.
     */
    static boolean hasWedge(MolAtom atom) {
        for (int j = 0, cc = atom.getBondCount(); j < cc; j++) {
            MolBond bond = atom.getBond(j);
            int bondflag = bond.getFlags() & 0x30;
            if ((bondflag == 16 || bondflag == 32) &&
                bond.getAtom1() == atom) {
                return true;
            }
        }
        return false;
    }

    static String toString(boolean[] boo) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < boo.length; i++) {
            if (boo[i]) {
                sb.append(i + " ");
            }
        }
        return sb.toString();
    }

    static String toString(int[] chaos) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chaos.length; i++) {
            sb.append(chaos[i] + " ");
        }
        return sb.toString();
    }

    static String toString(long[] chaos) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chaos.length; i++) {
            sb.append(chaos[i] + " ");
        }
        return sb.toString();
    }

    static void print(int[] chaos) {
        for (int i = 0; i < chaos.length; i++) {
            System.err.print(i + "-" + chaos[i] + " ");
        }
        System.err.println();
    }

    static void printDiGraph(DiGraphElement dge, int counter, int maxDepth) {
        for (int i = 0; i < counter; i++) {
            System.err.print(" ");
        }
        System.err.print(dge.getIdx() + 1 + " : " + dge.getOrder() + " " +
                         dge.getWeight() + " \n");
        if (dge.getBranches() != null && dge.getBranches().length != 0) {
            if (counter < maxDepth) {
                for (int i = 0; i < dge.getBranches().length; i++) {
                    printDiGraph(dge.getBranch(i), counter + 1, maxDepth);
                }
            }
        }
    }

    static void printorders(DiGraphElement[] disordered) {
        for (int i = 0; i < disordered.length; i++) {
            System.err.println(
                    "  idx " + (disordered[i].getIdx() + 1) + ":" +
                    disordered[i].getOrder());
        }
        System.err.println();
    }

    static void printIdxes(DiGraphElement[] disordered) {
        for (int i = 0; i < disordered.length; i++) {
            System.err.print(disordered[i].getIdx() + 1 + " ");
        }
        System.err.println();
    }

    static void saveDiGraphAsMrv(DiGraphElement graphEle, String file) {
        Molecule m = new Molecule();
        MolAtom orig = new MolAtom(6);
        // Atom indexes are shown 1-based, here and for the branches.
        orig.setAliasstr((graphEle.getIdx() + 1) + "");
        m.add(orig);
        convertBranchesToAtoms(graphEle, m, orig);
        try {
            FileOutputStream fout = new FileOutputStream(file);
            MolExporter me = new MolExporter(fout, "mrv");
            me.write(m);
            me.close();
        } catch (Exception e) {
        }
        System.err.println("DiGraph saved in " + file);
    }

    static void convertBranchesToAtoms(DiGraphElement orig, MoleculeGraph m,
                                       MolAtom origatom) {
        DiGraphElement[] st = orig.getBranches();
        int ii = st == null ? 0 : st.length;
        for (int j = 0; j < ii; j++) {
            DiGraphElement inner = st[j];
            if (inner == null) {
                continue;
            }
            MolAtom ma = new MolAtom(131);
            // A negative index is shown as "p", and the weight is shown divided by 100 with
            // integer division.
            int idx = inner.getIdx();
            String atomrep = idx >= 0 ? "" + (idx + 1) : "p";
            int weight = inner.getWeight() / 100;

            ma.setAliasstr(atomrep + " " + weight);
            m.add(ma);
            m.add(new MolBond(ma, origatom));
            convertBranchesToAtoms(inner, m, ma);
        }
    }

    static String toStringHE(int level, int level2,
                             int rSizeNeighborhoodBranches) {
        StringBuffer sb = new StringBuffer();
        sb.append("has element at level " + level + " " +
                  ((rSizeNeighborhoodBranches & 0x1) > 0) + "    " +
                  "at level " + level2 + " " +
                  ((rSizeNeighborhoodBranches & 0x2) > 0));
        return sb.toString();
    }

    static void printStereoInfo(int[] stereoinfo) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stereoinfo.length; i++) {
            int st = stereoinfo[i];
            sb.append(i + " " +
                      ((st & 1) > 0 ? "PARITY_TETRAHEDRAL " :
                       "") +
                      ((st & 2) > 0 ? "PARITY_ALLENE " : "") +
                      ((st & 4) > 0 ? "ASYMMETRIC " : "") +
                      ((st & 8) > 0 ? "CHIRALCENTER " : "") +
                      ((st & 0x20) > 0 ? "HASWEDGE " : "") +
                      ((st & 0x40) > 0 ? "RINGATOM " : "") +
                      ((st & 0x80) > 0 ? "TWOEQGRINVINRING " : "") +
                      "\n");
        }
        System.err.println(sb.toString());
    }
}
