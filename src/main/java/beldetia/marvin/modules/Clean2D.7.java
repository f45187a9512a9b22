package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants{    
    
    /**
     *
     * @param ringBonds
     * @param requiredBonds
     * @param graph
     * @return
     */
    static boolean mergeTwoRings(final BitSet[] ringBonds, final BitSet requiredBonds, final MoleculeGraph graph) {
        final BitSet bonds = new BitSet();
        bonds.or(ringBonds[0]);
        // XOR drops the bonds the two rings share and keeps only the outer perimeter of the fused
        // pair.
        bonds.xor(ringBonds[1]);
        // Every required bond must lie on that perimeter. Otherwise false is returned and no atom
        // has been moved yet.
        for (int bond = requiredBonds.nextSetBit(0); bond >= 0; bond = requiredBonds.nextSetBit(bond + 1)) {
            if (!bonds.get(bond)) {
                return false;
            }
        }
        final double[] polygon = new double[bonds.cardinality() * 2];
        idealPolygon(polygon);
        final int firstBond = bonds.nextSetBit(0);
        MolAtom atom = graph.getBond(firstBond).getAtom1();
        int i = 0;
        // z = 2 marks the atoms already placed
        atom.setXYZ(polygon[i], polygon[i + 1], 2);
        // The walk leaves the start atom along its other perimeter bond and goes round the cycle.
        // With n perimeter bonds it places exactly n atoms, polygon slots 0..n-1, and stops when
        // it is back next to the start.
        bonds.clear(firstBond);
        i++;
        while ((atom = getConnectingAtom(atom, graph, bonds)) != null) {
            atom.setXYZ(polygon[2 * i], polygon[2 * i + 1], 2);
            i++;
        }
        // Reuses the set for the shared bonds, which become a chain of atoms laid between the
        // perimeter atoms at its ends.
        bonds.clear();
        bonds.or(ringBonds[0]);
        bonds.and(ringBonds[1]);
        arrangeAtomsInLine(convertBondToContinuousAtomIndex(bonds, graph), graph);
        return true;
    }

    /**
     *
     * @param atom
     * @param graph
     * @param bonds
     * @return
     */
    static MolAtom getConnectingAtom(final MolAtom atom, final MoleculeGraph graph, final BitSet bonds) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            final int bondIndex = graph.indexOf(atom.getBond(i));
            if (bonds.get(bondIndex)) {
                // The followed bond is cleared so the walk never steps back along it. If several
                // bonds are still set, the first in the atom's bond order wins.
                bonds.clear(bondIndex);
                return atom.getLigand(i);
            }
        }
        return null;
    }

    /**
     *
     * @param atoms
     * @param graph
     */
    static void arrangeAtomsInLine(final int[] atoms, final MoleculeGraph graph) {
        final int last = atoms.length - 1;
        final double[] ends = new double[4];
        final MolAtom firstAtom = graph.getAtom(atoms[0]);
        ends[0] = firstAtom.getX();
        ends[1] = firstAtom.getY();
        final MolAtom lastAtom = graph.getAtom(atoms[last]);
        ends[2] = lastAtom.getX();
        ends[3] = lastAtom.getY();
        // Interior atoms are spaced evenly and pushed a quarter step to the left of the direction
        // of travel. Example: ends (0,0) and (3,0) give dx=1, dy=0, so the inner atoms go to
        // (1,0.25) and (2,0.25).
        final double dx = (ends[2] - ends[0]) / last;
        final double dy = (ends[3] - ends[1]) / last;
        for (int i = 1; i < last; i++) {
            final MolAtom a = graph.getAtom(atoms[i]);
            // atoms not yet placed go slightly off the line between the two ends
            if (a.getZ() != 2) {
                a.setXYZ(ends[0] + i * dx - dy / 4.0, ends[1] + i * dy + dx / 4.0, 2);
            }
        }
    }

    /**
     *
     * @param common
     * @param graph
     * @return
     */
    static int[] convertBondToContinuousAtomIndex(final BitSet common, final MoleculeGraph graph) {
        final IntVector ret = new IntVector();
        // Working on a clone keeps the caller's bond set intact while bonds are consumed here.
        final BitSet tempCommon = (BitSet) common.clone();
        final BitSet currentlySet = new BitSet();
        int bond = tempCommon.nextSetBit(0);
        MolBond firstBond = graph.getBond(bond);
        tempCommon.clear(bond);

        int index = graph.indexOf(firstBond.getAtom1());
        ret.add(index);
        currentlySet.set(index);
        MolAtom nextAtom = firstBond.getAtom2();
        index = graph.indexOf(nextAtom);
        currentlySet.set(index);

        ret.add(index);
        while ((bond = getConnectingBond(nextAtom, tempCommon, graph)) > 0) {
            firstBond = graph.getBond(bond);
            tempCommon.clear(bond);
            nextAtom = firstBond.getAtom1();
            index = graph.indexOf(nextAtom);
            // An atom already listed means the bond was entered from its atom1 side, so atom2 is
            // the new end of the chain.
            if (!currentlySet.get(index)) {
                ret.add(index);
                currentlySet.set(index);
            } else {
                nextAtom = firstBond.getAtom2();
                index = graph.indexOf(nextAtom);
                if (!currentlySet.get(index)) {
                    ret.add(index);
                    currentlySet.set(index);
                }
            }
        }
        nextAtom = firstBond.getAtom1();
        // The second pass extends the chain at its head, so atoms are inserted at position 0 to
        // keep the list in path order.
        while ((bond = getConnectingBond(nextAtom, tempCommon, graph)) > 0) {
            MolBond b = graph.getBond(bond);
            tempCommon.clear(bond);
            nextAtom = b.getAtom1();
            index = graph.indexOf(nextAtom);
            if (!currentlySet.get(index)) {
                ret.insertElementAt(index, 0);
                currentlySet.set(index);
            } else {
                nextAtom = b.getAtom2();
                index = graph.indexOf(nextAtom);
                if (!currentlySet.get(index)) {
                    ret.insertElementAt(index, 0);
                    currentlySet.set(index);
                }
            }

        }
        return ret.toArray();
    }

    /**
     *
     * @param atom
     * @param common
     * @param graph
     * @return
     */
    static int getConnectingBond(final MolAtom atom, final BitSet common, final MoleculeGraph graph) {
        final int bondCount = atom.getBondCount();
        int ret;
        for (int i = 0; i < bondCount; i++) {
            ret = graph.indexOf(atom.getBond(i));
            if (common.get(ret)) {
                return ret;
            }
        }
        return -1;
    }

    /**
     *
     * @param at
     * @param common
     * @return
     */
    static int[] convertContinuousAtomIndex(final int[] at, final BitSet common) {
        final int len = at.length;
        final IntVector ret = new IntVector();
        int startIndex = -1;
        for (int i = 0; i < len; i++) {
            final int cur = at[i];
            // Looks for a common atom whose successor is not common, which is the end of a shared
            // run. Returns null if common holds none or all of the ring atoms.
            if (!common.get(at[(i + 1) % len])) {
                if (common.get(cur)) {
                    startIndex = i;
                    break;
                }
            }
        }
        if (startIndex == -1) {
            return null;
        }
        // Collects from that end through the non-common atoms up to and including the first common
        // atom that follows. Example: at=[1,2,3,4,5], common={1,2} gives [2,3,4,5,1].
        for (int i = 0; i < len; i++) {
            final int cur = at[(i + startIndex) % len];
            final int next = at[(i + startIndex + 1) % len];
            if (common.get(next) && !common.get(cur)) {
                ret.add(cur);
                ret.add(next);
                break;
            } else {
                ret.add(cur);
            }
        }
        return ret.toArray();
    }

    /**
     *
     * @param primaryRings
     * @param currentStart
     * @param ringAtoms
     * @return
     */
    static int[] getRingConnections(final int[][] primaryRings, final int currentStart, final BitSet[] ringAtoms) {
        final int ringSize = primaryRings.length;
        final BitSet common = new BitSet();
        final int[] connections = new int[ringSize];
        // Only rings above currentStart are counted. Entries at or below it stay 0.
        for (int i = ringSize - 1; i > currentStart; i--) {
            for (int j = ringSize - 1; j > currentStart; j--) {
                if (i != j) {
                    common.clear();
                    common.or(ringAtoms[i]);
                    common.and(ringAtoms[j]);
                    if (common.cardinality() > 0) {
                        connections[i]++;
                    }
                }
            }
        }
        return connections;
    }

    /**
     *
     * @param alreadyTransformed
     * @param primaryRings
     * @param currentStart
     * @param ringAtoms
     * @return
     */
    static int getRingIdxToFixTo(final boolean[] alreadyTransformed, final int[][] primaryRings, final int currentStart, final BitSet[] ringAtoms) {
        final BitSet common = new BitSet();
        final int ringSize = primaryRings.length;
        // Integer.MAX_VALUE is the "nothing found" result, so callers must test for it before
        // using it as an index.
        int ret = Integer.MAX_VALUE;
        for (int i = ringSize - 1; i > currentStart; i--) {
            if (!alreadyTransformed[i]) {
                continue;
            }
            // Finds the highest-indexed transformed ring that shares an atom with a lower-indexed
            // untransformed ring above currentStart.
            for (int j = i - 1; j > currentStart; j--) {
                if (!alreadyTransformed[j]) {
                    common.clear();
                    common.or(ringAtoms[i]);
                    common.and(ringAtoms[j]);
                    if (common.cardinality() >= 1) {
                        return i;
                    }
                }
            }
        }
        return ret;
    }

    /**
     *
     * @param alreadyTransformed
     * @param sizes
     * @param currentStart
     * @return
     */
    static int getRingSystemStart(final boolean[] alreadyTransformed, final int[] sizes, final int currentStart) {
        final int ringSize = alreadyTransformed.length;
        int bigest = -1;
        int bigestidx = -1;
        for (int j = ringSize - 1; j > currentStart; j--) {
            if (!alreadyTransformed[j]) {
                // The strict > with a downward scan lets ties go to the higher index. Returns -1
                // when every ring above currentStart is transformed.
                if (sizes[j] > bigest) {
                    bigest = sizes[j];
                    bigestidx = j;
                }
            }
        }
        return bigestidx;
    }

    /**
     *
     * @param mol
     * @param primaryRings
     * @param ringCoordinates
     */

    static void setCoordinates(final MoleculeGraph mol, final int[][] primaryRings, final double[][] ringCoordinates) {
        MolAtom a;

        // Atoms shared by several rings are written more than once, and the lowest-indexed ring
        // wins. Z is reset to 0, clearing the "placed" mark.
        for (int i = primaryRings.length - 1; i >= 0; i--) {
            final int[] rAtoms = primaryRings[i];
            final int rlength = rAtoms.length;
            final double[] rCoords = ringCoordinates[i];
            for (int j = 0; j < rlength; j++) {
                a = mol.getAtom(rAtoms[j]);
                a.setXYZ(rCoords[j * 2], rCoords[j * 2 + 1], 0);
            }
        }
    }

    /**
     *
     * @param commonAtom
     * @param firstRing
     * @param primaryRings
     * @param trRings
     * @return
     */
    static double[] getCoordinates(final int commonAtom, final int firstRing, final int[][] primaryRings, final double[][] trRings) {

        // Takes the atom's position from the highest-indexed other ring that contains it. Returns
        // null when no other ring does.
        for (int i = primaryRings.length - 1; i >= 0; i--) {
            if (i != firstRing) {
                final int[] aR = primaryRings[i];
                for (int j = aR.length - 1; j >= 0; j--) {
                    if (aR[j] == commonAtom) {
                        return new double[] { trRings[i][2 * j], trRings[i][2 * j + 1] };
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param atomCoord
     * @param transform
     * @param rAtomIndexCurrent
     * @param rAtomIndexTransform
     * @param ringCommonBond
     * @param mol
     * @return
     */
    private static boolean attachCoordinates(final double[] atomCoord, final double[] transform, final int[] rAtomIndexCurrent, final int[] rAtomIndexTransform, final int ringCommonBond,
            final MoleculeGraph mol) {
        final MolBond bond = mol.getBond(ringCommonBond);
        final int bond1Index = mol.indexOf(bond.getAtom1());
        final int bond2Index = mol.indexOf(bond.getAtom2());
        // Layout: [0,1] atom1 and [2,3] atom2 of the shared bond in the fixed ring, [4,5] and
        // [6,7] the same atoms in the ring being moved. A bond atom missing from either list
        // leaves its slots at zero.
        final double[] commonCoord = new double[8];
        for (int i = rAtomIndexCurrent.length - 1; i >= 0; i--) {
            if (rAtomIndexCurrent[i] == bond1Index) {
                commonCoord[0] = atomCoord[i * 2];
                commonCoord[1] = atomCoord[i * 2 + 1];
            } else if (rAtomIndexCurrent[i] == bond2Index) {
                commonCoord[2] = atomCoord[i * 2];
                commonCoord[3] = atomCoord[i * 2 + 1];
            }
        }
        for (int i = rAtomIndexTransform.length - 1; i >= 0; i--) {
            if (rAtomIndexTransform[i] == bond1Index) {
                commonCoord[4] = transform[i * 2];
                commonCoord[5] = transform[i * 2 + 1];
            } else if (rAtomIndexTransform[i] == bond2Index) {
                commonCoord[6] = transform[i * 2];
                commonCoord[7] = transform[i * 2 + 1];
            }
        }
        final CTransform3D transformation = new CTransform3D();
        transformation.setTranslation(commonCoord[0] - commonCoord[4], commonCoord[1] - commonCoord[5], 0);

        transform(transform, transformation);
        // The translation only moved the transform array, so the moving ring's copy of atom2 gets
        // the same shift by hand before its angle is measured.
        commonCoord[6] = commonCoord[6] + commonCoord[0] - commonCoord[4];
        commonCoord[7] = commonCoord[7] + commonCoord[1] - commonCoord[5];
        transformation.setIdentity();
        final DPoint3 rotationCenter = new DPoint3();
        rotationCenter.x = commonCoord[0];
        rotationCenter.y = commonCoord[1];
        // Rotates about the shared atom1 by the angle between fixed atom2 and moving atom2 as seen
        // from atom1, so the moving ring's copy of the bond lies along the fixed one.
        transformation.setRotation(0, 0, 1, rotationCenter.angle2D(commonCoord[2], commonCoord[3]) - rotationCenter.angle2D(commonCoord[6], commonCoord[7]));
        transformation.setRotationCenter(rotationCenter);
        transform(transform, transformation);
        // When both centroids sit on the same side of the shared bond, the moving ring is mirrored
        // across that bond so the two rings do not overlap.
        if (!isCentOfMassAway(commonCoord[0], commonCoord[1], commonCoord[2], commonCoord[3], atomCoord, transform)) {
            mirrorCoords(commonCoord[0], commonCoord[1], commonCoord[2], commonCoord[3], transform);
        }
        return true;
    }

    /**
     *
     * @param ringAtomIdx
     * @param ringAtoms
     * @param ringCoordinates
     * @param primaryRings
     * @param allTransformed
     * @param mol
     * @param optim
     * @param isPolyFuzed
     */
    private static void optimizeAttachedRingIfNeeded( final int ringAtomIdx, final BitSet ringAtoms, final double[][] ringCoordinates, final int[][] primaryRings,
            final BitSet allTransformed, final MoleculeGraph mol, final PartialOptimization optim, final int isPolyFuzed) {
        final int atomCount = mol.getAtomCount();
        final double[] atomCoord = new double[atomCount * 2];
        final BitSet bs = new BitSet(atomCount);
        int atomNumb = 0;
        int i, j, k, q, l, idx;
        // allTransformed is indexed by ring here. Each atom is collected once through bs, so
        // atomNumb never exceeds atomCount * 2.
        for (i = allTransformed.nextSetBit(0); i >= 0; i = allTransformed.nextSetBit(i + 1)) { //for cycle of all transformed ring
            final int[] ringAtom = primaryRings[i];
            for (j = ringAtom.length - 1; j >= 0; j--) {
                idx = ringAtom[j];
                mol.getAtom(idx).setXYZ(ringCoordinates[i][j * 2], ringCoordinates[i][j * 2 + 1], 0);
                if (!bs.get(idx)) {
                    bs.set(idx);
                    atomCoord[atomNumb++] = ringCoordinates[i][j * 2];
                    atomCoord[atomNumb++] = ringCoordinates[i][j * 2 + 1];
                }
            }
        }
        final double[] atoms = new double[atomNumb];
        System.arraycopy(atomCoord, 0, atoms, 0, atoms.length);
        final int[] idx1 = primaryRings[ringAtomIdx];
        final double[] point = ringCoordinates[ringAtomIdx];
        boolean stop = false;
        final double[] circle = new double[2];
        final double[] db = new double[2];
        /*
         * circle moving if the distance is too close (0.124) between atoms and circle from
         */

        for (l = idx1.length - 1; l >= 0; l--) {
            if (!bs.get(idx1[l])) {
                db[0] = point[l * 2];
                db[1] = point[l * 2 + 1];
                for (q = atoms.length - 1; q >= 0; q -= 2) {
                    circle[1] = atoms[q];
                    circle[0] = atoms[q - 1];
                    // 0.0154 is about 0.124 squared, the spacing named in the comment above.
                    if (dist2(circle, db) < 0.0154) {
                        stop = true;
                        // db keeps the original position, so several close atoms still give a
                        // single shift of 0.077 on each axis. point aliases
                        // ringCoordinates[ringAtomIdx], so the shift is stored there directly.
                        point[l * 2] = db[0] + 0.077;
                        point[l * 2 + 1] = db[1] + 0.077;
                    }
                }
            }
        }
        if (stop) {
            final BitSet change = new BitSet(atomCount);
            for (k = idx1.length - 1; k >= 0; k--) {
                idx = idx1[k];
                if (!bs.get(idx)) {
                    MolAtom a = mol.getAtom(idx);
                    a.setXYZ(ringCoordinates[ringAtomIdx][k * 2], ringCoordinates[ringAtomIdx][k * 2 + 1], 0);
                    change.set(idx);
                }
            }
            // conn marks atoms of the already transformed rings with 1. Z = 2 marks them and this
            // ring's new atoms as placed before optimizing.
            final int[] conn = new int[atomCount];
            for (k = 0; k < atomCount; k++) {
                final MolAtom a = mol.getAtom(k);
                if (bs.get(k)) {
                    conn[k] = 1;
                    a.setZ(2);
                } else if (change.get(k)) {
                    a.setZ(2);
                }
            }
            Clean2D.optimizeMolecule(mol, conn, optim, 9, 1, isPolyFuzed);
            // Only this ring's new atoms are copied back, so the coordinates of shared atoms stay
            // as the fixed rings have them.
            for (k = idx1.length - 1; k >= 0; k--) {
                idx = idx1[k];
                if (change.get(idx)) {
                    final MolAtom a = mol.getAtom(idx);
                    ringCoordinates[ringAtomIdx][k * 2] = a.getX();
                    ringCoordinates[ringAtomIdx][k * 2 + 1] = a.getY();
                }
            }
        }
    }

    /**
     *
     * @param mol
     * @param primaryRings
     * @param ringAtoms
     * @param isPolyFuzed
     */
    private static void singleRingCoordinates(final MoleculeGraph mol, final int[][] primaryRings, final BitSet ringAtoms, final int isPolyFuzed) {
        // isPolyFuzed only gates diagnostic output here.
        if (isPolyFuzed > 2) {
            System.err.println("Try build from single rings ");
        }
        final int ringSize = primaryRings.length;
        final int atomCount = mol.getAtomCount();
        final BitSet[] aRingAtoms = new BitSet[ringSize];

        for (int i = 0; i < ringSize; i++) {
            final BitSet ringAtomIndex = new BitSet(atomCount);
            final int[] ringAtom = primaryRings[i];
            for (int j = ringAtom.length - 1; j >= 0; j--) {
                ringAtomIndex.set(ringAtom[j]);
            }
            aRingAtoms[i] = ringAtomIndex;
        }
        final BondTable bondTable = mol.getBondTable();
        final boolean[] alreadyTransformed = new boolean[ringSize];
        // The last ring is laid out first and becomes the anchor for all the others.
        final int[] firstRingAtom = primaryRings[ringSize - 1];
        final double[] pointCoord = singleRingCoordinate(mol, firstRingAtom, ringAtoms, bondTable, isPolyFuzed);
        for (int i = 0; i < firstRingAtom.length; i++) {
            final MolAtom a = mol.getAtom(firstRingAtom[i]);
            a.setXYZ(pointCoord[i * 2], pointCoord[i * 2 + 1], 2);
        }
        alreadyTransformed[ringSize - 1] = true;
        final BitSet allTransformed = new BitSet(atomCount);
        allTransformed.or(aRingAtoms[ringSize - 1]);
        int ringsTransformed = 1;
        do {
            for (int j = 0; j < ringSize; j++) {
                final BitSet common = new BitSet(atomCount);
                common.or(allTransformed);
                common.and(aRingAtoms[j]);

                if (!alreadyTransformed[j]) {
                    // A ring is attached only when it shares at least two atoms with the placed
                    // rings. Passes repeat until every ring is attached, so each ring must
                    // eventually meet that condition.
                    if (common.cardinality() > 1) {
                        final int[] ringAtom = primaryRings[j];
                        int[] fixedRing = null;
                        for (int k = 0; k < ringSize; k++) {
                            if (fixedRing != null) {
                                break;
                            }
                            common.clear();
                            common.or(aRingAtoms[j]);
                            common.and(aRingAtoms[k]);
                            if (alreadyTransformed[k] && (common.cardinality() > 1)) {
                                fixedRing = primaryRings[k];
                            }
                        }
                        // ring coordinate
                        rearrangeRingAccording(ringAtom, fixedRing, common, mol);
                        final int rSize = ringAtom.length;
                        // Interior angle of a regular n-gon, for example 120 degrees for n = 6.
                        final double angle = Math.PI - 2 * Math.PI / rSize;
                        int aIdx;
                        for (int k = 1; k < rSize; k++) {
                            final int ai = ringAtom[k - 1];
                            final int aj = ringAtom[k];
                            final int ak = ringAtom[(k + 1) % rSize];
                            // set new point.
                            final MolAtom atomA = mol.getAtom(ai);
                            final MolAtom atomB = mol.getAtom(aj);
                            final MolAtom atomC = mol.getAtom(ak);
                            aIdx = bondTable.getBondIndex(ak, aj);
                            final MolBond bond = mol.getBond(aIdx);
                            setXY(mol, atomA, atomB, atomC, bond, angle, false, 0);

                        }
                        alreadyTransformed[j] = true;
                        ringsTransformed++;
                        allTransformed.or(aRingAtoms[j]);
                    }
                }
            }
        } while (ringsTransformed < ringSize);
    }

    /**
     *
     * @param atoms
     * @param table
     * @return
     */
    private static BitSet generateRingBondSet(final int[] atoms, final BondTable table) {
        final BitSet ringBonds = new BitSet();
        final int len = atoms.length;
        for (int i = 0; i < len; i++) {
            // The modulo adds the closing bond from the last atom back to the first.
            ringBonds.set(table.getBondIndex(atoms[i], atoms[(i + 1) % len]));
        }
        return ringBonds;
    }

    /**
     *
     * @param atom
     * @return
     */
    private static BitSet generateRingAtomSet(final int[] atom) {
        final BitSet ret = new BitSet();
        for (int i = atom.length - 1; i >= 0; i--) {
            ret.set(atom[i]);
        }
        return ret;
    }

    static boolean isCentOfMassAway(final double Ax, final double Ay, final double Bx, final double By, final double[] fixedRing, final double[] transformRing) {
        final double[] fd = new double[2];
        // Arrays are interleaved x,y, so the length must be even. Each step reads y at i and x at
        // i-1, then steps back by two.
        for (int i = fixedRing.length - 1; i >= 0; i--, i--) {
            fd[1] += fixedRing[i];
            fd[0] += fixedRing[i - 1];
        }
        fd[0] /= (double) (fixedRing.length / 2);
        fd[1] /= (double) (fixedRing.length / 2);
        final double[] td = new double[2];
        for (int i = transformRing.length - 1; i >= 0; i--, i--) {
            td[1] += transformRing[i];
            td[0] += transformRing[i - 1];
        }
        td[1] /= (double) (transformRing.length / 2);
        td[0] /= (double) (transformRing.length / 2);
        final double fault = (fd[0] - td[0]) * (fd[0] - td[0]) + (fd[1] - td[1]) * (fd[1] - td[1]);
        mirrorCoords(Ax, Ay, Bx, By, fd);
        final double newFault = (fd[0] - td[0]) * (fd[0] - td[0]) + (fd[1] - td[1]) * (fd[1] - td[1]);
        // True when mirroring the fixed centroid across A-B brings it closer to the moving
        // centroid. That means the two centroids lie on opposite sides of the line.
        if (fault > newFault) {
            return true;
        } else {
            return false;
        }

    }

    /**
     *
     * @param ringAtomIdx
     * @param primaryRings
     * @param ringCoordinates
     * @param ringAtoms
     * @param cyclicAtoms
     * @param mol
     * @param isPolyFuzed
     * @return
     */
    static boolean largeRingFromPolygons(final int ringAtomIdx, final int[][] primaryRings, final double[][] ringCoordinates, final BitSet[] ringAtoms, final Vector cyclicAtoms,
             final MoleculeGraph mol, final int isPolyFuzed) {
        int j;
        if (isPolyFuzed > 3) {
            System.err.println("\t\tlarge Ring From Polygons");
        }
        final int[] ringAtom = primaryRings[ringAtomIdx];
        final int ringSize2 = ringAtom.length;
        final BitSet ringAtomIdxSet = ringAtoms[ringAtomIdx];
        final BitSet common = new BitSet();
        // get linked atoms
        final BitSet fixed = new BitSet();
        final BitSet equivalent = new BitSet();
        BitSet s;
        int fb, lb;
        for (j = primaryRings.length - 1; j >= 0; j--) {
            // Rings of 10 or more atoms are not used to classify shared atoms.
            if (primaryRings[j].length < 10) {
                common.clear();
                common.or(ringAtomIdxSet);
                common.and(ringAtoms[j]);
                if (common.cardinality() > 1) { // linked ring
                    for (int k = 0; k < ringSize2; k++) {
                        final int ki = ringAtom[(k - 1 + ringSize2) % ringSize2];
                        final int ki2 = ringAtom[k];
                        final int ki3 = ringAtom[(k + 1) % ringSize2];
                        if (common.get(ki2)) {
                            // A shared atom whose two ring neighbours are also shared is inside
                            // the shared stretch and marked fixed. The ends of the stretch are
                            // marked equivalent.
                            if (common.get(ki) && common.get(ki3)) {
                                fixed.set(ki2);
                            } else {
                                equivalent.set(ki2);
                            }
                        }
                    }
                }
            }
        }
        final BondTable bondTable = mol.getBondTable();
        final double[] rCoords = singleRingCoordinate(mol, ringAtom, null, bondTable, 0);
        boolean goodSolution = transformCoordinateAccordingToCisTrans(mol, ringAtom, rCoords, equivalent, fixed, null, null, null, bondTable, isPolyFuzed);
        // try it on the mirror image
        if (!goodSolution) {
            // Swaps position j with n-j and keeps position 0, which mirrors the ring in place.
            // Example n=6: 1↔5, 2↔4, and 3 stays.
            for (j = 1; j < ringSize2 / 2; j++) {
                double xT = rCoords[j * 2];
                rCoords[j * 2] = rCoords[(ringSize2 - j) * 2];
                rCoords[(ringSize2 - j) * 2] = xT;
                xT = rCoords[j * 2 + 1];
                rCoords[j * 2 + 1] = rCoords[(ringSize2 - j) * 2 + 1];
                rCoords[(ringSize2 - j) * 2 + 1] = xT;
            }

            goodSolution = transformCoordinateAccordingToCisTrans(mol, ringAtom, rCoords, equivalent, fixed, null, null, null, bondTable, isPolyFuzed);
        }
        if (isPolyFuzed > 3) {
            System.err.println("large ring from polygons " + goodSolution);
        }
        if (goodSolution) {
            ringCoordinates[ringAtomIdx] = rCoords;
            /*
             * need to transform all Ring system according to this one instersectinng ring atoms
             * currently transformed in one bitset and the atoms set of current Ring
             */
            for (int i = cyclicAtoms.size() - 1; i >= 0; i--) {
                s = (BitSet) cyclicAtoms.get(i);
                common.clear();
                for (int ringIndex = s.nextSetBit(0); ringIndex >= 0; ringIndex = s.nextSetBit(ringIndex + 1)) {
                    common.or(ringAtoms[ringIndex]);
                }
                common.and(ringAtomIdxSet);
                fb = -1;
                lb = -1;
                for (j = 0; j < ringSize2; j++) {
                    // first and last bit only
                    if (common.get(ringAtom[j])) {
                        if (fb == -1) {
                            fb = j;
                        } else {
                            lb = j;
                        }
                    }
                }
                // A ring system is aligned only when it shares at least two atoms with this ring.
                // fb and lb are the first and last of those atoms in ring order.
                if (fb >= 0 && lb >= 0) {
                    Clean2D.transformCoordinatesToIndexes(fb, lb, primaryRings, ringCoordinates, ringAtomIdx, s);
                    if (!commonAtomCoordinateMatch(common, primaryRings, ringCoordinates, ringAtomIdx, s)) {
                        // MIRROR TO fb,lb line
                        final double[] rc = { ringCoordinates[ringAtomIdx][fb * 2], ringCoordinates[ringAtomIdx][fb * 2 + 1], ringCoordinates[ringAtomIdx][lb * 2],
                                ringCoordinates[ringAtomIdx][lb * 2 + 1] };
                        // s does not yet contain this ring, so only the attached system is
                        // mirrored and the large ring keeps its layout.
                        for (int ringIndex = s.nextSetBit(0); ringIndex >= 0; ringIndex = s.nextSetBit(ringIndex + 1)) {
                            Clean2D.mirrorCoords(rc[0], rc[1], rc[2], rc[3], ringCoordinates[ringIndex]);
                        }
                    }
                    // Adds this ring to the caller's system set, so later calls treat it as part
                    // of that system.
                    s.set(ringAtomIdx);
                }
            }
        }
        return goodSolution;
    }

    /**
     *
     * @param common
     * @param primaryRings
     * @param ringCoords
     * @param ringNo
     * @param largeRingIdx
     * @return
     */
    static boolean commonAtomCoordinateMatch(final BitSet common, final int[][] primaryRings, final double[][] ringCoords, final int ringNo, final BitSet largeRingIdx) {
        final int[] ringNoRingAtoms = primaryRings[ringNo];
        final int ringNoSize = ringNoRingAtoms.length;
        for (int i = 0; i < ringNoSize; i++) {
            final int atomIndex = ringNoRingAtoms[i];
            if (common.get(atomIndex)) { // e.g. common atom
                final double[] ringNoAtomCoords = new double[] { ringCoords[ringNo][i * 2], ringCoords[ringNo][i * 2 + 1] };
                final double[] largeRingAtomCoords = getCoordinates(atomIndex, ringNo, primaryRings, ringCoords);
                final double fault = (ringNoAtomCoords[0] - largeRingAtomCoords[0]) * (ringNoAtomCoords[0] - largeRingAtomCoords[0]) + (ringNoAtomCoords[1] - largeRingAtomCoords[1])
                        * (ringNoAtomCoords[1] - largeRingAtomCoords[1]);
                // The tolerance is compared against a squared distance.
                if (fault > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    }

}
