package beldetia.marvin.uif.shortcut;

import java.util.EventListener;

/**
 * Notified when a shortcut of a scheme is added or removed.
 */
public interface ShortcutListener extends EventListener {

    void shortcutChanged(ShortcutEvent evt);
}
