package beldetia.struc.gearch;

import beldetia.struc.Smolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Datamodel for connected component analysis.
 */
public final class ConnectedComponents {
    /**
     * Contains the core of the connected component analysis: maps the atoms
     * to the connected components they belong to. An atom <code>a</code>
     * belongs to connected component <code>c</code> iff
     * <code>connCompIds[a] == c</code>.
     */
    private int[] connCompIds;
    /**
     * Number of connected components in the molecule.
     */
    private int numConnComps;
    /**
     * List of connected component sizes, i.e.: this list contains the number of
     * atoms that belong to each connected component. The size of the <code>c</code>-th
     * connected component can be obtained with:
     * <code>connCompSizes.get(c).intValue()</code>
     */
    private List<Integer> connCompSizes;

    /**
     * Labels every atom with a component id in 0..count()-1, assigned in order of each component's
     * lowest atom index. An empty molecule gives zero components and an empty size list.
     */
    public ConnectedComponents(Smolecule ms) {
        int atomCount = ms.getAtomCount();

        connCompIds = new int[atomCount];
        connCompSizes = new ArrayList<Integer>(1);
        for (int i = 0; i < connCompIds.length; i++) {
            // -1 marks an atom not yet reached; spread() depends on it to tell visited atoms
            // apart.
            connCompIds[i] = -1;
        }
        /* CONNECTED COMPONENT ANALYSIS */
        numConnComps = 0;
        for (int i = 0; i < atomCount; i++) {
            if (connCompIds[i] < 0) {
                // Ids are handed out consecutively, so each id is also the index of its size in
                // connCompSizes.
                connCompIds[i] = numConnComps++;
                int size = spread(i, ms);
                connCompSizes.add(new Integer(size));
            }
        }
    }

    /**
     * Copies the id array and the size list, so merging on the copy leaves the source unchanged.
     */
    public ConnectedComponents(ConnectedComponents other) {
        this.connCompIds = new int[other.connCompIds.length];
        System.arraycopy(other.connCompIds, 0, this.connCompIds, 0, other.connCompIds.length);
        this.connCompSizes = new ArrayList<Integer>(other.connCompSizes);
        this.numConnComps = other.numConnComps;
    }

    ////////////////////// Public methods ///////////////////////
    public int getCC(int i) { return connCompIds[i];
    }

    /**
     * Returns the live array, not a copy; callers that write to it change this object.
     */
    int[] getCCArray() { return connCompIds;
    }

    /**
     * Getting the number of the connected components.
     *
     * @return the number of the connected components.
     */
    public int count() { return numConnComps;
    }

    /**
     * Returns the number of atoms in the specified connected component
     *
     * @param connComp the index of the connected component for which the size
     *                 is required to be returned.
     * @return the number of atoms in the specified connected component
     */
    public int getSize(int connComp) {
        return ((Integer)connCompSizes.get(connComp)).intValue();
    }

    ///////////////////////// Internal updating methods, for Molecule editing. Not for public use! /////////////////
    /**
     * Merges two connected components into the one with the smaller id;
     * the ids above the larger one are shifted down by one.
     *
     * @param first the id of one connected component
     * @param second the id of the other connected component
     * @return the id of the merged connected component
     */
    int mergeFrags(int first, int second) {
        // The smaller id survives, which keeps ids dense: merging 1 and 3 out of 0..4 makes 3 into
        // 1 and shifts 4 down to 3.
        int greaterId = Math.max(first, second);
        int smallerId = Math.min(first, second);

        int [] array = connCompIds;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == greaterId) {
                array[i] = smallerId;
            } else if (array[i] > greaterId) {
                array[i]--;
            }
        }
        numConnComps--;
        // Sizes are read before the remove below, because removing greaterId shifts later entries
        // down by one.
        int firstFragSize = ((Integer)connCompSizes.get(first)).intValue();
        int secondFragSize = ((Integer)connCompSizes.get(second)).intValue();
        connCompSizes.remove(greaterId);
        connCompSizes.set(smallerId, new Integer(firstFragSize+secondFragSize));

        return smallerId;
    }

    ////////////////////// Private methods //////////////////
    private final int spread(int start, Smolecule ms) {
        int size = 1;
        int max = ms.getNeighborCount(start);
        for (int idx = max-1; idx >= 0; idx--) {
            int i = ms.getNeighbor(start, idx);
            if (connCompIds[i] < 0) {
                connCompIds[i] = connCompIds[start];
                size += spread(i, ms);
            }
        }
        return size;
    }
}
