package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;

import java.util.ArrayList;

/**
 * Superclass for substructure search and structure comparison.
 */
class StructureSearch extends Search {

    /**
     * Signals that a parity cannot be compared because not all neighbours are known yet.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
        }
        ParityCannotBeEvaluatedYetException(final String message) { super(message); }
    }

    // store atom and bond properties
    /**
     * array of atom numbers
     */
    int[] matom;
    /**
     * -1 means the length has not been set yet.
     */
    protected int matomLength = -1;
    int[] isotope;
    private boolean[] map;
    private IntVector zeroedMapIdx;
    protected int[] idx;
    protected boolean changed;
    protected boolean[] usd;
    protected int usdLength = -1;

    MolAtom[] atoms;
    int atomsLength = -1;
    // if the substructure contains hydrogen atoms, this array contains the idx in atoms array of atoms.
    // -1 stands for a hydrogen atom. 
    int[] atomIdxInAtomsArray;

    /**
     * number of atoms connected to an atom
     */
    int[] abonds;
    /**
     * index of the first connected atom<br>
     * e.g. the second connected atom is stored in {@code bondidx[atomIndex]+1}
     */
    int[] bondidx;
    /**
     * targets of bonds<br>
     */
    int[] bto;

    /**
     * formal atomic charge
     */
    int[] acharge;
    private boolean hasAtomStereo;
    // grouped stereo number
    private int[] stereoGroupNumber;

    protected int strAtoms = 0;
    /**
     * number of atoms in query
     */
    int qryAtoms = 0;
    protected StructureSearch sub;
    int depth;
    /**
     * Holds up to 10 neighbours; the neighbour loops fail at the 11th.
     */
    protected int[] chneib = new int[10];

    protected boolean foundZeroLineInMap = false;
    boolean isZeroLineProhibited = true;
    protected int[] component = null;

    protected Molecule molecule;
    private boolean optHasUserComparators = false;
    private boolean optIsExactStereoMatching = false;
    // by default tetrahedral stereo matching is enabled
    private boolean isTetrahedralStereoSearch = true;
    private boolean isFastSearch = true;
    InitializationIndicator targetInit = new InitializationIndicator();

    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;

    boolean needToRepeatChiralCheck = false;

    private int[] lPCount;
    private boolean hasLP;

    ArrayList usedMolComparators = null;
    MolComparator[] userDefinedComparators = null;

