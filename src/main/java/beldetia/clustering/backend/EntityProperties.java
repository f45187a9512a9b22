package beldetia.clustering.backend;

/**
 * The property values of one entity.
 */
public interface EntityProperties extends Iterable<EPropValue> {

    EPropValue getProperty(EPropDesc prop);

    EPropValue getProperty(String propname);

    EPropValue getProperty(PropertyTypes type, int propindex);

    /**
     * Returns the properties defined in the store of the entity.
     */
    StoreProperties getMetaProperties();

    /**
     * Returns the index in its store of the entity the properties belong to.
     */
    int indexOfEntity();
}
