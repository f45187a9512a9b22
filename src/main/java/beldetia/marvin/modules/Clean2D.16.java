package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Contains methods for generation or modification of 2D coordinates.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    /**
     * If the given <code>atom</code> is the central atom of a multicenter sgroup of the molecule <code>mol</code>,
     * then this function replaces the central atom with the first atom of the multicenter sgroup.
     * @param atom The atom to be replaced with the first atom of the multicenter sgroup.
     * @param mol The molecule in which the multicenter sgroup is looked for.
     * @return the first atom of the multicenter sgroup, or the given atom if it is not a central atom
     */
    static MolAtom replaceCenterAtomWithSgroupAtom(MolAtom atom, Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                // Atoms are compared by identity. Only the first multicenter sgroup with this
                // central atom is used.
                if (msg.getCentralAtom() == atom) {
                    atom = msg.getAtom(0);
                    break;
                }
            }
        }
        return atom;
    }

    /**
     * Collects atoms which are specified in the act set by traversing
     * the graph until an atom is found in the act set. These targets are
     * stored in btv.
     *
     * @param prev    Index of the atom which is previous in route
     * @param ctab    The adjacency list of the molecule graph
     * @param idxArro BitSet of the atoms on the current route.
     * @param btv     IntVector containing the indexes of the target atoms.
     * @param act     BitSet of the target atoms.
     */
    static void backTrack(int prev, int[][] ctab, BitSet idxArro, IntVector btv, BitSet act) {
        // A vertex is marked only while it is on the current route and is cleared on the way back,
        // so other routes may pass through it. The search stops at targets and never goes past
        // them. A target reached by several routes is added once per route, so btv may hold
        // duplicates.
        for (final int v : ctab[prev]) {
            if (!idxArro.get(v)) {
                idxArro.set(v);
                if (act.get(v)) {
                    btv.add(v);
                } else {
                    backTrack(v, ctab, idxArro, btv, act);
                }
                idxArro.clear(v);
            }
        }
    }

    /**
     * Returns the element on a given path.
     *
     * @param start   Index of the first element of the path
     * @param path    Length of the path.
     * @param act     Boolean array of the atoms which may be stepped on.
     * @param ctab    The adjacency list of the molecule.
     * @return the index of the element which is <code>path</code> long from <code>start</code>,
     *         -1 if there is no such element
     */
    static int getElemenetAt(int start, int path, boolean[] act, int[][] ctab) {
        if (path == 0) {
            return start;
        }

        // Only the first neighbour with act set is followed at each step, with no backtracking. A
        // dead end returns -1 even if another branch reaches the length. With path 0 the start is
        // returned whether or not act is set for it.
        for (final int v : ctab[start]) {
            if (act[v]) {
                return getElemenetAt(v, path - 1, act, ctab);
            }
        }

        return -1;
    }

    static int[][] getCtab(Sgroup jsg) {
        return jsg.getSgroupGraph().getCtab();
    }


    /**
     * Arranges the non-fixed terminal hydrogens around their neighbours, then
     * moves away those terminal hydrogens which are too close to an atom
     * that is not their neighbour.
     *
     * @param mol              The molecule graph
     * @param ctab             Adjacency list of the molecule
     * @param bt               The BondTable built on the molecule
     * @param intAng           The table of internal angles, indexed by bond indexes
     */
    static
    void arrangeHydrogens(MoleculeGraph mol, int[][] ctab, BondTable bt,
                          double[][] intAng, int[][] polyLigands, boolean[] votable,
                          int[][] mStereo, BitSet[] partStereoCenter, PartialOptimization module) {

        int n = mol.getAtomCount();

        // arranging the non-fixed hydrogen ligands
        for (int i = n - 1; i >= 0; i--) {
            MolAtom ma = mol.getAtom(i);
            if (ma.getBondCount() == 1 && ma.getAtno() == 1 && ma.getZ() != 2.0) {
                int centerAt = ctab[i][0];
                arrangeNonFixedHLigands(
                        centerAt, ctab, bt, mol, intAng, polyLigands, mStereo, partStereoCenter, votable);
            }
        }


        int[][] dm = null;
        int[][] pm = null;

        for (int i = n - 1; i >= 0; i--) {
            MolAtom h = mol.getAtom(i);
            if (h.getBondCount() == 1 && h.getAtno() == 1) {
                // for all hydrogens
                for (int j = n - 1; j >= 0; j--) {
                    if (i != j) {
                        MolAtom atom = mol.getAtom(j);
                        // squared distance limit: (1.54 / 3)^2
                        if (dist2(h, atom) < 0.2635111111111111) {
                            // if a hydrogen is close to
                            // an atom which is not the attached atom.

                            // the matrices are created at the first occurrence only
                            if (dm == null) {
                                pm = new int[n][n];
                                dm = new int[n][n];
                                // creating distance matrix and path matrix
                                distanceMatrix(bt, dm, pm);
                            }

                            // collecting the atoms between two atoms
                            int[] path = new int[dm[i][j] + 1];
                            getPath(j, i, path, pm);

                            moveAwayAtom(i, j, ctab, bt, intAng, mol, path);
                        }
                    }
                }
            }
        }

    }

    /**
     * Places the non-fixed ligands of the given atom by the internal angles
     * generated for its ligands, relative to one fixed ligand. If no ligand
     * is fixed, the first ligand is fixed at the desired bond length in the
     * x direction.
     *
     * @param stereoAt    The atom whose ligands are arranged
     * @param ctab        Adjacency list of mole
     * @param bt          The BondTable built on mole.
     * @param mole        The molecule in mole graph form
     * @param intAng_     The table of internal angles, indexed by bond indexes
     */
    static
    void arrangeNonFixedHLigands(int stereoAt, int[][] ctab, BondTable bt, MoleculeGraph mole,
                                 double[][] intAng_, int[][] polyLigands, int[][] mStereo,
                                 BitSet[] partStereos, boolean[] notMovable) {

        generateIntAngForLigands(
                stereoAt, ctab, bt, mole, intAng_, polyLigands, mStereo, partStereos, null,
                true, notMovable);
        int[] lig = ctab[stereoAt];

        int heavy = getOneFixedAtom(stereoAt, lig, mole);
        // With no fixed ligand, the first ligand is placed along +x at the desired bond length and
        // given Z = 2.0. From then on it counts as fixed, both as the reference below and for
        // later calls on the same centre.
        if (heavy == -1) {
            // no fixed atom in the ligands, there is at least one atom

            MolAtom sited = mole.getAtom(stereoAt);
            // taking first ligand.
            heavy = ctab[stereoAt][0];
            MolAtom atom0 = mole.getAtom(heavy);
            // getting the MolBond between the center and the ligand
            int l0Idx = bt.getBondIndex(stereoAt, heavy);
            MolBond l0 = mole.getBond(l0Idx);

            double projBondLength = mole.getDesiredLength(l0);
            atom0.setXYZ(sited.getX() + projBondLength, sited.getY(), 2.0);
        }

        int heavyIdx = bt.getBondIndex(stereoAt, heavy);
        for (int i = lig.length - 1; i >= 0; i--) {
            int n = lig[i];
            MolAtom branched = mole.getAtom(n);
            // Fixed ligands are never moved. Each other ligand is placed by its internal angle
            // measured from the reference ligand.
            if (n != heavy && branched.getZ() != 2.0) {

                int branchedIdx = bt.getBondIndex(stereoAt, n);
                MolBond branchedBond = mole.getBond(branchedIdx);
                double intAng = intAng_[heavyIdx][branchedIdx];
                setXY(mole, mole.getAtom(heavy), mole.getAtom(stereoAt),
                        mole.getAtom(n), branchedBond, intAng, true, 0);
            }

        }
    }


    /**
     * Moves an atom away from another atom which is too close to it,
     * by widening internal angles. If the close atom is a hydrogen, it is
     * moved too.
     *
     * @param moveAt  The index of the atom to be move
     * @param atNear  The index of the atom which is close
     * @param ctab    Adjacency list
     * @param bt      The bond table of the molecule
     * @param intAng_ The table of internal angles, the index of valid value is<br>
     *                the same as index of bond.
     * @param mole    The molecule in graph form
     * @param path    The atoms of the path between the atom to move and the atom<br>
     *                near. The atom to move is first, the atom near is last.
     */
    static
    void moveAwayAtom(int moveAt, int atNear, int[][] ctab, BondTable bt, double[][] intAng_,
                      MoleculeGraph mole, int[] path) {
        final double thirty_deg = Math.PI / 9.0;

        // the atom to move
        MolAtom movable = mole.getAtom(moveAt);
        int n = path.length;

        // moving away the atom to move
        movable.setZ(0.0);
        // The path must hold at least three atoms, since path[2] and path[n - 3] are read. path[1]
        // is the neighbour of the moved atom and path[2] the reference atom behind it, so the
        // angle is turned around the bond to path[1].
        int poa = path[1];
        int pob = path[2];
        int[] poaChain = ctab[poa];
        int pubIdx = bt.getBondIndex(pob, poa);
        int poaIdx = bt.getBondIndex(poa, moveAt);
        double az = intAng_[pubIdx][poaIdx];
        // widening the angle in its own direction
        az = (az < 0) ? az - thirty_deg : az + thirty_deg;

        setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                mole.getAtom(moveAt), mole.getBond(poaIdx), az, true, 0);

        // The stored angle has to match the new position before the angles around poa are resolved
        // from pob, or later placements would reuse the old value.
        intAng_[pubIdx][poaIdx] = az;
        resolveIntAngFromReference(pob, poa, bt, poaChain, intAng_);

        // Moving hydrogen away
        MolAtom hydro = mole.getAtom(atNear);
        if (hydro.getAtno() == 1) {
            hydro.setZ(0.0);
            poa = path[n - 2];
            pob = path[n - 3];
            poaChain = ctab[poa];
            pubIdx = bt.getBondIndex(pob, poa);
            poaIdx = bt.getBondIndex(poa, atNear);
            az = intAng_[pubIdx][poaIdx];

            // trying to move to +, then to -, keeping the farther one
            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(atNear), mole.getBond(poaIdx), az + thirty_deg, true, 0);
            double dp = dist2(movable, hydro);
            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(atNear), mole.getBond(poaIdx), az - thirty_deg, true, 0);
            intAng_[pubIdx][poaIdx] = az - thirty_deg;
            double dm = dist2(movable, hydro);

            if (dp > dm) {
                setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                        mole.getAtom(atNear), mole.getBond(poaIdx), az + thirty_deg, true, 0);
                intAng_[pubIdx][poaIdx] = az + thirty_deg;
            }
            resolveIntAngFromReference(pob, poa, bt, ctab[poa], intAng_);
        }

        // if still too close, the atom to move is turned further
        if (dist2(movable, hydro) < 0.2635111111111111) {
            movable.setZ(0.0);
            poa = path[1];
            pob = path[2];
            pubIdx = bt.getBondIndex(pob, poa);
            poaIdx = bt.getBondIndex(poa, moveAt);
            az = intAng_[pubIdx][poaIdx];

            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(moveAt), mole.getBond(poaIdx), az + thirty_deg, true, 0);
            intAng_[pubIdx][poaIdx] = az + thirty_deg;
            resolveIntAngFromReference(pob, poa, bt, ctab[poa],
                    intAng_);
        }

    }


    /**
     * Calculates the square of the distance between two atoms
     * in the XY plane.
     */
    public static double dist2(MolAtom ma1, MolAtom ma2) {
        double dx = ma1.getX() - ma2.getX();
        double dy = ma1.getY() - ma2.getY();
        return dx * dx + dy * dy;
    }


    /**
     * Calculates the square of the distance between two coordinate pairs.
     */
    static double dist2(double[] c1, double[] c2) {
        double dx = (c1[0] - c2[0]);
        double dy = (c1[1] - c2[1]);
        return dx * dx + dy * dy;
    }

    /**
     * Looks for first fixed atom.
     *
     * @return Returns the index of first fixed atom, -1 if a fixed atom not found.
     */
    static int getFixedIdx(MoleculeGraph mole) {
        int n = mole.getAtomCount();
        for (int i = 0; i < n; i++) {
            // Exact comparison works because the fixed mark is set to exactly 2.0.
            if (mole.getAtom(i).getZ() == 2.0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for and returns with a BitSet with fixed atom indexes.
     *
     * @return Returns the BitSet of the fixed atom indexes.
     */
    static BitSet getFixedIdxSet(MoleculeGraph mole) {
        int n = mole.getAtomCount();
        BitSet ret = new BitSet(n);
        for (int i = 0; i < n; i++) {
            if (mole.getAtom(i).getZ() == 2.0) {
                ret.set(i);
            }
        }
        return ret;
    }

    /**
     * Gives an array containing the index of fixed atoms.
     * Atoms with atom map 2 are fixed: their Z coordinate
     * is set to 2 and their atom map is cleared.
     *
     * @param mol The molecule which contains the fixed atoms
     * @return the indexes of the fixed atoms, null if there is none
     */

    static int[] getAndSetFixedIdxes(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        final int[] fixedIdxes = new int[n];
        int fC = 0;
        for (int i = 0; i < n; i++) {
            MolAtom ma = mol.getAtom(i);
            // Atom map 2 is consumed here. The map is cleared after Z is set, so a second call
            // finds none and returns null.
            if (ma.getAtomMap() == 2) {
                ma.setZ(2.0);
                ma.setAtomMap(0);
                fixedIdxes[fC++] = i;
            }
        }
        if (fC < 1) {
            return null;
        }
        // arranging the indexes of the fixed atoms into the vector
        int[] ret = new int[fC];
        System.arraycopy(fixedIdxes, 0, ret, 0, fC);
        return ret;
    }


    /**
     * Gives the number of the fixed ligands the atom currently has
     *
     * @param mAtom The atom which is observed
     */
    static int fixedLigandCount(MolAtom mAtom) {
        int count = 0;
        int n = mAtom.getBondCount();
        for (int i = 0; i < n; i++) {
            MolAtom ligand = mAtom.getLigand(i);
            // The int 2 is widened to 2.0, which is the same test as getFixedIdx.
            if (ligand.getZ() == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of the connected components
     * the given atoms belong to.
     *
     * @param molecule     The molecule from which the fragment is extracted.
     * @param frag         The index array of the fragment's atoms
     * @return the number of components, -1 if frag is null or no component id is found
     * @see MoleculeGraph#findComponentIds(int[])
     */
    static int getFragCount(MoleculeGraph molecule, int[] frag) {
        if (frag == null) {
            return -1;
        }
        int[] fragIds = molecule.findComponentIds(frag);
        // Duplicate component ids collapse in the BitSet, so the count is of distinct components.
        if (fragIds.length == 0) {
            return -1;
        }
        //creating connected component id bitset
        BitSet fragIdSet = new BitSet();
        for (int i = 0; i < fragIds.length; i++) {
            fragIdSet.set(fragIds[i]);
        }
        return fragIdSet.cardinality();
    }

    /**
     * Checks whether the given molecule has a multicenter sgroup.
     *
     * @param stereoAtoms  If not null, only those multicenter sgroups count
     *                     which contain any of the atoms in this set.
     * @param mol          The molecule which is to check.
     */
    static boolean hasMulticentSGroup(BitSet stereoAtoms, Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // A null set means any multicenter sgroup counts, even one without atoms.
                if (stereoAtoms == null) {
                    return true;
                }

                for (int a = 0, n = sg.getAtomCount(); a < n; a++) {
                    MolAtom ma = sg.getAtom(a);
                    if (stereoAtoms.get(mol.indexOf(ma))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Sets the Z coordinate to 1 for the atoms listed in the rows
     * of intang whose index is in zSet.
     */
    static void setZToIntAngle(MoleculeGraph mol, BitSet zSet, int[][] intang) {
        for (int i = intang.length - 1; i >= 0; i--) {
            if (zSet.get(i)) {
                int[] atoms = intang[i];
                for (int j = atoms.length - 1; j >= 0; j--) {
                    // Z = 1.0 is a mark, distinct from 2.0 for fixed atoms and 0.0 for atoms moved
                    // away.
                    mol.getAtom(atoms[j]).setZ(1.0);
                }
            }
        }
    }


    /**
     * Determines if at least one bond is aromatic between the atom
     * and its neighbours.
     *
     * @return Returns true if an aromatic bond found, otherwise
     *         returns false if there is no aromatic bond.
     */
    static boolean isAromatic(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if an atom is a heavy one or not.
     * True if the atomic number is below 5, between 9 and 13 or above 16.
     */
    static boolean isHeavy(MolAtom atom) {
        int atno = atom.getAtno();
        // This returns false only for atomic numbers 5–8 and 14–16, so hydrogen (1) counts as
        // heavy here.
        return (atno < 5 || (atno > 8 && atno < 14) || atno > 16);

    }


    /**
     * Determines whether a ring contains at least one trans double bond
     * with cis-trans stereo information.
     *
     * @param ringAtoms   The ordered array of atom indexes in the ring
     * @param mol         The molecule which is to check.
     * @param doubleBond  The matrix of bond indexes, indexed by the atom
     *                    indexes of the bond.
     * @return Returns true if the ring contains at least one trans
     *         double bond, otherwise it returns false.
     */
    static boolean hasTrans(int[] ringAtoms, MoleculeGraph mol, int[][] doubleBond) {

        int l = ringAtoms.length;
        for (int i = 0; i < l; i++) {
            int fi = ringAtoms[i];
            int se = ringAtoms[(i + 1) % l];
            int th = ringAtoms[(i + 2) % l];
            int la = ringAtoms[(i + 3) % l];

            MolBond middleBond = mol.getBond(doubleBond[se][th]);
            if (middleBond.getType() == MolBond.DOUBLE) {
                // The stereo bits are masked with 0x1c0, and only the values 64 and 128 go on to
                // the check. Neighbours fi and la wrap around the ring by modulo, so in a
                // three-membered ring la equals fi.
                int stereoSt = middleBond.getFlags() & 0x1c0;
                if (stereoSt == 128 || stereoSt == 64) {
                    int c = middleBond.transformCT(mol.getAtom(fi), mol.getAtom(la), stereoSt);
                    // A transformCT result of 64 is what counts as trans here.
                    if (c == 64) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Returns the effective (hypothetical) number of edges,
     * like in case of drawn atom(s).
     */
    static int getHypotheticalEdges(MolAtom atom) {
        int n = atom.getBondCount();
        if (n == 2) {
            int bondCount = 0;
            for (int i = 0; i < n; i++) {
                int bt = atom.getBond(i).getType();
                // A triple bond or bond type 9 makes the atom linear. Two double bonds also give
                // 2.
                if (bt == MolBond.TRIPLE || bt == 9) {
                    return 2;
                }
                if (bt == MolBond.DOUBLE) {
                    bondCount++;
                }
            }

            // two double bonds: linear
            if (bondCount == n) {
                return 2;
            }
            // bent: counted as three edges
            if (!contractedSgroup(atom) && !isHeavy(atom)) {
                n = 3;
            }
        }
        return n;
    }

    /**
     * Gives the index of the atom which has the given flag.
     *
     * @param flag       The flag of the queried atom
     * @param atomFlags  The array whose elements are the flags.
     * @param idxes      The array of atoms to be inquired by flag
     * @return Returns the first index of the atom with given flag or
     *         -1 if not found.
     */
    static int getIdxWithFlag(int flag, int[] atomFlags, int[] idxes) {
        for (int i = 0, n = idxes.length; i < n; i++) {
            // All bits of flag must be set in the atom's flags. A flag of 0 matches the first atom
            // listed.
            if ((atomFlags[idxes[i]] & flag) == (flag)) {
                return idxes[i];
            }
        }
        return -1;
    }

    /**
     * Takes the elements (a subgraph or subgraphs) of the input array and
     * gives the elements mapped in another array on the values of subgraph
     * atom(s). Invalid input causes array index out of bounds exception.
     *
     * @param frg     The subgraph to work on. Contains indexes of atoms in input
     *                context.
     * @param replace The array which replace the values of fragment array.
     * @return Returns an array whose elements are the mapped values of input array.
     */
    static int[] convert(int[] frg, int[] replace) {
        int n = frg.length;
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            // Every value in frg must be a valid index into replace.
            ret[i] = replace[frg[i]];
        }
        return ret;
    }


    /**
     * Gives the index of the atom in the subgraph (defined by
     * a list of indexes). If the atom is not found in the subgraph
     * -1 is returned
     *
     * @param templ      The index array of the subgraph
     * @param moleculeAt The index of the queried atom
     */
    static int indexOf(int[] templ, int moleculeAt) {
        for (int i = 0, n = templ.length; i < n; i++) {
            if (templ[i] == moleculeAt) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The search of the index of a given object based on
     * identity (not equality).
     */
    static int indexOf(Object[] groups, Object atmol) {
        for (int i = 0, n = groups.length; i < n; i++) {
            if (groups[i] == atmol) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Determines if each element of the input array is found in another array.
     *
     * @param left      The array whose elements are looked for.
     * @param right     The array in which the elements are looked for.
     * @return Returns true if each element of left array is found in the right
     *         array, otherwise false.
     */
    static boolean allContains(int[] left, int[] right) {
        // An empty left array gives true. Each element is a linear search through right.
        for (final int i : left) {
            if (indexOf(right, i) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the set bits below the given limit.
     */
    static int numberOfSetBitUntil(BitSet bs, int limit) {
        int fC = 0;
        int bitIdx = bs.nextSetBit(0);
        // The limit is exclusive. For example, bits {1, 3, 7} with limit 7 give 2.
        while (bitIdx >= 0 && bitIdx < limit) {
            fC++;
            bitIdx = bs.nextSetBit(bitIdx + 1);
        }

        return fC;
    }

//	  ==============================================================
//						  M A T H
//	  ==============================================================



    /**
     * Gets the index in an array where is placed the largest value.
     * Array elements must be positive values
     *
     * @param array The array to query the index of largest value.
     */
    static int getLargestIndex(double[] array) {
        int index = 0;
        // Double.MIN_VALUE is the smallest positive double, so zero and negative entries never
        // win. If no entry is positive, 0 is returned. Because the scan runs from the end with a
        // strict comparison, the highest index wins among equal maxima.
        double max = Double.MIN_VALUE;
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] > max) {
                max = array[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Transform the coordinates in respect to given transformation (like rotation).
     *
     * @param crds The coordinate array containing x,y adjacently.
     * @param ct3d The transformation which is performed on crds.
     */
    static void transform(double[] crds, CTransform3D ct3d) {
        DPoint3 dp = new DPoint3();
        // The array holds x,y pairs and is walked two entries per step from the end, so its length
        // must be even. One DPoint3 is reused for every pair.
        for (int i = crds.length - 1; i >= 0; i--) {
            dp.y = crds[i--];
            dp.x = crds[i];
            ct3d.transform(dp);
            crds[i + 1] = dp.y;
            crds[i] = dp.x;
        }
    }

    /**
     * Transform the array of coordinates by a CTransform3D.
     *
     * @param crds The array of DPoint3
     * @param tran The transformation tool.
     */
    static void transform(DPoint3[] crds, CTransform3D tran) {
        for (int i = crds.length - 1; i >= 0; i--) {
            tran.transform(crds[i]);
        }
    }

    /**
     * Transforms the listed atom coordinates of the molecule.
     *
     * @param atoms The atoms to transform
     * @param base  The molecule to transform
     * @param tran  The transformation tool
     */
    static void transform(BitSet atoms, MoleculeGraph base, CTransform3D tran) {
        // BitSet.length() is the highest set bit + 1, so the loop ends after the last listed atom.
        for (int i = 0; i < atoms.length(); i++) {
            if (atoms.get(i)) {
                base.getAtom(i).transform(tran, false);
            }
        }
    }

    /**
     * Transform the whole fragment in respect to given transformation (like rotation).
     *
     * @param mol     The molecule
     * @param fragId  The id of the fragment.
     * @param fragIds The fragment ids of the atoms in their lower 16 bits.
     * @param tran    The transformation which is performed on the fragment atoms.
     */
    static void transform(MoleculeGraph mol, int fragId, int[] fragIds, CTransform3D tran) {
        for (int i = 0, n = fragIds.length; i < n; i++) {
            // Only the lower 16 bits hold the fragment id. For example, 0x30005 belongs to
            // fragment 5.
            if ((fragIds[i] & 0xffff) == fragId) {
                mol.getAtom(i).transform(tran, false);
            }
        }
    }


    /**
     * Transform the whole fragment in respect to given transformation (e.g. rotation).
     * The action is on atoms which are not fixed.
     *
     * @param tran    The transformation which is performed on the fragment atoms.
     * @param fragId  The id of the fragment.
     * @param fragIdx The fragment ids of the atoms in their lower 16 bits.
     * @param mol     The molecule
     */
    static void transformNonfixedFrag(
            CTransform3D tran, int fragId, int[] fragIdx, MoleculeGraph mol) {
        // fragIdx needs at least as many entries as the molecule has atoms. Fixed atoms (Z == 2.0)
        // stay in place.
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (fragId == (fragIdx[i] & 0xffff) && atom.getZ() != 2.0) {
                atom.transform(tran, false);
            }
        }
    }


    /**
     * Clears the cis-trans stereo flags of the double bonds.
     */
    static void removeCTStereo(MoleculeGraph mole) {
        for (int i = mole.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = mole.getBond(i);
            if (bond.getType() == MolBond.DOUBLE) {
                // Only the bits in 192 (64 and 128) are cleared. The 256 bit covered by the 0x1c0
                // mask in hasTrans is left as it is.
                bond.setFlags(0, 192);
            }
        }

    }


    /**
     * Sorts the rings in descending order of their size.
     * Every ring is an array of atom indexes
     *
     * @param sssr The array of rings
     */
    static void sortCSSR(int[][] sssr) {
        int l = sssr.length;
        int[] pattLens = new int[l];
        for (int i = 0; i < l; i++) {
            // The ring lengths are the sort keys, and the rings are reordered with them.
            pattLens[i] = sssr[i].length;
        }
        ArrayTools.sortDescending(pattLens, sssr);
    }
}
