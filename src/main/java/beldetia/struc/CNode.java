package beldetia.struc;

/**
 * A node of a {@link CGraph}; an atom is one.
 */
public interface CNode {
    /**
     * Returns the number of edges at this node.
     */
    int getBondCount();
}
