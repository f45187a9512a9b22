package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;
import java.util.BitSet;

public class SmilesExport extends MolExportModule implements StereoConstants {
    boolean querySmarts = false;
    boolean cx = false;
    int[] origBtab2; // bond flags for every atom pair, stored row by row.
    int[] smilesAtoms; // Maps writing indices to atom indices
    int[][] ringNumbers; // for every atom it contains the ring numbers.
    MoleculeGraph molecule;
    private int[][] origCtab; // all atom-atom bonds.
    private BondTable origBtab;
    int[] ctab2smi; // array to get the matching smiles index for a ctab index.
    long[] atomFlags; // flags for each atom.
    private int[] branchDepth; // branches depth.
    
    void appendTopology(StringBuffer buf, int flags, boolean fuzzy,
                        MoleculeGraph m) throws MolExportException {
        // Bit 1024 writes "@" and bit 2048 writes "!@". If both bits are set, nothing is written.
        // Without fuzzy, any topology bit throws.
        int stereo = flags & 0xc00; // topology bits
        if (stereo != 0 && !fuzzy) {
            throwMolExportExceptionSMILES(m);
        }
        if (stereo == 1024) {
            buf.append("@");
        } else if (stereo == 2048) {
            buf.append("!@");
        }
    }

    void appendBond(StringBuffer buf, int flags, String query, boolean fuzzy, boolean conj,
                    MoleculeGraph m) throws MolExportException {
            // query bond
	    if ((flags & 0x10) == 16) {
                buf.append(query);
                if (!fuzzy) {
                    throwMolExportExceptionCXSMILES(m);
                }
		return;
	    }

            int bondtype = (flags & 0xf);

            // Plain SMILES allows only bond types 1 to 4. Type 9 is accepted only in CXSMILES
            // mode.
            if (!fuzzy && (bondtype > 4 || bondtype < 1)) {
                // coordinate bonds are allowed in CXSMILES
                if (!cx || bondtype != 9) {
                    throwMolExportExceptionSMILES(m);
                }
            }

            int stereo = flags & 0xc00;

	    appendTopology(buf, flags, fuzzy, m);

	    if (bondtype == 1) {
		// A single bond in a conjugated context that already carries topology gets no "-".
		if (!conj || stereo == 0) {
		    buf.append("-");
		}
	    } else if (bondtype == 2) {
		 buf.append("=");
	    } else if (bondtype == 3) {
		 buf.append("#");
            } else if (bondtype == 4) {
		 buf.append(":");
            } else if (bondtype == 0 && stereo == 0) {
	         buf.append("~");
            } else if (bondtype == 5) {
	         // The topology is repeated for each alternative. With flag 1024 this yields "@-,@=".
	         buf.append("-,");
                 appendTopology(buf, flags, fuzzy, m);
                 buf.append("=");
            } else if (bondtype == 6) {
                if (stereo == 0) {
	            buf.append("-,:");
                }
            } else if (bondtype == 7) {
	         buf.append("=,");
                 appendTopology(buf, flags, fuzzy, m);
	         buf.append(":");
	    }
    }

    /**
     * Returns the field itself, so changes made by the caller show up here.
     */
    public final int[] getSmilesAtomOrder() {
	return smilesAtoms;
    }

    private int pushRings(int a, int b, int prev, int l, int[] t1, boolean t[], boolean[] t0, int[] ranks) {
	// Stores (a, b) and then (a, cn) for every other unvisited neighbour that closes a cycle back
	// to a. Each entry takes two ints, and the new length is returned.
	t1[l++] = a;
	t1[l++] = b;
	int[] conn = origCtab[a];
	for (int i = 0; i < conn.length; i++) {
            int cn = conn[i];
            if (cn != prev && cn != b && !t[cn] && findUnvisitedRing(a, cn, t, t0, ranks) >= 0) {
	        t1[l++] = a;
	        t1[l++] = cn;
            }
	}
	return l;
    }

