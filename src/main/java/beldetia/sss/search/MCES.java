/*
 * Finds a large common bond set of two molecules. buildProductGraph pairs each bond of the first
 * molecule with each bond of the second that has the same bond type and the same atom numbers at
 * its ends. It joins two pairs when their bonds meet at atoms of equal atom number in both
 * molecules, or meet in neither. expand looks for a maximum clique of these pairs under a step
 * limit, and filterComponents splits the clique's first-molecule bonds into connected parts and
 * applies the size options. getAsMolecule copies the kept bonds out, so setMolecules and search
 * must run before it.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maximum common edge substructure of two molecules: the largest set of bonds of the first
 * molecule that maps onto bonds of the second with the same bond types and atom types, keeping
 * bond adjacency. It is found as a maximum clique of the bond compatibility graph; the search is
 * bounded in steps. Common parts smaller than the minimum component size (in atoms) are dropped,
 * and only the largest one is kept if asked.
 */
public class MCES {

    /** How thoroughly the clique search runs. */
    public enum SearchMode {
        /** A bounded search that gives a good, not always maximal, common part. */
        FAST
    }

    /**
     * Upper bound on expand calls per search; once it is passed, every pending call returns and
     * the best clique found so far becomes the result.
     */
    private static final int FAST_STEP_LIMIT = 200000;

    private Molecule mol1 = null;
    private Molecule mol2 = null;
    private int minComponentSize = 1;
    private boolean keepLargestComponent = false;
    private SearchMode searchMode = SearchMode.FAST;
    /**
     * Stays null when a molecule is missing, has no bonds or no bond pair matches; otherwise it
     * holds the bonds kept by filterComponents, which may be empty.
     */
    private int[] resultBonds = null; // bond indices in mol1

    // product graph
    private int[] pairBond1;
    /**
     * Product graph vertex v is the bond pair pairBond1[v] (mol1) and pairBond2[v] (mol2). adj is
     * symmetric with a false diagonal, best holds the first bestSize vertices of the largest
     * clique so far, and steps counts expand calls.
     */
    private int[] pairBond2;
    private boolean[][] adj;
    private int steps;
    private int[] best;
    private int bestSize;

    public void setMolecules(Molecule m1, Molecule m2) {
        mol1 = m1;
        mol2 = m2;
        // Clears the old result so getAsMolecule never reads bond indices that belonged to a
        // previous first molecule.
        resultBonds = null;
    }

    public void setMinComponentSize(int size) {
        minComponentSize = size;
    }

    public void setKeepLargestComponent(boolean keep) {
        keepLargestComponent = keep;
    }

    public void setSearchMode(SearchMode mode) {
        searchMode = mode;
    }

