package beldetia.util;

/**
 * Called by a {@link DFS} for every atom it reaches.
 */
public abstract class DFSVisitor {

    /** The search that calls this visitor. */
    protected DFS dfs;

    public DFSVisitor(DFS dfs) {
        this.dfs = dfs;
    }

    /**
     * Called when the search reaches an atom; the path to it (without the atom itself) is in
     * the search's path array.
     */
    public abstract void visit(int index);
}
