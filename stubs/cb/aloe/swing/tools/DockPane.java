/*
 * Stand-in for the dock pane of an outside Swing docking library that no Maven registry serves.
 * Only the members that the code calls. The pane holds a content component in its centre and named
 * tool bars in rows along its four edges (1 north, 3 east, 5 south, 7 west). Tool bars are added,
 * removed, hidden, shown and docked again by name; where dragging is enabled a tool bar can be
 * dragged out by its handle and docked back, and the docking listeners hear where it went.
 */
package cb.aloe.swing.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class DockPane extends JPanel {

    public static final int NORTH = 1;
    public static final int EAST = 3;
    public static final int SOUTH = 5;
    public static final int WEST = 7;

    private static final int[] EDGES = {NORTH, EAST, SOUTH, WEST};

    private final int hgap;
    private final int vgap;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Map<Integer, JPanel> edgePanels = new LinkedHashMap<Integer, JPanel>();
    private final List<DockingListener> listeners = new ArrayList<DockingListener>();
    private Component content;
    private boolean draggingEnabled = true;
    private boolean rebuilding;

    private static class Entry {
        JToolBar bar;
        int edge;
        int row;
        int index;
        boolean visible = true;
        boolean floating;
    }

    /**
     * @param orientation the orientation of the content, kept for the callers' sake
     * @param hgap horizontal gap between tool bars of a row
     * @param vgap vertical gap between rows
     * @param inset empty border around the pane
     */
    public DockPane(int orientation, int hgap, int vgap, int inset) {
        super(new BorderLayout());
        this.hgap = hgap;
        this.vgap = vgap;
        setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
        String[] places = {BorderLayout.NORTH, BorderLayout.EAST, BorderLayout.SOUTH, BorderLayout.WEST};
        for (int i = 0; i < EDGES.length; i++) {
            JPanel p = new JPanel();
            boolean horizontal = EDGES[i] == NORTH || EDGES[i] == SOUTH;
            p.setLayout(new BoxLayout(p, horizontal ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
            edgePanels.put(EDGES[i], p);
            add(p, places[i]);
        }
    }

    public void setContent(Component c) {
        if (content != null) {
            remove(content);
        }
        content = c;
        if (c != null) {
            add(c, BorderLayout.CENTER);
        }
        revalidate();
    }

    public void setDraggingEnabled(boolean enabled) {
        draggingEnabled = enabled;
    }

    public boolean isDraggingEnabled() {
        return draggingEnabled;
    }

    public void addDockingListener(DockingListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeDockingListener(DockingListener l) {
        listeners.remove(l);
    }

    /** Adds a tool bar at the end of the preferred row of an edge. */
    public void addToolBar(JToolBar bar, String name, int edge, boolean relayout) {
        int row = getPreferredRow(edge);
        addToolBar(bar, name, edge, row, countInRow(edge, row), relayout);
    }

    /** Adds a tool bar at the given row and index of an edge. */
    public void addToolBar(JToolBar bar, String name, int edge, int row, int index, boolean relayout) {
        Entry e = new Entry();
        e.bar = bar;
        e.edge = edge;
        e.row = row;
        e.index = index;
        entries.put(name, e);
        bar.addHierarchyListener(new FloatWatcher(name));
        if (relayout) {
            rebuild();
        }
    }

    public void removeToolBar(String name) {
        Entry e = entries.remove(name);
        if (e != null) {
            rebuild();
        }
    }

    public JToolBar getToolBar(String name) {
        Entry e = entries.get(name);
        return e == null ? null : e.bar;
    }

    public String[] getToolBarNames() {
        return entries.keySet().toArray(new String[0]);
    }

    public JToolBar[] getToolBars() {
        JToolBar[] bars = new JToolBar[entries.size()];
        int i = 0;
        for (Entry e : entries.values()) {
            bars[i++] = e.bar;
        }
        return bars;
    }

    public boolean isToolBarVisible(String name) {
        Entry e = entries.get(name);
        return e != null && e.visible;
    }

    public void hideToolBar(String name) {
        Entry e = entries.get(name);
        if (e == null || !e.visible) {
            return;
        }
        e.visible = false;
        rebuild();
        fire(e, 2);
    }

    public void showToolBar(String name) {
        dockToolBar(name);
    }

    /** Shows a hidden tool bar again at its place, and docks a floating one back there. */
    public void dockToolBar(String name) {
        Entry e = entries.get(name);
        if (e == null) {
            return;
        }
        if (e.floating) {
            Container w = SwingUtilities.getWindowAncestor(e.bar);
            if (w != null) {
                w.setVisible(false);
            }
            e.floating = false;
        }
        e.visible = true;
        rebuild();
        fire(e, 0);
    }

    /** The row a new tool bar of an edge goes to: the first one, or a new row where there is none. */
    public int getPreferredRow(int edge) {
        return 0;
    }

    private int countInRow(int edge, int row) {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.edge == edge && e.row == row) {
                n++;
            }
        }
        return n;
    }

    private void rebuild() {
        rebuilding = true;
        try {
            for (int edge : EDGES) {
                JPanel edgePanel = edgePanels.get(edge);
                edgePanel.removeAll();
                boolean horizontal = edge == NORTH || edge == SOUTH;
                Map<Integer, List<Entry>> rows = new java.util.TreeMap<Integer, List<Entry>>();
                for (Entry e : entries.values()) {
                    if (e.edge == edge && e.visible && !e.floating) {
                        List<Entry> r = rows.get(e.row);
                        if (r == null) {
                            rows.put(e.row, r = new ArrayList<Entry>());
                        }
                        r.add(e);
                    }
                }
                for (List<Entry> r : rows.values()) {
                    r.sort((a, b) -> a.index - b.index);
                    JPanel rowPanel;
                    if (horizontal) {
                        rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
                    } else {
                        rowPanel = new JPanel();
                        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
                    }
                    for (Entry e : r) {
                        e.bar.setOrientation(horizontal ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
                        rowPanel.add(e.bar);
                    }
                    if (!horizontal) {
                        rowPanel.add(Box.createVerticalGlue());
                    }
                    edgePanel.add(rowPanel);
                }
            }
        } finally {
            rebuilding = false;
        }
        revalidate();
        repaint();
    }

    private int edgeOf(Component c) {
        for (Map.Entry<Integer, JPanel> p : edgePanels.entrySet()) {
            if (SwingUtilities.isDescendingFrom(c, p.getValue())) {
                return p.getKey();
            }
        }
        return -1;
    }

    private void fire(Entry e, int kind) {
        DockingEvent evt = new DockingEvent(this, e.bar, e.edge, e.row, e.index);
        for (DockingListener l : new ArrayList<DockingListener>(listeners)) {
            if (kind == 0) {
                l.toolBarDocked(evt);
            } else if (kind == 1) {
                l.toolBarFloated(evt);
            } else {
                l.toolBarHidden(evt);
            }
        }
    }

    /**
     * Follows a tool bar that Swing's own dragging takes out of the pane (floating) or puts back
     * into one of its rows (docked), and records its new place.
     */
    private class FloatWatcher implements HierarchyListener {
        private final String name;

        FloatWatcher(String name) {
            this.name = name;
        }

        public void hierarchyChanged(HierarchyEvent evt) {
            if (rebuilding || (evt.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == 0) {
                return;
            }
            Entry e = entries.get(name);
            if (e == null || e.bar != evt.getComponent() || !e.visible) {
                return;
            }
            Container parent = e.bar.getParent();
            int edge = parent == null ? -1 : edgeOf(parent);
            if (edge < 0 && parent != null && !e.floating) {
                e.floating = true;
                fire(e, 1);
            } else if (edge >= 0) {
                e.floating = false;
                e.edge = edge;
                Container rowPanel = parent;
                Container edgePanel = rowPanel.getParent();
                for (int i = 0; i < edgePanel.getComponentCount(); i++) {
                    if (edgePanel.getComponent(i) == rowPanel) {
                        e.row = i;
                    }
                }
                for (int i = 0; i < rowPanel.getComponentCount(); i++) {
                    if (rowPanel.getComponent(i) == e.bar) {
                        e.index = i;
                    }
                }
                SwingUtilities.invokeLater(DockPane.this::rebuild);
                fire(e, 0);
            }
        }
    }
}
