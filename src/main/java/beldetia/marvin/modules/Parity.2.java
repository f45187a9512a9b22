package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;
import java.util.Vector;

public final class Parity extends MarvinModule implements StereoConstants {

    private MoleculeGraph mol = null;

    private MoleculeGraph origmol = null;

    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    private int[][] ctab = null;
    private BondTable btab = null;
    int[] stereoInfo = null;
    private int[] hydrogenInfo = null;

    private MoleculeGraph arommol = null;
    private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
    private int[] chirality = null;
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    private boolean useOnlyFirstAtom = true;

    /**
     * Scanning from the last bond, returns the first one that starts at a1 and carries an up or
     * down flag, or null.
     */
    static MolBond getWedge(MolAtom a1) {
        // check bonds, if any of it has up or down flags (0x30) set
        for (int i = a1.getBondCount() - 1; i >= 0; --i) {
            MolBond b = a1.getBond(i);
            if (b.getAtom1() == a1 && (b.getFlags() & 0x30) != 0) {
                return b;
            }
        }
        return null;
    }

    /**
     * The wedge is cleared first. Parity 0 leaves it cleared and 3 sets both flags. Any other
     * value swaps the bond so that ma is atom1 and steps its states until localParityTH matches,
     * with 3 read as 0. On false the bond keeps its last state.
     */
    static boolean setWedgeLocal(MolBond wedge, int parity, int idx, MolAtom ma, int[] checkParity, MoleculeGraph mol) {
        // reset all wedges
        wedge.setFlags(0, 0x30);
        if (parity == 0) {
            // no wedge on chiral atom
            return true;
        } else if (parity != 3) { // neither parity, nor puckered
            boolean succeeded = false, tryagain = true;
            if (wedge.getAtom1() != ma) wedge.swap();
            while (tryagain && !succeeded) {
                tryagain = wedge.stepWedge();
                int p1 = localParityTH(mol, ma, checkParity, true);
                if (p1 == 3) p1 = 0; // if puckered is interpreted same as no parity
                succeeded = (parity == p1);
            }
            return succeeded;
        } else { // puckered
            // set both bonds pointing towards to chiral atom
            wedge.setFlags(0x30, 0x30);
        }
        return true;
    }

