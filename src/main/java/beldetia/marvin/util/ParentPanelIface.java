package beldetia.marvin.util;

import java.awt.Window;

/**
 * A parent of windows that the program's modules open: it shows, hides and releases them,
 * and tells the program's name and version.
 */
public interface ParentPanelIface {
    /** Shows a window that belongs to this parent. */
    void showWindow(Window w);

    /** Hides a window that belongs to this parent. */
    void hideWindow(Window w);

    /** Releases a window that belongs to this parent. */
    void unregWindow(Window w);

    /** Returns the name of the program. */
    String getProgName();

    /** Returns the version of the program. */
    String getVersion();
}
