package beldetia.marvin.uif.shortcut;

import javax.swing.KeyStroke;

/**
 * Converts key strokes to and from the text form used in the shortcut resources, e.g.
 * "ctrl S", "ctrl shift Z" or "F1" (the form {@link KeyStroke#getKeyStroke(String)} reads).
 */
public final class ShortcutUtil {

    private ShortcutUtil() {
    }

    public static String keyToString(KeyStroke key) {
        if (key == null) {
            return null;
        }
        // "ctrl pressed S" -> "ctrl S"; typed and released strokes keep their keyword.
        return key.toString().replace("pressed ", "");
    }

    /**
     * Returns the key stroke of the text, or null if the text cannot be parsed.
     */
    public static KeyStroke stringToKey(String text) {
        if (text == null) {
            return null;
        }
        return KeyStroke.getKeyStroke(text.trim());
    }
}