    // test chiral labels of chiral qry atom when it is inside a search tree
    protected boolean testChiralityInTheMiddle(final int d) {
        if (!(optIsExactStereoMatching | sub.hasAtomStereo) || !isTetrahedralStereoSearch) {
            return true; // stereochemistry does not matter
        }
        // Entries equal to d in chiralAtomWaitsFor are contiguous, so the search finds the first
        // one and the loop walks the run.
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght - 1);
        if (index >= 0) {
            // Completed levels hold 1-based target indices, while the current level holds a
            // 0-based candidate. The increment presents the candidate in the same form, and every
            // exit undoes it.
            idx[depth]++;
            while (index < sub.chiralAtomsLenght && sub.chiralAtomWaitsFor[index] == d) {
                final int chiralAtom = sub.chiralAtoms[index];
                if (!compareChiralities(chiralAtom, idx[chiralAtom] - 1)) {
                    idx[depth]--;
                    return false;
                }
                index++;
            }
            idx[depth]--;
        }
        return true;
    }

    // checks the candidate target atom of query atom d against the already matched query atoms
    protected boolean isCompatibleIdx(final int d) {
        boolean foundComponent = false;
        // With no grouping, or when d is ungrouped (-1), the group checks are skipped.
        boolean foundCLGComponent = sub.componentLevelGrouping == null || sub.componentLevelGrouping[d] == -1;
        if (d != 0) {
            final int targetOfD = idx[d];
            int compDT = -1;
            // Target atoms beyond the grouping array count as component -1.
            if (componentLevelGroupingLength > targetOfD) {
                compDT = componentLevelGrouping[targetOfD];
            }
            for (int i = 0; i < d; i++) {
                final int targetOfI = idx[i] - 1;
                if (targetInit.isComponentNumberNeeded && !foundCLGComponent) {
                    int compIT = -1;
                    if (componentLevelGroupingLength > targetOfI) {
                        compIT = componentLevelGrouping[targetOfI];
                    }
                    // same query group must be matched in the same target component
                    if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                        if (compIT != compDT) {
                            return false;
                        }
                        // After the first same-group atom passes, this whole block is skipped for
                        // the remaining earlier atoms, including the different-group test.
                        foundCLGComponent = true;
                    }
                    // different query groups must be matched in different target components
                    if (sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i]
                            && sub.componentLevelGrouping[i] != -1 && sub.componentLevelGrouping[d] != -1
                            && compDT == compIT) {
                        return false;
                    }
                }
                // One earlier atom from the same query component is enough to tie d to a target
                // component.
                if (!isFastSearch && !foundComponent && sub.component[d] == sub.component[i]) {
                    if (component[targetOfD] != component[targetOfI]) {
                        return false;
                    }
                    foundComponent = true;
                }
            }
            if (!testChiralityInTheMiddle(d)) {
                return false;
            }
            // Query atoms with the same group type but different group numbers must not land on
            // target atoms that share a group number.
            if (hasAtomStereo && optIsExactStereoMatching && sub.hasAtomStereo && sub.stereoGroupNumber[d] != -1) {
                final int qSGNd = sub.stereoGroupNumber[d];
                final int qSGTd = sub.stereoGroupType[d];
                for (int i = 0; i < d; i++) {
                    if (sub.stereoGroupType[i] == qSGTd && sub.stereoGroupNumber[i] != qSGNd) {
                        final int targetOfI = idx[i] - 1;
                        if (stereoGroupNumber[targetOfI] == stereoGroupNumber[targetOfD]) {
                            return false;
                        }
                    }
                }
            }
            if (usedMolComparators != null) {
                // Comparators see d + 1 matched entries in 1-based form, and each exit undoes the
                // increment.
                idx[d]++;
                final int mcNo = usedMolComparators.size();
                for (int i = 0; i < mcNo; i++) {
                    final MolComparator mc = (MolComparator) usedMolComparators.get(i);
                    if (!mc.compareHit(idx, d + 1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
            if (optHasUserComparators) {
                idx[d]++;
                for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                    if (!userDefinedComparators[i].compareHit(idx, d + 1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
        }
        return true;
    }

    // advances idx[d] to the next mappable and compatible target atom
    protected boolean findNextSNforThisQN(final int d) {
        boolean reply = false;
        boolean inSearch = true;
        while (inSearch) {
            // Stops with idx[d] equal to strAtoms when candidates run out. On success idx[d] is
            // the 0-based candidate.
            if (idx[d] >= strAtoms) {
                inSearch = false;
            } else if (getMap(d, idx[d]) && isCompatibleIdx(d)) {
                reply = true;
                inSearch = false;
            } else {
                idx[d]++;
            }
        }
        return reply;
    }

    protected boolean refine() throws SearchException {

        // Adds about (remaining query atoms times target atoms) / 500, rounded to the nearest
        // whole number; 3 remaining and 200 targets give (600 + 250) / 500 = 1.
        steps += ((qryAtoms - depth) * strAtoms + 250) / 500;

        changed = false;
        // Prunes every row from the current depth on. A row left with no true entry means that
        // query atom has no candidate, and the result is then false whatever was cleared.
        for (int i = depth; i < qryAtoms; i++) {
            foundZeroLineInMap = true;
            for (int j = 0; j < strAtoms; j++) {
                if (getMap(i, j)) {
                    testNode(i, j);
                    if (getMap(i, j)) {
                        foundZeroLineInMap = false;
                    }
                }
            }
            if (foundZeroLineInMap && isZeroLineProhibited) {
                return false;
            }

        }
        refineForHomologies();

        // True when this pass cleared at least one entry.
        return changed;
    }

    protected void refineForHomologies() throws SearchException {
        //EMPTY
    }

    protected void clearAmbiguousHits() {
    }

    protected final boolean getMap(final int q, final int t) {
        // The map is a flat query-by-target table in row-major order, so entry (q, t) sits at q *
        // strAtoms + t; with 5 target atoms, (2, 3) is at 13.
        return map[q * strAtoms + t];
    }

    /**
     * Only a change from true to false is recorded in zeroedMapIdx, so clearing an entry that is
     * already false adds nothing to the list.
     */
    final void setMap(final int q, final int t, final boolean b) {
        final int pos = q * strAtoms + t;
        if (map[pos] != b) {
            map[q * strAtoms + t] = b;
            if (!b) {
                zeroedMapIdx.add(pos);
            }
        }
    }

    boolean isMappable(final int i) {
        for (int q = 0; q < sub.matomLength; q++) {
            if (getMap(q, i)) {
                return true;
            }
        }
        return false;
    }

    protected final boolean areCompatibleBondsAndMapped(final int queryBond, final int targetBond)
            throws SearchException {
        // The neighbour across the query bond must still be allowed onto the neighbour across the
        // target bond before the bonds themselves are compared.
        return getMap(sub.bto[queryBond], bto[targetBond]) && compareBonds(queryBond, targetBond);
    }


    protected boolean testNode(final int i, final int j) throws SearchException {
        final int qi = sub.bondidx[i];
        final int si = bondidx[j];
        int hashCode;
        // Packs both neighbour counts into one key, query count times 16 plus target count; for
        // example 2 query and 3 target neighbours give 35. Targets with 16 or more neighbours get
        // -1 so they fall to the general case.
        if (abonds[j] < 16) {
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }
        switch (hashCode) {
            // The query atom has no neighbours and the target has at most 8, so there is nothing
            // to check and the mapping is kept.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return false;
            case 17:
                if (!areCompatibleBondsAndMapped(qi, si)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 18:
                // One query bond against two or more target bonds: the mapping is kept if any
                // target bond is compatible and leads to a target atom still allowed for the query
                // neighbour.
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)) { // 1 in {0,1}->2
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 19:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)) { // 2 in {0,1,2}->3
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 20:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2) && !areCompatibleBondsAndMapped(qi, si + 3)) { // 3 in {0,1,2,3}->4
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 34:
                // Two query bonds onto exactly two target bonds, tried in both pairings; the two
                // target neighbours must also be compatible with each other.
                if ((areCompatibleBondsAndMapped(qi, si) && areCompatibleBondsAndMapped(qi + 1, si + 1)
                        && areCompatibleAtoms(bto[si], bto[si + 1]))
                        || (areCompatibleBondsAndMapped(qi, si + 1) && areCompatibleBondsAndMapped(qi + 1, si)
                        && areCompatibleAtoms(bto[si], bto[si + 1]))) {
                    // 1 in {0,1} && 1 in {0,1}
                } else {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 35:
                boolean found = false;
                // Two query bonds onto three target bonds: each target bond is tried for the first
                // query bond and the other two for the second.
                if (areCompatibleBondsAndMapped(qi, si)
                        && ((areCompatibleBondsAndMapped(qi + 1, si + 1) && areCompatibleAtoms(bto[si], bto[si + 1])) || (areCompatibleBondsAndMapped(qi + 1, si + 2) && areCompatibleAtoms(bto[si], bto[si + 2])))) {
                    found = true;
                    // 2 in {0,1,2}->1 && 1 in {0,1}
                } else if (areCompatibleBondsAndMapped(qi, si + 1)
                        && ((areCompatibleBondsAndMapped(qi + 1, si) && areCompatibleAtoms(bto[si + 1], bto[si])) || (areCompatibleBondsAndMapped(qi + 1, si + 2) && areCompatibleAtoms(bto[si + 1], bto[si + 2])))) {
                    found = true;
                    // 2 in {0,1,2}->3 && 2 in {0,1,2}->3
                } else if (areCompatibleBondsAndMapped(qi, si + 2)
                        && ((areCompatibleBondsAndMapped(qi + 1, si) && areCompatibleAtoms(bto[si + 2], bto[si])) || (areCompatibleBondsAndMapped(qi + 1, si + 1) && areCompatibleAtoms(bto[si + 2], bto[si + 1])))) {
                    found = true;
                }
                if (!found) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            default:
                // General case: backtracking search for a one-to-one assignment of query bonds to
                // target bonds. sub.ind[dep] is the target bond offset tried for query bond dep,
                // and usd marks offsets already taken. This needs sub.indLength of at least
                // sub.abonds[i] and usdLength of at least abonds[j].
                int dep = 0;
                boolean notFinishedBacktrack = true;
                // Clears the state left by the previous call before the search starts.
                for (int m = 0; m < sub.indLength; m++) {
                    sub.ind[m] = 0;
                }
                for (int m = 0; m < usdLength; m++) {
                    usd[m] = false;
                }

                while (notFinishedBacktrack) {
                	if(dep < sub.abonds[i]){
                		boolean found2 = false;
						while (!found2 && sub.ind[dep] < abonds[j]) { // bonds are checked
							found2 = !usd[sub.ind[dep]]
									&& areCompatibleBondsAndMapped(qi + dep,
											si + sub.ind[dep])
									&& isCompatibleWithTheRest(dep, si,
											bto[si + sub.ind[dep]]);//arc isomorphism

							// Post-increment moves past the offset just tested, so a success must
							// step back by one.
							sub.ind[dep]++;
						}
						if (found2) {
							sub.ind[dep]--;
							usd[sub.ind[dep]] = true;
							dep++;
						} else {
							sub.ind[dep] = 0;
							// No free bond for this level: release the previous level's bond and
							// move it on. Falling below level 0 means no assignment exists, so the
							// pair is cleared.
							dep--;
							if (dep < 0) {
								setMap(i, j, false);
								changed = true;
								notFinishedBacktrack = false;
							} else {
								usd[sub.ind[dep]] = false;
								sub.ind[dep]++;
							}
						}
                	}else{
                        // Every query bond is assigned, so the mapping stays.
                        notFinishedBacktrack = false;                    
                    }
                }
        }
        return changed;
    }

    protected boolean isCompatibleWithTheRest(final int dep, final int si, final int newAtom) {
        return true;
    }

    protected boolean areCompatibleAtoms(final int i, final int i1) {
        return true;
    }

    /**
     * Fills sub.chneib and chneib with matching neighbour lists for parity comparison. Plain
     * hydrogens become Integer.MAX_VALUE so that all of them compare equal.
     */
    protected boolean setChiralNeighbors(final int i) {
        int ncq = sub.abonds[i];
        int bondIndex = sub.bondidx[i];
        if (sub.hasLP | hasLP) {
            if (isLPStereoCentre(i)) {
                // extract it in other way
                try {
                    return setChiralNeighboursFromMolecule(i);
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return false;
                }
            }
        }
        for (int k = 0; k < ncq; k++) {
            // neighbours of this chiral atom in the search tree
            // of the substructure
            int neib = sub.bto[bondIndex + k];
            // Check where the neighbour of the chiral atom in the
            // tree relative to other chiral atoms, (because a few
            // checks have beed done as earlier)
            if (neib > depth || k >= 10) {
                // Fails when a neighbour is not matched yet (deeper than depth) or when there are
                // more neighbours than the 10 slots of chneib.
                return false;
            }
            sub.chneib[k] = sub.isPlainH(neib) ? Integer.MAX_VALUE : neib;
            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        }
        // With three query neighbours the fourth is an implicit H. On a four-bonded target it is
        // the neighbour absent from the three matched ones.
        if (ncq == 3) { // implicit H
            sub.chneib[3] = Integer.MAX_VALUE;
            final int ncs = abonds[idx[i] - 1];
            if (ncs == 4) {
                bondIndex = bondidx[idx[i] - 1];
                for (int k = 0; k < ncs; k++) {
                    final int neib = bto[bondIndex + k];
                    boolean found = false;
                    for (int j = 0; j < ncq && !found; j++) {
                        // try to find the missing atom in the neighbour
                        // list of the candidate atom
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        chneib[3] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
                        break;
                    }
                }
            } else {
                chneib[3] = Integer.MAX_VALUE;
            }
        }
        return true;
    }

    protected boolean setChiralNeighboursFromMolecule(final int i) throws ParityCannotBeEvaluatedYetException {
        final MolAtom qca = sub.atoms[sub.atomIdxInAtomsArray[i]];
        final int ncq = setQueryChiralNeighboursFromMolecule(sub.molecule, qca);
        // Fewer than 3 neighbours, or -1 for a neighbour not matched yet, leaves the parity
        // unknown.
        if (ncq < 3) {
            return false;
        }
        final MolAtom tca = atoms[atomIdxInAtomsArray[idx[i] - 1]];
        
        try {
            final int nct = setTargetChiralNeighboursFromMolecule(ncq, sub.molecule, qca, molecule, tca);
            if (nct == 4) {
                return true;
            }
        } catch (SearchException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected int setTargetChiralNeighboursFromMolecule(final int nqn, final Molecule qMol, final MolAtom qAtom,
         final Molecule tMol, final MolAtom tAtom) throws SearchException, ParityCannotBeEvaluatedYetException {
        for (int i = 0; i < nqn; i++) {
            if (sub.chneib[i] == Integer.MAX_VALUE) { // plain H
                chneib[i] = Integer.MAX_VALUE;
            } else if (sub.chneib[i] == 2147483646) { // lone pair
                chneib[i] = 2147483646;
            } else {
                final int qNeighInternalIdx = sub.idxAtomInMatomArray[sub.chneib[i]];
                if (qNeighInternalIdx < 0) {
                    throw new SearchException("Could not assign chiral neighbor: (neighbor " + i + " of query atom " + qMol.indexOf(qAtom) + " is missing.");
                }
                chneib[i] = atomIdxInAtomsArray[idx[qNeighInternalIdx] - 1];
            }
        }
        addImplHChiralNeighbours(nqn, tAtom, tMol);
        return 4;
    }

    protected void addImplHChiralNeighbours(final int nqn, final MolAtom tAtom, final MoleculeGraph tMol) throws ParityCannotBeEvaluatedYetException {
        // Only a three-neighbour query needs a fourth entry. A target with other than 3 or 4 bonds
        // cannot be compared yet.
        if (nqn == 3) {
            final int tBondCount = tAtom.getBondCount();
            if (tBondCount == 3) {
                if (tAtom.getImplicitHcount() >= 1) {
                    chneib[3] = Integer.MAX_VALUE;
                } else {
                    chneib[3] = 2147483646;
                }
            } else if (tBondCount == 4) {
                for (int k = 0; k < 4; k++) {
                    final MolAtom tna = tAtom.getLigand(k);
                    final int neib = tMol.indexOf(tna);
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        if (MolHandler.isPlainH(tna)) {
                            chneib[3] = Integer.MAX_VALUE;
                        } else if (tna.getAtno() == 130) {
                            chneib[3] = 2147483646;
                        } else {
                            chneib[3] = neib;
                        }
                        break;
                    }
                }
            } else {
                throw new ParityCannotBeEvaluatedYetException("" + nqn);
            }
        }
    }

    protected int setQueryChiralNeighboursFromMolecule(final Molecule mol, final MolAtom atom) {
        final int ncq = atom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            final MolAtom qna = atom.getLigand(k);
            final int qneib = mol.indexOf(qna);
            final int qneibInternal = sub.idxAtomInMatomArray[qneib];
            if (qneibInternal > depth || k >= 10) {
                return -1;
            }
            if (MolHandler.isPlainH(qna)) {
                sub.chneib[k] = Integer.MAX_VALUE;
            } else if (qna.getAtno() == 130) {
                sub.chneib[k] = 2147483646;
            } else {
                sub.chneib[k] = qneib;
            }
        }

        // Three query ligands leave the fourth slot as an implicit H.
        if (ncq == 3) {
            sub.chneib[3] = Integer.MAX_VALUE;
        }
        return ncq;
    }

    private int findLPNeighbor(final MolAtom ma) {
        final int bondCount = ma.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            final MolAtom n = ma.getLigand(i);
            if (n.getAtno() == 130) {
                return molecule.indexOf(n);
            }
        }
        return -1;
    }

    private boolean isLPStereoCentre(final int i) {
        final int j = idx[i] - 1;
        // Both the query and the target atom must have a nonzero lone pair count before the
        // molecule-based neighbour lookup is used.
        if (sub.lPCount != null && sub.lPCount[i] != 0 && lPCount != null && lPCount[j] != 0) {
            final MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]];
            final MolAtom tma = atoms[atomIdxInAtomsArray[j]];
            if (sub.hasXLP(qma) || hasXLP(tma)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasXLP(final MolAtom ma) {
        return findLPNeighbor(ma) != -1;
    }

    final boolean isPlainH(final int i) {
        // Atomic number 1 with no isotope and no charge.
        return matom[i] == 1 && isotope[i] == 0 && acharge[i] == 0;
    }

    private boolean testChirality() throws SearchException {
        if (!(optIsExactStereoMatching | sub.hasAtomStereo) || !isTetrahedralStereoSearch) {
            return true; // stereochemistry does not matter
        }

        for (int i = 0; i < qryAtoms; i++) {
            /*
             * We should arrive here if a hit have been found. In case of no
             * chiral centre in the query the result is true.
             */
            if (!compareChiralities(i, idx[i] - 1)) {
                return false;
            }
        }
        // A SMARTS expression with at least 2 chiral labels is evaluated again once all atoms are
        // matched.
        if (sub.smartsAtomTrees != null && needToRepeatChiralCheck) {
            // there are at least 2 chiral labels in smarts expression,
            // so we eventually repeat the test
            for (int i = 0; i < qryAtoms; i++) {
                if (sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]] != null && !SmartsAtomMatcher.evaluateSmartsAtomTree(sub, sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]], i, this, idx[i] - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * returns true if the given hit is unique in the given list.
     * @param hc the list of already found hits.
     * @param searchHit given hit
     * @return true if the given hit is unique
     */
    boolean isNewOrderedHit(final ArrayList<SearchHit> hc, final SearchHit searchHit) {
        // Hits are deduplicated only for order-sensitive search with explicit query hydrogens and
        // differing atom counts; otherwise every hit counts as new. Stored hits must be at least
        // as long as the new one.
        if (searchOptions.isOrderSensitiveSearch() && sub.hasExplicitHydrogen && atomsLength != matomLength) {
            final int[] actHit = searchHit.getSingleHit();
            for (int i = 0; i < hc.size(); i++) {


                boolean sameAsThisHit = true;
                final int[] listElem = (hc.get(i)).getSingleHit();
                for (int j = 0; j < actHit.length; j++) {

                    if (actHit[j] != listElem[j]) {
                        sameAsThisHit = false;
                        break;
                    }
                }
                if (sameAsThisHit) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * returns true if the given hit is unique in the given list.
     * @param hc the list of already found hits.
     * @param searchHit given hit
     * @return true if the given hit is unique
     */
    boolean isNewHitIgnoreOrder(final ArrayList<SearchHit> hc, final SearchHit searchHit) {
        final int[] actHit = searchHit.getSingleHit();
        for (int i = 0; i < hc.size(); i++) {
            final int[] listElem = (hc.get(i)).getSingleHit();
            boolean sameAsThisHit = true;
            for (int j = 0; j < actHit.length; j++) {

                // Two-way membership ignores multiplicity, so [1,1,2] and [1,2,2] count as the
                // same hit.
                if (!ArrayTools.foundInArray(listElem, actHit[j]) || !ArrayTools.foundInArray(actHit, listElem[j])) {
                    sameAsThisHit = false;
                    break;
                }
            }
            if (sameAsThisHit) {
                return false;
            }
        }
        return true;
    }

    private int steps = -1;

    private final boolean equalParities(final int i, final int j) throws ParityCannotBeEvaluatedYetException {
        // Throws when the neighbour lists cannot be filled yet.
        if (setChiralNeighbors(i)) {
            return MolAtom.isSameParityClass(sub.chneib[0], sub.chneib[1],
                    sub.chneib[2], sub.chneib[3], chneib[0], chneib[1],
                    chneib[2], chneib[3]);
        } else {
            throw new ParityCannotBeEvaluatedYetException();
        }
    }
}
