/*
 * Reorders a molecule's atoms so that atoms scored as rare come first. calculateAtomProbabilities
 * multiplies an atom-type score, query-property factors and a bond-count factor into atomProbs,
 * where a lower value means an earlier place. calcOrder then repeatedly takes the lowest-scored
 * unordered atom through findMin, scaling neighbour scores by NEIGHBOUR_MODIFIER between picks,
 * and records the permutation in newToOld and oldToNew. rearrangeAtoms applies that permutation to
 * a clone and, for zero-dimensional input, adjusts parities whose neighbour ordering changed. The
 * index tables stay readable after getRearrangedMolecule has run.
 */
package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.AtomTypeConstants;
import beldetia.util.MolHandler;

/**
 * A class for rearranging atoms within a molecule to achieve better performance of
 * the search engine.
 */
public final class AtomRearranger implements AtomTypeConstants, StereoConstants {
    /**
     * Factor applied to the probabilities of the neighbours of an already ordered atom.
     */
    public static final double NEIGHBOUR_MODIFIER = 0.5;

    /**
     * Entry -1 marks an atom not yet ordered; findMin relies on this to skip atoms already placed.
     */
    private int[] oldToNew; //[oldIdx], newIdx, off: -1
    /**
     * Filled in pick order, so position k holds the old index of the k-th atom chosen.
     */
    private int[] newToOld; //[newIdx], oldIdx, idx = 0..atomCnt

    /**
     * Per-atom score indexed by old atom index; lower scores are picked earlier, and the values
     * are changed in place while the ordering runs.
     */
    private double[] atomProbs;
    private Molecule mol;

    /**
     * Next free position in newToOld; only registerOrder advances it, so the loop in calcOrder
     * ends after exactly one pick per atom.
     */
    private int nextAtom;

    /**
     * Constructs an <code>AtomRearranger</code> object for the specified structure.
     * @param molecule a structure with atoms that may be rearranged.
     */
    public AtomRearranger(Molecule molecule) {
        mol = molecule;
    }

    /**
     * Rearranges atoms within the structure of this <code>AtomRearranger</code> object
     * to achieve better performance of the search engine.
     * @return the rearranged species of the initial structure.
     */
    public Molecule getRearrangedMolecule() {
        // The simplified form is only inspected here; scoring, ordering and cloning all work on
        // mol itself.
        Molecule m = mol.getSimplifiedMolecule();

        // R-group, reaction, Sgroup-bearing and single-atom structures are returned unchanged, and
        // this call then builds no index tables, so getNewToOld and getOldToNew stay null if
        // nothing built them before.
        if (m instanceof RgMolecule || m instanceof RxnMolecule ||
                                            m.getSgroupCount() > 0 ||
                                                m.getAtomCount() <= 1) {
            return mol;
        }
        // Scores must exist before calcOrder, because findMin and reduceChildrenProbs read and
        // modify atomProbs.
        calculateAtomProbabilities();

        calcOrder();
        Molecule newMol;
        // When the chosen order is the identity, the input object itself is returned instead of a
        // copy.
        if (isRearrangable()) {
            newMol = rearrangeAtoms();
        } else {
            newMol = mol;
        }
        return newMol;
    }

    private void calcOrder() {
        // Both tables are allocated fresh, so a repeated call rebuilds them from the current
        // contents of atomProbs.
        newToOld = new int[mol.getAtomCount()];
        oldToNew = new int[newToOld.length];
        for (int i = 0; i < newToOld.length; i++) {
            oldToNew[i] = -1;
        }
        nextAtom = 0;
        // The first atom is picked before any neighbour scaling has happened.
        newToOld[nextAtom] = findMin();
        registerOrder(nextAtom, newToOld[nextAtom]);
        while (nextAtom < newToOld.length) {
            reduceChildrenProbs(newToOld[nextAtom]);
            newToOld[nextAtom] = findMin();
            registerOrder(nextAtom, newToOld[nextAtom]);
        }
    }

    private void reduceChildrenProbs(int oldParentIdx) {
        // Scaling is multiplicative, so an atom reached by two calls ends at a quarter of its
        // score, e.g. 0.48 becomes 0.12.
        int[] oldChildren = mol.getCtab()[oldParentIdx];
        for (int i = 0; i < oldChildren.length; i++) {
            atomProbs[oldChildren[i]] *= NEIGHBOUR_MODIFIER;
        }
    }

