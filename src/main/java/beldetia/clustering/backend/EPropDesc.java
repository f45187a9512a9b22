package beldetia.clustering.backend;

/**
 * Describes a property of the entities of a store: its type, its name and its index among the
 * properties of its type.
 */
public interface EPropDesc {

    PropertyTypes getType();

    String getName();

    /**
     * Returns the number of bits of a bit set property, -1 for other types.
     */
    int getBitSetBitCount();

    int getPropertyIndex();
}
