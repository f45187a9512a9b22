package beldetia.struc;

/**
 * A graph of nodes ({@link CNode}) and edges; the molecule graph is one.
 */
public interface CGraph {
    /**
     * Returns the number of nodes.
     */
    int getAtomCount();

    /**
     * Returns the number of edges.
     */
    int getBondCount();
}
