package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Determines parity and chirality of chemical elements.
 */
public final class Parity extends MarvinModule implements StereoConstants {

    private int[][] ctab = null;

    /**
     * Returns false as soon as another neighbour has the same type. A lone neighbour is always
     * unique.
     */
    static boolean isUnique(int neighIdx, int[] neigh, int[] types) {
        // get neighbour type
        final int len = neigh.length;
        final int type = types[neigh[neighIdx]];
        for (int i = 0; i < len; i++) {
            if (i != neighIdx && type == types[neigh[i]]) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasFacingChiralNode(final int index, final int[][] ctab, final BondTable bondorders,
            final int[] types, final boolean[] ringbonds, final int[] parities) {
        final int mpc = ctab.length;
        final BitSet currentnodes = new BitSet(mpc);
        final BitSet mntest = new BitSet(mpc);
        BitSet facingnodes = ((parities[index] & 0x200) > 0) ? new BitSet(mpc) : null;

        final int[] numberofneighbourstochain = new int[mpc];
        int i;

        // the non-unique neighbours of the index atom are followed further
        final int[] neigh1 = ctab[index];
        for (i = 0; i < neigh1.length; i++) {
            final int nneigh = neigh1[i];
            if (!isUnique(i, neigh1, types)) {
                mntest.set(nneigh);
            }
        }
        currentnodes.set(index);

        boolean throughring = false;
        // The loop has no body; stepBranch advances one shell per call. It always runs at least
        // once, even when mntest starts empty. It ends at the first ring closure or when no
        // frontier is left. It always ends because atoms in currentnodes are never counted again.
        while (!(throughring = stepBranch(mntest, currentnodes, facingnodes,
                numberofneighbourstochain, ctab, bondorders, types, ringbonds, parities)) && mntest.cardinality() > 0) {
        }

        // No two branches met at a bit-8 atom, so the index atom loses bit 8.
        if (!throughring) {
            parities[index] &= ~8;
        } else if (facingnodes != null) {
            for (int ind = facingnodes.nextSetBit(0); ind >= 0; ind = facingnodes.nextSetBit(ind + 1)) {
                parities[ind] |= 0x800;
            }
        }

        return throughring;
    }

    private static boolean stepBranch(final BitSet mntest, final BitSet currentnodes, final BitSet facingnodes,
            final int[] numberofneighbourstochain, final int[][] ctab, final BondTable bondorders, final int[] types,
            final boolean[] ringbonds, final int[] parities) {
        int nneigh;
        boolean throughring = false;
        // mark the next branch
        for (int i = mntest.nextSetBit(0); i >= 0; i = mntest.nextSetBit(i + 1)) {
            final int[] neigh = ctab[i];
            for (int j = 0; j < neigh.length; j++) {
                nneigh = neigh[j];
                if (!currentnodes.get(nneigh)) {
                    if (ringbonds[bondorders.getBondIndex(i, nneigh)]) {
                        numberofneighbourstochain[nneigh]++;
                    }
                    // Bit 0x400 is the bit setSpiroAtoms sets on atoms shared by exactly two ring
                    // systems. These are only collected when the index atom carries bit 0x200.
                    if (facingnodes != null && (parities[nneigh] & 0x400) > 0) {
                        facingnodes.set(nneigh);
                    }
                }
            }
        }
        // check if we reached the same node through a ring
        mntest.clear();
        // Counts how many ring bonds from the current frontier reach each new atom. A count of 2
        // means two branches meet at that atom through a ring. Every atom reached this shell is
        // marked done and becomes the next frontier, and the counter is reset to 0 for the next
        // step. Atoms reached only by non-ring bonds are never counted, so they are not followed.
        for (int i1 = 0, len = numberofneighbourstochain.length; i1 < len; i1++) {
            int val = numberofneighbourstochain[i1];
            if (val > 0) {
                final boolean neareststereo = (parities[i1] & 8) != 0;
                if (neareststereo && val == 2) {
                    throughring = true;
                    parities[i1] |= 0x100;
                    // A meeting atom without bit 0x200 drops all facing nodes collected so far.
                    if (facingnodes != null && (parities[i1] & 0x200) == 0) {
                        facingnodes.clear();
                    }
                } else if (neareststereo && val > 2) {
                    parities[i1] &= ~8;
                    parities[i1] |= 0x100;
                }
                currentnodes.set(i1);
                mntest.set(i1);
                numberofneighbourstochain[i1] = 0;
            }
        }
        return throughring;
    }

    static void setSpiroAtoms(final int[] parities, final ArrayList<BitSet> rcs) {
        final BitSet tmp = new BitSet(parities.length);
        final int sz = rcs.size();
        for (int i = 0; i < sz; i++) {
            final BitSet rc1 = rcs.get(i);
            for (int j = i + 1; j < sz; j++) {
                tmp.clear();
                tmp.or(rcs.get(j));
                tmp.and(rc1);
                // two ring systems sharing exactly one atom
                if (tmp.cardinality() == 1) {
                    parities[tmp.nextSetBit(0)] |= 0x400;
                }
            }
        }
    }

    /**
     * Modifies levels in place. Atoms whose level rose are later taken as the middle of a chain,
     * walked outward on both sides.
     */
    private static void assignAlleneParity(final int[][] ctab, final int[] parities, final int[] levels,
            final int[] types) {
        boolean dif, moreone;
        final int len = ctab.length;
        int level = 1;
        BitSet oldlatom = null, latom = null;

        // raise the level of atoms having two neighbours at the current level, until nothing changes
        do {
            moreone = false;
            oldlatom = latom;
            latom = new BitSet();
            for (int i = 0; i < len; i++) {
                if (levels[i] >= level) {
                    final int[] neigh = ctab[i];
                    int nneigh = 0;
                    // The count is capped at 2, so "two" here means at least two neighbours at the
                    // current level.
                    for (int j = 0; j < neigh.length && nneigh < 2; j++) {
                        if (levels[neigh[j]] >= level) {
                            nneigh++;
                        }
                    }
                    if (nneigh == 2) {
                        moreone = true;
                        levels[i]++;
                        latom.set(i);
                    }
                }
            }
            level++;
        } while (moreone && !(oldlatom != null && latom.equals(oldlatom)));

        // two-connected atoms whose neighbours are all on a lower level are allene-like candidates
        for (int i = 0; i < len; i++) {
            final int plevel = levels[i];
            if (ctab[i].length == 2 && plevel > 0) {
                dif = true;
                final int[] neigh = ctab[i];
                for (int j = 0; j < neigh.length; j++) {
                    if (levels[neigh[j]] >= plevel) {
                        dif = false;
                        break;
                    }
                }
                if (dif) {
                    parities[i] |= 2;
                }
            }
        }
        for (int i = 0; i < len; i++) {
            if ((parities[i] & 2) > 0) {
                final int maxlevel = levels[i];
                final int[] neigh = ctab[i];
                for (int nind = 0; nind < 2; nind++) {
                    int neigh_ind = neigh[nind];
                    int last = i;
                    int[] nneigh = ctab[neigh_ind];
                    int nnlen = nneigh.length;
                    // walk along the chain to its end
                    for (int j = 0; j < maxlevel - 1; j++) {
                        nneigh = ctab[neigh_ind];
                        if (nnlen == 2) {
                            if (nneigh[0] == last) {
                                last = neigh_ind;
                                neigh_ind = nneigh[1];
                            } else {
                                last = neigh_ind;
                                neigh_ind = nneigh[0];
                            }
                        } else {
                            parities[i] &= ~2;
                            break;
                        }
                    }
                    int[] lastnneighnums = new int[nnlen];
                    for (int j = 0; j < lastnneighnums.length; j++) {
                        lastnneighnums[j] = types[nneigh[j]];
                    }
                    // The atom at the chain end must carry neighbours of pairwise different types,
                    // else the mark is dropped.
                    dif = allDifferentIn(lastnneighnums);
                    if (!dif) {
                        parities[i] &= ~2;
                        break;
                    }
                    // Once the mark has been cleared, the second side is not checked.
                    if ((parities[i] & 3) == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns an expanded copy of the molecule if it has expandable S-groups, otherwise the molecule itself.
     *
     * @param mol the molecule
     * @param bondta filled with the bond indexes of the copy
     * @param atomta filled with the atom indexes of the copy
     * @return the expanded copy or the molecule itself
     */
    private static MoleculeGraph expandSgroup(final MoleculeGraph mol, final int[] bondta, final int[] atomta) {
        MoleculeGraph wm;
        // Only molecules with dimension other than 0 that have expandable S-groups are copied.
        // Otherwise the caller's molecule is returned unchanged and the tables are left as they
        // are.
        if (mol.getDim() != 0 && mol instanceof Molecule && ((Molecule) mol).isExpandable(0)) {
            final Molecule expanded = (Molecule) ((Molecule) mol).clone();
            final SelectionMolecule smol = new SelectionMolecule();
            expanded.clonelesscopy(smol);
            expanded.setGUIContracted(false);
            // bondta and atomta need at least as many entries as the selection has bonds and
            // atoms.
            createConversionIndexes(smol, expanded, bondta, atomta);
            wm = expanded;
        } else {
            wm = mol;
        }
        return wm;
    }

    /**
     * Creates atom and bond index translation tables: for each atom and bond of the selection, its index in the molecule.
     *
     * @param smol selection
     * @param mol molecule
     * @param bondta bond index table to fill
     * @param atomta atom index table to fill
     */
    static void createConversionIndexes(final SelectionMolecule smol, final Molecule mol, final int[] bondta, final int[] atomta) {
        final int len = smol.getAtomCount();
        for (int i = 0; i < len; i++) {
            atomta[i] = mol.indexOf(smol.getAtom(i));
        }
        final int slen = smol.getBondCount();
        for (int i = 0; i < slen; i++) {
            bondta[i] = mol.indexOf(smol.getBond(i));
        }
    }

    /**
     * Copies flags from the molecule the calculation was performed on back to the original molecule:
     * atom flags for 0D molecules, bond flags for 2D molecules.
     *
     * @param tmol molecule the calculation was performed on
     * @param mol target molecule
     * @param atomta atom index table, from mol to tmol
     * @param bondta bond index table, from mol to tmol; negative for missing bonds
     * @param b2keep bonds of tmol whose counterpart in mol is swapped, or null
     */
    static void copyInfoToOriginal(final MoleculeGraph tmol, final MoleculeGraph mol, final int[] atomta,
            final int[] bondta, final boolean[] b2keep) {
        // no self expansion so no copy issue
        if (tmol == mol) {
            return;
        }
        // Only 0D atom flags (mask 7) and 2D bond flags (mask 48) are copied. For any other
        // dimension nothing is copied.
        final int dim = tmol.getDim();
        if (dim == 0) {
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                mol.getAtom(i).setFlags(tmol.getAtom(atomta[i]).getFlags(), 7);
            }
            mol.incGrinvCCOnly();
        } else if (dim == 2) {
            for (int i = mol.getBondCount() - 1; i >= 0; i--) {
                // Negative entries have no counterpart in tmol and are skipped.
                if (bondta[i] >= 0) {
                    final MolBond mb = mol.getBond(i);
                    final MolBond rb = tmol.getBond(bondta[i]);
                    if (b2keep != null && b2keep[bondta[i]]) {
                        mb.swap();
                    }
                    mb.setFlags(rb.getFlags(), 48);
                }
            }
        }
    }

    /**
     * Checks whether the parities of the first atoms match their local parities; unknown parity (3) counts as none (0).
     */
    private static boolean parityCheck(final int step, final int[] ratoms, final int[] parities,
            final MoleculeGraph mg) {
        int p1, p2;
        // Inclusive bound: ratoms needs at least step + 1 entries.
        for (int i = 0; i <= step; i++) {
            final int lp = parities[ratoms[i]];
            p1 = (lp == 3) ? 0 : lp;
            final int alp = mg.getLocalParity(ratoms[i]);
            p2 = (alp == 3) ? 0 : alp;
            if (p1 != p2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the given neighbours of the reference atom by constitutional CIP rules.
     *
     * @param atoms neighbour atom indexes
     * @param ratom reference atom index
     * @param mg the molecule
     * @param types atom data used in digraph generation
     * @return the order of each neighbour, or null if the digraph could not be extended far enough
     */
    static int[] orderCIPConstitutional(final int[] atoms, final int ratom, final MoleculeGraph mg, final int[] types) {

        final int[][] ctab = mg.getCtab();
        boolean vege = false;
        boolean visited = true;
        final BitSet visitedatoms = new BitSet(mg.getAtomCount());
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        // The loop stops when compareLevel separates all branches, or when generateDigraph adds
        // nothing new. Only the latter leaves visited false. Maxlevel 0 keeps duplicate and
        // implicit nodes and clears visited on the way back.
        for (int level = 1; !vege && (visited = generateDigraph(digraph, level, ratom, -1, mg, ctab, visitedatoms,
                null, null, ratom, types, 0)); level++) {
            // Level 1 is where the root's branches exist. Unrequested neighbours are removed
            // there, so only the given atoms are ranked.
            if (level == 1) {
                removeBranch(digraph, atoms);
            }
            vege = compareLevel(digraph, level, null, 2);
            // Level 1 is never reset; resets start once there is a deeper level.
            if (!vege && level > 1) {
                resetAtomsAtAtoms(digraph, level, false, null, null);
            }
        }
        if (!visited) {
            return null;
        }
        final int[] ret = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
        }
        return ret;
    }

    /**
     * Keeps branches whose index is in atoms, plus duplicate or phantom branches with a negative
     * index. Null entries are dropped and the array is compacted.
     */
    static void removeBranch(final DiGraphElement digraph, final int[] atoms) {
        final DiGraphElement[] branches = digraph.getBranches();
        int remaining = 0;
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    final int j = branches[i].getIdx();
                    if (j >= 0 && !contains(atoms, j)) {
                        branches[i] = null;
                    } else {
                        remaining++;
                    }
                }
            }
            final DiGraphElement[] newbr = new DiGraphElement[remaining];
            int index = 0;
            for (int j = 0, n = branches.length; j < n; j++) {
                if (branches[j] != null) {
                    newbr[index++] = branches[j];
                }
            }
            digraph.setBranches(newbr);
        }
    }

    /**
     * Orders the given ligands of the reference atom by constitutional CIP rules.
     *
     * @param atoms ligand atom indexes, negative for a missing ligand
     * @param types per ligand atom index, marked visited and passed on as parent of the ligand branch
     * @param mg the molecule
     * @param ratom reference atom index
     * @param redinfo atom data used in digraph generation
     * @return the order of each ligand, 4 for missing ones
     */
    static int[] orderCIPConstitutionalAL(final int[] atoms, final int[] types, final MoleculeGraph mg,
            final int ratom, final int[] redinfo) {
        final int[][] ctab = mg.getCtab();
        int level = 1;
        boolean vege = false;
        final int mpc = mg.getAtomCount();
        final BitSet visitedatoms = new BitSet(mpc);
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        final DiGraphElement[] branches = new DiGraphElement[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] >= 0) {
                final MolAtom atom1 = mg.getAtom(atoms[i]);
                branches[i] = new DiGraphElement(atom1, atoms[i], 0, 0, null);
                visitedatoms.set(atoms[i]);
            } else {
                // A missing ligand gets a placeholder branch and is reported as order 4.
                branches[i] = new DiGraphElement(1);
            }
            visitedatoms.set((types[i]));
        }
        digraph.setBranches(branches);

        // The branches are built by hand, so level 1 is compared first and generation starts at
        // level 2.
        vege = compareLevel(digraph, level, types, 2);
        level++;
        if (!vege) {
            resetAtomsAtAtoms(digraph, level, false, null, null);
        }
        while (!vege && recurseDigraphGeneration(digraph, level, types, mg, ctab, visitedatoms, null,
                null, 0, redinfo)) {
            vege = compareLevel(digraph, level, null, 2);
            if (!vege && level > 1) {
                resetAtomsAtAtoms(digraph, level, false, null, null);
            }
            level++;
        }

        final int[] ret = new int[atoms.length];
        for (int i = 0; i < ret.length; i++) {
            if (atoms[i] >= 0) {
                ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
            } else {
                ret[i] = 4;
            }
        }
        return ret;
    }

    static int[] orderCIPTopographical(final int[] atoms, final int ratom, final MoleculeGraph mg,
            final int[] types, final int[] parities, final boolean[] helpbool,
            final int[] atomconfig, final int[] bondhighlight) {
        // Value 3 sets both bits. Bit 0 keeps atoms marked visited across the whole build and adds
        // no implicit or multiple-bond duplicates. Bit 1 computes auxiliary stereo for children.
        final int maxlevel = 3;
        int level = 1;
        final int[][] ctab = mg.getCtab();
        final BitSet currentnodes = new BitSet(mg.getAtomCount());
        final BitSet mntest = new BitSet(mg.getAtomCount());
        // neighbours not being ordered are marked as visited
        final int[] neigh1 = ctab[ratom];
        // Neighbours of ratom that are not ranked are marked visited up front, so the digraph
        // never passes through them.
        for (int i = 0; i < neigh1.length; i++) {
            final int nneigh = neigh1[i];
            if (!contains(atoms, nneigh)) {
                currentnodes.set(nneigh);
                mntest.set(nneigh);
            }
        }
        final DiGraphElement digraph = new DiGraphElement(mg.getAtom(ratom), ratom);
        while (generateDigraph(digraph, level, ratom, -1, mg, ctab, currentnodes, mntest, types,
                parities, ratom, atomconfig, maxlevel, bondhighlight)) {
            compareLevel(digraph, level, null, 2);
            if (level > 1) {
                resetAtomsAtAtoms(digraph, level, true, currentnodes, mntest);
            }
            resetGraph(digraph, level, mg);
            level++;
        }
        // level is one past the last level that was generated.
        digraphTopoComparison(digraph, level, helpbool);
        final int[] ret = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            ret[i] = digraph.getBranch(mg.getAtom(atoms[i])).getOrder();
        }
        return ret;
    }

    /**
     * Counts how often each atom index occurs at depth lev - 1. The children of the first repeated
     * element on each path get index -1, so the next level does not expand them.
     */
    private static void resetGraph(final DiGraphElement digraph, final int lev, final MoleculeGraph mg) {
        final int[] count = new int[mg.getAtomCount()];
        setCountAtLevel(digraph, count, lev - 1);
        final ArrayList<DiGraphElement> brs = new ArrayList<DiGraphElement>();
        addCommonElements(digraph, count, brs);
        final int sz = brs.size();
        // the children of atoms occurring more than once are not expanded further
        for (int i = 0; i < sz; i++) {
            final DiGraphElement phantom = brs.get(i);
            final DiGraphElement[] branches = phantom.getBranches();
            if (branches != null) {
                for (int j = 0, len = branches.length; j < len; j++) {
                    if (branches[j] != null) {
                        branches[j].setIdx(-1);
                    }
                }
            }
        }
    }

    private static void setCountAtLevel(final DiGraphElement digraph, final int[] count, final int level) {
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    if (level == 1) {
                        final int idx = branches[i].getIdx();
                        if (idx >= 0) {
                            count[idx]++;
                        }
                    } else {
                        setCountAtLevel(branches[i], count, level - 1);
                    }
                }
            }
        }
    }

    /**
     * Stops descending at the first element whose atom occurs more than once. Elements with a
     * negative index are skipped.
     */
    private static void addCommonElements(final DiGraphElement digraph, final int[] count,
            final ArrayList<DiGraphElement> brs) {
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0, len = branches.length; i < len; i++) {
                if (branches[i] != null) {
                    final int idx = branches[i].getIdx();
                    if (idx >= 0) {
                        if (count[idx] > 1) {
                            brs.add(branches[i]);
                        } else {
                            addCommonElements(branches[i], count, brs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Convenience overload with no currentnodes and no bond highlighting.
     */
    private static boolean generateDigraph(final DiGraphElement digraph, final int level, final int nneigh,
            final int parent, final MoleculeGraph mg, final int[][] ctab, final BitSet visited, final int[] types,
            final int[] parities, final int ratom, final int[] atomconfig, final int maxlevel) {
        return generateDigraph(digraph, level, nneigh, parent, mg, ctab, visited, null, types, parities,
                ratom, atomconfig, maxlevel, null);
    }

    // int level - number of recursive calls
    private static boolean generateDigraph(final DiGraphElement digraph, final int level, final int nneigh,
            final int parent, final MoleculeGraph mg, final int[][] ctab, final BitSet visited, final BitSet currentnodes,
            final int[] types, final int[] parities, final int ratom, final int[] atomconfig,
            final int maxlevel, final int[] bondhighlight) {
        boolean wasnotvisited2 = false;
        boolean wasnotvisited = false;
        // With bit 0 of maxlevel clear, visited is cleared again on return. It then holds only the
        // atoms on the current path, so a ring closure shows up as a duplicate node and not as a
        // blocked branch.
        visited.set(nneigh);
        if (currentnodes != null) {
            currentnodes.set(nneigh);
        }
        final MolAtom actAtom = mg.getAtom(nneigh);
        final int nbondcount = actAtom.getBondCount();
        if (level == 1) {
            // The array size must match what the loops below add: neighbours without the parent,
            // plus the low 8 bits of atomconfig as extra nodes, plus implicit atoms when bit 0 is
            // clear.
            int len1 = nbondcount;
            if (parent != -1) {
                len1--;
            }
            final int extra = atomconfig[nneigh] & 0xff;
            len1 += extra;
            if ((maxlevel & 1) == 0 && nneigh != ratom) {
                len1 += numberOfImplicitAtoms(actAtom, mg.getAtom(ratom));
            }
            // A leaf: no branches are set and the call reports no growth.
            if (len1 == 0) {
                if ((maxlevel & 1) == 0) {
                    visited.clear(nneigh);
                }
                return false;
            }
            final DiGraphElement[] branches = new DiGraphElement[len1];
            int count = 0;
            final int[] neigh = ctab[nneigh];
            for (int i = 0; i < nbondcount; i++) {
                final int actn = neigh[i];
                final MolAtom anAtom = mg.getAtom(actn);
                if (actn == parent) {
                    continue;
                }
                int childBondParity = 0;
                if (types != null) {
                    childBondParity = types[actn];
                }
                int childAtomParity = 0;
                if (parities != null) {
                    childAtomParity = parities[actn];
                }
                // An unvisited neighbour becomes a real branch. When currentnodes already holds
                // it, it was reached along another branch, and the call returns false.
                if (!visited.get(actn)) {
                    int highlighting = 0;
                    // Bits 0x18 of types give the highlighting unless bit 4 of bondhighlight is
                    // set for that atom. Auxiliary stereo is computed only when these give 0.
                    if (bondhighlight != null && (bondhighlight[actn] & 4) == 0) {
                        highlighting = childBondParity & 0x18;
                    }
                    if (highlighting == 0 && (maxlevel & 2) != 0) {
                        highlighting = generateAuxStereo(actn, anAtom, digraph, ratom, types, parities, mg, atomconfig);
                    }
                    branches[count++] = new DiGraphElement(anAtom, actn, highlighting, childAtomParity, digraph);
                    if (currentnodes != null) {
                        if (currentnodes.get(actn)) {
                            wasnotvisited2 = true;
                        }
                        currentnodes.set(actn);
                    }
                } else {
                    // already visited atoms become duplicate nodes
                    branches[count++] = new DiGraphElement(anAtom, -1, childBondParity, childAtomParity, true);
                }
            }
            if (nneigh != ratom && (maxlevel & 1) == 0) { // add duplicates for multiple bonds
                int sumofatnum = 0, num = 0;
                for (int i = 0; i < nbondcount; i++) {
                    final int actn = neigh[i];
                    if (actn == ratom && actn == parent) {
                        continue;
                    }
                    final MolAtom anAtom = mg.getAtom(actn);
                    final MolBond b = actAtom.getBond(i);
                    final int a = b.getType();
                    // A triple bond adds two duplicate nodes and a double bond one.
                    if (a == 3) {
                        branches[count++] = new DiGraphElement(anAtom, -1, true);
                        branches[count++] = new DiGraphElement(anAtom, -1, true);
                    } else {
                        if (a == 2) {
                            branches[count++] = new DiGraphElement(anAtom, -1, true);
                        } else if (a == 4) {
                            sumofatnum += anAtom.getAtno();
                            num++;
                        }
                    }
                }
                // aromatic neighbours are represented by their averaged atomic number
                if (sumofatnum != 0) {
                    branches[count++] = new DiGraphElement(sumofatnum * 10000 / num);
                }
            }
            for (int j = 0; j < extra; j++) {
                // Uses the same scale as the averaged value above.
                branches[count++] = new DiGraphElement(10000);
            }
            digraph.setBranches(branches);
            wasnotvisited = true;

        } else {
            // Deeper levels only descend into children; duplicate nodes with a negative index are
            // not expanded.
            final DiGraphElement[] branches = digraph.getBranches();
            final int idx = digraph.getIdx();
            if (branches != null) {
                for (int i = 0; i < branches.length; i++) {
                    final DiGraphElement actA = branches[i];
                    final int actn = actA.getIdx();
                    if (actn < 0) {
                        continue;
                    }
                    wasnotvisited |= generateDigraph(actA, level - 1, actn, idx, mg, ctab, visited, currentnodes,
                            types, parities, ratom, atomconfig, maxlevel, bondhighlight);
                }
            }
        }
        if ((maxlevel & 1) == 0) {
            visited.clear(nneigh);
        }
        // True only if this level added branches and none of the new children was already in
        // currentnodes.
        return wasnotvisited && !wasnotvisited2;
    }

    /**
     * Calculates the chirality of a neighbour atom from its own digraph, or 0 if it has no local parity.
     */
    static int generateAuxStereo(final int actn, final MolAtom anAtom, final DiGraphElement digraph, final int ratom,
            final int[] types, final int[] parities, final MoleculeGraph mg,
            final int[] atomconfig) {
        final int localParity = mg.getLocalParity(actn);
        // Local parity 0 or 3 gives no auxiliary stereo.
        if (localParity != 0 && localParity != 3) {
            final int[][] ctab = mg.getCtab();
            final BitSet visited = new BitSet(mg.getAtomCount());
            final DiGraphElement auxdigraph = new DiGraphElement(anAtom, actn);
            // The auxiliary digraph is limited to 9 levels. It uses maxlevel 0, so it gets the
            // duplicate and implicit nodes.
            for (int level = 1; level < 10 && generateDigraph(auxdigraph, level, actn, -1, mg, ctab, visited,
                    types, parities, actn, atomconfig, 0); level++) {
                final DiGraphElement[] branches = auxdigraph.getBranches();
                final int idx = digraph.getIdx();
                if (idx < 0) {
                    return 0;
                }
                // the reference atom becomes a phantom in the other branches
                for (int i = branches.length - 1; i >= 0; i--) {
                    final DiGraphElement branch = branches[i];
                    if (idx != branch.getIdx()) {
                        replaceIdxWithPhantom(branch, ratom);
                    }
                }
                compareLevel(auxdigraph, level, null, 2);
                if (level > 1) {
                    resetAtomsAtAtoms(auxdigraph, level, false, null, null);
                }
            }
            final int[] neigh = ctab[actn];
            final int[] order = new int[neigh.length];
            for (int i = 0; i < neigh.length; i++) {
                order[i] = auxdigraph.getBranch(mg.getAtom(neigh[i])).getOrder();
            }
            return calculateChiralirtyFromOrder(order, mg.getDim(), mg, actn, neigh, null, true, false);
        }
        return 0;
    }

    /**
     * Recursion stops at a replaced node, so nothing below it is visited.
     */
    static void replaceIdxWithPhantom(final DiGraphElement branch, final int replacedindex) {
        if (branch == null) {
            return;
        }
        if (branch.getIdx() == replacedindex) {
            branch.setToPhantom();
        } else {
            final DiGraphElement[] branches = branch.getBranches();
            if (branches == null) {
                return;
            }
            for (int i = branches.length - 1; i >= 0; i--) {
                replaceIdxWithPhantom(branches[i], replacedindex);
            }
        }
    }

    static boolean recurseDigraphGeneration(final DiGraphElement digraph, final int level, final int[] parents,
            final MoleculeGraph mg, final int[][] ctab, final BitSet visited,
            final int[] types, final int[] parities, final int maxlevel, final int[] atomconfig) {
        boolean modifyvalues = false;
        final DiGraphElement[] branches = digraph.getBranches();
        if (branches != null) {
            for (int i = 0; i < branches.length; i++) {
                final DiGraphElement actA = branches[i];
                final int actn = actA.getIdx();
                if (actn < 0) {
                    continue;
                }
                modifyvalues |= generateDigraph(actA, level - 1, actn, parents[i], mg, ctab, visited,
                        types, parities, digraph.getIdx(), atomconfig, maxlevel);
            }
        }
        return modifyvalues;
    }

    /**
     * Rule 3 is tried level by level with mode 1, then rules 4 and 5. The first rule that decides
     * the order returns true.
     */
    static boolean digraphTopoComparison(final DiGraphElement digraph, final int maxlevel, final boolean[] orduna2) {
        // rule 3 by levels, then rules 4 and 5
        for (int ah = 3; ah < 6; ah++) {
            if (ah == 3) {
                boolean b = false;
                for (int lv = 1; !b && (lv < maxlevel); lv++) {
                    b = compareLevel(digraph, lv, null, 1);
                }
                if (b) {
                    return true;
                }
            } else if (compareDigraphBranches(ah, digraph, maxlevel, orduna2)) {
                return true;
            }
        }
        return false;
    }

    static boolean compareDigraphBranches(final int ah, final DiGraphElement digraph, final int maxlevel, final boolean[] orduna2) {
        boolean fin = true;
        int lv = 1;
        // Level 1 is always compared, even when maxlevel is 1 or less.
        do {
            fin = !compareUntilLevel(ah, digraph, lv, orduna2);
            lv++;
        } while (fin && lv < maxlevel);
        return !fin;
    }

    static boolean compareUntilLevel(final int ah, final DiGraphElement digraph, final int level,
            final boolean[] orduna2) {
        if (ah == 4) {
            return compareRule4(digraph, level);
        }
        if (ah == 5) {
            final boolean b = compareRule5(digraph, level);
            if (b) {
                // orduna2[0] tells the caller that rule 5 decided the order.
                orduna2[0] = true;
            }
            return b;
        }
        return false;
    }

}
