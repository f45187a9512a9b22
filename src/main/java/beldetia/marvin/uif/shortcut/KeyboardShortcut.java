/*
 * Wraps a non-null Swing KeyStroke as a Shortcut whose equality and hash follow the keystroke, so
 * two instances built from the same key and modifiers match as map keys. Its name is the readable
 * modifier and key text.
 */
package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class KeyboardShortcut implements Shortcut {

    private final KeyStroke keyStroke;

    public KeyboardShortcut(KeyStroke stroke) {
        if (stroke == null) {
            throw new NullPointerException("Keystroke cannot be null!");
        }
        keyStroke = stroke;
    }

    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public String getName() {
        String modifiersText = KeyEvent.getKeyModifiersText(keyStroke.getModifiers());
        String keyText = KeyEvent.getKeyText(keyStroke.getKeyCode());

        StringBuffer buf = new StringBuffer();
        buf.append(modifiersText);
        // The plus sign is added only when both parts are non-empty: Ctrl with S typically gives
        // "Ctrl+S", while a key with no modifiers gives just its key text.
        if (buf.length() > 0 && keyText.length() > 0) {
            buf.append("+");
        }
        buf.append(keyText);
        return buf.toString();
    }

    @Override
    public int hashCode() {
        return keyStroke.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KeyboardShortcut)) {
            return false;
        }
        KeyboardShortcut otherShortcut = (KeyboardShortcut) other;
        return keyStroke.equals(otherShortcut.keyStroke);
    }

    @Override
    public String toString() {
        return getName();
    }

}
