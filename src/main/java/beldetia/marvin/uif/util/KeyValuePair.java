package beldetia.marvin.uif.util;

/**
 * An immutable pair of two objects, usable as a compound map key: equality and hash code are
 * taken from both parts, and either part may be null.
 */
public final class KeyValuePair {

    private final Object key;
    private final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Utils.hash(key, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) obj;
        return Utils.equals(key, other.key) && Utils.equals(value, other.value);
    }

    @Override
    public String toString() {
        return "[" + key + ", " + value + "]";
    }
}
