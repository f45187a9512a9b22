package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.RAIterator;
import beldetia.struc.Molecule;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hierarchical clustering: the leaves (input structures) and the groups built on them, level by
 * level. Level 0 holds the leaves; the groups of level 1 hold leaves, the groups of higher levels
 * hold groups of the level below. Each level is represented by a {@link TreeNodeEntityGroup}
 * whose subtrees are the groups of that level.
 * <p>
 * The clustering algorithms plug in as callbacks: each imported leaf is passed first to the raw
 * molecule callbacks ({@link #addRMDecorator}), then to the SMILES ({@link #addRSDecorator}) and
 * descriptor ({@link #addRDDecorator}) callbacks, and last to the callbacks added by
 * {@link #addDecorator}. When the import ends every callback is told by
 * {@link Callback#allImportFinished(boolean)}. Decorators keep their value as a property of the
 * leaves (position 0) or of the groups (position 1 or more).
 */
public class HC {

    Log log = LogFactory.getLog(HC.class);

    private final ComparableDescriptor desc;
    private int batchSize = 1000;
    private final MRTree tree;
    private final Vector<TreeNodeEntityGroup> levels = new Vector<TreeNodeEntityGroup>();

    private final Vector<Callback<Molecule>> rmCallbacks = new Vector<Callback<Molecule>>();
    private final Vector<Callback<String>> rsCallbacks = new Vector<Callback<String>>();
    private final Vector<Callback<CDescriptor>> rdCallbacks = new Vector<Callback<CDescriptor>>();
    private final Vector<Callback> callbacks = new Vector<Callback>();

    /**
     * @param leavesStored whether the leaf data (structures, descriptors) are kept; the format
     *        factory adds the decorators keeping them
     * @param levelCount number of levels, the leaves included
     * @param desc the descriptor computed for the descriptor callbacks
     */
    public HC(boolean leavesStored, int levelCount, ComparableDescriptor desc) {
        this.desc = desc;
        tree = new MRTree(newStore(), newStore());
        for (int i = 1; i < levelCount; i++) {
            addLevel();
        }
        if (log.isDebugEnabled()) {
            log.debug("Constructed. leavesStored=" + leavesStored + " levelCount=" + levelCount);
        }
    }

    private static EntityStore newStore() {
        return new StretchingEntityStore(
                new StretchingEntityStore.BaseEntityStoreConstructor() {
                    public EntityStore construct(int initialSize, EntityStore copyProperties) {
                        return new DefaultEntityStore(initialSize, 0, 0, 0, 0, 0);
                    }
                },
                new StretchingEntityStore.BaseEntityStoreAdder() {
                    public Entity addEntity(EntityStore e) {
                        return ((DefaultEntityStore) e).addEntity();
                    }
                });
    }

    public void setBatchSize(int bs) {
        batchSize = bs;
    }

    public MRTree getTree() {
        return tree;
    }

    public int getLeavesCount() {
        return tree.getLeavesCount();
    }

    /**
     * Returns the number of levels, the leaves included.
     */
    public int getLevelCount() {
        return levels.size() + 1;
    }

    /**
     * Adds an empty level on top of the hierarchy.
     */
    public void addLevel() {
        levels.add(new TreeNodeEntityGroup(tree.getLeafStore(), null));
    }

    /**
     * Returns the group holding the groups of the level as its subtrees.
     *
     * @param level the level, 1 to getLevelCount()-1
     */
    public TreeNodeEntityGroup getLevelGroup(int level) {
        if (level < 1 || level > levels.size()) {
            throw new IndexOutOfBoundsException("No group level " + level + " (level count "
                    + getLevelCount() + ")");
        }
        return levels.get(level - 1);
    }

    /**
     * Creates a new empty group on the level.
     *
     * @param name the name of the group kind
     */
    public EntityGroup addGroup(int level, String name) {
        TreeNodeEntityGroup lg = getLevelGroup(level);
        TreeNodeEntityGroup g = tree.addGroup();
        lg.AddSubtree(g);
        if (log.isTraceEnabled()) {
            log.trace("Group " + g.getIndex() + " (" + name + ") added on level " + level);
        }
        return g;
    }

    /**
     * Iterates the groups of the level, in the order of the comparator (creation order if null).
     */
    public RAIterator<EntityGroup> getGroups(int level, Comparator<EntityGroup> comp) {
        TreeNodeEntityGroup lg = getLevelGroup(level);
        if (comp == null) {
            return lg.iterateSubtrees();
        }
        return lg.iterateSubtrees(comp);
    }

    /**
     * Returns the first group of the level whose property has the value of the query, null if
     * none.
     */
    public EntityGroup getGroup(int level, SimplePQValue q) {
        return findSubtree(getLevelGroup(level), q);
    }

    /**
     * Returns the first subtree of the parent whose property has the value of the query, null if
     * none.
     */
    public EntityGroup getGroup(HierarchicEntityGroup parent, SimplePQValue q) {
        return findSubtree(parent, q);
    }

    private static EntityGroup findSubtree(HierarchicEntityGroup parent, SimplePQValue q) {
        for (int i = 0; i < parent.getSubtreeCount(); i++) {
            EntityGroup g = parent.getSubtree(i);
            if (q.matches(g.properties())) {
                return g;
            }
        }
        return null;
    }

    /**
     * Adds a callback (or decorator) which is told of each new leaf after the raw callbacks,
     * and of the end of the import.
     */
    public void addDecorator(Callback d) {
        if (d == null) {
            return;
        }
        register(d);
        callbacks.add(d);
    }

    /**
     * Adds a callback receiving the raw input molecule of each leaf.
     */
    public void addRMDecorator(Callback<Molecule> d) {
        if (d == null) {
            return;
        }
        register(d);
        rmCallbacks.add(d);
    }

    /**
     * Adds a callback receiving the SMILES of each leaf.
     */
    public void addRSDecorator(Callback<String> d) {
        if (d == null) {
            return;
        }
        register(d);
        rsCallbacks.add(d);
    }

    /**
     * Adds a callback receiving the descriptor of each leaf.
     */
    public void addRDDecorator(Callback<CDescriptor> d) {
        if (d == null) {
            return;
        }
        register(d);
        rdCallbacks.add(d);
    }

    private void register(Callback d) {
        if (d instanceof Decorator) {
            Decorator dec = (Decorator) d;
            EntityStore s = dec.getHierarchyPosition() == 0 ? tree.getLeafStore()
                                                              : tree.getGroupStore();
            dec.desc = s.properties().getOrAddProperty(dec.type, dec.name, 0);
        }
    }

    /**
     * Adds a leaf for the input molecule and passes it to the callbacks.
     *
     * @return the new leaf
     */
    public Entity addLeaf(Molecule m) {
        Entity leaf = tree.addLeaf();
        for (Callback<Molecule> c : rmCallbacks) {
            c.processNewLeaf(leaf, leaf, m);
        }
        if (!rsCallbacks.isEmpty()) {
            String smi = m.toFormat("smiles");
            for (Callback<String> c : rsCallbacks) {
                c.processNewLeaf(leaf, leaf, smi);
            }
        }
        if (!rdCallbacks.isEmpty()) {
            CDescriptor d = desc.constructDescriptor(m);
            for (Callback<CDescriptor> c : rdCallbacks) {
                c.processNewLeaf(leaf, leaf, d);
            }
        }
        for (Callback c : callbacks) {
            if (c.getHierarchyPosition() == 0) {
                c.processNewLeaf(leaf, leaf, m);
            }
        }
        return leaf;
    }

    /**
     * Imports every molecule of the input as a leaf, then tells the callbacks that the import
     * is finished (which runs the clustering of the algorithms working on all leaves).
     */
    public void importLeaves(IteratorWithException<Molecule, ? extends Exception> input)
            throws Exception {
        int n = 0;
        while (input.hasNext()) {
            Molecule m = input.next();
            if (m == null) {
                break;
            }
            addLeaf(m);
            if (++n % batchSize == 0 && log.isDebugEnabled()) {
                log.debug(n + " leaves imported");
            }
        }
        Vector<Callback> all = new Vector<Callback>();
        all.addAll(rmCallbacks);
        all.addAll(rsCallbacks);
        all.addAll(rdCallbacks);
        all.addAll(callbacks);
        for (Callback c : all) {
            c.allImportFinished(false);
        }
    }

    //
    // Retrieval of properties
    //

    public interface RetrievePropertyObject<T> {
        T getPropertyObject(Entity node);

        T getPropertyObject(EntityProperties node);
    }

    public interface RetrievePropertyString {
        String getPropertyString(Entity node);

        String getPropertyString(EntityProperties node);
    }

    public interface RetrievePropertyInt {
        int getPropertyInt(Entity node);

        int getPropertyInt(EntityProperties node);
    }

    public interface RetrieveDescriptor extends RetrievePropertyObject<CDescriptor> {
        CDescriptor getDescriptor(Entity node);

        CDescriptor getDescriptor(EntityProperties node);
    }

    /**
     * Told of each new leaf (if at hierarchy position 0) and of the end of the import. Keeps the
     * last raw value it got.
     */
    public static class Callback<R> {
        private final int hierarchyPosition;
        private R lastRaw = null;

        /**
         * @param hierarchyPosition 0 for the leaves, 1 or more for the group levels
         */
        public Callback(int hierarchyPosition) {
            this.hierarchyPosition = hierarchyPosition;
        }

        public int getHierarchyPosition() {
            return hierarchyPosition;
        }

        /**
         * A new leaf was imported.
         *
         * @param node the leaf
         * @param rawnode the leaf the raw value belongs to
         * @param raw the raw value (molecule, SMILES or descriptor) of the leaf
         */
        public void processNewLeaf(Entity node, Entity rawnode, R raw) {
            lastRaw = raw;
        }

        /**
         * Returns the raw value of the last leaf.
         */
        public R getLastRaw() {
            return lastRaw;
        }

        /**
         * The import of all leaves is finished.
         *
         * @param cleanupRequired true if the import is repeated and earlier results are to be
         *        dropped
         */
        public void allImportFinished(boolean cleanupRequired) {
        }
    }

    /**
     * A callback keeping a value as a property of the leaves (position 0) or of the groups.
     *
     * @param <R> the raw value it gets of the leaves
     * @param <T> the type of the kept value
     */
    public static class Decorator<R, T> extends Callback<R>
            implements RetrievePropertyObject<T>, RetrievePropertyString, RetrievePropertyInt {
        final String name;
        final PropertyTypes type;
        EPropDesc desc = null;

        public Decorator(String name, PropertyTypes type, int hierarchyPosition) {
            super(hierarchyPosition);
            this.name = name;
            this.type = type;
        }

        /**
         * Returns the property keeping the value (set when the decorator is added to an HC).
         */
        public EPropDesc getPropertyDescriptor() {
            return desc;
        }

        private EPropValue value(Entity node) {
            return node.properties().getProperty(desc);
        }

        private EPropValue value(EntityProperties node) {
            return node.getProperty(desc);
        }

        public T getPropertyObject(Entity node) {
            return (T) value(node).getValue();
        }

        public T getPropertyObject(EntityProperties node) {
            return (T) value(node).getValue();
        }

        public void setPropertyObject(Entity node, T o) {
            value(node).setValue(o);
        }

        public void setPropertyObject(EntityProperties node, T o) {
            value(node).setValue(o);
        }

        public String getPropertyString(Entity node) {
            return value(node).getStringValue();
        }

        public String getPropertyString(EntityProperties node) {
            return value(node).getStringValue();
        }

        public void setPropertyString(Entity node, String s) {
            value(node).setStringValue(s);
        }

        public void setPropertyString(EntityProperties node, String s) {
            value(node).setStringValue(s);
        }

        public int getPropertyInt(Entity node) {
            return value(node).getIntValue();
        }

        public int getPropertyInt(EntityProperties node) {
            return value(node).getIntValue();
        }

        public void setPropertyInt(EntityProperties node, int i) {
            value(node).setIntValue(i);
        }
    }

    /**
     * Keeps the raw input molecule of each leaf.
     */
    public static class StoreAdditionalRawmol extends Decorator<Molecule, Molecule> {
        public StoreAdditionalRawmol(String name) {
            super(name, PropertyTypes.OBJECTPROP, 0);
        }

        @Override
        public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
            super.processNewLeaf(node, rawnode, rawmol);
            setPropertyObject(node, rawmol);
        }
    }

    /**
     * Keeps the structure of each leaf in a text format (e.g. SMILES).
     */
    public static class StoreAdditionalMolS extends Decorator<Molecule, String> {
        private final String format;

        /**
         * @param name the property name
         * @param format the molecule format of the kept text
         */
        public StoreAdditionalMolS(String name, String format) {
            super(name, PropertyTypes.STRINGPROP, 0);
            this.format = format;
        }

        @Override
        public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
            super.processNewLeaf(node, rawnode, rawmol);
            setPropertyString(node, rawmol.toFormat(format));
        }

        /**
         * Returns the kept text of the leaf.
         */
        public String getStructure(Entity node) {
            return getPropertyString(node);
        }
    }

    /**
     * Keeps the descriptor of each leaf.
     */
    public static class StoreAdditionalDescriptor extends Decorator<CDescriptor, CDescriptor>
            implements RetrieveDescriptor {
        public StoreAdditionalDescriptor(String name) {
            super(name, PropertyTypes.OBJECTPROP, 0);
        }

        @Override
        public void processNewLeaf(Entity node, Entity rawnode, CDescriptor d) {
            super.processNewLeaf(node, rawnode, d);
            setPropertyObject(node, d);
        }

        public CDescriptor getDescriptor(Entity node) {
            return getPropertyObject(node);
        }

        public CDescriptor getDescriptor(EntityProperties node) {
            return getPropertyObject(node);
        }
    }
}
