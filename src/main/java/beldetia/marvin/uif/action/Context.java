package beldetia.marvin.uif.action;

import java.util.Collection;

/**
 * The objects an action works on, looked up by type; e.g. the atom under a popup menu.
 */
public interface Context extends Cloneable {

    /**
     * Returns the first object bound under the type or a subtype of it, or null.
     */
    <E> E lookup(Class<E> type);

    /**
     * Returns all objects bound under the type or its subtypes.
     */
    <E> Collection<E> lookupAll(Class<E> type);

    Context clone();
}
