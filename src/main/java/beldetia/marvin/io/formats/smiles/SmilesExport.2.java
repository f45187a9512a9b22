package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.GraphInvariants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;

public class SmilesExport extends MolExportModule implements StereoConstants {

    MoleculeGraph molecule;
    private int[][] origCtab;
    private BondTable origBtab;
    boolean wrparinfo = true;
    private boolean parityAndCTinCanon = true;

    private boolean ignoreMaps = true;

    private GraphInvariants grinv = new GraphInvariants();

    private void canonicalize(long[] caninv, int[] rank) {
        int i;

        boolean onlybreakties = !parityAndCTinCanon;

        // The loops below run until genrank reaches uniq[0]; uniq[1] bounds the atom loops.
        int[] uniq = numberOfNonNegativeRanks(caninv);
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        // ctmp below is indexed by bond, so its length is the bond count.
        int natoms = molecule.getBondCount();

        int[][] ctab = origCtab;
        BondTable btab = origBtab;

        int genrank;

        if (ignoreMaps) {
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
        } else {
            int typemask = molecule.getGrinvOptions();
            // Bit 0x20 is set only for this recalculation and is cleared afterwards, not put back
            // to its earlier state.
            molecule.setGrinvOptions(typemask | 0x20); // include atom mapping in the canonical invariant computation
            caninv = grinv.recalcCanInv(molecule);
            molecule.setGrinvOptions(typemask & ~0x20);

            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
        }

        if (genrank != orig_genrank) {
            genrank = breakTies(molecule, caninv, rank, genrank, ctab, btab,
                                uniq, onlybreakties);
        }

        int[] auxdata = null;

        if (genrank != orig_genrank && parityAndCTinCanon) {
            // double bond stereo constant (cis/trans) based invariant modification,
            // the zero valued double bond stereo constants are excluded

            int[] ctmp = new int[natoms];
            MolBond bond;
            MolAtom atom1, atom4;
            for (int bond_i = 0; bond_i < natoms; bond_i++) {
                bond = molecule.getBond(bond_i);
                atom1 = bond.getAtom1();
                atom4 = bond.getAtom2();
                // bond type 2: double bond
                if (bond.getType() == 2 && atom1.getBondCount() > 1
                    && atom4.getBondCount() > 1 && checkForSingleBonds(bond)) {
                    atom1 = bond.getCTAtom1();
                    atom4 = bond.getCTAtom4();
                    ctmp[bond_i] = molecule.getStereo2(bond, atom1, atom4, true);
                    // Only bits 64 and 128 are kept. Both set together is mapped to 0, so such
                    // bonds are skipped like bonds without a value.
                    ctmp[bond_i] &= 192;
                    ctmp[bond_i] = (ctmp[bond_i] == 192) ? 0 : ctmp[bond_i];
                }

            }
            // exclude small rings (fewer than 8 atoms) from CT checking
            int[][] sssr = molecule.getSSSR();
            for (int sri = 0; sri < sssr.length; sri++) {
                int[] ring = sssr[sri];
                int rn = ring.length;
                if (rn < 8) {
                    for (int bind = 0; bind < rn; bind++) {
                        // The modulo closes the ring: in a six-membered ring, position 5 pairs
                        // with position 0.
                        ctmp[btab.getBondIndex(ring[bind], ring[(bind + 1) % rn])] = 0;
                    }
                }
            }

            int genrank2 = CTInfoToRanks(molecule, caninv, rank, genrank, ctmp, uniq, onlybreakties);
            if (genrank2 != genrank) {

                //copy rank to caninv
                copyRankToCaninv(rank, caninv, old_genrank);

                genrank = genrank2;
            }

        }

        if (genrank != orig_genrank && parityAndCTinCanon && wrparinfo) {
            //parity_type based parity conversion
            auxdata = new int[old_genrank];
            boolean domodify = false;
            for (i = 0; i < old_genrank; i++) {
                int parity = molecule.getParity(i) & 3;
                // Parity 3 is treated as none, and only atoms of parity type 1 keep a value.
                parity = (parity == 3) ? 0 : parity;
                int ptype = molecule.getParityType(i);
                auxdata[i] = (ptype == 1) ? parity : 0;
                domodify |= (auxdata[i] != 0);
            }

            if (domodify) {
                genrank = addParityInfoToRanks(molecule, caninv, rank, auxdata, ctab, uniq,
                                               onlybreakties);
            } else {
                // A null auxdata makes the later steps skip parity handling.
                auxdata = null;
            }
        }


        // Each pass favours one tied atom and re-ranks, until genrank reaches orig_genrank.
        while (genrank != orig_genrank) {

            int atno = selectFromTiedAtoms(rank, auxdata, ctab, molecule, uniq, onlybreakties, parityAndCTinCanon);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) {
                    caninv[i] = -1;
                } else {
                    // Doubling leaves a free odd value under each rank, so decrementing one atom
                    // puts it below its tied partners but above the next lower rank. For example,
                    // rank 3 gives 8, the chosen atom gets 7, and rank 2 gives 6.
                    caninv[i] = (rank[i] + 1) << 1;
                }
            }

