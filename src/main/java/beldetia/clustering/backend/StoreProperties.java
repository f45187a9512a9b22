package beldetia.clustering.backend;

import java.util.Iterator;
import java.util.Vector;

/**
 * The properties defined in an entity store.
 */
public interface StoreProperties extends Iterable<EPropDesc> {

    /**
     * Adds properties of one type.
     *
     * @param bitct number of bits of each bit set property (ignored for other types)
     */
    EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bitct);

    EPropDesc addProperty(PropertyTypes type, String name, int bsbits);

    /**
     * Returns the property of that name, null if none.
     */
    EPropDesc getProperty(String name);

    EPropDesc getProperty(PropertyTypes type, int index);

    /**
     * Returns the property of that name, added if missing.
     */
    EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits);

    Vector<EPropDesc> getProperties();

    /**
     * Returns the properties of the type (all if null).
     */
    Vector<EPropDesc> getProperties(PropertyTypes type);

    Iterator<EPropDesc> iterator(PropertyTypes type);

    Iterator<EPropDesc> iterator();

    int getPropertyCount(PropertyTypes type);
}
