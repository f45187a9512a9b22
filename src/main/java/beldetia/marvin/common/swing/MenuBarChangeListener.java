package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Notified when the menu bar of a panel is replaced.
 */
public interface MenuBarChangeListener {
    /**
     * @param menuBar the new menu bar
     */
    void menuBarChanged(JMenuBar menuBar);
}
