/*
 * A text field that records key presses as a shortcut instead of text. processKeyEvent turns each
 * non-modifier key press into a KeyboardShortcut, and setShortcut shows its name and fires an
 * action event. Tab keeps its normal handling so focus can still move.
 */
package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ShortcutEditorField extends JTextField {

    private static final long serialVersionUID = 1L;

    private Shortcut shortcut;

    public ShortcutEditorField(int columns) {
        super(columns);
    }

    public void setShortcut(Shortcut shortcut) {
        this.shortcut = shortcut;
        setText(shortcut != null ? shortcut.getName() : "");
        
        fireActionPerformed();
    }

    public Shortcut getShortcut() {
        return shortcut;
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            super.processKeyEvent(e);
        } else {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                int code = e.getKeyCode();
                // modifier keys alone do not form a shortcut
                if (code != KeyEvent.VK_CONTROL
                        && code != KeyEvent.VK_META
                        && code != KeyEvent.VK_ALT
                        && code != KeyEvent.VK_SHIFT
                        && code != 0) {
                    setShortcut(new KeyboardShortcut(KeyStroke.getKeyStrokeForEvent(e)));
                }
            }

            // Consuming every other key event, including typed and released ones, stops default
            // text editing from changing the shown name.
            e.consume();
        }
    }

}