    /**
     * Removes every pair stored as (a, b) and shifts the later pairs down.
     */
    private int removeRingClosure(int[] rcl, int l, int a, int b) {
	for (int i = l; i >= 2; ) {
            int from = rcl[--i];
            int to = rcl[--i];
            if (to == a && from == b) {
                l -= 2;
                System.arraycopy(rcl, i + 2, rcl, i, l - i);
            }
        }
	return l;
    }

    /**
     * For each pair, an identical earlier pair means the later copy is removed, so the first
     * occurrence stays.
     */
    private int removeSuperfluousRings(int[] rcl, int l) {
	for (int i = l; i >= 2; ) {
            int from = rcl[--i];
            int to = rcl[--i];
	    for (int j = i; j >= 2; ) {
                int from1 = rcl[--j];
		int to1 = rcl[--j];
		if (to1 == to && from1 == from) {
                    l -= 2;
		    System.arraycopy(rcl, i + 2, rcl, i, l - i);
                    break;
		}
	    }
    	}
	return l;
    }

    /**
     * Pairs are consumed from the end of rcl, and each gets provisional id l/2 down to 1. Both
     * endpoints store the id in their first free (-1) slot of ringNumbers and the partner atom in
     * ringBonds. Rows must start filled with -1 and keep a free slot.
     */
    private static void closeRings(int l, int[] rcl, int[][] ringBonds, int[] ranks, int[] smiIndex, int[][] ringNumbers, int[] atoms) {
	int[] ringreuse = new int[l/2+1];
        for (int i = l / 2; i > 0; --i) {
            int to = rcl[--l];
            int from = rcl[--l];
            int rto = smiIndex[to];
            int rfrom = smiIndex[from];
	    int[] ringNum = ringNumbers[to];
	    int ringpos = 0;
	    while (ringpos < ringNum.length && ringNum[ringpos] != -1) {
                ringpos++;
	    }
	    ringNum[ringpos] = i;
	    ringBonds[to][ringpos] = from;
	    ringNum = ringNumbers[from];
	    int rfrompos = 0;
	    while (rfrompos < ringNum.length && ringNum[rfrompos] !=-1) {
                rfrompos++;
            }
            ringNum[rfrompos] = i;
	    ringBonds[from][rfrompos] = to;
	    if (rfrompos != 0) {
                fixUniqueness(rto, ringpos, rfrom, rfrompos, ringBonds, ringNumbers, atoms);
            }
        }

	// Second pass, in writing order: an id seen for the first time takes the smallest free digit
	// from 1 up, and its second occurrence frees that digit. Two rings that do not overlap
	// therefore both get digit 1. Digit 0 is never handed out.
	BitSet ringbs = new BitSet(ringreuse.length);
        for (int i = 0; i < atoms.length; ++i) {
            int[] ringNum = ringNumbers[atoms[i]];
            for (int ring = ringNum.length - 1; ring >= 0; --ring) {
                int ringClosure = ringNum[ring];
                if (ringClosure < 0) {
                    continue;
                }
                if (ringreuse[ringClosure] > 0) {
                    int v = ringreuse[ringClosure];
                    ringbs.clear(v);
                    ringNum[ring] = v;
                } else {
                    int nc = ringbs.nextClearBit(1);
                    ringreuse[ringClosure] = nc;
                    ringNum[ring] = nc;
                    ringbs.set(nc);
                }
            }
        }
    }

    /**
     * rto and rfrom are writing positions, not atom indices. Only atoms written strictly between
     * them are checked. On the first match the ids and ring partners of adjacent slots are
     * exchanged, and the check recurses toward slot 0.
     */
    private static void fixUniqueness(int rto, int ringpos, int rfrom, int rfrompos, int[][] ringBonds, int[][] ringNumbers, int[] smilesAtoms) {
	int lowatom = smilesAtoms[rfrom];
	int highatom = smilesAtoms[rto];
	for (int i = rfrom + 1; i < rto; i++) {
	    int[] ringNum = ringNumbers[smilesAtoms[i]];
	    for (int j = 0; j < ringNum.length; j++) {
		int r = ringNum[j];
		if (r == -1) continue;
		if (r == ringNumbers[lowatom][rfrompos-1]) {
		    ringNumbers[highatom][ringpos] = ringNumbers[lowatom][rfrompos-1];
		    ringNum[j] = ringNumbers[lowatom][rfrompos];

		    int tmp = ringBonds[lowatom][rfrompos - 1];
		    ringBonds[lowatom][rfrompos - 1] = ringBonds[lowatom][rfrompos];
		    ringBonds[lowatom][rfrompos] = tmp;
		    if (rfrompos - 1 > 0) {
			fixUniqueness(rto, ringpos, rfrom, rfrompos - 1, ringBonds, ringNumbers, smilesAtoms);
		    }
		    return;
		}
	    }
	}
    }

