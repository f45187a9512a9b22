package beldetia.clustering.backend;

/**
 * Visits the groups and entities of a hierarchy (see {@link SimpleTreeWalker}).
 */
public interface HierarchyWalker {

    /**
     * The order of the visit: a group before (PREORDER) or after (POSTORDER) its content.
     */
    enum WalkTypes {
        PREORDER,
        POSTORDER
    }

    /**
     * Visits a group.
     *
     * @param depth 0 for the group the walk starts at
     */
    void visitGroup(EntityGroup g, int depth);

    /**
     * Visits an entity directly in a group (a singleton).
     *
     * @param depth the depth of the group holding it plus one
     */
    void visitEntity(Entity e, int depth);
}
