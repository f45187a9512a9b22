package beldetia.util;

/**
 * Miscellaneous helpers.
 */
public class Misc {

    private Misc() {
    }

    /**
     * Tells whether two objects are equal; two nulls are equal.
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