    private static final int findSmallestRankUnvisitedAtom(int[] rank, boolean[] m) {
	int min = 0;
	int minrankatom = -1;
	for (int i = 0; i < rank.length; ++i) {
	    if (m[i]) {
		continue;
	    }
	    // Ties go to the lower atom index, and -1 means every atom is visited.
	    if (minrankatom == -1 || rank[i] < min) {
		min = rank[i];
		minrankatom = i;
	    }
	}
	return minrankatom;
    }

    private static final int findSmallestRankUnvisitedAtom(int[] rank, boolean[] m, int[] a) {
	// Assumes every rank is at most m.length. Ties go to the first candidate in a, and -1 means
	// all are visited.
	int min = m.length + 1;
	int minrankatom = -1;
	for (int i = 0; i < a.length; ++i) {
	    int at = a[i];
	    if (m[at]) {
		continue;
	    }
	    if (rank[at] < min) {
		min = rank[at];
		minrankatom = at;
	    }
	}
	return minrankatom;
    }

    private int countUnvisitedNeighbors(int a[], boolean m[]) {
	int count = 0;
	for (int i = a.length-1; i >= 0; i--) {
            if (!m[a[i]]) {
                ++count;
            }
        }
	return count;
    }

    private int findUnvisitedRing(int at, int from, boolean visited[], boolean m[], int[] rank) {
	int[] al = origCtab[at];
	int[] a = new int[al.length];
	System.arraycopy(al, 0, a, 0, a.length);
	int[] r = new int[a.length];
	for (int i = 0; i < r.length; ++i) {
            r[i] = rank[a[i]];
        }
	// After the descending sort, the loop from the end tries neighbours in ascending rank, so the
	// lowest-ranked neighbour that closes a cycle is returned.
	ArrayTools.sortDescending(r, a);
	for (int i = a.length - 1; i >= 0; --i) {
	    int conn = a[i];
	    if (conn == from || visited[conn]) continue;
	    // m is scratch space, reset from visited for every candidate.
	    System.arraycopy(visited, 0, m, 0, visited.length);
	    if(areConnected(at, conn, from, m)) {
                return conn;
            }
	}
	return -1;
    }

    /**
     * Depth-first search that never steps straight back to prev. Recursion depth can reach the
     * atom count.
     */
    private boolean areConnected(int prev, int act, int target, boolean m[]) {
	for(int i : origCtab[act]) {
	    if (i == prev || m[i]) {
		continue;
	    }
	    m[i] = true;
	    if (i == target || areConnected(act, i, target, m)) {
		return true;
	    }
	}
	return false;
    }

    private void createBtab2() {
	MoleculeGraph m = molecule;
	int na = m.getAtomCount();
	int[][] origCtab = this.origCtab;
	BondTable origBtab = this.origBtab;

	// Row-major na x na matrix, symmetric, with -1 for unbonded pairs. For 1000 atoms this is a
	// million ints.
	int[] btab2 = origBtab2 = new int[na * na];
	int[] tmp = new int[na];
	for (int i = 0; i < na; ++i) {
            tmp[i] = -1;
        }
	for (int i = 0; i < na; ++i) {
            System.arraycopy(tmp, 0, btab2, i * na, na);
        }
	for (int i = 0; i < na; ++i) {
	    int[] c = origCtab[i];
	    for (int j = 0; j < c.length; ++j) {
		int at1 = c[j];
	    	MolBond b = m.getBond(origBtab.getBondIndex(i, at1));
	    	// The mask 0xdcf drops bit 0x10, so that bit is set only below, for untyped bonds that
	    	// carry a query string.
	    	int bt = (b.getFlags() & 0xdcf);
                // untyped bond with a query string is a query bond
                if ((bt & 0xf) == 0 && b.getQuerystr() != null) {
                    bt |= 0x10;
                }
            	btab2[at1 * na + i] = bt;
            	btab2[i * na + at1] = bt;
	    }
        }
    }

