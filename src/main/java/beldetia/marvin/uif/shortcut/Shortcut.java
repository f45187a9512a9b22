package beldetia.marvin.uif.shortcut;

/**
 * A user gesture bound to a command, e.g. a key stroke. Shortcuts are compared by value.
 */
public interface Shortcut {

    /**
     * Returns the text shown to the user, e.g. "Ctrl+S".
     */
    String getName();
}