            caninv[atno]--;

            genrank = addParityInfoToRanks(molecule, caninv, rank, auxdata, ctab, uniq, onlybreakties);
        }
    }

    private static final int selectFromTiedAtoms(int[] rank, int[] auxdata, int[][] ctab,
                                                 MoleculeGraph graph, int[] uniq, boolean onlybreakties, boolean parityAndCT) {
        // order them according to rank, so the highest ranked atom will be first

        if (parityAndCT) {
            int natomsWithParity = 0;

            int n = ctab.length;

            if (auxdata != null) {
                for (int i = 0; i < n; i++) {
                    if (auxdata[i] != 0) {
                        natomsWithParity++;
                    }
                }
            }

            if (natomsWithParity > 0) {
                int[][] rank_atom = new int[2][natomsWithParity];
                int j = 0;
                for (int i = 0; i < n; i++) {
                    if (auxdata[i] != 0) {
                        rank_atom[0][j] = i;
                        rank_atom[1][j++] = rank[i];
                    }
                }

                ArrayTools.sortDescending(rank_atom[1], rank_atom[0]);

                int atno = getTiedIndexFromCommonLigandRank(rank_atom, ctab, rank, auxdata,
                                                            graph, uniq, onlybreakties);
                if (atno >= 0) {
                    return atno;
                }
            }

        }

        // Fallback: the first atom of the lowest rank held by more than one atom. Ranks are
        // expected to run from 0 without gaps; a rank with no atom ends the loop with -1.
        int atom = -1;
        int cur_rank = -1;
        int occur;
        do {
            cur_rank++;
            occur = 0;
            atom = -1;
            for (int i = 0; i < rank.length; i++) {
                if (rank[i] == cur_rank) {
                    if (atom < 0) atom = i;
                    occur++;
                }
            }
        } while (occur == 1);

        return atom;
    }

    private static final int getTiedIndexFromCommonLigandRank(int[][] rank_atom, int[][] ctab, int[] rank,
                                                              int[] auxdata, MoleculeGraph graph, int[] uniq, boolean onlybreakties) {
        int[] sortedRank = rank_atom[1];
        int[] atom = rank_atom[0];

        int[] candidateatom = new int[atom.length];
        int natom = 0;

        BitSet[] parity_present;
        // walk the lowest ranked parity atoms, stopping at the first rank change once a candidate is found
        for (int i = atom.length - 1;
             i >= 0 && !(i < atom.length - 1 && sortedRank[i] != sortedRank[i + 1] && natom > 0);
             i--) {

            int curratom = atom[i];
            int ncommon = getCommonRankCount(ctab[curratom], rank);
            // Only atoms with at most one tied neighbour pair become candidates.
            if (ncommon < 3) {
                candidateatom[natom++] = curratom;
            }
        }
        if (natom > 0) {
            parity_present = new BitSet[natom];
            int[] tmp_atoms = new int[natom];
            for (int i = 0; i < natom; i++) {
                parity_present[i] = new BitSet();
                tmp_atoms[i] =
                        getAtomIdxBasedOnParity(candidateatom[i], ctab, rank, auxdata, parity_present[i],
                                                graph, uniq, onlybreakties);
            }

            // With several candidates, the one whose parity bits come first in rank order decides.
            // A shared pattern gives -1, and selection falls back to the lowest tied rank.
            int idx = getDistinctSetIdx(parity_present, 0);
            if (idx == -1) {
                return -1;
            } else {
                return tmp_atoms[idx];
            }
        } else {
            return -1;
        }
    }

    /**
     * The result is one more than the number of tied neighbour pairs, capped at 3. A rank shared
     * by three or more neighbours stops the scan, so such a group adds nothing. Ranks 1,1,2,3 give
     * 2, ranks 1,1,2,2 give 3, and ranks 1,1,1 give 1.
     */
    private static final int getCommonRankCount(int[] neis, int[] rank) {
        int ncommon = 0;
        for (int i = 0; i < neis.length; i++) {
            int occur = 0;
            int currank = rank[neis[i]];
            for (int j = i + 1; j < neis.length; j++) {
                if (currank == rank[neis[j]]) {
                    occur++;
                    if (occur > 1) {
                        break;
                    }
                }
            }
            if (occur > 1) {
                break;
            } else if (occur == 1) {
                ncommon++;
            }

            if (ncommon > 1) {
                return 3;
            }
        }
        ncommon++;

        return ncommon;
    }

    static final int getAtomIdxBasedOnParity(int atom, int[][] ctab, int[] rank, int[] auxdata,
                                             BitSet parity_present, MoleculeGraph graph, int[] uniq, boolean onlybreakties) {
        int[] neis = ctab[atom];
        int n = rank.length;
        int[] testrank = new int[n];
        int[] testaux = new int[n];
        long[] testcaninv = new long[n];
        // ties is the first group of equal-ranked neighbours. When it is empty there is no trial
        // and the method returns -1.
        int[] ties = getEquals(neis, rank);
        BitSet[] parity_prev = new BitSet[ties.length];

        for (int i = 0; i < ties.length; i++) {
            parity_prev[i] = new BitSet();
            // addParityInfoToRanks clears each auxdata entry it consumes, so every trial starts
            // from a fresh copy and the caller's auxdata stays intact.
            System.arraycopy(auxdata, 0, testaux, 0, n);
            for (int j = 0; j < n; j++) {
                testcaninv[j] = (rank[j] + 1) << 1;
            }

            testcaninv[ties[i]] -= 1; // prefer the i-th tied neighbour

            addParityInfoToRanks(graph, testcaninv, testrank, testaux, ctab, uniq, onlybreakties);

            // collect the parity information of the atoms that have parity,
            // as seen with the test ranking
            for (int j = 0; j < n; j++) {
                if (auxdata[j] != 0) {
                    int[] tmpneis = ctab[j];

                    int cii1 = 0, cii2 = 0, cii3 = 0, cii4 = Integer.MAX_VALUE;

                    // Atoms with parity are expected to have three or four neighbours; a fourth is
                    // read only when present.
                    cii1 = tmpneis[0];
                    cii2 = tmpneis[1];
                    cii3 = tmpneis[2];
                    if (tmpneis.length == 3) {
                        cii4 = Integer.MAX_VALUE;
                    } else {
                        cii4 = tmpneis[3];
                    }

                    int sparity_conv = parityConversion(cii1, cii2, cii3, cii4, testrank, graph);
                    if (sparity_conv != 0) {
                        // auxdata 1 maps to bit 0 and any other value to bit 1, flipped when the
                        // test ranking reverses the sign. auxdata 2 with conversion -1 on test
                        // rank 4 sets bit 8.
                        int origbit = (auxdata[j] == 1) ? 0 : 1;
                        int bitparity = (sparity_conv == 1) ? origbit : origbit ^ 1;
                        // Bits are indexed by test rank, so sets from different trials compare in
                        // rank order in getDistinctSetIdx.
                        parity_prev[i].set(2 * testrank[j] + bitparity);
                    } else {
                        // parity is undetermined with this ranking: mark both values
                        parity_prev[i].set(2 * testrank[j]);
                        parity_prev[i].set(2 * testrank[j] + 1);
                    }
                }
            }
        }

        int idx = getDistinctSetIdx(parity_prev, 0);
        if (idx == -1) {
            return -1;
        } else {
            parity_present.or(parity_prev[idx]);
            return ties[idx];
        }
    }

    static final int getDistinctSetIdx(BitSet[] parity, int first_set_bit) {
        int origlen = (parity != null) ? parity.length : -1;

        // A single set is returned even if it is empty.
        if (origlen == 1) {
            return 0;
        }

        if (origlen < 1) {
            return -1;
        }

        int lastsmallest = Integer.MAX_VALUE;
        int lastsmallestidx = 0;
        boolean undecided = false;

        // The scan runs from the last set down, so a strictly smaller lowest bit wins. undecided
        // ends up true only when the final minimum is shared by several sets.
        for (int i = parity.length - 1; i >= 0; i--) {
            if (parity[i] == null) continue;
            int nextar = parity[i].nextSetBit(first_set_bit);
            if (nextar < lastsmallest) {
                lastsmallest = nextar;
                lastsmallestidx = i;
                undecided = false;
            } else if (nextar == lastsmallest) {
                undecided = true;
            }
        }

        if (!undecided) {
            return lastsmallestidx;
        } else {
            // An empty set yields -1 from nextSetBit and so counts as the smallest. When that
            // value, or no value at all, is shared, no set can be preferred.
            if (lastsmallest == Integer.MAX_VALUE || lastsmallest == -1) {
                return -1;
            }

            // This nulls entries of the caller's array, so sets lacking the shared bit drop out
            // before the next bit is compared. Example: {2,5}, {2,7} and {3} tie at 2, {3} is
            // dropped, and bit 5 picks index 0.
            for (int i = parity.length - 1; i >= 0; i--) {
                if (parity[i] == null) continue;
                if (!parity[i].get(lastsmallest)) {
                    parity[i] = null;
                }
            }

            int idx = getDistinctSetIdx(parity, lastsmallest + 1);

            return (idx < 0) ? lastsmallestidx : idx;

        }
    }


    /**
     * Returns all atoms sharing the rank of the earliest atom that has an equal-ranked partner
     * later in the list. Ranks 4,2,4,2 return the first and third atoms; when all ranks differ,
     * the array is empty.
     */
    static int[] getEquals(int[] atoms, int[] rank) {
        int n = atoms.length;
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            int upto = 0;
            int curr_rank = rank[atoms[i]];
            ret[upto] = atoms[i];
            for (int j = i; j < n; j++) {
                if (curr_rank == rank[atoms[j]]) {
                    ret[upto++] = atoms[j];
                }
            }
            if (upto > 1) {
                int[] tmp = new int[upto];
                System.arraycopy(ret, 0, tmp, 0, upto);

                return tmp;
            }
        }
        return new int[0];
    }


    public static int breakTies(MoleculeGraph molecule,
                                long[] caninv,
                                int[] rank,
                                int genrank,
                                int[][] ctab,
                                BondTable btab,
                                int[] uniq,
                                boolean onlybreakties) {
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        final int offset = 15;
        int i;

        // Bond types take the first primes and ranks take the primes from index 15 on. Ranks must
        // stay below orig_genrank, and the two prime groups stay distinct only while bond types
        // are below 15.
        long[] prime = GraphInvariants.getPrimeNumbers(orig_genrank + offset);

        long bignum;
        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];
                long prod = (long) 1;
                long sum = 0;

                for (int j = 0; j < neis.length; j++) {
                    int nei = neis[j];
                    if (rank[nei] == -1) continue;
                    long factor;
                    factor = (int) prime[molecule.getBond(btab.getBondIndex(i, nei)).getType()] *
                             prime[rank[nei] + offset];
                    prod *= factor;
                    sum += factor;
                }

                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod + sum;
            }


            // The old rank is scaled by one more than the largest neighbour product of this pass.
            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
                else
                    caninv[i] = -1;
            }

            int ogr = genrank;
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
            // The loop stops when a pass splits no further tie or when all ranks are distinct.
            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);

        // On return, caninv holds the ranks themselves.
        for (i = 0; i < old_genrank; i++) {
            caninv[i] = rank[i];
        }

        return genrank;
    }

    public static int breakTies(MoleculeGraph molecule,
                                long[] caninv,
                                int[] rank,
                                int genrank,
                                int[][] ctab,
                                int[][] bondIndexAdj,
                                int[] uniq,
                                boolean onlybreakties) {
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        final int offset = 15;
        int i;

        long[] prime = GraphInvariants.getPrimeNumbers(orig_genrank + offset);

        long bignum;
        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];
                int[] bNeis = bondIndexAdj[i];
                long prod = (long) 1;
                long sum = 0;

                for (int j = 0; j < neis.length; j++) {
                    int nei = neis[j];
                    if (rank[nei] == -1) continue;

                    // bNeis is indexed by the neighbour's atom index, not by j, so each row must
                    // cover every atom index that can appear as a neighbour.
                    long factor =
                            (int) prime[molecule.getBond(bNeis[nei]).getType()]
                            * prime[rank[nei] + offset];

                    prod *= factor;
                    sum += factor;
                }

                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod + sum;
            }


            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
                else
                    caninv[i] = -1;
            }

            int ogr = genrank;
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);

        for (i = 0; i < old_genrank; i++) {
            caninv[i] = rank[i];
        }

        return genrank;
    }


    public static int CTInfoToRanks(MoleculeGraph molecule, long[] caninv, int[] rank, int genrank,
                                    int[] ctnums, int[] uniq, boolean onlybreakties) {
        int orig_genrank;
        int old_genrank;
        int i, j;
        long bignum;

        boolean hasCT = false;
        for (int ctindex = 0, l = ctnums.length; ctindex < l && !hasCT; ctindex++) {
            if (ctnums[ctindex] > 0) {
                hasCT = true;
            }
        }
        // With no positive cis/trans value, rank and caninv are left untouched.
        if (!hasCT) {
            return genrank;
        }

        // These are the molecule's own connection and bond tables, not the ones canonicalize
        // passes to breakTies.
        int[][] ctab = molecule.getCtab();
        BondTable btab = molecule.getBondTable();

        orig_genrank = uniq[0];
        old_genrank = uniq[1];

        Arrays.fill(caninv, 0);

        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];

                for (j = 0; j < neis.length; j++) {

                    int nei = neis[j];

                    int index = btab.getBondIndex(i, nei);
                    if (ctnums[index] == 0) {
                        continue;
                    }

                    MolBond bond = molecule.getBond(index);

                    //only if all ligand ranks on atom i and atom j differ we will compute the unique ct value
                    if (allLigandRankDiffer(i, nei, ctab, rank)) {
                        //atom that has smaller rank in neighbours of atom i other than j
                        int i1 = getSmallestRank(i, nei, ctab, rank);
                        //atom that has smaller rank in neighbours of atom j other than i
                        int i4 = getSmallestRank(nei, i, ctab, rank);

                        int i2;
                        int i3;
                        // transformCT gets the reference ligands in the bond's own atom1/atom2
                        // order, whichever end atom i is.
                        if (molecule.getAtom(i) == bond.getAtom1()) {
                            i2 = i1;
                            i3 = i4;
                        } else {
                            i2 = i4;
                            i3 = i1;
                        }

                        long val = (long) bond.transformCT(molecule.getAtom(i2), molecule.getAtom(i3), ctnums[index]);
                        // Each bond is used once: its entry is cleared after use, which also
                        // changes the caller's array.
                        ctnums[index] = 0;

                        caninv[i] += val;
                        if (rank[nei] != -1) {
                            caninv[nei] += val;
                        }
                    }
                }

                caninv[i]++;
                if (caninv[i] > bignum) {
                    bignum = caninv[i];
                }
            }


            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
            }

            int ogr = genrank;
            // Only the ranks from genRanks are used; the rank count comes from makeRanks on the
            // ranks copied into caninv.
            GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);

            //copy rank to caninv
            copyRankToCaninv(rank, caninv, old_genrank);

            genrank = GraphInvariants.makeRanks(ctab, caninv, rank, onlybreakties);

            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);
        return genrank;
    }

    static void copyRankToCaninv(int[] rank, long[] caninv, int old_genrank) {
        int i;
        for (i = 0; i < old_genrank; i++) {
            if (rank[i] == -1) continue;
            caninv[i] = rank[i];
        }
    }

    //for a bond between atoms i and j, returns true only if all ligand rank are differ on both atoms
    static boolean allLigandRankDiffer(int i, int j, int[][] ctab, int[] rank) {
        int[] neis;
        int len;

        // More than three neighbours means false. With one other neighbour, rank2 stays
        // Integer.MIN_VALUE and the end counts as differing. With none, both stay
        // Integer.MIN_VALUE and the result is false.
        int rank1 = Integer.MIN_VALUE;
        int rank2 = Integer.MIN_VALUE;
        neis = ctab[i];
        len = neis.length;
        if (len > 3)
            return false;
        for (int n = 0; n < len; n++) {
            if (neis[n] != j) {
                if (rank1 == Integer.MIN_VALUE) {
                    rank1 = rank[neis[n]];
                } else {
                    rank2 = rank[neis[n]];
                }
            }
        }
        if (rank1 == rank2) {
            return false;
        }

        rank1 = Integer.MIN_VALUE;
        rank2 = Integer.MIN_VALUE;
        neis = ctab[j];
        len = neis.length;
        if (len > 3)
            return false;
        for (int n = 0; n < len; n++) {
            if (neis[n] != i) {
                if (rank1 == Integer.MIN_VALUE) {
                    rank1 = rank[neis[n]];
                } else {
                    rank2 = rank[neis[n]];
                }
            }
        }
        if (rank1 == rank2) {
            return false;
        }
        return true;
    }

    // returns the index of neighbour vertex in atomIndex1 which has minimal rank,
    // that is not equal to atomIndex2, or -1 if there is none
    static int getSmallestRank(int atomIndex1, int atomIndex2, int[][] ctab, int[] rank) {
        int[] nAdj = ctab[atomIndex1];
        int minIndex = -1;
        int minRank = Integer.MAX_VALUE;
        int rankI;
        for (int adj : nAdj) {
            // Strict comparison keeps the first neighbour in ctab order when ranks tie.
            if (adj != atomIndex2 && (rankI = rank[adj]) < minRank) {
                minRank = rankI;
                minIndex = adj;
            }
        }
        return minIndex;
    }

    //ranks serves as input rank ranks, and output comes back there too
    static int addParityInfoToRanks(MoleculeGraph molecule, long[] caninv,
                                    int[] ranks, int[] auxdata, int[][] ctab, int[] uniq,
                                    boolean onlybreakties) {
        int orig_grind = uniq[0];
        int old_grind = uniq[1];

        boolean overflow = false;
        long[] edges;
        long bignum;

        int i;
        int genrank;

        edges = GraphInvariants.getPrimeNumbers(orig_grind);

        genrank = GraphInvariants.genRanks(caninv, ranks, onlybreakties, old_grind);

        int[] oldranks = new int[ctab.length];
        boolean another_iteration;
        // bignum is not reset per iteration, so it holds the largest product seen so far.
        bignum = 0;
        do {
            for (i = 0; i < old_grind; i++) {
                if (ranks[i] == -1) continue;

                int[] neis = ctab[i];
                int len = neis.length;
                long prod = 1;

                for (int j = 0; j < len; j++) {
                    int nei = neis[j];
                    if (ranks[nei] == -1) continue;
                    // Neighbour ranks index the prime table, so they must stay below orig_grind.
                    prod *= edges[ranks[nei]];
                }

                if (auxdata != null && auxdata[i] != 0) {
                    int cii1 = 0, cii2 = 0, cii3 = 0, cii4 = Integer.MAX_VALUE;

                    // An atom with parity must have at least three neighbours; a missing fourth
                    // ligand is passed as Integer.MAX_VALUE.
                    cii1 = neis[0];
                    cii2 = neis[1];
                    cii3 = neis[2];
                    if (len == 3) {
                        cii4 = Integer.MAX_VALUE;
                    } else {
                        cii4 = neis[3];
                    }

                    int sparity_conv = parityConversion(cii1, cii2, cii3, cii4, ranks, molecule);
                    if (sparity_conv != 0) {
                        // parity value as seen with the current ranking
                        int ctype = sparity_conv == 1 ? auxdata[i] : auxdata[i] ^ 3;

                        long factor = ctype == 1 ?
                                edges[1] : edges[2];

                        prod *= factor;
                        // Clearing the entry applies each atom's parity only once over all
                        // iterations; callers that need it again pass a copy.
                        auxdata[i] = 0;
                    }
                }

                // Only a product that has wrapped to a negative value is caught here. Once set,
                // overflow stays set for the remaining iterations.
                if (prod < 0) overflow = true;
                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod;
            }

            if (!overflow) {
                // bignum * genrank must not exceed Long.MAX_VALUE for the fast rank update,
                // so the product is computed without overflow
                BigInteger bigbignum = new BigInteger(String.valueOf(bignum));
                BigInteger biggenrank = new BigInteger(String.valueOf(genrank));
                BigInteger updatemax = bigbignum.multiply(biggenrank);
                int compres = updatemax.compareTo(BigInteger.valueOf(Long.MAX_VALUE));
                // compareTo gives -1 only below the limit, so a product equal to Long.MAX_VALUE
                // also takes the slower path.
                if (compres != -1) {
                    overflow = true;
                }
            }

            int old_genrank = genrank;
            if (overflow)
                genrank = getNewranksBasedOnOldRanksAndCaninv(oldranks, ranks, caninv, old_genrank, old_grind);
            else
                genrank = getNewranksBasedOnOldRanksAndCaninvSpeedup(ranks, caninv, bignum, old_grind);

            another_iteration = genrank != old_genrank;

        } while (another_iteration);

        return genrank;
    }

    // refines the ranks: atoms of the same old rank are split by ascending caninv value;
    // newranks is a work array, the result is copied back to ranks
    static int getNewranksBasedOnOldRanksAndCaninv(int[] newranks, int[] ranks, long[] caninv,
                                                  int genrank, int n) {
        int nextrank = 0;
        for (int i = 0; i < n; i++) {
            newranks[i] = -1;
        }
        // Atoms with old rank -1 never match and keep -1, and old ranks must lie below genrank.
        // Three atoms of old rank 0 with caninv 5, 3 and 5 get new ranks 1, 0 and 1.
        for (int r = 0; r < genrank; r++) {
            int count;
            do {
                count = 0;
                long min = Long.MAX_VALUE;
                for (int j = 0; j < n; j++) {
                    if (newranks[j] == -1 && ranks[j] == r) {
                        count++;
                        if (caninv[j] < min) {
                            min = caninv[j];
                        }
                    }
                }
                if (count != 0) {
                    for (int j = 0; j < n; j++) {
                        if (ranks[j] == r && caninv[j] == min) {
                            newranks[j] = nextrank;
                        }
                    }
                    nextrank++;
                }
            } while (count != 0);
        }
        System.arraycopy(newranks, 0, ranks, 0, n);
        return nextrank;
    }

    // same as getNewranksBasedOnOldRanksAndCaninv, usable when bignum * rank cannot overflow
    static int getNewranksBasedOnOldRanksAndCaninvSpeedup(int[] ranks, long[] caninv, long bignum, int n) {
        for (int i = 0; i < n; i++) {
            long r = ranks[i];
            if (r != -1L) {
                // Every product is at least 1 and at most bignum, so adding rank*bignum keeps the
                // old rank groups apart and in order. With bignum 30, rank 0 lands in 1..30 and
                // rank 1 in 31..60.
                caninv[i] += r * bignum;
            }
        }
        return GraphInvariants.genRanks(caninv, ranks, true, n);
    }

    // compares the parity sign of the ligand order given by atom indices with the one given by ranks;
    // hydrogens are handled as Integer.MAX_VALUE.
    // returns 1 if they agree, -1 if they differ, 0 if either is undefined
    static int parityConversion(int a1, int a2, int a3, int a4, int[] ranks, MoleculeGraph mol) {

        int exptpri1 = (isHydrogen(mol.getAtom(a1))) ? Integer.MAX_VALUE : a1;
        int exptpri2 = (isHydrogen(mol.getAtom(a2))) ? Integer.MAX_VALUE : a2;
        int exptpri3 = (isHydrogen(mol.getAtom(a3))) ? Integer.MAX_VALUE : a3;
        // An a4 of Integer.MAX_VALUE stands for an absent fourth ligand and is not looked up.
        int exptpri4 = (a4 == Integer.MAX_VALUE || isHydrogen(mol.getAtom(a4))) ? Integer.MAX_VALUE : a4;

        int relativeParity = MolAtom.paritySign(exptpri1, exptpri2, exptpri3, exptpri4);
        if (relativeParity == 0) {
            return 0;
        } else {
            // Ranks replace the atom indices, with hydrogens kept at Integer.MAX_VALUE in both
            // orderings.
            int testRelativeParity = MolAtom.paritySign(exptpri1 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri1],
                                                        exptpri2 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri2],
                                                        exptpri3 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri3],
                                                        exptpri4 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri4]);
            if (testRelativeParity == 0) {
                return 0;
            } else {
                int parity_conversion = relativeParity == testRelativeParity ? 1 : -1;
                return parity_conversion;
            }
        }
    }


}