    private int tetrahedralMol2Smi(int q, int[][] ringBonds) {
        int[] l = origCtab[q];
        int origCtabLength = origCtab.length;
        int maxSmiAtomNumber = origCtabLength + 10;
	// Only atoms with 3 or 4 neighbours can be tetrahedral centres.
	if (l.length > 4 || l.length < 3) {
	    return 0;
	}
	int parity = querySmarts ? molecule.getLocalParity(q) : molecule.getParity(q);
	// only tetrahedral parity (type 1) is handled here
	if (parity != 0 && molecule.getParityType(q) != 1) {
            parity = 0;
        }
	boolean inv = (parity & 4) == 4;
	parity &= 3;
	if (parity == 1 || parity == 2) {
            boolean[] hasImplH = new boolean[2]; // 2 elements need
            int[] aa = orderMolType(q, hasImplH, origCtab, molecule);
            int x = aa[0], y = aa[1] ,z = aa[2] , w = aa[3];
	    // Two entries equal to the hydrogen placeholder (implicit plus explicit H, or two explicit
	    // H) mean two identical ligands, so the centre is not stereo.
	    if (z == w) { // same peer, not stereo
		return 0;
	    }
            
            boolean hasImpl = hasImplH[0];
            boolean hasH = hasImplH[1];
            int orig_ih = hasH ? ctab2smi[aa[4]] : -1;
            int currSign = MolAtom.paritySign(x, y, z, w);
            // next need to change the order of these atoms according matching indexes in smiles.
            int qSmi = ctab2smi[q];
            int impH = -1;

            // search a smaller lexic. number for  the implicit hydrogen or current atom.
            // based on that will set a previous atom number as implicit to form rings.
            if (qSmi > 0) {
                int[] alreadySeen = new int[4];
                int k =0;
                for (int i = 0; i < 5; i++) { // at most 4 of these are real neighbors
                    // Indices at or above the atom count are placeholders and have no SMILES
                    // index. Slot 4 is included because it holds the explicit hydrogen, whose slot
                    // among 0..3 was replaced by a placeholder.
                    if(aa[i] < origCtabLength && ctab2smi[aa[i]] < qSmi) {
                        alreadySeen[k++] = ctab2smi[aa[i]];
                    }
                }
                // search down for the nearest smaller atom number that is already used.
                int i = 1; 
                while (qSmi - i >= 0) {
                    for (int newIndx = 0; newIndx < k; newIndx++) {
                        if ((qSmi - i) == alreadySeen[newIndx]) {
                            impH = qSmi - i;
                            i = origCtabLength;; // will also finish loop
                            break;
                        }
                    }
                    i++;
                }
            } else if (hasImpl) {
                impH = qSmi;
            } else { // no implicit H, search down for a atom number was or will be ring atom.
                int ringAtom = -1, k = 0, rAlength = ringNumbers[q].length;
                while(ringNumbers[q][k] >= 0 && k < rAlength) {// break when no more ring number or end of array
                    ringAtom = ctab2smi[ringBonds[q][k++]];
                }
                if (ringAtom >= 0) {
                    impH = ringAtom;
                } else { // no existing ring atoms, we need to create a fake one
                    int[] alreadySeen = new int[4];
                    int seen = 0;
                    for (int i = 0; i < 5; i++) { // at most 4 of these are real neighbors
                        if(aa[i] < origCtabLength) {
                            alreadySeen[seen++] = ctab2smi[aa[i]];
                        }
                    }
                    // search up for the nearest greater atom number that is a neighbor.
                    int i = 1;
                    while (qSmi + i < origCtabLength) {
                        for (int newIndx = 0; newIndx < seen; newIndx++) {
                            if ((qSmi + i) == alreadySeen[newIndx]) {
                                impH = qSmi + i;
                                i = origCtabLength;; // will also finish loop
                                break;
                            }
                        }
                        i++;
                    }
                }
            }

	    // number of ring-opening
	    int roc = 0;
	    for (int i = 0; i < ringNumbers[q].length; ++i) {
	        if (ringNumbers[q][i] >= 0) ++roc;
	    }
            
            int x1 = ctab2smi[x];
            int y1 = ctab2smi[y];
            int z1 = ctab2smi[z];
            int w1 = w < origCtabLength ? ctab2smi[w] : w;
            int chj = impH; // order of smiles numbers changed for helper atom where it is needed.
            // The neighbour whose index equals impH is moved past every real index (for a 20-atom
            // molecule, to 31), so the parity is computed as if that neighbour came last.
            x = x1 == chj ? maxSmiAtomNumber + 1 : x1;
            y = y1 == chj ? maxSmiAtomNumber + 1 : y1;
            z = z1 == chj ? maxSmiAtomNumber + 1 : z1;
            w = w1 == chj ? maxSmiAtomNumber + 1 : w1;
            orig_ih = orig_ih == chj ? w : orig_ih;

	    // Ring-closure digits are written right after q, so neighbours reached through ring bonds
	    // take positions qSmi+1 onward. Other neighbours written after q shift up by roc. With roc
	    // 1, the ring partner becomes qSmi+1 and a neighbour at qSmi+3 becomes qSmi+4.
	    if (roc == 0) {
                if (hasH) {
                    w = orig_ih;
                }
	    } else if (roc == 1) {
		int ringAtom = 0;
                int r = ringBonds[q][ringAtom];
		int rNumber = ctab2smi[r];
		if (x != impH) {
		    x = x == rNumber ? qSmi + 1 : x < qSmi ? x : x + 1;
		}
		if (y != impH) {
		    y = y == rNumber ? qSmi + 1 : y < qSmi ? y : y + 1;
		}
		if (z != impH) {
		    z = z == rNumber ? qSmi + 1 : z < qSmi ? z : z + 1;
		}
                if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 1;
		    w = orig_ih;
                } else {
                    if (w != impH) {
		        w = w == rNumber ? qSmi + 1 : w < qSmi ? w : w + 1;
		    }
                }
	    } else if (roc == 2) {
		int rNumber1 = ctab2smi[ringBonds[q][1]];
		int rNumber0 = ctab2smi[ringBonds[q][0]];
		if (x != impH) {
		    x = x == rNumber1 ? qSmi + 1 : x == rNumber0 ? qSmi + 2 : x < qSmi ? x : x + 2;
		}
		if (y != impH) {
		    y = y == rNumber1 ? qSmi + 1 : y == rNumber0 ? qSmi + 2 : y < qSmi ? y : y + 2;
		}
		if (z != impH) {
		    z = z == rNumber1 ? qSmi + 1 : z == rNumber0 ? qSmi + 2 : z < qSmi ? z : z + 2;
		}
		if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 2;
		    w = orig_ih;
		} else {
                    if (w != impH) {
		        w = w == rNumber1 ? qSmi + 1 : w == rNumber0 ? qSmi + 2 : w < qSmi ? w : w + 2;
		    }
                }
	    } else {
		int rNumber2 = ctab2smi[ringBonds[q][2]];
		int rNumber1 = ctab2smi[ringBonds[q][1]];
		int rNumber0 = ctab2smi[ringBonds[q][0]];
		if (x != impH) {
		    x = x == rNumber2 ? qSmi + 1 : x == rNumber1 ? qSmi + 2
		        : x == rNumber0 ? qSmi + 3 : x < qSmi ? x : x + 3;
		}
		if (y != impH) {
		    y = y == rNumber2 ? qSmi + 1 : y == rNumber1 ? qSmi + 2
		        : y == rNumber0 ? qSmi + 3 : y < qSmi ? y : y + 3;
		}
		if (z != impH) {
		    z = z == rNumber2 ? qSmi + 1 : z == rNumber1 ? qSmi + 2
		        : z == rNumber0 ? qSmi + 3 : z < qSmi ? z : z + 3;
		}
		if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 3;
		    w = orig_ih;
		} else {
                    if (w != impH) {
		        w = w == rNumber2 ? qSmi + 1 : w == rNumber1 ? qSmi + 2
		            : w == rNumber0 ? qSmi + 3 : w < qSmi ? w : w + 3;
		    }
                }
	    }

	    int newSign = MolAtom.paritySign(x, y, z, w);
            // A permutation of opposite sign swaps parity 1 and 2 (~1 & 3 is 2, ~2 & 3 is 1). The
            // inversion bit 4 is restored afterwards.
            if (currSign != newSign) {
		parity = ~parity & 3;
            }
	    if (inv) {
                parity |= 4;
            }
	} else {
	    parity = 0;
	}
	return parity;
    }

    private static int allenMol2Smi(int atom, int[] ranks, MoleculeGraph m) {
        int parity = m.getParity(atom);
        // only allenic parity (type 2) is handled here
        if (parity != 0 && m.getParityType(atom) != 2) {
            parity = 0;
        }
	boolean inv = (parity & 4) == 4;
	parity &= 3;

	if (parity == 1 ||
	    parity == 2) { 
            int[][] ctab = m.getCtab();
            int[] auxTab = {-1, -1, -1, -1};
	    int[] en = getAllenicLigands(auxTab, atom, ctab, m);
	    if (en == null) {
		return 0;
            }
	    int x, y, z, w;
	    int currSign = 0;
            int na = m.getAtomCount();
	    currSign = MolAtom.paritySign(en[0], en[1], en[2], en[3]);
            // Sentinel ligands are ranked through the terminal chain atom that auxTab recorded for
            // their slot.
            x = en[0] < na ? ranks[en[0]] : ranks[auxTab[0]];
            y = en[1] < na ? ranks[en[1]] : ranks[auxTab[1]];
            z = en[2] < na ? ranks[en[2]] : ranks[auxTab[2]];
            w = en[3] < na ? ranks[en[3]] : ranks[auxTab[3]];
	    int newSign = MolAtom.paritySign(x, y, z, w);
            // The parity is swapped when the signs match.
            if (currSign == newSign) {
		parity = ~parity & 3;
	    }
	    if (inv) {
                parity |= 4;
            }
	} else {
	    parity = 0;
	}
	return parity;
    }

    /**
     * Walks both ways from a two-neighbour, double-bonds-only atom to the chain ends and returns
     * two ligands per end. It returns null for a cycle, for an end with fewer than 2 or at least 4
     * neighbours, or for ends at unequal distances.
     */
    static int[] getAllenicLigands(int[] auxTab, int atom, int[][] ctab, MoleculeGraph m) {
	int[] neighbors = ctab[atom];
	int c = neighbors.length;
	int[] en = null;
	if (c == 2 && hasOnlyDoubleBond(m.getAtom(atom))) {
	    en = new int[4];
            int stereoAtoms = 0;
            int auxTabPoint = 0;
	    int firstDist = 0;
	    for (int cno = 0; cno < c; ++cno) {
	        int prev = atom;
                int diez = neighbors[cno];
		int dist = 0;
		BitSet alternating = new BitSet();
		loop:
                for (;;) {
		    alternating.set(diez);
		    int[] diezNeighbors = ctab[diez];
                    MolAtom diezAtom = m.getAtom(diez);
		    int dc = diezNeighbors.length;
		    if (dc == 2 && hasOnlyDoubleBond(diezAtom)) { // step along the cumulated chain
			int pi = getIndexNotTo(prev, diezNeighbors);
			prev = diez;
			diez = pi;
			++dist;
                        if (alternating.get(diez)) { // chain closes into a cycle
                            return null;
                        }
		    } else if (dc >= 4) { // too many neighbors to handle
			return null;
		    } else {
		        for (int i = 0; i < dc; ++i) {
			    int p = diezNeighbors[i];
			    if (p != prev) {
				// Hydrogens and empty positions become sentinels above any atom index. The first
				// end uses MAX_VALUE and the second uses MAX_VALUE-2, so the two ends never
				// compare equal.
				en[stereoAtoms] = isHydrogen(m.getAtom(p)) ? (stereoAtoms < 2 ? Integer.MAX_VALUE: Integer.MAX_VALUE - 2) : p;
				++stereoAtoms;
                                if (auxTab != null) {
                                    auxTab[auxTabPoint++] = diez;
                                }
			    }
                        }
			if (dc == 2) {
			    en[stereoAtoms] = (stereoAtoms < 2 ? Integer.MAX_VALUE: Integer.MAX_VALUE - 2);
			    ++stereoAtoms;
                            if (auxTab != null) {
                                auxTab[auxTabPoint++] = diez;
                            }
			} else if (dc < 2) {
			    return null;
			}
			break loop;
		    }
                }
		// both ends of the chain must be at the same distance
		if (cno == 0) {
		    firstDist = dist;
		} else if (firstDist != dist) {
		    return null;
		}
	    }
	}
	return en;
    }

    private static boolean hasOnlyDoubleBond(MolAtom a) {
	for (int i = 0, nbonds = a.getBondCount(); i < nbonds; ++i) {
	    if (a.getBond(i).getType() != 2) {
		return false;
            }
        }
	return true;
    }

    /**
     * Returns -1 only if every entry equals prev.
     */
    private static int getIndexNotTo(int prev, int[] a) {
	for (int i = 0, len = a.length; i < len; ++i) {
	    if (a[i] != prev) {
		return a[i];
            }
        }
	return -1;
    }
    
    private static final int[] orderMolType(int q, boolean[] hasImplH, int[][] ctab, MoleculeGraph m) {
	int[] a = new int[5]; // This will be the order
        int maxSmiAtomNumber = ctab.length + 10;
        // Slot 4 ends up holding the explicit hydrogen's atom index, or ctab.length+11 when there
        // is none.
        a[4] = maxSmiAtomNumber + 1; // Dummy invalid atom number.
	int chj = -1;
        if (ctab[q].length == 3) { // implicit H
            a[3] = maxSmiAtomNumber;
            hasImplH[0] = true;
        }
	int k = 0;
	while (k < ctab[q].length) {
            MolAtom at = m.getAtom(ctab[q][k]);
            if (at.getAtno() == 1 && at.getMassno() == 0) {
		a[k] = maxSmiAtomNumber;
                hasImplH[1] = true;
		chj = ctab[q][k];
	    } else {
		a[k] = ctab[q][k];
            }
	    ++k;
	}
	// Sort the array, lower index is first
	k = 1;
	// Bubble sort that restarts at 1 after every swap. Placeholders sort last.
	while (k < 4) {
            if (a[k - 1] > a[k]) {
		int tmp = a[k - 1];
		a[k - 1] = a[k];
		a[k] = tmp;
                k = 1;
            } else {
                ++k;
            }
        }
	// Remember the hydrogen neighbor in the last slot.
        if (hasImplH[1]) {
            a[4] = chj;
        }
	return a;
    }

    private void initStereo1(MoleculeGraph m) {
        // Computes the branch depth of each atom from the branch open/close flags.
        int na = origCtab.length;
        // An atom's depth is the value before its own flags apply: 4 opens a branch and 8 closes
        // one. Flags 4, 0, 8, 0 give depths 0, 1, 1, 0.
        branchDepth = new int[na];
        int branchMaxAllowed = 0;
        for (int atNo = 0; atNo < na; atNo++) {
            branchDepth[atNo] = branchMaxAllowed;
            long atomFlag = atomFlags[atNo];
            if ((atomFlag & 4L) != 0) {
                branchMaxAllowed++;
            }
            if ((atomFlag & 8L) != 0) {
                branchMaxAllowed--;
            }
        }
    }
}
