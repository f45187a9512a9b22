package beldetia.enumeration.homology;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Arrays;

/**
 * Sorts the ring atoms of a molecule into ring systems: the smallest rings sharing an atom
 * belong to the same system. Worked out at the first question.
 */
public class HomologyRingClassifier {

    private final Molecule mol;
    /** Ring system index of each atom, -1 for an atom in no ring. */
    private int[] ringIndexes = null;
    /** Atom indexes of each ring system. */
    private int[][] rings = null;

    /**
     * Creates a classifier of the rings of a molecule.
     *
     * @param mol the molecule
     */
    public HomologyRingClassifier(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Returns the index of the ring system of an atom.
     *
     * @param atomIndex the atom index
     * @return the ring system index, or -1 if the atom is in no ring
     */
    public int getRingIndex(int atomIndex) {
        classify();
        return atomIndex < ringIndexes.length ? ringIndexes[atomIndex] : -1;
    }

    /**
     * Returns the atoms of a ring system.
     *
     * @param ringIndex the ring system index
     * @return the atom indexes in ascending order
     */
    public int[] getRing(int ringIndex) {
        classify();
        return (int[]) rings[ringIndex].clone();
    }

    private void classify() {
        if (ringIndexes != null) {
            return;
        }
        int n = mol.getAtomCount();
        int[][] sssr = mol.getSSSR();
        // union-find over the rings: rings sharing an atom are joined
        int[] parent = new int[sssr.length];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        int[] ringOfAtom = new int[n];
        Arrays.fill(ringOfAtom, -1);
        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                int a = sssr[i][j];
                if (ringOfAtom[a] == -1) {
                    ringOfAtom[a] = i;
                } else {
                    parent[find(parent, i)] = find(parent, ringOfAtom[a]);
                }
            }
        }
        int[] systemOfRoot = new int[sssr.length];
        Arrays.fill(systemOfRoot, -1);
        int count = 0;
        ringIndexes = new int[n];
        Arrays.fill(ringIndexes, -1);
        IntVector members = new IntVector();
        for (int a = 0; a < n; a++) {
            if (ringOfAtom[a] != -1) {
                int root = find(parent, ringOfAtom[a]);
                if (systemOfRoot[root] == -1) {
                    systemOfRoot[root] = count++;
                }
                ringIndexes[a] = systemOfRoot[root];
            }
        }
        rings = new int[count][];
        for (int r = 0; r < count; r++) {
            members.removeAllElements();
            for (int a = 0; a < n; a++) {
                if (ringIndexes[a] == r) {
                    members.add(a);
                }
            }
            rings[r] = members.toArray();
        }
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
