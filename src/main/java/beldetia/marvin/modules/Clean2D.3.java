package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Builds 2D ring layouts: rings are grouped into connected systems, each system is split into a
 * build order, its parts are placed and joined, and atoms meeting at spiro junctions are then
 * spread apart.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    private long timeLimit = 10000;


    private static int Error = 0;


    /*************************************************************************/
    /*****                                                               *****/
    /*****                        RINGS                                  *****/
    /*****                                                               *****/
    /*************************************************************************/


    static boolean calcRingCoordinates(MoleculeGraph graph,
                                       int[][] intAngleQueue,
                                       BondTable bt,
                                       int[] flags,
                                       double[][] atomCoords,
                                       int[][] ringLigand,
                                       int[][] ringConnections,
                                       int[][] ring,
                                       BitSet[] ringDesc,
                                       boolean[] aromaticRing,
                                       int[] f, IntVector[] ca,
                                       IntVector[] cartoon,
                                       boolean ss_view,
                                       String[] pstring,
                                       int verbosity,
                                       PartialOptimization opt,
                                       boolean[] A7_special,
                                       long Istart, long current, long node,
                                       long limit) {
        // Each outer pass handles one connected ring system. The method returns false as soon as
        // the time limit is hit or a subsystem cannot be set, leaving later systems unplaced.
        int nat = graph.getAtomCount(),
                sssrCnt = ring.length;
        BitSet ringidxesToBeTransformed = new BitSet(sssrCnt);
        // Every ring starts as pending; locateRingSystem clears rings as their system is taken.
        for (int i = ringDesc.length - 1; i >= 0; --i)
            ringidxesToBeTransformed.set(i);
        BitSet currentRingSystem = new BitSet(sssrCnt),
                currentAtomset;
        while (locateRingSystem(currentRingSystem,
                                ringidxesToBeTransformed, ringConnections)) {
            if (verbosity > 0) {
                System.err.println("Ring System " +
                                   currentRingSystem.toString() +
                                   "  rest rings in the molecule " +
                                   ringidxesToBeTransformed.toString());
            }
            int f_idx = assignFragIdToRingSystem(currentRingSystem, ring, f);
            BitSet commonBonds = new BitSet(graph.getBondCount());
            // This empties currentRingSystem, passed in as gAlma, and adds to commonBonds the
            // bonds shared between separated parts.
            int[][] ringidxesToBeSetSequence = ringSeparation(ringDesc,
                currentRingSystem, commonBonds, graph);
            BitSet crtRingIndexes = new BitSet(sssrCnt),
                    setAtomIndexes = new BitSet(nat);
            // Walking through ring separations
            for (int i = ringidxesToBeSetSequence.length - 1; i >= 0; --i) {
                if (timeLimit(Istart, current, node, limit)) {
                    return false;
                }
                int[] crtRings = ringidxesToBeSetSequence[i];
                if (verbosity > 1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int j = 0; j < crtRings.length; ++j)
                        System.err.print(crtRings[j] + " ");
                    System.err.println("\n     fixed rings " +
                                       currentRingSystem);
                }
                crtRingIndexes.clear();
                for (int j = 0; j < crtRings.length; ++j)
                    crtRingIndexes.set(crtRings[j]);
                currentAtomset = new BitSet(nat);

                // Set all rings from the current subsystem
                double[] arringCoords = setRingSystem(graph,
                    ringDesc, crtRingIndexes, currentAtomset,
                    ring, bt, commonBonds, ca, cartoon, ss_view,
                    pstring, flags, verbosity, opt, A7_special);
                if (arringCoords == null) {
                    return false;
                }
                // Attach new rings to the old ones
                if (currentRingSystem.cardinality() != 0) {
                    connectToFixedSystem(arringCoords, graph,
                                         currentAtomset, setAtomIndexes,
                                         verbosity);
                } else {
                    // arringCoords holds one x,y pair per atom, in ascending atom index order of
                    // currentAtomset, so j advances by 2 per atom. For example, the third atom
                    // reads arringCoords[4] and arringCoords[5].
                    for (int j = 0, k = currentAtomset.nextSetBit(0);
                         k >= 0;
                         k = currentAtomset.nextSetBit(k + 1)) {
                        graph.getAtom(k).setXYZ(arringCoords[j],
                                                arringCoords[j + 1],
                                                2.0);
                        j += 2;
                        setAtomIndexes.set(k);
                    }
                }
                if (crtRings.length == 1)
                    currentRingSystem.set(crtRings[0]);
                else
                    currentRingSystem.or(crtRingIndexes);
            }
            // Arrange spiro ring connections
			postProcessRingSystem(currentRingSystem, ringDesc, graph, f_idx, 
                                  f, flags, verbosity);
            ringCoordsToIntang(graph, currentRingSystem, ring, intAngleQueue,
                               bt, atomCoords);
            generateIntAngForRingLigands(graph, currentRingSystem, ring, flags,
                                         intAngleQueue, bt, atomCoords,
                                         ringLigand, ringDesc, aromaticRing);
            setZToIntAngle(graph, currentRingSystem, ring);
            // locateRingSystem only adds bits to its output set, so the set must be empty before
            // the next system is located.
            currentRingSystem.clear();
        }
        return true;
    }

    /**
     * The function marks in "gen" a set of rings that are in connection and
     * constitute a ring system among the rings still set in
     * "primary_sources", and clears them there.
     * Only the ring system of the highest ring index still set
     * is located in this way.
     * Returns false if no locatable ring system.
     */
    static boolean locateRingSystem(BitSet gen,
                                    BitSet primary_sources,
                                    int[][] ring_connections) {
        if (primary_sources.cardinality() == 0) {
            return false;
        }
        // Search for the first ring
        int first = -1;
        // Takes the highest ring index still set. All higher indexes are already cleared, so the
        // search below only needs indexes under first.
        for (int i = ring_connections.length - 1; i >= 0 && first < 0; --i) {
            if (primary_sources.get(i)) {
                gen.set(i);
                primary_sources.clear(i);
                first = i;
            }
        }
        // Find all connecting rings
        while (true) {
            boolean found = false;
            for (int i = first; i >= 0; --i) {
                if (gen.get(i)) {
                    for (int j = first - 1; j >= 0; --j) {
                        if (primary_sources.get(j) &&
                            ring_connections[i][j] > 0) {
                            gen.set(j);
                            primary_sources.clear(j);
                            found = true;
                        }
                    }
                }
            }
            if (!found)
                break;
        }
        return true;
    }


    /**
     * The function takes the next free fragment id kept in the last
     * element of the "f" array and assigns it to the atoms belonging
     * to the current ring system, keeping their upper flag bits.
     * Returns the used fragment id.
     */
    static int assignFragIdToRingSystem(BitSet gen,
                                        int[][] ring, int[] f) {
        // The last element of f holds the next free fragment id; the post-increment reserves this
        // one.
        int fragId = f[f.length - 1]++;
        for (int i = ring.length - 1; i >= 0; --i) {
            if (gen.get(i)) {
                int[] atoms = ring[i];
                for (int j = atoms.length - 1; j >= 0; --j) {
                    // This keeps the upper 16 bits of the entry and replaces the lower 16 with
                    // fragId, e.g. 0x00030005 with fragId 7 becomes 0x00030007. fragId must stay
                    // below 0x10000, or the sum carries into the kept bits. Atoms shared by
                    // several rings are written again with the same value.
                    int fa = f[atoms[j]] & 0xffff0000;
                    f[atoms[j]] = fragId + fa;
                }
            }
        }
        return fragId;
    }

    /**
     * Removes step by step from "rings" the small rings that are not
     * entirely fixed for partial clean and returns their indexes
     * in the order of removal.
     */
    static int[] partialCleanRingDegradation(BitSet[] ringDesc,
                                             BitSet rings,
                                             BitSet commonBonds,
                                             int[][] ring,
                                             int[] flags,
                                             MoleculeGraph graph) {
        int i, j;
        // Each ring is removed at most once, so ringDesc.length slots suffice; the result is
        // trimmed to the number actually removed.
        int[] degradedRings = new int[ringDesc.length];
        boolean[] degrading = new boolean[ringDesc.length];
        boolean[] currentRings = new boolean[ringDesc.length];
        for (i = ringDesc.length - 1; i >= 0; --i) {
            int[] atoms = ring[i];
            currentRings[i] = true;
            // currentRings[i] stays true only if every atom examined carries flag 0x200; such
            // rings are never removed.
            for (j = atoms.length - 1; j > 0; --j) {
                if ((flags[atoms[j]] & 0x200) == 0) {
                    currentRings[i] = false;
                    break;
                }
            }
            // Only rings of fewer than 10 atoms are candidates for removal.
            if (atoms.length < 10)
                degrading[i] = true;
        }
        int currentlyFixedRingIdx = 0,
                commonSize = 1;
        boolean doRepeat;

        // This tries a shared-atom count of 1, then 2. Any removal restarts at 1, since clearing a
        // ring from "rings" can let other rings qualify at the smaller count. The loop ends after
        // a pass at count 2 removes nothing; every repeat removes one ring, so it terminates.
        do {
            doRepeat = false;
            for (i = ringDesc.length - 1; i >= 0; --i) {
                if (rings.get(i) && degrading[i] && !currentRings[i]) {
                    if (checkRingCommonIdx(i, commonSize, ringDesc, rings,
                                           commonBonds, graph)) {
                        degradedRings[currentlyFixedRingIdx++] = i;
                        rings.clear(i);
                        doRepeat = true;
                    }
                }
            }
            if (doRepeat) {
                commonSize = 1;
                continue;
            }
            ++commonSize;
        } while (commonSize < 3 || doRepeat);
        int[] ret = new int[currentlyFixedRingIdx];
        System.arraycopy(degradedRings, 0, ret, 0, currentlyFixedRingIdx);
        return ret;
    }

    /**
     *  The function calculates the atomset that is common to the current
     *  pair of rings. The size of the common atomset shoud equal with the
     *  given value ("common_atom_number").
     *  Returns true if the atomset has the required size, false if not.
     *
     *  Note: It may happen that although the cardinality() of the common
     *        commonBonds vector is 0 the result is positive.
     */
    static boolean checkRingCommonIdx(int rIdx,
                                      int com_at_num,
                                      BitSet ringDesc[],
                                      BitSet rings,
                                      BitSet commonBonds,
                                      MoleculeGraph graph) {
        BondTable bt = null;
        BitSet setA = new BitSet(ringDesc[0].length()),
        atomset = new BitSet(ringDesc[0].length()),
        commonAtomSet = new BitSet(ringDesc[0].length()),
        actualBonds = new BitSet(commonBonds.size());
        atomset.or(ringDesc[rIdx]);
        int c,
        currentCard = 0;
        boolean found = false;
        for (int i = ringDesc.length - 1; i >= 0; --i) {
            if (rIdx == i || !rings.get(i))
                continue;
            atomset.and(ringDesc[i]);
            currentCard = atomset.cardinality();
            if (currentCard > 0) {
                if (currentCard == com_at_num) {
                    if (!found) {
                        commonAtomSet.or(atomset);
                        // With two shared atoms, the ring counts as found only when those two
                        // atoms are bonded; a shared pair without a bond leaves found false.
                        if (currentCard == 2) {
                            bt = (bt == null ? graph.getBondTable() : bt);
                            int a = atomset.nextSetBit(0);
                            c = bt.getBondIndex(a, atomset.nextSetBit(a+1));
                            if (c >= 0) {
                                actualBonds.set(c);
                                found = true;
                            }
                        }
                    } else {
                        if (commonAtomSet.cardinality() < com_at_num) {
                            setA.or(atomset);
                            setA.or(commonAtomSet);
                            if (!setA.equals(atomset))
                                return false;
                            commonAtomSet.or(atomset);
                        } else {
                            setA.or(commonAtomSet);
                            setA.or(atomset);
                            if (!setA.equals(commonAtomSet))
                                return false;
                        }
                    }
                } else if (currentCard > com_at_num) {
                    // Any live ring sharing more atoms than com_at_num rejects rIdx outright.
                    return false;
                } else {
                    if (!found) {
                        commonAtomSet.or(atomset);
                        found = true;
                    } else {
                        setA.or(commonAtomSet);
                        setA.or(atomset);
                        if (!setA.equals(commonAtomSet))
                            return false;
                        setA.clear();
                    }
                }
            }
            // At this point atomset is a subset of ringDesc[rIdx], so or-ing restores it to the
            // full ring before the next comparison. The continue above skips this step because
            // atomset was not changed there.
            atomset.or(ringDesc[rIdx]);
        }
        // commonBonds changes only on success, so a rejected ring leaves it as it was.
        if (found)
            commonBonds.or(actualBonds);
        return found;
    }

    /**
     * The function "puzzles" the input ring system with the help of
     * ring descriptors given by the indexes indicated by the input molecule.
     * The rings are represented as atoms of an auxiliary molecule, connected
     * by bonds whose order tells the size of the intersection of the two
     * rings. The nodes of this molecule are eliminated step by step, and
     * the bonds shared by the removed rings and the remaining ones are
     * collected in commonBonds.
     * The function then produces a rough outliner sequence for setting
     * up the given ring system.
     *
     *
     * Return: ringidxesToBeSetSequence - indexes to be set in a convenient order
     */
    static int[][] ringSeparation(BitSet[] aromaticRingDesc,
                                  BitSet gAlma,
                                  BitSet commonBonds,
                                  MoleculeGraph graph) {
        int ringNumber = aromaticRingDesc.length;
        MoleculeGraph mol = new MoleculeGraph();
        int[][] ri = new int[ringNumber][];
        // Mark schema with mol
        for (int i = 0; i < ringNumber; ++i)
            if (gAlma.get(i)) {
                // Each ring becomes one carbon atom of the auxiliary graph, with its atom map
                // holding the ring index.
                MolAtom newAtom = new MolAtom(6);
                newAtom.setAtomMap(i);
                mol.add(newAtom);
            }
        // Construct the main component of the dependence mol
        int ringAtomNumber = mol.getAtomCount();
        BitSet commonAtomset = new BitSet();
        MolAtom atom;
        for (int i = 0, j; i < ringAtomNumber; ++i) {
            atom = mol.getAtom(i);
            BitSet atomset = aromaticRingDesc[atom.getAtomMap()];
            for (j = i + 1; j < ringAtomNumber; ++j) {
                commonAtomset.clear();
                commonAtomset.or(atomset);
                MolAtom b = mol.getAtom(j);
                int rIdx = b.getAtomMap();
                commonAtomset.and(aromaticRingDesc[rIdx]);
                int bondOrder = commonAtomset.cardinality();
                switch (bondOrder) {
                case 2:
                    mol.add(new MolBond(atom, b, 2));
                    break;
                case 1:
                    mol.add(new MolBond(atom, b, 1));
                    break;
                case 0:
                    break;
                // Rings sharing three or more atoms all get type 3. findRemovableNodes never
                // removes a leaf held by a type 3 bond and never cuts such a bond.
                default:
                    mol.add(new MolBond(atom, b, 3));
                }
            }
        }
        // Generate the ring suite path
        int[] nodeSet = null;
        int currentlyFixedRingIdx = 0;
        // "rings" collects the atom indexes of the rings in the
        // currently obtained nodeSet
        BitSet postProcAtomset = new BitSet(),
            rings = new BitSet();
        do {
            rings.clear();
            postProcAtomset.clear();
            nodeSet = findRemovableNodes(mol, aromaticRingDesc);
            for (int i = nodeSet.length - 1; i >= 0; --i) {
                gAlma.clear(nodeSet[i]);
                rings.or(aromaticRingDesc[nodeSet[i]]);
            }
            setCurrentAtomset(postProcAtomset, aromaticRingDesc, gAlma);
            // These are the atoms of the rings just removed that also belong to rings still left;
            // bonds among two or more of them are recorded as common.
            postProcAtomset.and(rings);
            if (postProcAtomset.cardinality() > 1)
                setCommonBonds(postProcAtomset, commonBonds, graph);
            // Every pass takes at least one ring out of gAlma, so at most ringNumber passes fill
            // ri.
            ri[currentlyFixedRingIdx++] = nodeSet;
        } while (gAlma.cardinality() > 0);
        int[][] ringidxesToBeSetSequence = new int[currentlyFixedRingIdx][];
        System.arraycopy(ri, 0, ringidxesToBeSetSequence, 0,
                         currentlyFixedRingIdx);
        return ringidxesToBeSetSequence;
    }


    /**
     * Maintenance method in the ring set up process.
     * Applied in "findRemovableNodes".
     * If two bonds of a ring of the given ring graph stand for the same
     * set of common atoms, then one of these bonds is removed.
     */
    static void removeDuplicatBondsFromRing(MoleculeGraph mol,
                                            BitSet[] ringDesc) {
        int[][] ringidxes = mol.getSSSR();
        int i, ringOrder;
        BitSet[] com;
        BitSet atomset;
        for (i = 0; i < ringidxes.length; ++i) {
            int[] ring = ringidxes[i];
            int rNum = ring.length;
            com = new BitSet[rNum];
            for (int j = 0, k; j < rNum; ++j) {
                k = ring[j];
                int a = mol.getAtom(k).getAtomMap();
                k = ring[(j + 1) % rNum];
                int b0 = mol.getAtom(k).getAtomMap();
                atomset = new BitSet();
                atomset.or(ringDesc[a]);
                atomset.and(ringDesc[b0]);
                com[j] = atomset;
            }
            ringOrder = -1;
            for (int j = 0; j < rNum && ringOrder < 0; ++j) {
                BitSet bs = com[j];
                for (int k = j + 1; k < rNum && ringOrder < 0; ++k) {
                    if (bs.equals(com[k]))
                        ringOrder = k;
                }
            }
            // remove the second bond of the first duplicate pair
            if (ringOrder >= 0) {
                mol.removeBond(mol.getAtom(ring[ringOrder]).
                    getBondTo(mol.getAtom(ring[(ringOrder + 1) % rNum])));
            }
        }
    }

    /**
     *  The function sets "atomset" to contain all atom indices belonging
     *  to the rings indicated by index values in the "rings" vector.
     */
    static void setCurrentAtomset(BitSet atomset,
                                  BitSet[] aromaticRingDesc,
                                  BitSet rings) {
        for (int i = rings.nextSetBit(0); i >= 0;
             i = rings.nextSetBit(i + 1)) {
            atomset.or(aromaticRingDesc[i]);
        }
    }

    /**
     *  The function adds to "commonBonds" the indices of the bonds
     *  between any two atoms indicated in the molecule-wise "atomset".
     */
    static void setCommonBonds(BitSet atomset,
                               BitSet commonBonds,
                               MoleculeGraph graph) {
        BondTable bt = graph.getBondTable();
        for (int i = atomset.nextSetBit(0), j, k; i >= 0;
             i = atomset.nextSetBit(i + 1)) {
            for (j = atomset.nextSetBit(i + 1); j >= 0;
                 j = atomset.nextSetBit(j + 1)) {
                if ((k = bt.getBondIndex(i, j)) >= 0)
                    commonBonds.set(k);
            }
        }
    }

    /**
     * The function returns the rings that constitute terminal bordering
     * elements in the given mol cluster and removes them from it.
     * Applied in "ringSeparation".
     */
    static int[] findRemovableNodes(MoleculeGraph mol,
                                    BitSet[] aromaticRingDesc) {
        MolAtom a,
                removable = null,
                removable5 = null;
        int i, j;
        for (i = mol.getAtomCount() - 1; i >= 0; --i) {
            a = mol.getAtom(i);
            if (a.getBondCount() != 1)
                continue;
            j = a.getBond(0).getType();
            // A leaf joined by a type 1 bond is taken at once. A leaf joined by a type 2 bond is
            // kept only as a fallback: the last one met in the descending loop, which is the
            // lowest index.
            if (j == 1) {
                removable = a;
                break;
            } else if (j == 2)
                removable5 = a;

        }
        if (removable != null) {
            mol.removeAtom(removable);
            return new int[] { removable.getAtomMap() };
        } else if (removable5 != null) {
            mol.removeAtom(removable5);
            return new int[] { removable5.getAtomMap() };
        }
        // With no usable leaf left, duplicate edges are dropped first, which may split the graph.
        // A fragment without any leaf atom is then removed whole.
        removeDuplicatBondsFromRing(mol, aromaticRingDesc);
        MoleculeGraph[] shard = mol.findFrags(SelectionMolecule.class);
        if (shard.length != 1) {
            if (shard.length > 2 && Error == 1) {
                System.err.
                    println("Some unexpected situation in findRemovableNodes");
            }
            for (j = shard.length - 1; j >= 0; --j) {
                MoleculeGraph checked = shard[j];
                boolean found = false;
                for (i = checked.getAtomCount() - 1; i >= 0; --i) {
                    a = checked.getAtom(i);
                    if (a.getBondCount() == 1) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    int nat = checked.getAtomCount();
                    int[] ret = new int[nat];
                    for (i = nat - 1; i >= 0; --i) {
                        a = checked.getAtom(i);
                        ret[i] = a.getAtomMap();
                        mol.removeAtom(a);
                    }
                    return ret;
                }
            }
        }
        int smallestFrag = Integer.MAX_VALUE,
                smallFragCnt;
        MolBond bond,
                removableBond = null;
        // Each type 1 or 2 bond is cut on trial and put back, to find the cut giving the smallest
        // fragment. smallestFrag carries over between bonds, so a later bond replaces the choice
        // only when it yields a strictly smaller fragment, or, for a type 1 bond, an equal-sized
        // fragment without setting a new minimum.
        for (i = mol.getBondCount() - 1; i >= 0; --i) {
            bond = mol.getBond(i);
            int type = bond.getType();
            if (type < 3) {
                mol.removeBond(bond);
                shard = mol.findFrags(SelectionMolecule.class);
                smallFragCnt = 0;
                int sm = 0;
                boolean samesize = false;
                for (j = 0; j < shard.length; ++j) {
                    sm = shard[j].getAtomCount();
                    if (sm < smallestFrag) {
                        smallFragCnt = 1;
                        smallestFrag = sm;
                    } else if (sm == smallestFrag && smallFragCnt == 0) {
                        samesize = true;
                    }
                }
                if (type == 1 && (smallFragCnt != 0 || samesize)) {
                    removableBond = bond;
                } else if (type == 2 && smallFragCnt != 0) {
                    removableBond = bond;
                }
                mol.add(bond);
            }
        }
        if (removableBond != null) {
            mol.removeBond(removableBond);
            MoleculeGraph shardWithSmallestFrag = null;
            shard = mol.findFrags(SelectionMolecule.class);
            for (i = 0; i < shard.length; ++i) {
                if (shard[i].getAtomCount() == smallestFrag) {
                    shardWithSmallestFrag = shard[i];
                    break;
                }
            }
            // The fragment whose size equals smallestFrag is removed from mol and returned as one
            // step.
            int[] ret = new int[smallestFrag];
            for (i = smallestFrag - 1; i >= 0; --i) {
                a = shardWithSmallestFrag.getAtom(i);
                ret[i] = a.getAtomMap();
                mol.removeAtom(a);
            }
            return ret;
        }
        // Nothing could be cut, so all remaining rings are returned together. Removing by
        // descending index keeps the lower indexes valid.
        j = mol.getAtomCount();
        int[] ret = new int[j];
        for (i = j - 1; i >= 0; --i) {
            ret[i] = mol.getAtom(i).getAtomMap();
            mol.removeAtom(i);
        }
        return ret;
    }

    /**
     * Spreads out rings meeting at spiro atoms, but only while coincidingAtoms reports overlapping
     * atoms in this fragment at 0.0154. The loop stops once that no longer holds or every spiro
     * atom has been visited. Spiro atoms joining only two rings are left alone.
     */
    static void postProcessRingSystem(BitSet currentRingSystem,
                                      BitSet[] ringDesc,
                                      MoleculeGraph graph,
                                      int fragId, int[] f,
                                      int[] flags,
                                      int verbosity) {
        IntVector[] spiroRings;
        IntVector spiroAtoms = new IntVector();
        if ((spiroRings = locateSpiroAtomIdxes(currentRingSystem, ringDesc,
                                               spiroAtoms, flags)) != null) {
            if (coincidingAtoms(fragId, graph, f, 0.0154)) {
                if (verbosity > 2)
                    System.err.println("arrangeSpiroRingConnections");
                for (int k = 0; ; ) {
                    int spiroAtom = spiroAtoms.get(k);
                    if (spiroRings[k].size() > 2) {
                        rearrangeAndElongateSpiro(spiroAtom, graph,
                                                  currentRingSystem, ringDesc,
                                                  spiroRings[k]);
                    }
                    ++k;
                    if (!coincidingAtoms(fragId, graph, f, 0.0154) ||
                        (k >= spiroAtoms.size()))
                        break;
                }
            }
        }
    }

    /**
     * The function locatres all spiro ring atoms in the current ring system.
     * Result: spiroAtoms
     */
    static IntVector[] locateSpiroAtomIdxes(BitSet currentRingSystem,
                                            BitSet[] ringDesc,
                                            IntVector spiroAtoms,
                                            int[] flags) {
        int nsssr = currentRingSystem.length();
        // spiroRings is the actual collection of rings involved in the spiro relation
        // i.e. they shall be described by the spiroAtoms IntVector
        IntVector[] spiroRings = new IntVector[0];
        BitSet a,
        comm;
        comm = new BitSet(ringDesc[0].size());
        // comm starts empty, so or-ing ring i makes it equal to ring i. After the and, comm is a
        // subset of ring i, so or-ing ring i again below restores it.
        for (int i = 0, j; i < nsssr; ++i) {
            if (!currentRingSystem.get(i))
                continue;
            a = ringDesc[i];
            comm.or(a);
            for (j = i + 1; j < nsssr; ++j) {
                if (!currentRingSystem.get(j))
                    continue;
                else {
                    comm.and(ringDesc[j]);
                    // Exactly one shared atom marks a spiro junction. That atom gets flag 0x10000,
                    // and the ring pair is recorded under it.
                    if (comm.cardinality() == 1) {
                        int atom = comm.nextSetBit(0),
                            next;
                        flags[atom] |= 0x10000;
                        if ((next = spiroAtoms.indexOf(atom)) < 0) {
                            spiroAtoms.add(atom);
                            // the length of 'spiroAtoms' shall equal with the length of
                            // 'spiroRings' according to the appearance order of
                            // corresponding spiro atoms
                            if (spiroAtoms.size() > spiroRings.length) {
                                int sl = spiroAtoms.size();
                                IntVector[] newSR = new IntVector[sl];
                                System.arraycopy(spiroRings, 0, newSR, 0, sl-1);
                                spiroRings = newSR;
                            }
                            IntVector rings = new IntVector();
                            rings.add(i);
                            rings.add(j);
                            spiroRings[spiroAtoms.size()-1] = rings;
                        } else {
                            IntVector rings = spiroRings[next];
                            if (!rings.contains(i)) rings.add(i);
                            if (!rings.contains(j)) rings.add(j);
                        }
                    }
                    comm.or(a);
                }
            }
            comm.clear();
        }
        // null means no two rings of the system share exactly one atom.
        return spiroRings.length == 0 ? null : spiroRings;
    }

    /**
     * Service in the ring coordinate set up process. Corrects the position
     * of ring atoms connected directly in spiro relation to each other.
     *
     * The method places all spiro rings at equal angles around the spiro
     * atom and then moves each ring system away from the spiro atom along
     * the direction of its ring center.
     */
    static void rearrangeAndElongateSpiro(int spiroAtom,
                                          MoleculeGraph graph,
                                          BitSet currentRingSystem,
                                          BitSet[] ringDesc,
                                          IntVector spiroRings) {

        double delta;
        MolAtom atom = graph.getAtom(spiroAtom);
        int[] ringIdxes = spiroRings.toArray();
        int size = ringIdxes.length;
        BitSet[] substituent = new BitSet[size];
        double[][] cms = new double[size][];
        for (int i = 0; i < size; ++i) {
            substituent[i] = getSystemFromRing(ringIdxes[i], spiroAtom,
                                               currentRingSystem, ringDesc);
            // The spiro atom is cleared from each substituent so it stays fixed under both
            // transforms.
            substituent[i].clear(spiroAtom);
            cms[i] = calcCM(ringDesc[ringIdxes[i]], graph);
        }
        double angle,
               n = 2 * Math.PI / size,
               angle1;
        DPoint3 loc = atom.getLocation();
        angle1 = loc.angle2D(cms[0][0], cms[0][1]);
        CTransform3D ct = new CTransform3D();
        // Ring 0 stays put. The system of ring j is turned about the spiro atom so its center lies
        // at angle1 + j*2π/size, e.g. three rings end up 0°, 120° and 240° from the direction of
        // ring 0.
        for (int j = 1; j < size; ++j) {
            delta = angle1 + n * j;
            angle = loc.angle2D(cms[j][0], cms[j][1]);
            ct.setIdentity();
            ct.setRotation(0.0, 0.0, 1.0, delta - angle);
            ct.setRotationCenter(loc);
            transform(substituent[j], graph, ct);
        }
        // Recalculate center points
        for (int j = 0; j < size; ++j) {
            cms[j] = calcCM(ringDesc[ringIdxes[j]], graph);
            ct.setIdentity();
            ct.setTranslation(cms[j][0] - loc.x,
                              cms[j][1] - loc.y, 0);
            transform(substituent[j], graph, ct);
        }
    }

    /**
     * The function returns the atom set of the rings comprising
     * the current spiro substituted ring system.
     * The ring indicated by "ringIdx" belongs to this set.
     * The ring indexed by "ringIdx" must be spiro substituted on the spiroAtom.
     */
    static BitSet getSystemFromRing(int ringIdx, int spiroAtom,
                                    BitSet currentRingSystem,
                                    BitSet[] ringDesc) {
        // Works on a clone, so the caller's currentRingSystem is left unchanged.
        BitSet unchecked = (BitSet)currentRingSystem.clone();
        BitSet system = new BitSet();
        system.or(ringDesc[ringIdx]);
        unchecked.clear(ringIdx);
        int nsssr = currentRingSystem.length();
        boolean add;
        do {
            add = false;
            for (int i = 0; i < nsssr; ++i) {
                // Rings through the spiro atom are not crossed, so the set grows only on this
                // ring's side of the junction. The spiro atom itself stays in the result through
                // ringDesc[ringIdx].
                if (unchecked.get(i) && !ringDesc[i].get(spiroAtom) && 
                    system.intersects(ringDesc[i])) {
                    system.or(ringDesc[i]);
                    unchecked.clear(i);
                    add = true;
                }
            }
        } while (add);
        return system;
    }

    // Whether the given rings contain an atom fixed for partial clean
    static boolean hasAtomFixedPartialClean(BitSet currentRingSystem,
                                            int[][] ring,
                                            int[] flags) {
        // True as soon as any atom of any selected ring carries flag 0x200; false for an empty
        // selection.
        for (int i = currentRingSystem.length() - 1, j; i >= 0; --i) {
            if (!currentRingSystem.get(i))
                continue;
            int[] rng = ring[i];
            for (j = rng.length - 1; j >= 0; --j) {
                if ((flags[rng[j]] & 0x200) != 0)
                    return true;
            }
        }
        return false;
    }

}
