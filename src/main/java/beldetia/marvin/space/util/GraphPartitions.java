package beldetia.marvin.space.util;

/**
 * Splits a molecular graph in two along a bond: the atoms reachable from the first atom and
 * the atoms reachable from the second atom without crossing the bond. A bond in a ring does
 * not split the graph.
 */
public class GraphPartitions {

    private int[][] ctab = null;
    private int[] first = new int[0];
    private int[] second = new int[0];

    /**
     * Sets the graph.
     * @param ctab the connection table: the neighbour indices of each atom
     */
    public void setGraph(int[][] ctab) {
        this.ctab = ctab;
        first = new int[0];
        second = new int[0];
    }

    /**
     * Partitions the graph along the bond between the two atoms.
     * @param atomA index of the first atom
     * @param atomB index of the second atom
     * @return true if the bond splits the graph in two, false if no graph is set, an index is
     * out of range or the two atoms stay connected without the bond (ring bond)
     */
    public boolean partition(int atomA, int atomB) {
        first = new int[0];
        second = new int[0];
        if (ctab == null || atomA < 0 || atomB < 0 || atomA >= ctab.length
            || atomB >= ctab.length || atomA == atomB) {
            return false;
        }
        boolean[] sideA = reach(atomA, atomB);
        if (sideA[atomB]) {
            return false;
        }
        boolean[] sideB = reach(atomB, atomA);
        first = toIndexes(sideA);
        second = toIndexes(sideB);
        return true;
    }

    /** Returns the atoms on the side of the first atom, the first atom included. */
    public int[] getFirstPartition() {
        return first;
    }

    /** Returns the atoms on the side of the second atom, the second atom included. */
    public int[] getSecondPartition() {
        return second;
    }

    /**
     * Marks the atoms reachable from start without stepping from start to the excluded atom
     * directly, nor from the excluded atom back.
     */
    private boolean[] reach(int start, int excluded) {
        boolean[] seen = new boolean[ctab.length];
        int[] stack = new int[ctab.length];
        int top = 0;
        stack[top++] = start;
        seen[start] = true;
        while (top > 0) {
            int a = stack[--top];
            int[] nb = ctab[a];
            if (nb == null) {
                continue;
            }
            for (int i = 0; i < nb.length; i++) {
                int n = nb[i];
                if (a == start && n == excluded) {
                    continue;
                }
                if (n >= 0 && n < seen.length && !seen[n]) {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        return seen;
    }

    private static int[] toIndexes(boolean[] marks) {
        int n = 0;
        for (int i = 0; i < marks.length; i++) {
            if (marks[i]) {
                n++;
            }
        }
        int[] r = new int[n];
        n = 0;
        for (int i = 0; i < marks.length; i++) {
            if (marks[i]) {
                r[n++] = i;
            }
        }
        return r;
    }
}