    /**
     * Updates newToOld[], oldToNew[], nextAtom.
     */
    private void registerOrder(int newAtom, int oldAtom) {
        newToOld[newAtom] = oldAtom;
        oldToNew[oldAtom] = newAtom;
        nextAtom++;
    }

    private int findMin() {
        // -1 is returned only when every atom is already ordered or no unordered atom scores below
        // 100.
        double min = 100;
        int minIndex = -1;
        for (int i = 0; i < atomProbs.length; i++) {
            double atomProb = atomProbs[i];
            // The strict comparison means that among equal scores the lowest old index wins, e.g.
            // two plain carbons at 0.384 resolve to the smaller index.
            if (-1 == oldToNew[i] && min > atomProb) {
                min = atomProb;
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * Returns the order of atom indices for structure of this <code>AtomRearranger</code>.
     * @return order of atom indices.
     * For {@link #getRearrangedMolecule rearranged species} A, A->B atom index translation
     * may be written as: B[A[i]] = i, where 0 &le; i &lt; a, and a is the atom count.
     */
    public int[] getNewToOld() {
        // Returns the internal array itself, so changes made by a caller alter this object's
        // table; it is null until the atoms have been ordered.
        return newToOld;
    }

    /**
     * Returns the conversion table between indices of atoms before and after rearrangement.
     * @return the conversion table between indices of atoms before and after rearrangement.
     * For {@link #getRearrangedMolecule rearranged species} A, 
     * A-&gt;B atom index translation may be written as: <br>A[B[i]] = i.
     * @see #getNewToOld
     */
    public int[] getOldToNew() {
        // Shares its array and null rule with getNewToOld; after ordering, every entry holds a new
        // index.
        return oldToNew;
    }

    private boolean isRearrangable() {
        // Because newToOld is a permutation of 0..n-1, it is a run of consecutive values only when
        // it starts at 0, that is only for the identity; e.g. {0,2,1} returns true at index 1.
        for (int i = 0; i < newToOld.length - 1; i++) {
            if (newToOld[i] + 1 != newToOld[i + 1]) {
                return true;
            }
        }
        return false;
    }

   /**
    * Performs the atom rearrangement of the structure bound to this <code>AtomRearranger</code> object.
    */
    private Molecule rearrangeAtoms() {
        Molecule newMol = (Molecule) mol.clone();

        // Position i of the clone receives the atom that sat at old index newToOld[i]; e.g. with
        // newToOld {2,0,1} the old third atom becomes the first.
        MolAtom[] newMolAtoms = newMol.getAtomArray();
        for (int i = 0; i < newMolAtoms.length; i++) {
            newMol.setAtom(i, newMolAtoms[newToOld[i]]);
        }
        // Structures with coordinates keep their parities as they are; only zero-dimensional ones
        // have the stored parity compared against the neighbour order.
        if (mol.getDim() == 0) {
            checkParities(newMolAtoms, newMol);
        }
        return newMol;
    }

    private void checkParities(MolAtom[] newMolAtoms, Molecule newMol) {
        for (int i = 0; i < newMolAtoms.length; i++) {
            // Parities are read from the original molecule by old index; only the low two bits
            // decide, and the values 0 and 3 are left alone.
            int parity = mol.getLocalParity(i) & 3;
            if (parity != 0 &&
                    parity != 3) {
                // now it is 'even' (anti) or 'odd' (clock)
                int[] oldNeighbours = new int[4];
                // Up to four neighbour slots are filled from the connection table; a plain
                // hydrogen neighbour is replaced by Integer.MAX_VALUE, so its slot carries the
                // same value before and after renumbering.
                int[] oldNFromCtab = mol.getCtab()[i];
                for (int j = 0; j < oldNFromCtab.length; j++) {
                    oldNeighbours[j] = oldNFromCtab[j];
                    MolAtom nAtom = mol.getAtom(oldNeighbours[j]);
                    if (MolHandler.isPlainH(nAtom)) {
                        oldNeighbours[j] = Integer.MAX_VALUE;
                    }
                }
                // A three-connected centre gets MAX_VALUE in the fourth slot as well, standing for
                // the missing neighbour.
                if (oldNFromCtab.length == 3) {
                    oldNeighbours[3] = Integer.MAX_VALUE;
                }
                int[] newNeighbours = new int[oldNeighbours.length];
                // Real neighbours are translated through oldToNew while MAX_VALUE slots pass
                // through unchanged, so only renumbered neighbours can alter the comparison.
                for (int j = 0; j < newNeighbours.length; j++) {
                    if (oldNeighbours[j] == Integer.MAX_VALUE) {
                        newNeighbours[j] = Integer.MAX_VALUE;
                    } else {
                        newNeighbours[j] = oldToNew[oldNeighbours[j]];
                    }
                }

                if (!MolAtom.isSameParityClass(oldNeighbours[0],
                                               oldNeighbours[1],
                                               oldNeighbours[2],
                                               oldNeighbours[3],
                                               newNeighbours[0],
                                               newNeighbours[1],
                                               newNeighbours[2],
                                               newNeighbours[3])) {
                    // The flip targets the atom's new index, because newMol holds its atoms in the
                    // new order.
                    flipNewMolChirality(newMol, oldToNew[i]);
                }
            }
        }
    }

    /**
     * Called from checkParities when for the newly calculated atom order
     * the old (input) parity result is not compatible
     */
    private void flipNewMolChirality(Molecule newMol, int i) {
        // Low bits 2 become 1 and other values become 2, while higher bits are kept; e.g. parity 6
        // becomes 5, and 5 becomes 6.
        int parity = newMol.getLocalParity(i);
        int parityOddEven = parity & 3;
        if (parityOddEven == 2) {
            parity &= ~2;
            parity |= 1;
            newMol.setParity(i, parity);
        } else {
            parity &= ~1;
            parity |= 2;
            newMol.setParity(i, parity);
        }
    }

    private void printProbs() {
        for (int i = 0; i < atomProbs.length; i++) {
            System.out.println("P[" + i + "] = " + atomProbs[i]);
        }
    }

    private void calculateAtomProbabilities() {
        // Each score is the product of three factors; for a neutral three-bonded carbon whose
        // query factor is 1 this gives 0.48 * 1 * 0.8 = 0.384.
        atomProbs = new double[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            atomProbs[i] = getAtomTypeProb(atom.getAtno(), atom);
            atomProbs[i] *= getQueryModifier(atom);
            atomProbs[i] *= getBondModifier(atom.getBondCount());
        }
    }

    /**
     * Little modifier to list high connectedness.
     */
    private double getBondModifier(int bondCount) {
        // Lower values for more bonds push highly connected atoms forward; five or more bonds give
        // 0.01.
        double p;
        switch (bondCount) {
        case 0:
            p = 1;
            break;
        case 1:
            p = 0.99;
            break;
        case 2:
            p = 0.9;
            break;
        case 3:
            p = 0.8;
            break;
        case 4:
            p = 0.3;
            break;
        default:
            p = 0.01;
            break;
        }
        return p;
    }

    /**
     * Query related property. Charged, isotopic, radical and otherwise restricted atoms
     * get lower values, so they go first.
     */
    private double getQueryModifier(MolAtom atom) {
        // Factors multiply, so restrictions compound: a +1 charged atom with H property 1 gets
        // 0.01 * 0.5 = 0.005 before the remaining checks.
        double prob = 1;
        int charge = atom.getCharge();
        double chargeModifier;
        // Charges outside -3..3 fall to the smallest factor, 1e-5.
        switch (charge) {
        case -3:
        case 3:
            chargeModifier = 1e-4;
            break;
        case -2:
        case 2:
            chargeModifier = 2e-4;
            break;
        case -1:
        case 1:
            chargeModifier = 1e-2;
            break;
        case 0:
            chargeModifier = 1;
            break;
        default:
            chargeModifier = 1e-5;
            break;
        }

        prob *= chargeModifier;
        if (atom.getMassno() != 0)
            prob *= 0.01;
        if (atom.getRadical() != 0)
            prob *= 0.01;
        if (atom.getValenceProp() != -1)
            prob *= 0.5;
        int ar = atom.getQueryAromaticity();
        if (ar == 2 || ar == 1)
            prob *= 0.5;

        // For each of the H, R, r and X properties the value -1 leaves the score unchanged, listed
        // values get fixed factors, and any other value gets that switch's smallest factor.
        int hc = atom.getQPropAsInt("H");
        double hcMod;
        switch (hc)  {
        case -1:
            hcMod = 1;
            break;
        case 0:
            hcMod = 0.5;
            break;
        case 1:
            hcMod = 0.5;
            break;
        case 2:
            hcMod = 0.2;
            break;
        case 3:
            hcMod = 0.07;
            break;
        default:
            hcMod = 0.01;
            break;
        }
        prob *= hcMod;

        int Rc = atom.getQPropAsInt("R");
        double RcMod;
        switch (Rc) {
        case -1:
            RcMod = 1;
            break;
        case 0:
            RcMod = 0.5;
            break;
        case 256:
            RcMod = 0.5;
            break;
        case 1:
            RcMod = 0.5;
            break;
        case 2:
            RcMod = 0.05;
            break;
        default:
            RcMod = 0.001;
        }
        prob *= RcMod;

        int rc = atom.getQPropAsInt("r");
        double rcMod;
        switch (rc) {
        case -1:
            rcMod = 1;
            break;
        case 3:
        case 7:
            rcMod = 0.002;
            break;
        case 5:
            rcMod = 0.08;
            break;
        case 6:
            rcMod = 0.5;
            break;
        default:
            rcMod = 0.0001;
        }
        prob *= rcMod;

        int Xc = atom.getQPropAsInt("X");
        double XcMod;
        switch (Xc) {
        case -1:
            XcMod = 1;
            break;
        case 2:
        case 1:
            XcMod = 0.1;
            break;
        case 3:
            XcMod = 0.5;
            break;
        case 4:
            XcMod = 0.25;
            break;
        default:
            XcMod = 0.0002;
            break;
        }
        prob *= XcMod;

        String queryStr = atom.getQuerystr();
        // A null query string counts as length 0; otherwise each character multiplies the score by
        // 0.95, so a 10-character string gives about 0.60.
        int qSL = queryStr == null ? 0 : queryStr.length();
        if (qSL > 0) {
            prob *= Math.pow(0.95, qSL);
        }
        return prob;
    }

    public double getAtomTypeProb(int atno, MolAtom ma) {
        // Unlisted atomic numbers leave the switch and get 0.0005.
        switch (atno) {
        case 6: return 0.48;
        case 7: return 0.05;
        case 8: return 0.08;
        case 9:
        case 15:
        case 35:
        case 74: return 0.005;
        case 16:
        case 17: return 0.01;
        case 1: return 0.33;
        case 130: return 1;
        case 131: return 1;
        case 134: return 1;
        case 132: return 0.15;
        case 128:
        case 129: {
            // For 128 the scores of the list members are summed, and for 129 that sum is
            // subtracted from 1; e.g. a list of 7 and 8 gives 0.13 or 0.87.
            int[] list = ma.getList();
            double d = 0;
            for (int i = 0; i < list.length; i++) {
                d += getAtomTypeProb(list[i], null);
            }
            if (atno == 129) {
                d = 1 - d;
            }
            return d;
        }
        case 135:
            // Returns the neutral score 1 after printing the warning.
            System.err.println("Hey, S-groups must be ungrouped before calling AtomRearranger!");
            return 1;
        case 136:
            // Handled homology aliases get a category score; any other alias of this type gets
            // 0.05.
            if (HomologyConstants.isHandledHomology(ma.getAliasstr())) {
                return getHomologyProbability(ma.getAliasstr());
            }
            return 0.05;
            
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 32:
        case 33:
        case 34:
        case 46:
        case 50:
        case 78:
        case 80:
        case 5: 
        case 53:
        case 11:
        case 14: 
             return 0.001;
        }
        return 0.0005;
    }
    
    private static double getHomologyProbability(String pseudoStr) {
        // Categories are tested in a fixed order and the first match decides, so an alias in
        // several categories takes the earlier score; unknown or any-atom aliases score 1.0 and
        // unmatched ones 0.0.
        if (HomologyConstants.isAlkyl(pseudoStr)) {
            return 0.85;
        } else if (HomologyConstants.isAlkenyl(pseudoStr) || HomologyConstants.isAlkynyl(pseudoStr)) {
            return 0.75;
        } else if (HomologyConstants.isAryl(pseudoStr) || HomologyConstants.isCycloAlkyl(pseudoStr)) {
            return 0.6;
        } else if (HomologyConstants.isHeteroAryl(pseudoStr) || HomologyConstants.isAliphaticHeteroCyclyl(pseudoStr) || HomologyConstants.isFusedHetero(pseudoStr)) {
            return 0.5;
        } else if (HomologyConstants.isMetal(pseudoStr) || HomologyConstants.isAlkaliMetal(pseudoStr) ||
                    HomologyConstants.isTransitionMetal(pseudoStr) || HomologyConstants.isOtherMetal(pseudoStr)) {
            return 0.003;
        } else if (HomologyConstants.isLanthanide(pseudoStr) || HomologyConstants.isActinide(pseudoStr)) {
            return 0.0007;
        } else if (HomologyConstants.isUnknown(pseudoStr) || HomologyConstants.isAnyAtom(pseudoStr)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }
}
