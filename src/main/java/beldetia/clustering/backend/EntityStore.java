package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;

/**
 * Keeps entities and the values of their properties, column by column: properties of five
 * types ({@link PropertyTypes}), each type with its own indexes. Three change counters tell
 * about changes: {@link #getCC()} of any change, {@link #getSCC()} of changes of the store
 * (entities added or removed, properties added) and {@link #getSSCC()} of structure changes
 * (properties added).
 */
public interface EntityStore<E extends Entity> extends Iterable<E> {

    Events.StoreEventHandler getStoreEventHandler();

    StoreProperties properties();

    RAIterator<E> iterator();

    int getSSCC();

    int getSCC();

    int getCC();

    int size();

    /**
     * Removes every entity; the properties stay defined.
     */
    void clearEntities();

    E getEntity(int index);

    int indexOf(Entity e);

    /**
     * Returns the index of the property among the properties of its type, -1 if none.
     */
    int getPropertyIndex(String propName);

    int[] getPropertyIndex(String[] propName);

    /**
     * Returns the type of the property, null if none.
     */
    PropertyTypes getPropertyType(String propName);

    String getIntPropertyName(int iPropIndex);

    String[] getIntPropertyNames();

    String getDoublePropertyName(int dPropIndex);

    String[] getDoublePropertyNames();

    String getStringPropertyName(int sPropIndex);

    String[] getStringPropertyNames();

    String getObjectPropertyName(int oPropIndex);

    String[] getObjectPropertyNames();

    String getBitSetPropertyName(int bPropIndex);

    String[] getBitSetPropertyNames();

    int getBitSetPropertyBitCount(int bPropIndex);

    int[] getBitSetPropertyBitCounts();

    int getIntPropertyCount();

    int getDoublePropertyCount();

    int getStringPropertyCount();

    int getObjectPropertyCount();

    int getBitSetPropertyCount();

    /**
     * Adds properties; returns their indexes.
     */
    int[] addIntProperties(String[] propNames);

    int[] addDoubleProperties(String[] propNames);

    int[] addBitSetProperties(String[] propNames, int[] bitCounts);

    int[] addStringProperties(String[] propNames);

    int[] addObjectProperties(String[] propNames);
}
