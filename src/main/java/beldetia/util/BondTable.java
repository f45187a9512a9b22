package beldetia.util;

import java.util.Arrays;

/**
 * Atom-pair to bond index table of a molecule graph: entry (i, j) is the index of the bond
 * between atoms i and j, or -1 if they are not bonded.
 */
public class BondTable {
    private final int[][] matrix;

    private BondTable(int atomCount) {
        matrix = new int[atomCount][atomCount];
        for (int i = 0; i < atomCount; ++i) {
            Arrays.fill(matrix[i], -1);
        }
    }

    private BondTable(int[][] m) {
        matrix = m;
    }

    /**
     * Creates an empty table for the given number of atoms.
     */
    public static BondTable createBondTable(int atomCount) {
        return new BondTable(atomCount);
    }

    /**
     * Creates an independent copy of a table.
     */
    public static BondTable cloneBondTable(BondTable t) {
        int[][] m = new int[t.matrix.length][];
        for (int i = 0; i < m.length; ++i) {
            m[i] = t.matrix[i].clone();
        }
        return new BondTable(m);
    }

    public int getAtomCount() {
        return matrix.length;
    }

    /**
     * Returns the index of the bond between two atoms, or a negative value.
     */
    public int getBondIndex(int i, int j) {
        return matrix[i][j];
    }

    public void setBondIndex(int i, int j, int b) {
        matrix[i][j] = b;
    }

    /**
     * Returns the row of an atom: element j is the index of its bond to atom j, or -1.
     */
    public int[] getBondIndexesToAtom(int i) {
        return matrix[i];
    }

    /**
     * Returns the whole table as a matrix.
     */
    public int[][] getMatrixArray() {
        return matrix;
    }
}
