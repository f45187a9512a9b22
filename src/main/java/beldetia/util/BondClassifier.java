package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Ring perception by depth-first search: a bond is a ring bond if it is not a bridge of the
 * graph (some cycle contains it), an atom is a ring atom if it has a ring bond. The search also
 * gives the DFS order of the atoms and, for each atom, the DFS number of the root of its
 * spanning tree (so atoms of one fragment share it).
 */
public class BondClassifier implements RingClassifier {

    private int atomCount = 0;
    private int[][] ctab = null;
    private boolean[] ringAtom = new boolean[0];
    /** ringBond[i][k]: the bond from atom i to its k-th neighbour is a ring bond. */
    private boolean[][] ringBond = new boolean[0][];
    private int[] dfsNumber = new int[0];
    private int[] dfsOrder = new int[0];
    private int[] rootDfs = new int[0];

    /**
     * Classifies the atoms and bonds of a molecule graph; the queries then refer to its atom
     * indexes.
     */
    public void classify(MoleculeGraph mol) {
        ctab = mol.getCtab();
        atomCount = ctab.length;
        int n = atomCount;
        ringAtom = new boolean[n];
        ringBond = new boolean[n][];
        for (int i = 0; i < n; ++i) {
            ringBond[i] = new boolean[ctab[i].length];
        }
        dfsNumber = new int[n];
        Arrays.fill(dfsNumber, -1);
        dfsOrder = new int[n];
        rootDfs = new int[n];
        int[] low = new int[n];
        int[] parent = new int[n];
        int[] next = new int[n];
        int[] stack = new int[n];
        int counter = 0;
        for (int r = 0; r < n; ++r) {
            if (dfsNumber[r] >= 0) {
                continue;
            }
            int root = counter;
            int sp = 0;
            stack[sp++] = r;
            parent[r] = -1;
            next[r] = 0;
            dfsNumber[r] = low[r] = counter;
            dfsOrder[counter++] = r;
            rootDfs[r] = root;
            while (sp > 0) {
                int v = stack[sp - 1];
                if (next[v] < ctab[v].length) {
                    int w = ctab[v][next[v]++];
                    if (dfsNumber[w] < 0) {
                        parent[w] = v;
                        next[w] = 0;
                        dfsNumber[w] = low[w] = counter;
                        dfsOrder[counter++] = w;
                        rootDfs[w] = root;
                        stack[sp++] = w;
                    } else if (w != parent[v] || countNeighbour(v, w) > 1) {
                        low[v] = Math.min(low[v], dfsNumber[w]);
                    }
                } else {
                    --sp;
                    int p = parent[v];
                    if (p >= 0) {
                        low[p] = Math.min(low[p], low[v]);
                    }
                }
            }
        }
        // a tree edge (p, v) is a bridge iff low[v] > dfsNumber[p]; back edges are ring bonds
        for (int v = 0; v < n; ++v) {
            for (int k = 0; k < ctab[v].length; ++k) {
                int w = ctab[v][k];
                boolean ring;
                if (parent[w] == v && dfsNumber[w] > dfsNumber[v]) {
                    ring = low[w] <= dfsNumber[v];
                } else if (parent[v] == w && dfsNumber[v] > dfsNumber[w]) {
                    ring = low[v] <= dfsNumber[w];
                } else {
                    ring = true;
                }
                ringBond[v][k] = ring;
                if (ring) {
                    ringAtom[v] = true;
                }
            }
        }
    }

    private int countNeighbour(int v, int w) {
        int c = 0;
        for (int k = 0; k < ctab[v].length; ++k) {
            if (ctab[v][k] == w) {
                ++c;
            }
        }
        return c;
    }

    public boolean isRingAtom(int atomIndex) {
        return ringAtom[atomIndex];
    }

    /**
     * Returns true if the two atoms are bonded by a ring bond.
     */
    public boolean isRingBond(int atomIndex1, int atomIndex2) {
        int[] row = ctab[atomIndex1];
        for (int k = 0; k < row.length; ++k) {
            if (row[k] == atomIndex2) {
                return ringBond[atomIndex1][k];
            }
        }
        return false;
    }

    /**
     * Returns the DFS number of the root of the spanning tree that contains the atom.
     */
    public int getRootDFS(int atomIndex) {
        return rootDfs[atomIndex];
    }

    /**
     * Returns the index of the atom with the given DFS number.
     */
    public int getAtomIndex(int dfs) {
        return dfsOrder[dfs];
    }
}
