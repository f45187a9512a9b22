/*
 * Keeps a dock pane's toolbars and a root pane's menu bar in step with a GUI module's registry,
 * and writes the user's docking changes back into that registry. The constructor listens to the
 * module's properties and then installs the registry's toolbars and menu bar. Toolbars are sorted
 * by anchor, row and index, and their rows are renumbered from zero for each anchor. Swapping the
 * registry removes all of this and builds it again. Registry and module events arrive through
 * small nested listener classes, and docking or hiding a toolbar updates its group before change
 * listeners are told.
 */
package beldetia.marvin.uif.aloe;

import cb.aloe.swing.tools.DockPane;
import cb.aloe.swing.tools.DockingEvent;
import cb.aloe.swing.tools.DockingListener;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class AloeDockHandler implements DockingListener {
    private DockPane pane;
    private JRootPane rootPane;
    /**
     * Set by removeMenuBar when the root pane no longer holds this handler's menu bar; while it is
     * true, addMenuBar leaves the root pane alone, and only setRootPane clears it again.
     */
    private boolean rootPaneChanged;
    /**
     * The menu bar last taken from the module; it is null when none is installed, and then
     * removeMenuBar returns at once.
     */
    private JMenuBar menuBar;
    private GUIModule module;
    private GUIRegistry registry;
    private RegistryListener listener;    
    /**
     * When false, addMenuBar and removeMenuBar do nothing, so the root pane's menu bar is left to
     * other code.
     */
    private boolean handleMenubar;


    private PropertyChangeListener moduleListener;
    
    private EventListenerList listenerList;


    
    /**
     * The order matters: handleMenubar must be set before setRegistry, which calls addMenuBar.
     * rootPane is still null at that point, so the menu bar reaches the root pane only through the
     * final setRootPane. setRegistry also removes any toolbars the pane already holds.
     */
    public AloeDockHandler(JRootPane rootPane, DockPane pane, GUIModule module, boolean handleMenubar) {
        this.module = module;
        this.pane = pane;

        listenerList = new EventListenerList();
        moduleListener = new ModuleHandler(this, module);
        module.addPropertyChangeListener(moduleListener);
        

        this.handleMenubar = handleMenubar;
        
        // This is set before setRegistry adds toolbars, because addToolBar copies the pane's
        // dragging flag onto each toolbar's floatable flag.
        pane.setDraggingEnabled(module.isToolbarFloatable());

        setRegistry(module.getGUIRegistry());
        setRootPane(rootPane);
    }

    
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
                
    /**
     * Detaches only the module property listener, so registry swaps and floatable changes stop
     * reaching this handler.
     */
    public void dispose() {
        module.removePropertyChangeListener(moduleListener);
    }


    protected void fireChangeEvent() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent changeEvent = null;

        // EventListenerList stores class and listener in pairs, so the loop steps by two from the
        // end and notifies in reverse order of registration; one ChangeEvent is created lazily and
        // shared.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }


    // ==========================================================================
    // Menubar handling
    // ==========================================================================


    public void setRootPane(JRootPane rootPane) {
        // Passing the same pane does nothing. Otherwise the menu bar is taken off the old pane,
        // and rootPaneChanged is reset so the new pane can receive it.
        if (rootPane == this.rootPane) {
            return;
        }
        if (this.rootPane != null) {
            removeMenuBar();
        }
        this.rootPane = rootPane;
        rootPaneChanged = false;
        if (this.rootPane != null) {
            addMenuBar();
        }
    }


    private void setRegistry(GUIRegistry registry) {
        if (this.registry == registry) {
            return;
        }
        // Teardown must run before this.registry is reassigned, because removeListeners
        // unregisters from the old registry through that field.
        removeListeners();
        removeToolBars();
        removeMenuBar();

        this.registry = registry;

        if (this.registry != null) {
            addToolBars();
            addMenuBar();
            addListeners();
        }
        // Revalidates even when the new registry is null, so the pane lays itself out again after
        // its toolbars are removed.
        pane.revalidate();
    }



    private void addListeners() {
        pane.addDockingListener(this);


        if (registry != null) {
            listener = new RegistryHandler(this, registry);
            registry.addRegistryListener(listener);
        }
    }


    private void removeListeners() {
        pane.removeDockingListener(this);

        if (registry != null) {
            registry.removeRegistryListener(listener);
            listener = null;
        }
    }


    /**
     * Adds menubar to the rootpane.
     */
    private void addMenuBar() {
        if (registry == null) {
            return;
        }
        if (!handleMenubar) {
            return;
        }
        // The menu bar is read again from the module on every call, so a menuBarAdded event
        // installs whatever the module returns now.
        menuBar = module.getMenuBar();
        if (rootPane != null && menuBar != null && !rootPaneChanged) {
            rootPane.setJMenuBar(menuBar);
            rootPane.revalidate();
            rootPane.repaint();
        }
    }


    /**
     * Removes menubar from the rootpane.
     */
    private void removeMenuBar() {
        if (menuBar == null) {
            return;
        }
        if (!handleMenubar) {
            return;
        }
        JRootPane pane = null;
        
        // If the root pane still shows this handler's bar, it is cleared. If the pane holds a
        // different bar or there is no root pane, rootPaneChanged is set so later addMenuBar calls
        // do not overwrite it. Either way menuBar ends up null.
        if (rootPane != null && rootPane.getJMenuBar() == menuBar) {
            pane = rootPane;
        } else {
            rootPaneChanged = true;
        }
        if (pane != null && pane.getJMenuBar() == menuBar) {
            pane.setJMenuBar(null);
            pane.revalidate();
            pane.repaint();
        }
        menuBar = null;
    }


    // ==========================================================================
    // ToolBar handling
    // ==========================================================================

    private void removeToolBars() {
        // Removes every toolbar the pane names, not only the ones this handler added.
        for (String toolBar : pane.getToolBarNames()) {
            pane.removeToolBar(toolBar);
        }
    }
    

    /**
     * Groups are looked up in the module's current registry by the module's toolbar IDs, then
     * sorted and renumbered before they are added to the pane.
     */
    private void addToolBars() {
        List<ToolBarGroup> list = new ArrayList<ToolBarGroup>();

        for (String id : module.getToolBarIDs()) {
            list.add(module.getGUIRegistry().getToolBar(id));
        }

        Collections.sort(list, new ToolBarComparator());
        normalizeToolbars(list);

        for (ToolBarGroup group : list) {
            addToolBar(group.getID());
        }
    }


    /**
     * Within each run of equal anchors, the first bar's row becomes 0, and the new row index grows
     * by one each time the stored row grows. For example, north rows 2, 2, 5 and south row 3
     * become 0, 0, 1 and 0. This rewrites the registry groups' stored rows, and no bar is left
     * with row -1, so only an index of -1 still takes the default-placement path in addToolBar.
     */
    private void normalizeToolbars(List<ToolBarGroup> list) {
        String lastAnchor = "dummy";
        int lastExternalRow = -1;
        int newRowIndex = -1;
        for (ToolBarGroup bar : list) {
            if (!Utils.equals(lastAnchor, bar.getAnchor())) {
                lastAnchor = bar.getAnchor();
                lastExternalRow = bar.getRow();
                bar.setRow(0);
                newRowIndex = 0;
                continue;
            }
            if (bar.getRow() > lastExternalRow) {
                    lastExternalRow = bar.getRow();
                    newRowIndex++;
            }
            bar.setRow(newRowIndex);
        }
    }


    /**
     * Rebuilds everything for the module's new registry, then notifies change listeners.
     */
    private void registryChanged() {
        setRegistry(module.getGUIRegistry());
        fireChangeEvent();
    }
    

    private void toolBarAdded(RegistryEvent evt) {
        ToolBarGroup toolBar = (ToolBarGroup) evt.getGroup();
        // A group with no row gets the pane's preferred row for its edge; its index may still be
        // -1, which sends it down the default-placement path in addToolBar.
        if (toolBar.getRow() == -1) {
            toolBar.setRow(pane.getPreferredRow(getBond(toolBar.getAnchor())));
        }
        addToolBar(evt.getGroup().getID());
    }


    private void toolBarRemoved(RegistryEvent evt) {
        pane.removeToolBar(evt.getGroup().getID());
    }


    public void toolBarDocked(DockingEvent evt) {
        toolBarChanged(evt);
    }


    /**
     * Floating is ignored, so a floated toolbar's group keeps its last docked anchor, row and
     * index.
     */
    public void toolBarFloated(DockingEvent evt) {
    }


    public void toolBarHidden(DockingEvent evt) {
        toolBarChanged(evt);
    }


    /**
     * Copies the pane's state for the toolbar into its group: visibility comes from the pane,
     * anchor from the event's edge, and row and index from the event. Change listeners are
     * notified even when no group matches.
     */
    private void toolBarChanged(DockingEvent evt) {
        String id = getToolBarID(evt.getToolBar());
        ToolBarGroup group = module.getGUIRegistry().getToolBar(id);
        if (group != null) {
            group.setVisible(pane.isToolBarVisible(id));
            group.setAnchor(getAnchor(evt.getEdge()));
            group.setRow(evt.getRow());
            group.setIndex(evt.getIndex());
        }
        fireChangeEvent();
    }
    

    private void addToolBar(String id) {
        ToolBarGroup group = module.getGUIRegistry().getToolBar(id);
        int bond = getBond(group.getAnchor());
        int row = group.getRow();
        int index = group.getIndex();
        boolean visible = group.isVisible();

        JToolBar bar = module.getToolBar(group.getID());
        // A missing row or index lets the pane choose the placement; otherwise the bar goes to the
        // exact row and index.
        if (row == -1 || index == -1) {
            pane.addToolBar(bar, group.getID(), bond, true);
        } else {
            pane.addToolBar(bar, group.getID(), bond, row, index, true);
        }
        pane.getToolBar(id).setFloatable(pane.isDraggingEnabled());
        // A hidden group is still added first and only then hidden in the pane.
        if (!visible) {
            pane.hideToolBar(group.getID());
        }
    }
    
    
    /**
     * Matches by identity against the pane's toolbars; returns null when the pane does not hold
     * this toolbar.
     */
    private String getToolBarID(JToolBar toolBar) {
        String[] ids = pane.getToolBarNames();
        for (int i = 0; i < ids.length; i++) {
            if (pane.getToolBar(ids[i]) == toolBar) {
                return ids[i];
            }
        }
        return null;
    }
    

    // Maps an anchor name to the dock pane's bond value
    private int getBond(String anchor) {
        // A null or unknown anchor falls back to north's value. getAnchor maps back, so the four
        // names survive a round trip and anything else becomes "north".
        if ("north".equals(anchor)) {
            return 1;
        } else if ("west".equals(anchor)) {
            return 7;
        } else if ("east".equals(anchor)) {
            return 3;
        } else if ("south".equals(anchor)) {
            return 5;
        } else {
            return 1;
        }
    }
    
    
    /**
     * Any bond outside the four known values maps to "north".
     */
    private String getAnchor(int bond) {
        switch (bond) {
        case 1: return "north";
        case 3: return "east";
        case 5: return "south";
        case 7: return "west";
        default: return "north";
        }
    }
    
    
    /**
     * Reads the module's flag into the pane, then copies the pane's flag onto every toolbar
     * already docked.
     */
    public void updateToolbarFloatable() {
        pane.setDraggingEnabled(module.isToolbarFloatable());
        for (JToolBar bar : pane.getToolBars()) {
            bar.setFloatable(pane.isDraggingEnabled());
        }
    }


    /**
     * Orders groups by null anchors first, then anchor names alphabetically, then row, then index,
     * all ascending. normalizeToolbars relies on this grouping by anchor; for example, ("east", 0,
     * 1) sorts before ("north", 0, 0).
     */
    private static class ToolBarComparator implements Comparator<ToolBarGroup> {
        public int compare(ToolBarGroup t1, ToolBarGroup t2) {
            if (t1.getAnchor() == null && t2.getAnchor() != null) {
                return -1;
            }
            if (t1.getAnchor() != null && t2.getAnchor() == null) {
                return 1;
            }
            if (t1.getAnchor() != null && !t1.getAnchor().equals(t2.getAnchor())) {
                return t1.getAnchor().compareTo(t2.getAnchor());
            }
            if (t1.getRow() != t2.getRow()) {
                return t1.getRow()-t2.getRow();
            }
            return t1.getIndex()-t2.getIndex();
        }
    }


    /**
     * Reacts only to "guiRegistry", which rebuilds the handler, and to "toolbarFloatable", which
     * refreshes the floatable flags; other properties are ignored.
     */
    private static class ModuleHandler extends WeakPropertyChangeListener {
        public ModuleHandler(AloeDockHandler target, GUIModule source) {
            super(target, source);
        }
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            if ("guiRegistry".equals(evt.getPropertyName())) {
                ((AloeDockHandler) target).registryChanged();
            } else if ("toolbarFloatable".equals(evt.getPropertyName())) {
                ((AloeDockHandler) target).updateToolbarFloatable();
            }
        }
    }
    
    /**
     * Forwards toolbar and menu bar events to the handler from getTarget, skipping the call when
     * that is null; popup events are ignored. Menu bar events still honour handleMenubar inside
     * addMenuBar and removeMenuBar.
     */
    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {
        public RegistryHandler(AloeDockHandler target, GUIRegistry source) {
            super(target, source, RegistryListener.class);
        }
        public void popupAdded(RegistryEvent event) {}
        public void popupRemoved(RegistryEvent event) {}
        public void toolBarAdded(RegistryEvent event) {
            AloeDockHandler set = (AloeDockHandler) getTarget();
            if (set != null) {
                set.toolBarAdded(event);
            }
        }
        public void toolBarRemoved(RegistryEvent event) {
            AloeDockHandler set = (AloeDockHandler) getTarget();
            if (set != null) {
                set.toolBarRemoved(event);
            }
        }
        public void menuBarAdded(RegistryEvent event) {
            AloeDockHandler set = (AloeDockHandler) getTarget();
            if (set != null) {
                set.addMenuBar();
            }
        }
        public void menuBarRemoved(RegistryEvent event) {
            AloeDockHandler set = (AloeDockHandler) getTarget();
            if (set != null) {
                set.removeMenuBar();
            }
        }
    }
}
