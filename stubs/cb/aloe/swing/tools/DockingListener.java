/*
 * Stand-in for the docking listener of an outside Swing docking library that no Maven registry
 * serves. Only the members that the code implements.
 */
package cb.aloe.swing.tools;

import java.util.EventListener;

public interface DockingListener extends EventListener {

    /** A tool bar was docked at an edge, row and index of the pane. */
    void toolBarDocked(DockingEvent evt);

    /** A tool bar was dragged out of the pane into a window of its own. */
    void toolBarFloated(DockingEvent evt);

    /** A tool bar was hidden. */
    void toolBarHidden(DockingEvent evt);
}
