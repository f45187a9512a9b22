package beldetia.clustering.backend;

import java.util.Vector;

/**
 * The nodes of a hierarchical clustering: the leaves, kept in one entity store, and the groups,
 * whose properties are kept in another store. A leaf is found by its index in the leaf store, a
 * group by the index of its properties in the group store.
 */
public class MRTree {

    private final EntityStore leafStore;
    private final EntityStore groupStore;
    private final Vector<TreeNodeEntityGroup> groups = new Vector<TreeNodeEntityGroup>();

    MRTree(EntityStore leafStore, EntityStore groupStore) {
        this.leafStore = leafStore;
        this.groupStore = groupStore;
    }

    EntityStore getLeafStore() {
        return leafStore;
    }

    EntityStore getGroupStore() {
        return groupStore;
    }

    Entity addLeaf() {
        return ((StretchingEntityStore) leafStore).add();
    }

    /**
     * Creates a new empty group with a new entity in the group store for its properties.
     */
    TreeNodeEntityGroup addGroup() {
        Entity ge = ((StretchingEntityStore) groupStore).add();
        TreeNodeEntityGroup g = new TreeNodeEntityGroup(leafStore, ge.properties());
        groups.add(g);
        return g;
    }

    public int getLeavesCount() {
        return leafStore.size();
    }

    public Entity getLeaf(int i) {
        return leafStore.getEntity(i);
    }

    /**
     * Returns the group whose index ({@link EntityGroup#getIndex()}) is given.
     */
    public EntityGroup getGroup(int index) {
        return groups.get(index);
    }
}
