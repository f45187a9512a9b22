package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Depth-first search over the atoms of a molecule graph, calling visitors at each atom. In
 * all-path mode an atom is released when the search steps back from it, so every simple path
 * from the start atom is walked.
 */
public class DFS {

    /** The graph searched. */
    protected MoleculeGraph cgraph;
    /** Its connection table. */
    protected int[][] ctab;
    /** 0: not reached, 1: on the current path, 2: done. */
    protected int[] visited;
    /** The current path from the start atom. */
    protected int[] path;
    /** The length of the current path. */
    protected int pathlen = 0;
    /** The number of atoms reached so far. */
    protected int dfsindex = 0;
    /** The value of {@link #dfsindex} when the current tree was started. */
    protected int dfsroot = 0;
    /** The visitors, or null if there is none. */
    protected List<DFSVisitor> visitors = null;

    private boolean allPathMode = false;

    /**
     * Sets the graph to search and resets the search.
     */
    public void setCgraph(MoleculeGraph g) {
        cgraph = g;
        ctab = g.getCtab();
        int n = ctab.length;
        if (visited == null || visited.length < n) {
            alloc(n);
        }
        init();
    }

    /**
     * Returns the array size to allocate for the given number of atoms.
     */
    protected int getPreferredSize(int capacity) {
        return Math.max(capacity, 1);
    }

    /**
     * Allocates the arrays for the given number of atoms.
     */
    protected void alloc(int capacity) {
        int n = getPreferredSize(capacity);
        visited = new int[n];
        path = new int[n];
    }

    /**
     * Resets the search state.
     */
    public void init() {
        Arrays.fill(visited, 0);
        pathlen = 0;
        dfsindex = 0;
        dfsroot = 0;
    }

    public void addVisitor(DFSVisitor v) {
        if (visitors == null) {
            visitors = new ArrayList<DFSVisitor>();
        }
        visitors.add(v);
    }

    /**
     * Sets whether every simple path is walked (atoms are released when the search steps back).
     */
    public void setAllPathMode(boolean b) {
        allPathMode = b;
    }

    public boolean isAllPathMode() {
        return allPathMode;
    }

    /**
     * Searches from every atom not reached yet.
     */
    public void traverseAll() {
        for (int i = 0; i < ctab.length; i++) {
            if (visited[i] == 0) {
                dfsroot = dfsindex;
                traverse(i);
            }
        }
    }

    /**
     * Searches from an atom.
     */
    public void traverse(int index) {
        visited[index] = 1;
        ++dfsindex;
        if (visitors != null) {
            for (int i = 0; i < visitors.size(); ++i) {
                visitors.get(i).visit(index);
            }
        }
        path[pathlen++] = index;
        int[] nb = ctab[index];
        for (int i = 0; i < nb.length; ++i) {
            if (visited[nb[i]] == 0) {
                traverse(nb[i]);
            }
        }
        --pathlen;
        visited[index] = allPathMode ? 0 : 2;
    }
}
