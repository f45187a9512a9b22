package beldetia.marvin.uif.util;

/**
 * A {@link Cloneable} whose clone method is public and typed, so callers can copy an object
 * through this interface without casts or checked exceptions.
 *
 * @param <T> the type of the copies
 */
public interface PublicCloneable<T> extends Cloneable {

    /**
     * Returns a copy of this object.
     * @return the copy
     */
    T clone();
}
