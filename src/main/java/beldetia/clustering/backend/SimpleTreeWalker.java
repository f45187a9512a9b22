/*
 * Walks a group hierarchy and reports each group and each directly held entity to a
 * HierarchyWalker. The public walk starts at depth 0, and the private walk recurses with depth
 * plus one. Each group is visited before its content for PREORDER or after it for POSTORDER.
 */
package beldetia.clustering.backend;

/**
 * Walks a hierarchy of groups depth first: each group, its singletons, then its subtrees.
 */
public class SimpleTreeWalker {

    private SimpleTreeWalker() {
    }

    public static void walk(HierarchyWalker.WalkTypes walkType, HierarchicEntityGroup g,
                            HierarchyWalker w) {
        walk(walkType, g, w, 0);
    }

    private static void walk(HierarchyWalker.WalkTypes walkType, EntityGroup g,
                             HierarchyWalker w, int depth) {
        if (walkType == HierarchyWalker.WalkTypes.PREORDER) {
            w.visitGroup(g, depth);
        }
        HierarchicEntityGroup h = g.getHierarchic();
        if (h != null) {
            for (int i = 0; i < h.getSingletonCount(); i++) {
                w.visitEntity(h.getSingleton(i), depth + 1);
            }
            for (int i = 0; i < h.getSubtreeCount(); i++) {
                walk(walkType, h.getSubtree(i), w, depth + 1);
            }
        } else {
            // A group with no hierarchic view has its entities visited at depth plus one, in the
            // same way singletons are.
            for (int i = 0; i < g.size(); i++) {
                w.visitEntity(g.get(i), depth + 1);
            }
        }
        if (walkType == HierarchyWalker.WalkTypes.POSTORDER) {
            w.visitGroup(g, depth);
        }
    }
}
