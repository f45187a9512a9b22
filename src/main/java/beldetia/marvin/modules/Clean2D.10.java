package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;

/**
 * Internal angles live in bondangle, indexed by BondTable bond indices, in radians, and each pair
 * is stored with opposite signs. The z coordinate doubles as a state: 0 means untouched, 1 means
 * setIntAng has set the atom's angles, 2 means fixed. The low six bits of AtomProperties are the
 * atom type and the higher bits are flags.
 */
public class Clean2D extends MarvinModule
        implements StereoConstants
{

    /**
     * Finds the longest unique chain in the molecule graph. The result is in the
     * "visited" boolean array
     *
     * @return the length of the chain
     */

    static int getLongestChainSet(MoleculeGraph G, int[][] source, int[] AtomProperties, boolean[] visited)
    {
        int nat = G.getAtomCount();
        int defaultReturn = 0;
        // xxx receives the best path of each search. visited is overwritten only by a strictly
        // longer chain, so among equal lengths the first start found, the one with the highest
        // index, is kept.
        boolean[] xxx = new boolean[nat];
        for (int i = nat - 1; i >= 0; i--)
        {
            if ((AtomProperties[i] & 63) != 0)  // only atoms without a type flag
            {
                continue;
            }

            int k = 0;
            int[] curatomResSet = source[i];
            for (int j = curatomResSet.length - 1; j >= 0; j--)
            {
                if ((AtomProperties[curatomResSet[j]] & 63) == 0)
                {
                    k++;
                }
            }
            if (k == 1)  // chain end: exactly one neighbour without a type flag
            {
                boolean[] newvisited = new boolean[nat];
                // vec holds {current length, best length}, both counted in atoms and starting at 1
                // for the start atom. The path a-b-c-d searched from a returns 4.
                int max = getLongestChainSet(i, new int[]
                        {
                                1, 1
                        }, source, xxx, newvisited, AtomProperties);
                if (max > defaultReturn)  //更大的链
                {
                    defaultReturn = max;
                    System.arraycopy(xxx, 0, visited, 0, nat);
                }
            }
        }   //atom
        return defaultReturn;
    } // getLongestChainSet

    /**
     * Recursively finds the longest unique chain in the molecule graph, starting
     * from "index" The result is in the "visited" boolean array, the recursion is
     * in the "vec" integer vector @return the length of the chain
     */
    static int getLongestChainSet(int index, int[] vec, int[][] source, boolean[] visited, boolean[] newvisited, int[] sourceAddProperty)
    {
        // newvisited holds only the current path and is cleared on return, so every simple path
        // from the start is tried. The cost grows exponentially with branching.
        newvisited[index] = true;   //已访问
        if (vec[0] > vec[1])  // 当前链长比历史最大链长还要大
        {
            System.arraycopy(newvisited, 0, visited, 0, newvisited.length);
            vec[1] = vec[0];
        }
        for (int i = source[index].length - 1; i >= 0; i--)
        {
            int nb = source[index][i];
            // A null sourceAddProperty disables the type filter.
            if (!newvisited[nb] && (sourceAddProperty == null || (sourceAddProperty != null && (sourceAddProperty[nb] & 63) == 0)))
                // next atom not visited yet and without a type flag
            {
                vec[0]++;
                getLongestChainSet(nb, vec, source, visited, newvisited, sourceAddProperty);
                vec[0]--;
            } //if nb not visited
        } //for nb
        newvisited[index] = false;
        return vec[1];
    } // getLongestChainSet

    /**
     * Sets flag 0x40 on atoms whose free neighbours (not fixed and without flag 0x200) are none, or fall into
     * fewer than three graph invariant classes while at least two of them share a class
     *
     * @param G
     * @param tingyingWays   (the neighbours of the atoms)
     * @param AtomProperties
     */
    static void setDegenerateFlags(MoleculeGraph G, int[][] tingyingWays, int[] AtomProperties)
    {
        int nat = G.getAtomCount();
        int[] grinv = new int[nat];
        G.getGrinv(grinv, 0);
        for (int i = nat - 1; i >= 0; i--)
        {
            int[] adj = tingyingWays[i];
            int noen = adj.length;
            int freeCount = 0;
            // Atoms with exactly one neighbour are never flagged. Atoms with none are flagged,
            // since freeCount stays 0.
            if (noen == 1)
            {
                continue;
            }
            boolean degenerate = false;
            int firstClass = -1;
            int secondClass = -1;
            int classCount = 0;
            for (int j = 0; j < noen; j++)
            {
                int nb = adj[j];
                if (G.getAtom(nb).getZ() == 2.0 || (AtomProperties[nb] & 0x200) != 0)
                {
                    continue;
                }
                int cls = grinv[nb];
                freeCount++;
                if (firstClass == -1)
                {
                    classCount++;
                    firstClass = cls;
                } else if (firstClass != cls)
                {
                    if (secondClass == -1)
                    {
                        classCount++;
                        secondClass = cls;
                    } else if (secondClass != cls)
                    {
                        classCount++;
                        // The third class already rules out degeneracy, so counting stops there.
                        break;
                    }
                }
            }
            // Example: free neighbours in classes A, A, B give freeCount 3 and classCount 2, so
            // the atom is flagged; classes A, B give 2 and 2, so it is not.
            if (freeCount == 0 || classCount < 3 && freeCount - classCount > 0)
            {
                degenerate = true;
            }
            if (degenerate)
            {
                AtomProperties[i] |= 0x40;
            }
        }
    } // setDegenerateFlags

    /**
     * Fixes internal angles in the longest chain.
     *
     * @param Chain
     * @param G
     * @param AtomProperties
     * @param tingyingWays
     * @param table
     * @param bondangle
     * @param wordfordebug
     */
    static final void fixLongestChainInternalAngleToTrans(int[] Chain, MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int wordfordebug)
    {
        int nat = Chain.length;
        // The ends are skipped because they have only one chain neighbour. Each inner atom gets
        // its chain neighbours as prev and next.
        for (int i = 1; i < nat - 1; i++)
        {
            int atom = Chain[i];
            int prative = Chain[i - 1];
            int next = Chain[i + 1];
            if (G.getAtom(atom).getZ() == 0.0)
            {
                setIntAng(atom, prative, next, G, bondangle, tingyingWays, table, null, AtomProperties, -1, true, wordfordebug);
            }
        }
        refineLongestChainInternalAngles(Chain, tingyingWays, table, G, bondangle, AtomProperties);
    } // fixLongestChainInternalAngleToTrans

    /**
     * This should be called after the call to fixLongestChainInternalAngleToTrans() or setIntAng(). Changes
     * the internal angles in the longest chain to make it better looking
     *
     * @param Chain
     * @param tingyingWays
     * @param table
     * @param G
     * @param bondangle
     */
    static final void refineLongestChainInternalAngles(int[] Chain, int[][] tingyingWays, BondTable table, MoleculeGraph G, double[][] bondangle, int[] AtomProperties)
    {
        final double rectangleThreshold = 0.25;
        final int batchSize = 5;
        int nat = Chain.length;
        double[] coords = new double[2 * nat];
        double[] start = new double[2];
        double[] end = new double[2];
        int acumulated = 0;
        int[] idxes = new int[batchSize];
        fillCoordinates(Chain, coords, table, bondangle, G);
        // When rectangleCheck holds, the angles are left unchanged.
        if (rectangleCheck(coords, nat, rectangleThreshold))
        {
            return;
        }
        start[0] = coords[0];
        start[1] = coords[1];
        for (int i = 1; i < nat; i++)
        {
            int atom = Chain[i];
            // Atoms with flag 1 or 8 are never flipped.
            if ((AtomProperties[atom] & 9) != 0)
            {
                continue;
            }
            MolAtom a = G.getAtom(atom);
            int impliedDegree = getHypotheticalEdges(a);
            // Only atoms with three implied edges are candidates, collected in batches of up to
            // five. A batch is tried when it is full or at the last chain atom.
            if (impliedDegree == 3)
            {
                idxes[acumulated] = atom;
                acumulated++;
                if (acumulated == batchSize || i == nat - 1)
                {
                    end[0] = coords[2 * (i + 1) + 1];
                    end[1] = coords[2 * (i + 1)];
                    double dist0 = dist2(start, end);
                    // Flips in a batch are tried one at a time. The first one that moves the end
                    // farther from start is kept, and the rest of the batch stays as it was.
                    for (int j = 0; j < acumulated; j++)
                    {
                        atom = idxes[j];
                        flipInternalAngle(atom, tingyingWays[atom], table, bondangle);
                        fillCoordinates(Chain, coords, table, bondangle, G);
                        end[0] = coords[2 * (i + 1) + 1];
                        end[1] = coords[2 * (i + 1)];
                        double dist1 = dist2(start, end);
                        if (dist0 < dist1)
                        {
                            double bestDist = dist1;
                            break;
                        }
                        // no improvement: flip back
                        flipInternalAngle(atom, tingyingWays[atom], table, bondangle);
                        fillCoordinates(Chain, coords, table, bondangle, G);
                    } //j
                    acumulated = 0;
                }
            } // idx
        } //atom
    } // refineLongestChainInternalAngles

    /**
     * Sets the internal angles of chain atoms (type 6) whose internal angles are not set yet
     *
     * @param G
     * @param AtomProperties
     * @param tingyingWays
     * @param table
     * @param bondangle
     * @param fragIds
     * @param wordfortinydneg
     */

    static void fixChainInternalAngles(MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int[] fragIds, int wordfortinydneg)
    {
        int frag;
        if (wordfortinydneg > 2)
        {
            System.err.println("Fix Chains");
        }
        for (int i = G.getAtomCount() - 1; i >= 0; i--)
        {
            if ((AtomProperties[i] & 63) != 6)
            {
                continue;
            }

            if (G.getAtom(i).getZ() == 0)
            {
                frag = fragIds[i] & 0xFFFF;
                // If every neighbour is of type 2, -1 makes setIntAng use the first neighbour.
                int pos = getOneAtomNotType(2, tingyingWays[i], AtomProperties);
                if (wordfortinydneg > 5)
                {
                    System.err.println("atom idx " + (i + 1) + " fix Chain frag " + frag);
                }
                setIntAng(i, pos, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, true, wordfortinydneg);
            }
        }
    } //fixChainInternalAngles

    /**
     * Returns any neighbour of an atom which is not of the specified type. If all neighbours are of that
     * type, it returns -1.
     *
     * @param type  (the atom type, masked with 63)
     * @param idxes (the neighbours of the atom)
     * @return index of a neighbour not of the type
     */
    private static int getOneAtomNotType(int type, int[] idxes, int[] AtomProperties)
    {
        int retval = -1;
        for (int i = idxes.length - 1; i >= 0; i--)
        {
            if ((AtomProperties[idxes[i]] & 63) != type)
            {
                return idxes[i];
            }
        }
        return retval;
    }

    /**
     * Returns the index of any neighbour of an atom which is in the longest chain
     *
     * @param excluded
     * @param idxes    (the neighbours of the atom)
     * @return the index of any neighbour of an atom which is in the longest chain
     */
    private static int getLongestChainAtomIdx(int excluded, int[] idxes, int[] AtomProperties)
    {
        for (int i = idxes.length - 1; i >= 0; i--)
        {
            int idx = idxes[i];
            if (idx != excluded && (AtomProperties[idx] & 0x40000) != 0)  // longest chain flag
            {
                return idx;
            }
        }
        return -1;
    }

    /**
     * @param excluded
     * @param indexes
     * @return any neighbour with fixed coordinates
     */
    static int getOneFixedAtom(int excluded, int[] indexes, MoleculeGraph G)
    {
        if (indexes.length < 1)
        {
            return -1;
        }
        for (int i = indexes.length - 1; i >= 0; i--)
        {
            int idx = indexes[i];
            if (G.getAtom(idx).getZ() == 2.0)
            {
                return idx;
            }
        }
        return -1;
    }


    /**
     * Sets internal angles in three cases: type-8 chain ends, lone stereo double bonds (0x1000),
     * and double bonds between atoms that both carry every bit of filter. Flag 0x20000 marks atoms
     * handled during this call.
     */
    static void setStereoAtomIntAng(MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int[] fragIds, int[][] tiing, int WORD_FOR_DEBUG)
    {
        if (WORD_FOR_DEBUG > 2)
        {
            System.err.println("Fix Stereo Atoms");
        }
        int filter = 1161;
        int atno = G.getAtomCount();
        for (int i = atno - 1; i >= 0; i--)
        {
            int atomprroperty = AtomProperties[i];
            int frag = fragIds[i] & 0xFFFF;
            if ((atomprroperty & 63) == 8 && (atomprroperty & 0x200) == 0 && (atomprroperty & 0x1000) == 0 && G.getAtom(i).getZ() != 1.0)
            {
                if (WORD_FOR_DEBUG > 6)
                {
                    System.err.println((i + 1) + " EndChain STEREO");
                }
                int pos;
                // This relies on tingyingWays[i][j] being the other atom of bond j of atom i. If
                // the first bond is double or triple, the second neighbour becomes the reference,
                // so such an atom needs at least two neighbours.
                int bt = G.getAtom(i).getBond(0).getType();
                pos = bt != 2 && bt != 3 ? tingyingWays[i][0] : tingyingWays[i][1];
                setIntAng(i, pos, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, true, WORD_FOR_DEBUG);
            } else if ((atomprroperty & 0x1000) != 0 && (atomprroperty & 0x20000) == 0)
            {
                if (WORD_FOR_DEBUG > 6)
                {
                    System.err.println((i + 1) + " LONEDBSTEREO ");
                }
                int idx1 = -1;
                MolAtom currentAtom = G.getAtom(i);
                for (int j = 0; j < currentAtom.getBondCount(); j++)
                {
                    int bt = currentAtom.getBond(j).getType();
                    if (bt == 2 || bt == 3)
                    {
                        // When there are several double or triple bonds, the last one wins.
                        idx1 = tingyingWays[i][j];
                    }
                }
                if (idx1 >= 0)
                {
                    setIntAng(i, idx1, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, false, WORD_FOR_DEBUG);
                    atomprroperty |= 0x20000;
                    // The partner is marked so that the descending loop skips it when it reaches a
                    // lower index.
                    AtomProperties[idx1] |= 0x20000;
                }
            } else if ((atomprroperty & filter) == filter && (atomprroperty & 0x20000) == 0)
            {
                int idx1 = getIdxWithFlag(filter, AtomProperties, tingyingWays[i]);
                // Skipped when no flagged neighbour exists, or when both atoms share the same
                // first tiing entry.
                if (idx1 == -1 || tiing[i][0] == tiing[idx1][0])
                {
                    continue;
                }
                if (G.getBond(table.getBondIndex(i, idx1)).getType() == 2)
                {
                    if (WORD_FOR_DEBUG > 6)
                    {
                        System.err.println((i + 1) + "-" + (idx1 + 1) + " Ring Ring STEREO");
                    }
                    if (!intAngCorrespondToStereo(table.getBondIndex(i, idx1), tingyingWays, table, bondangle, G))
                    {
                        DPoint3 coord = G.getAtom(i).getLocation();
                        // The reference is i's first neighbour among its first two that is not
                        // idx1, so i needs at least two neighbours.
                        DPoint3 newcord = calculateCoordFromIntang(idx1, i, tingyingWays[i][0] == idx1 ? tingyingWays[i][1] : tingyingWays[i][0], bondangle, table, G);
                        flipCoordinatesWithId(coord, newcord, frag, fragIds, G);
                        boolean[] markTrace = new boolean[atno];
                        // idx1 is pre-marked in markTrace before the fragment's angles are flipped
                        // and propagated.
                        markTrace[idx1] = true;
                        for (int j = 0; j < atno; j++)
                        {
                            if ((fragIds[j] & 65535) == frag)
                            {
                                flipInternalAngle(j, tingyingWays[j], table, bondangle);
                                recursiveIntangChange(j, bondangle, tingyingWays, table, AtomProperties, markTrace);
                            }
                        }
                    }
                    atomprroperty |= 0x20000;
                    AtomProperties[idx1] |= 0x20000;
                }
            }
        }
        for (int i = atno - 1; i >= 0; i--)
        {
            // The flag is meaningful only within one call, so it is cleared for the next one.
            AtomProperties[i] &= ~0x20000;
        }
    }  // setStereoAtomIntAng

    /**
     * Checks whether the internal angles around a double bond agree with its cis/trans flag
     *
     * @param bondIdx the index of the double bond
     * @return true if the internal angles correspond to the stereo flag
     */
    static boolean intAngCorrespondToStereo(int bondIdx, int[][] tingyingWays, BondTable table, double[][] bondangle, MoleculeGraph G)
    {
        MolBond b = G.getBond(bondIdx);
        int ctIdx1 = G.indexOf(b.getCTAtom1());
        int idx1 = G.indexOf(b.getAtom1());
        int idx2 = G.indexOf(b.getAtom2());
        int ctIdx4 = G.indexOf(b.getCTAtom4());
        int firstBond = table.getBondIndex(ctIdx1, idx1);
        int middleBond = table.getBondIndex(idx1, idx2);
        int lastBond = table.getBondIndex(idx2, ctIdx4);
        // Each test asks on which side of π the angle falls, after convertToPos. A cis flag (0xc0
        // bits equal to 128) needs both angles on the same side, and any other value needs
        // opposite sides. For example, cis with both angles at 2π/3 gives true.
        return ((b.getFlags() & 0xc0) == 128) ^ ((convertToPos(bondangle[firstBond][middleBond]) < Math.PI)
                ^ (convertToPos(bondangle[middleBond][lastBond]) < Math.PI));
    }

    /**
     * Rotates the location of "reference" around "center" by the internal angle between the
     * reference-center and center-target bonds
     *
     * @return the rotated coordinate
     */
    static DPoint3 calculateCoordFromIntang(int target, int center, int reference, double[][] bondangle, BondTable table, MoleculeGraph G)
    {
        int refBond = table.getBondIndex(reference, center);
        int targetBond = table.getBondIndex(center, target);
        double angle = bondangle[refBond][targetBond];
        DPoint3 refLocation = G.getAtom(reference).getLocation();
        DPoint3 centerLocation = G.getAtom(center).getLocation();
        DPoint3 point = (DPoint3) refLocation.clone();
        CTransform3D transform = new CTransform3D();
        transform.setRotationCenter(centerLocation);
        // The rotation is about the z axis through center, so only x and y of the point change.
        transform.setRotation(0.0, 0.0, 1.0, angle);
        transform.transform(point);
        return point;
    }

    /**
     * @return true if fewer than two of the given atoms are of stereo atom type (8)
     */
    static boolean hasOneStereoLigand(int[] AtomProperties, int[] indexes)
    {
        int hasStereoLigand = 0;
        // Counting stops at two, since only "fewer than two" matters.
        for (int i = indexes.length - 1; i >= 0 && hasStereoLigand < 2; i--)
        {
            if ((AtomProperties[indexes[i]] & 63) != 8)
            {
                continue;
            }

            hasStereoLigand++;
        }
        return hasStereoLigand < 2;
    }

    static final double getPreviousRelevantIntang(int start, int previous, int[][] tingyingWays, BondTable table, int[] AtomProperties, double[][] bondangle, MoleculeGraph G)
    {
        int[] ret = getCenterWith3Edges(start, previous, tingyingWays, G, AtomProperties);
        if (ret == null)
        {
            return 0.;
        }

        int idx = ret[0];
        previous = ret[1];
        int fprevious = -1;
        int[] adj = tingyingWays[idx];
        for (int i = adj.length - 1; i >= 0; i--)
        {
            int nb = adj[i];
            if (nb != previous && (AtomProperties[nb] & 0x40000) != 0)
            {
                fprevious = nb;
            }
        }
        // 0 doubles as "not found", and setIntAng reads a 0.0 result as no reference.
        if (fprevious < 0)
        {
            return 0.;
        }

        double angle = bondangle[table.getBondIndex(fprevious, idx)][table.getBondIndex(idx, previous)];
        return angle;
    }

    /**
     * Follows the longest chain from "start" to the first atom with 3 hypothetical edges and returns it
     * together with the atom preceding it in an array. If no such atom is found, null is returned
     *
     * @param start
     * @param previous
     * @return the first atom with 3 hypothetical edges and its predecessor
     */
    static final int[] getCenterWith3Edges(int start, int previous, int[][] tingyingWays, MoleculeGraph G, int[] AtomProperties)
    {
        MolAtom a = G.getAtom(start);
        int h = getHypotheticalEdges(a);
        if (h == 3)
        {
            return new int[]
                    {
                            start, previous
                    };
        }
        // Scanning from the last position, the walk follows the first chain-flagged neighbour
        // other than previous. start itself is tested even without the chain flag.
        int[] adj = tingyingWays[start];
        for (int i = adj.length - 1; i >= 0; i--)
        {
            int nb = adj[i];
            if (nb != previous && (AtomProperties[nb] & 0x40000) != 0)
            {
                return getCenterWith3Edges(nb, start, tingyingWays, G, AtomProperties);
            }
        }
        return null;
    }

    /**
     * Derives the internal angles between all other neighbours of the center from their internal angles
     * to the reference neighbour
     *
     * @param refIndex    (MUST be within the atomIdxes array)
     * @param centerIndex
     * @param table
     * @param atomIdxes
     * @param bondangle
     */
    static void resolveIntAngFromReference(int refIndex, int centerIndex, BondTable table, int[] atomIdxes, double[][] bondangle)
    {
        int nat = atomIdxes.length;
        // bondangle[refBond] must already hold the angle of every other neighbour's bond.
        int refBond = table.getBondIndex(refIndex, centerIndex);
        for (int i = 0; i < nat; i++)
        {
            if (atomIdxes[i] == refIndex)
            {
                continue;
            }

            int brefIdx = table.getBondIndex(atomIdxes[i], centerIndex);
            double intang = bondangle[refBond][brefIdx];
            for (int j = i + 1; j < nat; j++)
            {
                if (atomIdxes[j] == refIndex)
                {
                    continue;
                }

                int otherIdx = table.getBondIndex(atomIdxes[j], centerIndex);
                // The angle from bond i to bond j is the difference of their angles from the
                // reference, stored with opposite signs. With ref-a at 2π/3 and ref-b at 4π/3,
                // bondangle[b][a] = -2π/3 and bondangle[a][b] = 2π/3. Values are not normalised,
                // which is why comparisons with π go through convertToPos.
                double intang0 = intang - bondangle[refBond][otherIdx];
                bondangle[otherIdx][brefIdx] = intang0;
                bondangle[brefIdx][otherIdx] = -intang0;
            }
        }

    } // resolveIntAngFromReference

    /**
     * Calculates the internal angles for the specified atom and sets them in bondangle. Calculates only the
     * relative values.
     *
     * @param center
     * @param prev                (if not needed, negative value means it takes the first index of tingyingways(i)
     * @param next                (negative value means it is chosen automatically)
     * @param G
     * @param bondangle
     * @param tingyingWays        (the neighbours of the atom)
     * @param table
     * @param fragIds
     * @param AtomProperties
     * @param frag
     * @param firstAngleRandom
     * @param wordfordebug
     */
    static void setIntAng(int center, int prev, int next, MoleculeGraph G, double[][] bondangle, int[][] tingyingWays, BondTable table, int fragIds[], int[] AtomProperties, int frag, boolean firstAngleRandom, int wordfordebug)
    {
        final double INITIAL_FACTOR = 1.0;
        int[] properties = tingyingWays[center];
        int noen = properties.length;
        // refNextInFrag is set only when next is chosen automatically. A valid explicit next
        // therefore never triggers the recursion into the fragment at the end.
        int refNextInFrag = -1;
        int nextIdx = next;
        int nextPos = -1;

        MolAtom a = G.getAtom(center);
        int impliedDegree = getHypotheticalEdges(a);

        // An explicit next that is not a neighbour of center is reported and replaced by the
        // automatic choice.
        if (next >= 0)
        {
            for (int i = 0; i < noen; i++)
            {
                if (properties[i] == nextIdx)
                {
                    nextPos = i;
                    break;
                }
            }
            if (nextPos < 0)
            {
                System.err.println("Next index is badly specified in internal angle calculation, recalculating ...");
                next = -1;
            }
        }

        if (next < 0)
        {
            int refNextNotInFrag = -1;
            //get what in next in frag
            for (int i = 0; i < noen; i++)
            {
                int tlEdgeidx = properties[i];
                // With fragIds null and frag -1, as fixLongestChainInternalAngleToTrans passes,
                // idxFrag equals frag for every neighbour. Any neighbour other than prev then
                // counts as in the fragment.
                int idxFrag = fragIds != null ? (fragIds[tlEdgeidx] & 0xFFFF) : -1;
                boolean tlEgIsHeavy = tlEdgeidx != prev && G.getAtom(tlEdgeidx).getZ() == 0.0;

                if (idxFrag == frag && tlEdgeidx != prev)
                {
                    refNextInFrag = i;   //顺序: 同在一个联通图
                } else if ((AtomProperties[tlEdgeidx] & 4) == 0 && tlEgIsHeavy)
                {
                    refNextNotInFrag = i;
                }
            }
            // Preference order for next: the last neighbour in the same fragment, else the last
            // untouched neighbour without flag 4, else the first position that is not prev.
            nextPos = refNextInFrag >= 0 ? refNextInFrag : -1;
            if (nextPos < 0)
            {
                nextPos = refNextNotInFrag;
            }
            if (nextPos < 0)
            {
                nextPos = properties[0] == prev ? 1 : 0;
            }
            // The modulo covers a lone neighbour. With noen 1 and that neighbour equal to prev,
            // nextPos 1 wraps to 0 and nextIdx becomes prev itself.
            nextIdx = properties[nextPos % noen];
        }

        // center already handled: continue with the next atom of the fragment
        if (a.getZ() > 0 && refNextInFrag >= 0)
        {
            // The flip choice inverts when passing through an atom with three implied edges, the
            // same rule as the recursion at the end.
            setIntAng(nextIdx, center, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag,
                    impliedDegree == 3 ? !firstAngleRandom : firstAngleRandom, wordfordebug);
            return;
        }

        int firi = prev;
        int bit;
        if (firi < 0)
        {
            firi = properties[0];
            bit = table.getBondIndex(center, firi);
        } else
        {
            bit = table.getBondIndex(center, firi);
        }
        MolBond b = G.getBond(bit);
        // dx is an equal share of the full turn: 2π/3 for three implied edges, π/2 for four.
        double dx = 2 * Math.PI / impliedDegree;
        int ctFlags = b.getFlags() & 0xc0;


        // With no usable cis/trans flag (none, or both 0xc0 bits set), or when firi has no other
        // neighbour to refer to, the sign of dx comes from the chain or from firstAngleRandom.
        if (ctFlags == 0 || ctFlags == 192 || tingyingWays[firi].length <= 1)
        {
            if (impliedDegree != 4 && (AtomProperties[center] & 0x40000) != 0 && (AtomProperties[firi] & 0x40000) != 0 && (AtomProperties[nextIdx] & 0x40000) != 0)
            {
                double previousRelevantIntang = getPreviousRelevantIntang(firi, center, tingyingWays, table, AtomProperties, bondangle, G);
                if (previousRelevantIntang != 0.0)
                {
                    // A previous angle below π makes dx negative. A result of 0.0 means none was
                    // found, and dx then keeps its positive sign.
                    dx = (convertToPos(previousRelevantIntang) < Math.PI) ? (INITIAL_FACTOR * -dx) : (INITIAL_FACTOR * dx);
                }
            } else
            {
                dx *= firstAngleRandom ? -INITIAL_FACTOR : INITIAL_FACTOR;
            }
        } else
        {
            // threshold is whichever of firi's first two neighbours is not center. The flag is
            // recast for threshold and nextIdx before the comparison.
            int threshold = tingyingWays[firi][0] == center ? tingyingWays[firi][1] : tingyingWays[firi][0];
            ctFlags = b.transformCT(G.getAtom(threshold), G.getAtom(nextIdx), ctFlags);
            double intang = bondangle[table.getBondIndex(firi, threshold)][bit];
            // dx is positive exactly when the existing threshold-firi angle exceeds π or the flag
            // is cis, but not both.
            dx *= (((convertToPos(intang) > Math.PI) ^ (ctFlags == 128)) ? INITIAL_FACTOR : (-INITIAL_FACTOR));
        }

        if (wordfordebug > 6)
        {
            System.err.println("   SetIntAng    prev " + (firi + 1) + " center " + (center + 1) + "  fragId " + frag + " h_edges " + impliedDegree + "\n                CIS " + (ctFlags == 128) + " flip " + firstAngleRandom + " refNextInFrag " + (refNextInFrag >= 0 ? (properties[refNextInFrag] + 1) : (-1)) + " oppIdx " + (nextIdx + 1) + " fi " + (dx));
        }
        if (nextIdx >= 0)
        {
            int firi_bit = table.getBondIndex(center, nextIdx);
            // Integer division sets how far next sits from the reference bond, in steps of dx.
            // Three implied edges give 3/2 = 1 step (2π/3), four give 2 steps (π, opposite) and
            // two give 1 step of π, a straight line.
            double pano = (impliedDegree / 2 * dx);
            bondangle[bit][firi_bit] = pano;
            bondangle[firi_bit][bit] = -pano;
            if (wordfordebug > 6)
            {
                System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nextIdx + 1) + " " + pano);
            }
            // Neighbours are visited cyclically, starting just after next's position, so every
            // position except nextPos is seen once and firi is skipped.
            for (int k = 1, p = 1; k < noen; k++)
            {
                int nb = properties[(k + nextPos) % noen];
                if (nb != firi)
                {
                    if (nb == nextIdx)
                    {
                        System.err.println("   ERROR opposit should not be here ");
                    }

                    // Step impliedDegree / 2 already belongs to next, so the other neighbours skip
                    // it. With four implied edges they get dx and 3dx, that is π/2 and 3π/2.
                    if (p == impliedDegree / 2)
                    {
                        p++;
                    }
                    int nb_bit = table.getBondIndex(center, nb);
                    double pan = p * dx;
                    bondangle[bit][nb_bit] = pan;
                    bondangle[nb_bit][bit] = -pan;
                    if (wordfordebug > 6)
                    {
                        System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nb + 1) + " " + pan);
                    }
                    p++;
                }
            } //k
        } else
        {
            for (int k = 0, p = 1; k < noen; k++)
            {
                int nb = properties[k];
                if (nb != firi)
                {
                    int nb_bit = table.getBondIndex(center, nb);
                    double pan = p * dx;
                    bondangle[bit][nb_bit] = pan;
                    bondangle[nb_bit][bit] = -pan;
                    if (wordfordebug > 6)
                    {
                        System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nb + 1) + " (" + bit + ":" + nb_bit + ") " + pan);
                    }
                    p++;
                }
            }//k
        }

        // Only the angles from firi to each neighbour are set above; this fills the pairwise
        // angles between the other neighbours.
        resolveIntAngFromReference(firi, center, table, properties, bondangle);
        if ((AtomProperties[center] & 0x200) == 0)
        {
            // Atoms with flag 0x200 keep their z.
            a.setZ(1);
        }

        if (refNextInFrag >= 0)
        {
            boolean cand = impliedDegree == 3 ? !firstAngleRandom : firstAngleRandom;
            setIntAng(properties[refNextInFrag], center, -1, G, bondangle, tingyingWays, table, fragIds,
                    AtomProperties, frag, cand, wordfordebug);
        }
    } //setintang

}
