package beldetia.clustering.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Change events of entity stores and entity groups: the listener interfaces, and handlers that
 * keep the listeners of one store or group and pass the events on to them.
 */
public class Events {

    private Events() {
    }

    /**
     * Told of changes of a store, in three grades (see {@link EntityStore}).
     */
    public interface ChangeCountListener {
        /** Properties were added. */
        void storeStructureChanged();

        /** Entities were added or removed. */
        void storeChanged();

        /** A property value changed. */
        void changed();
    }

    /**
     * Told of the details of the changes of a store.
     */
    public interface StoreChangeListener extends ChangeCountListener {
        void entityAdded(EntityStore store, int index);

        void propertyAdded(EntityStore store, PropertyTypes type, int propIndex, String name);

        void propertyChanged(EntityStore store, int entityIndex, PropertyTypes type,
                             int propIndex);
    }

    /**
     * Told of the changes of an entity group.
     */
    public interface EntityGroupChangeListener {
        void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added);

        void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added);

        void entityGroupReleased(EntityGroup g);
    }

    /**
     * The listeners of a store.
     */
    public interface StoreEventHandler {
        void addStoreChangeListener(StoreChangeListener l);

        void removeStoreChangeListener(StoreChangeListener l);
    }

    /**
     * The listeners of a group.
     */
    public interface GroupEventHandler {
        void addGroupChangedListener(EntityGroupChangeListener l);

        void removeGroupChangedListener(EntityGroupChangeListener l);
    }

    /**
     * Keeps the listeners of a store and tells them the events of the store.
     */
    public static class DefaultStoreEventHandler implements StoreEventHandler,
                                                            StoreChangeListener {
        private final EntityStore store;
        private final List<StoreChangeListener> listeners = new ArrayList<StoreChangeListener>();

        public DefaultStoreEventHandler(EntityStore store) {
            this.store = store;
        }

        public void addStoreChangeListener(StoreChangeListener l) {
            listeners.add(l);
        }

        public void removeStoreChangeListener(StoreChangeListener l) {
            listeners.remove(l);
        }

        private List<StoreChangeListener> copy() {
            return new ArrayList<StoreChangeListener>(listeners);
        }

        public void entityAdded(EntityStore s, int index) {
            for (StoreChangeListener l : copy()) {
                l.entityAdded(s, index);
            }
        }

        public void propertyAdded(EntityStore s, PropertyTypes type, int propIndex, String name) {
            for (StoreChangeListener l : copy()) {
                l.propertyAdded(s, type, propIndex, name);
            }
        }

        public void propertyChanged(EntityStore s, int entityIndex, PropertyTypes type,
                                    int propIndex) {
            for (StoreChangeListener l : copy()) {
                l.propertyChanged(s, entityIndex, type, propIndex);
            }
        }

        public void storeStructureChanged() {
            for (StoreChangeListener l : copy()) {
                l.storeStructureChanged();
            }
        }

        public void storeChanged() {
            for (StoreChangeListener l : copy()) {
                l.storeChanged();
            }
        }

        public void changed() {
            for (StoreChangeListener l : copy()) {
                l.changed();
            }
        }
    }

    /**
     * Keeps the listeners of a group and tells them the events of the group.
     */
    public static class DefaultGroupEventHandler implements GroupEventHandler,
                                                            EntityGroupChangeListener {
        private final EntityGroup group;
        private List<EntityGroupChangeListener> listeners =
                new ArrayList<EntityGroupChangeListener>();

        public DefaultGroupEventHandler(EntityGroup group) {
            this.group = group;
        }

        public void addGroupChangedListener(EntityGroupChangeListener l) {
            listeners.add(l);
        }

        public void removeGroupChangedListener(EntityGroupChangeListener l) {
            listeners.remove(l);
        }

        private List<EntityGroupChangeListener> copy() {
            return new ArrayList<EntityGroupChangeListener>(listeners);
        }

        public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
            for (EntityGroupChangeListener l : copy()) {
                l.entityAddedOrRemoved(g, e, added);
            }
        }

        public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added) {
            for (EntityGroupChangeListener l : copy()) {
                l.entityAddedOrRemoved(g, ear, added);
            }
        }

        public void entityGroupReleased(EntityGroup g) {
            for (EntityGroupChangeListener l : copy()) {
                l.entityGroupReleased(g);
            }
        }

        /**
         * Forgets the listeners; the group is released.
         */
        public void releaseHandler() {
            listeners.clear();
        }
    }
}