    /**
     * 3 and 0 compare equal on both sides. An empty index array gives true.
     */
    static boolean isParityEqual(final int[] indices, int[] checkParity, MoleculeGraph mol) {
        for (int i = 0; i < indices.length; ++i) {
            int index = indices[i];
            int p = checkParity[index];
            if (p == 3) p = 0; // treat puckered as no parity
            int p1 = mol.getLocalParity(index);
            if (p1 == 3) p1 = 0;
            if (p != p1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike resetUpDownFlags, this also clears bonds flagged both up and down, on every bond
     * touching a cluster atom.
     */
    static void clearWedges(MoleculeGraph mg, int[] cluster) {
        for (int i = 0; i < cluster.length; ++i) {
            MolAtom ma = mg.getAtom(cluster[i]);
            for (int j=0; j < ma.getBondCount(); j++) {
                MolBond mb = ma.getBond(j);
                mb.setFlags(0, 0x30);
            }
        }
    }

    boolean setParity0D(int[] par) {
        if (par.length != mol.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setFlags(par[i], 7);
        }

        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        return true;
    }

    boolean setParity2D(int[] parities) {
        // Fewer than four atoms or a length mismatch leaves everything unchanged.
        if ((parities.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) {
            return false;
        }
        correctCanhaveparity(stereoInfo, parities);
        // Only bonds flagged both up and down survive the reset. Bit 0x20 then records whether
        // each atom still has a wedge.
        resetUpDownFlags(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasWedgedBond()) {
                stereoInfo[i] |= 0x20;
            } else {
                stereoInfo[i] &= ~0x20;
            }
        }
        MoleculeGraph mg = mol;
        Vector clusters = findChiralClusters(parities);
        boolean[] bridgeAtoms = setBridgeAtoms(parities, mg);

        boolean[] wedgedBonds = new boolean[mg.getBondCount()];
        // Flags are saved before any cluster is wedged, so a failure in any cluster restores every
        // bond. In that case null is passed instead of wedgedBonds.
        int[] bondFlags = getBondFlags(mg);
        for (int j = 0; j < clusters.size(); j++) {
            int[] chiralCluster = (int[]) clusters.elementAt(j);
            boolean[] canChangePar = new boolean[chiralCluster.length];
            MolBond[][] bonds = setupStereoBonds(chiralCluster, bridgeAtoms,
                    stereoInfo, ringCount,
                    atomInSmallestRing,
                    parities, wedgedBonds,
                    canChangePar, mg, ctab, btab, this.useOnlyFirstAtom);

            boolean succeeded = setStereoAtoms(bonds, chiralCluster, 0, parities, mg, stereoInfo);

            if (!succeeded) {
                restoreWedges(mg, bondFlags, wedgedBonds);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            setupSecondWedge(canChangePar, bonds, chiralCluster, parities, wedgedBonds, mg);
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, wedgedBonds);
        return true;
    }

    // clears the up/down flags of all bonds except those having both flags set
    static void resetUpDownFlags(MoleculeGraph mg) {
        int ac = mg.getBondCount();
        for (int i = ac - 1; i >= 0; --i) {
            MolBond bond = mg.getBond(i);
            if ((bond.getFlags() & 0x30) != 0x30) {
                bond.setFlags(0, 0x30);
            }
        }
    }

    /**
     * A null cluster resets the whole molecule. Otherwise only bonds whose atom1 is in the cluster
     * are reset, matching getWedge, which looks at atom1.
     */
    static void resetUpDownFlags(int[] cluster, MoleculeGraph mg) {
        if (cluster == null) {
            resetUpDownFlags(mg);
        } else {
            BitSet clust = new BitSet();
            for (int i = 0; i < cluster.length; ++i) {
                clust.set(cluster[i]);
            }
            int ac = mg.getBondCount();
            for (int i = ac - 1; i >= 0; --i) {
                MolBond bond = mg.getBond(i);
                if (clust.get(mg.indexOf(bond.getAtom1()))) {
                    if ((bond.getFlags() & 0x30) != 0x30) {
                        bond.setFlags(0, 0x30);
                    }
                }
            }
        }
    }

    boolean setParity(int atomIndex, int chParity) {
        if (mol.getAtomCount() < 4) {
            return false;
        }
        // Any parity change invalidates the cached chirality and axial chirality.
        this.stereocalculated = false;
        this.axchiralityCalculated = false;
        // In 0D the parity is written straight into the low three flag bits and marked with 0x200.
        if (mol.getDim() == 0) {
            mol.getAtom(atomIndex).setFlags(chParity, 7);
            stereoInfo[atomIndex] |= 0x200;
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
            return true;
        } else if (mol.getDim() == 2) {
            int p0 = getParity(atomIndex);
            if (p0 == chParity) {
                return true;
            }
            int[] par = new int[mol.getAtomCount()];
            for (int i = 0; i < mol.getAtomCount(); i++) {
                par[i] = getParity(i);
            }
            par[atomIndex] = chParity;
            int[] chiralCluster = findChiralClusters(par, atomIndex, mol, ctab);
            // Only bonds touching cluster atoms are cleared, and those flagged both up and down
            // are kept. Wedges elsewhere stay.
            for (int i = 0; i < chiralCluster.length; ++i) {
                MolAtom ma = mol.getAtom(chiralCluster[i]);
                for (int j = 0; j < ma.getBondCount(); ++j) {
                    MolBond b = ma.getBond(j);
                    if ((b.getFlags() & 0x30) != 0x30) {
                        b.setFlags(0, 0x30);
                    }
                }
                if (mol.getAtom(chiralCluster[i]).hasWedgedBond()) {
                    stereoInfo[chiralCluster[i]] |= 0x20;
                } else {
                    stereoInfo[chiralCluster[i]] &= ~0x20;
                }
            }
            boolean[] bridgeAtoms = setBridgeAtoms(par, mol);
            boolean[] wedgedBonds = new boolean[mol.getBondCount()];
            int[] bondFlags = getBondFlags(mol);
            boolean[] canChangePar = new boolean[chiralCluster.length];
            MolBond[][] bonds = setupStereoBonds(chiralCluster, bridgeAtoms,
                    stereoInfo, ringCount,
                    atomInSmallestRing,
                    par, wedgedBonds,
                    canChangePar, mol, ctab, btab, this.useOnlyFirstAtom);
            boolean succeeded = setStereoAtoms(bonds, chiralCluster, 0, par, mol, stereoInfo);

            if (!succeeded) {
                restoreWedges(mol, bondFlags, wedgedBonds);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            setupSecondWedge(canChangePar, bonds, chiralCluster,
                    par, wedgedBonds, mol);

            int p;
            // Afterwards, 0x200 is set only on cluster atoms whose local parity is 1 or 2.
            for (int i = 0; i < chiralCluster.length; ++i) {
                p = mol.getLocalParity(chiralCluster[i]);
                stereoInfo[chiralCluster[i]] &= ~0x200;
                if (p == 1 || p == 2) {
                    stereoInfo[chiralCluster[i]] |= 0x200;
                }
            }

            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, wedgedBonds);
        }
        // A dimension other than 0 or 2 changes nothing and still returns true.
        return true;
    }

    static int[] findChiralClusters(int[] parity,
    		int atomIndex, MoleculeGraph mg, int[][] ctab) {
        int[] count = new int[mg.getAtomCount()];
        int[] chiralAtoms = null;
        int j;
        for (int i = 0; i < count.length; i++) {
            if (parity[i] > 0 && parity[i] != 3) {
                count[i] = 0;
                for (j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0) {
                        count[i]++;
                    }
                }
            } else {
                count[i] = -1;
            }
        }
        count[atomIndex] = -1;
        chiralAtoms = new int[1];
        chiralAtoms[0] = atomIndex;
        // chiralAtoms grows inside the loop and its length is read again each time, so this is a
        // breadth-first walk. It enters only atoms whose count is still above -1, that is parity 1
        // or 2, and marks each one -1 as it is added. The seed atom is included whatever its own
        // parity.
        for (int i = 0; i < chiralAtoms.length; i++) {
            chiralAtoms = findChiralAtoms(i, count, chiralAtoms, ctab);
        }
        return chiralAtoms;
    }

    Vector<int[]> findChiralClusters(int[] parity) {
        Vector<int[]> clusters = new Vector<int[]>();
        int[] count = new int[mol.getAtomCount()];
        int[] chiralAtoms = null;
        int j, maxIndex;
        // For each atom of parity 1 or 2, count holds how many neighbors have parity above 0,
        // including 3. All other atoms get -1 and are never added by the walk.
        for (int i = 0; i < count.length; i++) {
            if (parity[i] > 0 && parity[i] != 3) {
                count[i] = 0;
                for (j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0) {
                        count[i]++;
                    }
                }
            } else {
                count[i] = -1;
            }
        }
        // Each round seeds a new cluster with the index findMaxNu returns, so every atom ends up
        // in at most one cluster.
        while ((maxIndex = findMaxNu(count)) > -1) { //find max with nu
            count[maxIndex] = -1; //let's mark it
            //create cluster with maxIndex
            chiralAtoms = new int[1];
            chiralAtoms[0] = maxIndex;
            for (int i = 0; i < chiralAtoms.length; i++) {
                chiralAtoms = findChiralAtoms(i, count, chiralAtoms, ctab);
            }
            clusters.addElement(chiralAtoms);
        }
        return clusters;
    }

    /**
     * Two passes over the neighbors: the first sizes the array, the second appends the neighbors
     * and marks them -1 in count, which the caller relies on.
     */
    static int[] findChiralAtoms(int in, int[] count, int[] chiralAtoms, int[][] ctab) {
        int ai = chiralAtoms[in];
        int j, l = 0;
        for (j = 0; j < ctab[ai].length; j++) {
            if (count[ctab[ai][j]] > -1) {
                l++;
            }
        }
        int[] newchiralAtoms = new int[chiralAtoms.length + l];
        System.arraycopy(chiralAtoms, 0, newchiralAtoms, 0, chiralAtoms.length);
        int runner = 0;
        for (j = 0; j < ctab[ai].length; j++) {
            int k = ctab[ai][j];
            if (count[k] > -1) {
                count[k] = -1;
                newchiralAtoms[chiralAtoms.length + runner] = k;
                runner++;
            }
        }
        return newchiralAtoms;
    }

    // marks the atoms having more than one neighbor with parity
    static boolean[] setBridgeAtoms(int[] parity, MoleculeGraph mg) {
        boolean[] bridgeAtoms = new boolean[mg.getAtomCount()];
        int[][] ctab = mg.getCtab();
        for (int i = 0; i < mg.getAtomCount(); i++) {
            int count = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (parity[ctab[i][j]] > 0) {
                    count++;
                }
            }
            if (count > 1) {
                bridgeAtoms[i] = true;
            }
        }
        return bridgeAtoms;
    }

    static MolBond[][] setupStereoBonds(int[] cluster, boolean[] bridgeAtoms,
            int[] stereoInfo,
            int[] ringCount, int[] atomInSmallestRing,
            int[] parity, boolean[] wedgedBonds,
    		boolean[] canChangePar, MoleculeGraph mg, int[][] ctab,
            BondTable btab, boolean onlyFirst) {
        MolBond[][] bonds = null;
        MolAtom ma;
        int bidx, acount, i, j, bondcount, neighborcount;
        bonds = new MolBond[cluster.length][];
        // sface is shared by all atoms of the cluster, so a bond already taken as a candidate by
        // one atom is never offered to another.
        boolean[] sface = new boolean[mg.getBondCount()];
        for (int k = 0; k < cluster.length; k++) {
            i = cluster[k];
            ma = mg.getAtom(i);
            int[] c = ctab[i];
            acount = 0;
            bondcount = ma.getBondCount();
            int[] tmpcount = new int[bondcount];
            neighborcount = 0;
            for (j = 0; j < c.length; j++) {
                bidx = btab.getBondIndex(i, c[j]);
                // Only single bonds qualify. With onlyFirst false, a bond to a neighbor of parity
                // 3 is skipped.
                if (ma.getBond(j).getType() == 1 && !sface[bidx] && (onlyFirst || parity[c[j]] != 3)) {
                    tmpcount[acount++] = j;
                    sface[bidx] = true;
                }
                if (ringCount[c[j]] == 0) {
                    neighborcount++;
                }
            }
            int g[] = new int[acount];
            System.arraycopy(tmpcount, 0, g, 0, acount);

            // reorder the candidate bonds in place
            rearrangeBondBasedOnAtno(mg, g, rearrangeSmallestRingBond(mg, g, rearrangeBridgeBond(mg, g, rearrangeBondBasedOnAtno(mg, g, rearrangeBondToTerminal(mg, g, 0, ma, c, stereoInfo),  ma, c, stereoInfo, ringCount, true, onlyFirst),  ma, c, stereoInfo, bridgeAtoms),  ma, c, stereoInfo, atomInSmallestRing),  ma, c, stereoInfo, ringCount, false, onlyFirst);

            for (j = 0; j < acount; j++) {
                swapBond(ma, ma.getBond(g[j]), btab.getBondIndex(i, c[g[j]]), wedgedBonds);
            }
            MolBond[] mb = new MolBond[acount];
            for (j = 0; j < acount; j++) {
                mb[j] = ma.getBond(g[j]);
            }
            bonds[k] = mb;
            // A second wedge is allowed only on a non-puckered center with exactly four neighbors
            // and more than one neighbor outside rings.
            canChangePar[k] = (parity[i] != 3) && (c.length == 4) && (neighborcount > 1);
        }
        return bonds;
    }

    static boolean setupSecondWedge(boolean[] canChangePar, MolBond[][] bonds, int[] cluster, int[] parity,
    		boolean[] wedgedBonds, MoleculeGraph mg) {
        boolean succeeded = true;
        // Atoms are visited in reverse cluster order. A second wedge is tried only when the first
        // candidate is wedged and the second is not. Stepping stops at the first state that passes
        // parityCheck or when the states run out.
        for (int k = cluster.length - 1; k >= 0; --k) {
            if (!canChangePar[k] || bonds[k].length <= 1) {
                continue;
            }
            boolean tryagain, psucceeded;
            MolBond wedge = bonds[k][0];
            MolBond mb = bonds[k][1];
            if ((wedge.getFlags() & 0x30) == 0 ||
                    (mb.getFlags() & 0x30) != 0) {
                continue;
            }
            tryagain = true;
            psucceeded = false;
            swapBond(mg.getAtom(cluster[k]), mb, mg.indexOf(mb), wedgedBonds);
            while (tryagain && !psucceeded) {
                tryagain = mb.stepWedge();
                psucceeded = parityCheck(k, cluster, parity, mg);
            }
            succeeded = succeeded & psucceeded;
        }
        return succeeded;
    }

    /**
     * Backtracking over the cluster. The atom at position keeps stepping its own wedge states, and
     * only when its parity check passes does it try to place the rest of the cluster; if that
     * fails, it steps again. It returns false once its states run out, so the work can grow as the
     * product of the state counts of the cluster atoms.
     */
    static boolean setStereoAtoms(MolBond[][] bonds, int[] cluster, int position, int[] parity,
            MoleculeGraph mol, int[] stereoInfo) {
        MolBond[] mb = bonds[position];
        boolean b1 = true;
        while (true) {
            if (parityCheck(position, cluster, parity, mol)) {
                if (position + 1 < cluster.length) {
                    b1 = setStereoAtoms(bonds, cluster, position + 1, parity,
                            mol, stereoInfo);
                }
                if (b1) {
                    return true;
                }
            }
            // Running out of states clears this atom's wedge bit (0x20). Any other step sets it.
            if (!MolBond.stepWedge(mb)) {
                stereoInfo[cluster[position]] &= ~0x20;
                return false;
            } else {
                stereoInfo[cluster[position]] |= 0x20;
            }
        }
    }

    int getChirality(int atomIndex) {
        if (mol.getAtomCount() < 4) {
            return 0;
        }
        // Atoms with exactly two bonds take the allene path before any cached calculation runs.
        if (mol.getAtom(atomIndex).getBondCount() == 2) {
            return getAlleneLikeChirality(atomIndex);
        }
        stereogenicCenterCalculation();
        if (mol.getDim() != 2) {
            // Without bit 8 in stereoInfo the result is 0.
            return (stereoInfo[atomIndex] & 8) > 0 ? chirality[atomIndex] : 0;
        }
        // in 2D a center without wedge is reported as 3
        return (stereoInfo[atomIndex] & 8) > 0 ? ((stereoInfo[atomIndex] & 0x20) > 0 ? chirality[atomIndex] : 3) : 0;
    }

    boolean setChirality(int atomIndex, int newChirality) {
        int current = getChirality(atomIndex);
        // Only 0D and 2D are handled; other dimensions return false.
        if (mol.getDim() <= 2) {
            if (current == newChirality) {
                return true;
            }
            // A value with exactly one of the 0x18 bits set is reached through the parity. If
            // neither parity gives it, the parity is cleared and false is returned. Any other
            // value is passed to setParity as a parity.
            if ((newChirality & 0x18) != 0 && newChirality != 24) {
                int parity = getParity(atomIndex);
                boolean succeeded;
                if ((current & 0x18) != 0) {
                    // invert the current parity
                    succeeded = setParity(atomIndex, parity ^ 3);
                } else {
                    succeeded = setParity(atomIndex, 1);
                    if (getChirality(atomIndex) != newChirality) {
                        succeeded = setParity(atomIndex, 2);
                    }
                }
                if (getChirality(atomIndex) != newChirality) {
                    setParity(atomIndex, 0);
                    succeeded = false;
                }
                return succeeded;
            }
            return setParity(atomIndex, newChirality);
        }
        return false;
    }

    private void stereogenicCenterCalculation() {
        if (!this.stereocalculated) {
            // Aromatization and double bond replacement work on a clone, so mol itself is not
            // changed. The result is cached until setParity clears stereocalculated.
            this.arommol = (MoleculeGraph)mol.clone();
            arommol.aromatize();
            replaceDoubleBondsForTH(arommol);

            fillHydrogenInfo(hydrogenInfo, arommol);

            int atomCount = arommol.getAtomCount();
            int bondCount = arommol.getBondCount();

            ez = new int[bondCount];
            int[] griv = new int[atomCount];
            arommol.getGrinv(griv, 9);
            int[] thcands = new int[atomCount];
            int[] possibleThCandidates = new int[atomCount];
            int thCands = 0;
            int noRc = 0;

            for (int i = 0; i < atomCount; ++i) {
                // Candidates for which hasEqualGriv holds are deferred to the iterative pass,
                // which uses ranks. The others are ordered constitutionally right away.
                if ((stereoInfo[i] & 8) > 0 && bondConditionForParity(arommol.getAtom(i))) {
                    if (hasEqualGriv(ctab[i], griv)) {
                        possibleThCandidates[noRc++] = i;
                    } else {
                        thcands[thCands++] = i;
                    }
                }
            }
            int[] tmp = new int[thCands];
            System.arraycopy(thcands, 0, tmp, 0, thCands);
            int[] thCenters = tmp;
            int[] candidatesWithEqGriv = new int[noRc];
            System.arraycopy(possibleThCandidates, 0, candidatesWithEqGriv, 0, noRc);

            int ezcandc = 0;
            int ezcandwonly1c = 0;
            boolean[] eztest = new boolean[2];
            int[] tmp2;

            int[] smallestRings = arommol.getSmallestRingSizeForIdx();

            for (int i = 0; i < bondCount; ++i) {
                MolBond mb = arommol.getBond(i);
                int type = mb.getType();
                //can be a candidate
                if (type == 2 || type == 4 || type == 7) {
                    eztest[0] = false;
                    eztest[1] = false;
                    MolAtom ma1 = mb.getAtom1();
                    MolAtom ma2 = mb.getAtom2();
                    int idx1 = arommol.indexOf(ma1), idx2 = arommol.indexOf(ma2);
                    int sr1 = smallestRings[idx1], sr2 = smallestRings[idx2];
                    // Both ends must pass the ligand check, and at least one end must have a
                    // smallest ring size of 0 or at least 8. Bonds of types 2, 4 and 7 inside
                    // smaller rings on both sides are never E/Z candidates.
                    if (checkLigandAndBonds(ma1, ctab[idx1], idx2, 0, eztest, griv, hydrogenInfo, idx1)
                            && checkLigandAndBonds(ma2, ctab[idx2], idx1, 1, eztest, griv, hydrogenInfo, idx2)
                            && (sr1 == 0 || sr1 >= 8 || sr2 == 0 || sr2 >= 8)) {
                        // the atom buffers are reused for the bond candidates
                        if (eztest[0] && eztest[1]) {
                            thcands[ezcandc++] = i;
                        } else {
                            possibleThCandidates[ezcandwonly1c++] = i;
                        }
                    }
                }
            }
            tmp = new int[ezcandc];
            System.arraycopy(thcands, 0, tmp, 0, ezcandc);
            int[] ezcands = tmp;
            tmp2 = new int[ezcandwonly1c];
            System.arraycopy(possibleThCandidates, 0, tmp2, 0, ezcandwonly1c);
            int[] ezcandsWithEqGriv = tmp2;

            calculateTHChirality(arommol, thCenters, ctab, stereoInfo, ringCount, this.useOnlyFirstAtom, chirality, null, hydrogenInfo);

            int[] ranks = new int[atomCount];
            calculateEZ(arommol, ezcands, ctab, null, ranks, ez, hydrogenInfo, stereoInfo);

            boolean reiterate;
            // Each pass marks every candidate it resolves as -1 and reports true only if it
            // resolved one with a nonzero result. The loop therefore ends after at most one pass
            // per candidate plus one. Later tetrahedral passes read the ranks written by
            // calculateEZ.
            do {
                reiterate = calculateTHChirality(arommol, candidatesWithEqGriv, ctab, stereoInfo, ringCount, this.useOnlyFirstAtom, chirality, ranks, hydrogenInfo);
                reiterate |= calculateEZ(arommol, ezcandsWithEqGriv, ctab, chirality, ranks, ez, hydrogenInfo, stereoInfo);
            } while (reiterate);
            closeSgroups(this.mol);
        }
        stereocalculated = true;
    }

    /////////////////////////////
    // chirality calculation
    /////////////////////////////

    private static boolean calculateTHChirality(MoleculeGraph mol, int[] cand, int[][] ctab,
            int[] stereoInfo, int[] ringCount, boolean useOnlyFirst,
            int[] chirality,
            int[] ranks, int[] hydrogenInfo) {
        boolean calcAgain = false;
        int i = 0;
        boolean[] trval = new boolean[1];
        int dim = mol.getDim();
        while (i < cand.length) {
            trval[0] = false;
            int idx = cand[i];
            if (idx >= 0) {
                int[] neighbors = ctab[idx];
                int ch = 0;
                if (!hasAmbiguousLigand(neighbors, mol)) {
                    int[] neworder = null;
                    // Without the 0x200 bit, neworder stays null.
                    if ((stereoInfo[idx] & 0x200) > 0) {
                        if (ranks == null) {
                            neworder = orderCIPConstitutional(neighbors, idx, mol, hydrogenInfo); //constitutional
                        } else {
                            neworder = orderCIPTopographical(neighbors, idx, mol, chirality, ranks, trval, hydrogenInfo, stereoInfo); //topographical
                        }
                    }
                    ch = calculateChiralirtyFromOrder(neworder, dim, mol, idx, neighbors, ringCount, useOnlyFirst, trval[0]);
                }
                // A missing result, including a center with a neighbor above atomic number 109, is
                // stored as 3. The candidate is marked -1 so later passes skip it.
                chirality[idx] = ch == 0 ? 3 : ch;
                calcAgain |= (ch != 0);
                cand[i] = -1;
            }
            ++i;
        }
        return calcAgain;
    }

    private static boolean hasAmbiguousLigand(int[] neighbors, MoleculeGraph mol) {
        for (int neighbor : neighbors) {
            // Atomic numbers above 109 count as ambiguous.
            if (mol.getAtom(neighbor).getAtno() > 109) {
                return true;
            }
        }
        return false;
    }

    private static boolean calculateEZ(MoleculeGraph emol, int[] cand, int[][] ctab, int[] chirality,
    		int[] ranks, int[] ez, int[] hydrogenInfo, int[] stereoInfo) {
        boolean calcAgain = false;
        int i = 0;
        while (i < cand.length) {
            int bidx = cand[i];
            if (bidx >= 0) {
                MolBond mb = emol.getBond(bidx);
                int sa1 = emol.indexOf(mb.getAtom1());
                int sa2 = emol.indexOf(mb.getAtom2());
                MolAtom sam1 = getCTLigand(sa1, ctab[sa1], sa2, emol, chirality, ranks, hydrogenInfo, stereoInfo);
                if (sam1 != null) {
                    MolAtom sam2 = getCTLigand(sa2, ctab[sa2], sa1, emol, chirality, ranks, hydrogenInfo, stereoInfo);
                    if (sam2 != null) {
                        int ezCh = emol.getStereo2(mb, sam1, sam2);
                        ez[bidx] = ezCh;
                        // Both ends receive the E/Z result as their rank, which the next
                        // tetrahedral pass reads. A bond whose ligand on either side is not yet
                        // found stays a candidate.
                        ranks[sa1] = ezCh;
                        ranks[sa2] = ezCh;
                        calcAgain |= (ezCh != 0);
                        cand[i] = -1;
                    }
                }
            }
            ++i;
        }
        return calcAgain;
    }

}