    /**
     * Runs the search.
     * @return true if a common part (after the size filters) was found
     */
    public boolean search() {
        resultBonds = null;
        if (mol1 == null || mol2 == null || mol1.getBondCount() == 0
                || mol2.getBondCount() == 0) {
            return false;
        }
        buildProductGraph();
        int n = pairBond1.length;
        if (n == 0) {
            return false;
        }
        best = new int[0];
        bestSize = 0;
        steps = 0;
        // r is one clique stack shared by all levels: each expand level writes its vertex at
        // position rSize, and n slots suffice because a clique has at most n vertices.
        int[] r = new int[n];
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = i;
        }
        expand(r, 0, p, n);
        int[] bonds = new int[bestSize];
        for (int i = 0; i < bestSize; i++) {
            // Only the mol1 side of each pair is kept, so every result index refers to mol1.
            bonds[i] = pairBond1[best[i]];
        }
        resultBonds = filterComponents(bonds);
        return resultBonds.length > 0;
    }

    private String atomKey(MolAtom a) {
        // Atoms match by atomic number alone, compared as strings with equals.
        return String.valueOf(a.getAtno());
    }

    private int bondKey(MolBond b) {
        return b.getType();
    }

    private void buildProductGraph() {
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < mol1.getBondCount(); i++) {
            MolBond b1 = mol1.getBond(i);
            String x1 = atomKey(b1.getAtom1());
            String y1 = atomKey(b1.getAtom2());
            for (int j = 0; j < mol2.getBondCount(); j++) {
                MolBond b2 = mol2.getBond(j);
                if (bondKey(b1) != bondKey(b2)) {
                    continue;
                }
                String x2 = atomKey(b2.getAtom1());
                String y2 = atomKey(b2.getAtom2());
                // Either orientation matches: a C-O bond in mol1 pairs with an O-C bond of the
                // same type in mol2, since x1=C equals y2 and y1=O equals x2.
                if ((x1.equals(x2) && y1.equals(y2)) || (x1.equals(y2) && y1.equals(x2))) {
                    pairs.add(new int[] {i, j});
                }
            }
        }
        int n = pairs.size();
        pairBond1 = new int[n];
        pairBond2 = new int[n];
        for (int i = 0; i < n; i++) {
            pairBond1[i] = pairs.get(i)[0];
            pairBond2[i] = pairs.get(i)[1];
        }
        adj = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            MolBond e1 = mol1.getBond(pairBond1[i]);
            MolBond f1 = mol2.getBond(pairBond2[i]);
            for (int j = i + 1; j < n; j++) {
                // Two pairs that reuse a bond of either molecule are never adjacent, so a clique
                // maps bonds one to one.
                if (pairBond1[i] == pairBond1[j] || pairBond2[i] == pairBond2[j]) {
                    continue;
                }
                MolBond e2 = mol1.getBond(pairBond1[j]);
                MolBond f2 = mol2.getBond(pairBond2[j]);
                MolAtom s1 = shared(e1, e2);
                MolAtom s2 = shared(f1, f2);
                boolean ok;
                // Pairs are adjacent when the bonds are disjoint in both molecules, or touch in
                // both at atoms of equal atomic number; bonds that touch in one molecule only stay
                // apart, which keeps bond adjacency.
                if (s1 == null && s2 == null) {
                    ok = true;
                } else if (s1 != null && s2 != null) {
                    ok = atomKey(s1).equals(atomKey(s2));
                } else {
                    ok = false;
                }
                adj[i][j] = ok;
                adj[j][i] = ok;
            }
        }
    }

    private static MolAtom shared(MolBond a, MolBond b) {
        // Compares atoms by reference and returns the first atom of a that also lies on b, or null
        // when the bonds are disjoint.
        if (a.getAtom1() == b.getAtom1() || a.getAtom1() == b.getAtom2()) {
            return a.getAtom1();
        }
        if (a.getAtom2() == b.getAtom1() || a.getAtom2() == b.getAtom2()) {
            return a.getAtom2();
        }
        return null;
    }

    /** Branch and bound maximum clique search with a step limit. */
    private void expand(int[] r, int rSize, int[] p, int pSize) {
        if (++steps > FAST_STEP_LIMIT) {
            return;
        }
        if (rSize > bestSize) {
            best = new int[rSize];
            System.arraycopy(r, 0, best, 0, rSize);
            bestSize = rSize;
        }
        for (int k = pSize - 1; k >= 0; k--) {
            // Only p[0..k] remain as candidates here, so the clique can grow by at most k+1. For
            // example, with rSize 2, k 1 and bestSize 4, 2+1+1=4 cannot beat the best. Smaller k
            // only lowers the bound, so the whole level returns.
            if (rSize + k + 1 <= bestSize || steps > FAST_STEP_LIMIT) {
                return;
            }
            int v = p[k];
            // New candidates are the vertices before v that are adjacent to it; using only earlier
            // ones reaches each clique in one order.
            int[] np = new int[k];
            int npSize = 0;
            for (int m = 0; m < k; m++) {
                if (adj[v][p[m]]) {
                    np[npSize++] = p[m];
                }
            }
            r[rSize] = v;
            expand(r, rSize + 1, np, npSize);
        }
    }

    /**
     * Splits the bonds into connected parts; drops parts with fewer atoms than the minimum
     * component size, and keeps only the largest if asked.
     */
    private int[] filterComponents(int[] bonds) {
        // Union-find runs over positions in bonds, not over mol1 bond indices.
        int[] parent = new int[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            parent[i] = i;
        }
        Map<MolAtom, Integer> atomBond = new HashMap<MolAtom, Integer>();
        for (int i = 0; i < bonds.length; i++) {
            MolBond b = mol1.getBond(bonds[i]);
            MolAtom[] ends = {b.getAtom1(), b.getAtom2()};
            for (MolAtom a : ends) {
                Integer j = atomBond.get(a);
                if (j == null) {
                    // Each atom remembers the first bond seen at it; a later bond at that atom is
                    // unioned with that first bond, which joins all bonds meeting there.
                    atomBond.put(a, Integer.valueOf(i));
                } else {
                    union(parent, i, j.intValue());
                }
            }
        }
        Map<Integer, List<Integer>> groups = new HashMap<Integer, List<Integer>>();
        for (int i = 0; i < bonds.length; i++) {
            Integer root = Integer.valueOf(find(parent, i));
            List<Integer> g = groups.get(root);
            if (g == null) {
                g = new ArrayList<Integer>();
                groups.put(root, g);
            }
            g.add(Integer.valueOf(i));
        }
        List<List<Integer>> kept = new ArrayList<List<Integer>>();
        List<Integer> largest = null;
        int largestAtoms = -1;
        for (List<Integer> g : groups.values()) {
            int atoms = countAtoms(bonds, g);
            // Size is counted in distinct atoms: a lone bond has 2 atoms, so with minComponentSize
            // 3 it is dropped.
            if (atoms < minComponentSize) {
                continue;
            }
            kept.add(g);
            // The strict > keeps whichever group of equal atom count the HashMap iteration yields
            // first.
            if (atoms > largestAtoms) {
                largestAtoms = atoms;
                largest = g;
            }
        }
        // largest is null only when every part was dropped; kept then stays empty and search
        // returns false.
        if (keepLargestComponent && largest != null) {
            kept.clear();
            kept.add(largest);
        }
        List<Integer> result = new ArrayList<Integer>();
        for (List<Integer> g : kept) {
            for (Integer i : g) {
                result.add(Integer.valueOf(bonds[i.intValue()]));
            }
        }
        int[] r = new int[result.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = result.get(i).intValue();
        }
        return r;
    }

    private int countAtoms(int[] bonds, List<Integer> g) {
        Map<MolAtom, Boolean> atoms = new HashMap<MolAtom, Boolean>();
        for (Integer i : g) {
            MolBond b = mol1.getBond(bonds[i.intValue()]);
            atoms.put(b.getAtom1(), Boolean.TRUE);
            atoms.put(b.getAtom2(), Boolean.TRUE);
        }
        return atoms.size();
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving points each visited node at its grandparent, which shortens later
            // finds.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        // Puts the root of a under the root of b; no rank is kept.
        parent[find(parent, a)] = find(parent, b);
    }

    /**
     * @return the common part as a new molecule (atoms and bonds copied from the first
     * molecule), or null before a successful search
     */
    public Molecule getAsMolecule() {
        if (resultBonds == null) {
            return null;
        }
        Molecule m = new Molecule();
        // Maps each mol1 atom to its single copy so bonds that meet at an atom share the copied
        // atom.
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        for (int i = 0; i < resultBonds.length; i++) {
            MolBond b = mol1.getBond(resultBonds[i]);
            MolAtom a1 = copy(m, copies, b.getAtom1());
            MolAtom a2 = copy(m, copies, b.getAtom2());
            m.add(b.cloneBond(a1, a2));
        }
        return m;
    }

    private static MolAtom copy(Molecule m, Map<MolAtom, MolAtom> copies, MolAtom a) {
        MolAtom c = copies.get(a);
        if (c == null) {
            c = (MolAtom) a.clone();
            copies.put(a, c);
            m.add(c);
        }
        return c;
    }
}
