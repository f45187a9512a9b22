package beldetia.struc;

/**
 * A structure that may be a part of a larger one (a fragment, an R-group member,
 * a selection): it knows the graph it belongs to.
 */
public interface Incomplecule {
    /**
     * Returns the graph that contains this one, or <tt>null</tt>.
     */
    MoleculeGraph getParent();
}
