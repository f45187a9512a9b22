/*
 * Stand-in for the docking event of an outside Swing docking library that no Maven registry serves.
 * Only the members that the code calls: the tool bar and where it stands (edge, row, index).
 */
package cb.aloe.swing.tools;

import java.util.EventObject;

import javax.swing.JToolBar;

public class DockingEvent extends EventObject {

    private final JToolBar toolBar;
    private final int edge;
    private final int row;
    private final int index;

    public DockingEvent(DockPane source, JToolBar toolBar, int edge, int row, int index) {
        super(source);
        this.toolBar = toolBar;
        this.edge = edge;
        this.row = row;
        this.index = index;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /** The edge: 1 north, 3 east, 5 south, 7 west. */
    public int getEdge() {
        return edge;
    }

    public int getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }
}
