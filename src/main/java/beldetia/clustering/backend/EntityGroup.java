package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;

/**
 * A group of entities of a store (a cluster), with its own properties and change events.
 */
public interface EntityGroup extends RandomAccess<Entity> {

    /**
     * Returns the index of the group's own entity (its properties) in its store.
     */
    int getIndex();

    RAIterator<Entity> iterator();

    int size();

    Entity get(int i);

    void add(Entity e);

    boolean remove(Entity e);

    boolean contains(Entity e);

    /**
     * Returns the position of the entity in the group.
     */
    int indexOf(Entity e);

    boolean isGetSupported();

    IntPropertyGroup getIntPropertyGroup(int iPropIndex);

    DoublePropertyGroup getDoublePropertyGroup(int dPropIndex);

    BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex);

    ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex);

    /**
     * Releases the group; it may not be used any more.
     */
    void releaseEntityGroup();

    boolean isReleased();

    Events.GroupEventHandler getEventHandler();

    /**
     * Returns the properties of the group.
     */
    EntityProperties properties();

    /**
     * Returns the change counter of the group.
     */
    int getCC();

    boolean isHierarchic();

    /**
     * Returns the group as a hierarchic group, null if it is not one.
     */
    HierarchicEntityGroup getHierarchic();
}
