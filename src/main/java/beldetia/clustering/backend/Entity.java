package beldetia.clustering.backend;

/**
 * An item (a molecule, a cluster) kept in an {@link EntityStore} with its properties.
 */
public interface Entity {

    EntityStore getStore();

    /**
     * Returns the position of the entity in its store.
     */
    int getIndex();

    EntityProperties properties();

    FlatProperties flatProperties();

    /**
     * Tells the store that the entity is not used any more.
     */
    void releaseEntity();
}
