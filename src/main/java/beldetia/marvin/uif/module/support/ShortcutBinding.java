package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutEvent;
import beldetia.marvin.uif.shortcut.ShortcutListener;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.InputMapUIResource;

/**
 * Class for binding the actions to the bound components
 * that is reflects the state of the action registry and of the components
 * handles the system shortcut mapping.
 *
 * <p><code>ShortcutBinding</code> is necessary to bind and unbind those action
 * components of the current action manager, which were set by
 * the <code>beldetia.marvin.uif.shortcut.ShorcutManager</code> object.
 * <code>ShortcutBinding</code> also handles the connection between the
 * {@link beldetia.marvin.uif.action.ActionRegistry} of the
 * current action manager and the
 * {@link ShortcutManager} of the current shortcut manager.
 * For proper handling one
 * has to put only those action components into the
 * <code>ShortcutBinding</code> which use the given action registry and shortcut manager.
 *
 */
// TODO pontosabb esemenykezeles, delegalt cord parhuzamositas
public class ShortcutBinding implements RegistryListener {
    private ShortcutManager manager;
    private ShortcutScheme currentScheme;

    private ActionRegistry registry;

    private RegistryListener registryHandler;
    private ShortcutListener schemeHandler;
    private PropertyChangeListener managerHandler;

    /**
     * Weak keys let components that are no longer referenced elsewhere drop out without an unbind
     * call. The Boolean value is only a presence marker.
     */
    private Map<JComponent, Object> managedComponents;

    /**
     * Constructs a ShortcutBinding. Listens to the shortcut scheme changes and
     * to the modifications of the input and action maps of the bound components.
     * @param shortcutMgr the shortcut manager to listen to
     * @param actionRegistry the action registry to listen to
     */
    public ShortcutBinding(final ShortcutManager shortcutMgr,
            final ActionRegistry actionRegistry) {
        // The maps are set up before the listeners so that events fired during construction find
        // them.
        managedComponents = new WeakHashMap<JComponent, Object>();
        manager = shortcutMgr;

        registry = actionRegistry;

        initListeners();
        initEventHandling();

        // An active scheme present at construction is applied at once. Without this, bindings
        // would wait for the next scheme change.
        if (manager.getActiveShortcutScheme() != null) {
            schemeChanged();
        }
    }

    /* Initializes the listeners. */
    private void initListeners() {
        managerHandler = new ManagerHandler(this, manager);
        // Both handlers are weak, so the manager and the registry do not keep this binding alive.
        registryHandler = new WeakRegistryListener(this, registry);
    }

    /* Registers the listeners on the shortcut manager and the action registry. */
    private void initEventHandling() {
        manager.addPropertyChangeListener(managerHandler);
        registry.addRegistryListener(registryHandler);
    }

    /* Removes listeners. */
    private void removeListeners() {
        manager.removePropertyChangeListener(managerHandler);
        registry.removeRegistryListener(registryHandler);
    }

    /* Handles the 'shortcutSchemeChanged' events of the shortcut manager. */
    private void schemeChanged() {
        setActiveScheme(manager.getActiveShortcutScheme());
    }

    /* Sets the active scheme for this binding. Resets the binding components. */
    private void setActiveScheme(final ShortcutScheme newScheme) {
        ShortcutScheme oldScheme = currentScheme;
        if (currentScheme != null) {
            // The listener is detached from the old scheme first, so its events cannot reach the
            // binding after the switch.
            currentScheme.removeShortcutListener(schemeHandler);
            schemeHandler = null;
            currentScheme = null;
        }

        currentScheme = newScheme;

        if (currentScheme != null) {
            schemeHandler = new SchemeHandler(this, currentScheme);
            currentScheme.addShortcutListener(schemeHandler);
        }

        // Components are rebound before accelerators are refreshed. Both steps read currentScheme,
        // which is already the new scheme here.
        updateComponentBindings();
        updateRegistryBindings(oldScheme, currentScheme);
    }

    /* Rebinds all components. */
    private void updateComponentBindings() {
        // Keys are copied into an array first, because unbinding removes them from the weak map
        // during the loop.
        JComponent[] c = managedComponents.keySet().toArray(
                new JComponent[managedComponents.keySet().size()]);
        for (int i = 0; i < c.length; i++) {
            // All components are unbound before any is rebound. bindComponent returns early for
            // components still in the map, so each must be removed first.
            unbindComponent(c[i]);
        }
        for (int i = 0; i < c.length; i++) {
            bindComponent(c[i]);
        }
    }

    /* Collects the actions bound to the new and old scheme
     * and resets their shortcut setup.
     */
    private void updateRegistryBindings(
            final ShortcutScheme oldScheme, final ShortcutScheme newScheme) {
        // Commands from both schemes are refreshed. Commands found only in the old scheme get a
        // null accelerator, which clears the stale key.
        Set<String> commandIDs = new HashSet<String>();
        if (oldScheme != null) {
            commandIDs.addAll(Arrays.asList(oldScheme.getCommandIDs()));
        }
        if (newScheme != null) {
            commandIDs.addAll(Arrays.asList(newScheme.getCommandIDs()));
        }
        for (String cmdID : commandIDs) {
            updateActionShortcut(cmdID);
        }
    }

    /* Method for updating the 'AcceleratorKey' value of the action of the registry
     * by the default shortcut of the current scheme.
     */
    private void updateActionShortcut(final String cmdID) {
        KeyboardShortcut sc = getDefaultShortcut(cmdID);
        KeyStroke ks = sc != null ? sc.getKeyStroke() : null;
        if (registry.hasAction(cmdID)) {
            Action a;
            // An ActionManager may hand out a stub for the id, so the accelerator can be set even
            // when the real action is not yet loaded.
            if (registry instanceof ActionManager) {
                a = ((ActionManager) registry).getActionOrStub(cmdID);
            } else {
                a = registry.getAction(cmdID);
            }
            a.putValue(Action.ACCELERATOR_KEY, ks);
        }
    }

    /* Returns the first KeyboardShortcut for the specified commandID
     * from the shortcut set of this scheme.
     * If no shortcut is found, it returns null.
     */
    private KeyboardShortcut getDefaultShortcut(final String cmdID) {
        Shortcut[] sc = getShortcuts(cmdID);
        // Only the first keyboard shortcut becomes the accelerator; other shortcut kinds are
        // skipped.
        for (int i = 0; i < sc.length; i++) {
            if (sc[i] instanceof KeyboardShortcut) {
                return (KeyboardShortcut) sc[i];
            }
        }
        return null;
    }

    /* Returns the shortcuts for a given command ID. */
    private Shortcut[] getShortcuts(final String cmdID) {
        return currentScheme != null ? currentScheme.getShortcuts(cmdID)
                : new Shortcut[0];
    }

    /**
     * Binds the specified component according to the shortcut set of the current scheme.
     * @param com the component to bind
     */
    public void bindComponent(final JComponent com) {
        // A second bind of the same component does nothing. Rebinding requires an unbind first.
        if (managedComponents.containsKey(com)) {
            return;
        }

        // The component is recorded even without a scheme, so a later scheme change will bind it.
        managedComponents.put(com, Boolean.TRUE);

        if (currentScheme == null) {
            return;
        }

        bindComponent(com, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /* Creates action maps and input maps for the KeyboardShortcut shortcuts. */
    private void bindComponent(
            final JComponent component, final int whenUse) {
        InputMap inputMap;
        if (whenUse == JComponent.WHEN_IN_FOCUSED_WINDOW) {
            inputMap = new ComponentInputMapExt(component);
        } else {
            inputMap = new InputMapExt();
        }
        ActionMap actionMap = component.getActionMap();

        // The shortcut map is spliced in just above the look-and-feel map, so bindings the
        // component sets itself take precedence.
        addShortcutInputMap(component, whenUse, inputMap);  // make it most weak
        Shortcut[] shortcuts = currentScheme.getShortcuts();
        for (int i = 0; i < shortcuts.length; i++) {
            if (shortcuts[i] instanceof KeyboardShortcut) {
                bindShortcut(inputMap, actionMap, (KeyboardShortcut) shortcuts[i]);
            }
        }
    }

    /* Method for adding input- and action bindings for the specified component.*/
    private void bindShortcut(
            final InputMap imap, final ActionMap amap, final KeyboardShortcut sc) {
        if ((imap == null) || (amap == null) || (sc == null)) {
            return;
        }
        String cmdID = currentScheme.getCommandID(sc);
        if (cmdID == null) {
            return;
        }

        // Key objects keep these entries apart from look-and-feel keys that use plain strings.
        Key key = new Key(cmdID);
        imap.put(sc.getKeyStroke(), key);
        addToActionMap(amap, cmdID);
        // The action map is keyed by Key, so the registration made on the line above is replaced
        // by an equal DelegatingAction.
        amap.put(key, new DelegatingAction(registry, cmdID));
    }

    /**
     * Unbinds the specified component.
     * @param com the component to unbind
     */
    public void unbindComponent(final JComponent com) {
        if (!managedComponents.containsKey(com)) {
            return;
        }
        // Only the ancestor-of-focused condition is handled, matching what bindComponent installs.
        unbindComponent(com, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        removeFromActionMap(com);

        // The component is removed last, because the steps above expect it to still be managed.
        managedComponents.remove(com);
    }

    /**
     * Releases the resources used by this object.
     */
    public void release() {
        removeListeners();
        // Listeners are removed before clearing the scheme, so no event triggers a rebind while
        // the binding is shutting down.
        setActiveScheme(null);

        JComponent[] c = managedComponents.keySet().toArray(
                new JComponent[managedComponents.size()]);

        for (int i = 0; i < c.length; i++) {
            unbindComponent(c[i]);
        }
    }

    /**
     * Removes the shortcut input maps from the component.
     * @param component component
     * @param whenUse when use type
     */
    private boolean unbindComponent(
            final JComponent component, final int whenUse) {
        InputMap inputMap = getShortcutInputMap(component, whenUse);
        if (inputMap == null) {
            return false;
        }

        // With no keys the map is left linked in the chain; the method still reports success.
        if (inputMap.keys() != null) {
            removeShortcutInputMap(component, whenUse);
        }
        return true;
    }

    private void removeFromActionMap(final JComponent component) {
        String[] actionIDs = registry.getActionIDs();
        for (int i = 0; i < actionIDs.length; i++) {
            removeFromActionMap(component, actionIDs[i]);
        }
    }

    /* Handles the shortcutChanged events of ShortcutListener objects. */
    private void shortcutChanged(final ShortcutEvent evt) {
        // type 1: shortcut added, type 2: shortcut removed
        if (evt.getType() == 1) {
            // TODO: itt valoszinuleg nem is mindegyik kellene, hanem csak a komponens bekotesek
            updateActionShortcut(evt.getCommandID());
            addShortcut(evt.getShortcut());
        } else if (evt.getType() == 2) {
            updateActionShortcut(evt.getCommandID());
            removeShortcut(evt.getShortcut());
        }
    }

    /**
     * Updates the action bindings.
     * @param event the event to handle
     */
    public void actionRegistered(final RegistryEvent event) {
        if (currentScheme != null) {
            updateActionShortcut(event.getActionID());
        }
    }

    /**
     * If an action has been removed from the registry, this method
     * will remove its binding from the action map of the components
     * it was bound to.
     * @param event the event to handle
     */
    public void actionRemoved(final RegistryEvent event) {
        if (currentScheme != null) {
            JComponent[] c = managedComponents
                    .keySet().toArray(new JComponent[managedComponents.keySet().size()]);
            for (int i = 0; i < c.length; i++) {
                removeFromActionMap(c[i], event.getActionID());
            }
        }
    }

    /* Appends a keyboard shortcut to all bound components' input map. */
    private void addShortcut(final Shortcut sc) {
        JComponent[] c;
        if (!(sc instanceof KeyboardShortcut)) {
            return;
        }
        KeyboardShortcut kbdsc = (KeyboardShortcut) sc;
        c = managedComponents.keySet().toArray(new JComponent[managedComponents.keySet().size()]);
        for (int i = 0; i < c.length; i++) {
            addToInputMap(c[i], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, kbdsc);
            addToActionMap(c[i], kbdsc);
        }
    }

    private void addToInputMap(
            final JComponent com, final int condition, final KeyboardShortcut ksc) {
        InputMap imap = getShortcutInputMap(com, condition);
        String cmdID = currentScheme.getCommandID(ksc);
        if (cmdID != null) {
            imap.put(ksc.getKeyStroke(), new Key(cmdID));
        } else {
            // A null value clears the keystroke when the scheme has no command for it.
            imap.put(ksc.getKeyStroke(), null);
        }
    }

    private void addToActionMap(final JComponent com, final KeyboardShortcut ksc) {
        String cmdID = currentScheme.getCommandID(ksc);
        if (cmdID == null) {
            return;
        }
        ActionMap amap = com.getActionMap();
        addToActionMap(amap, cmdID);
    }

    private void addToActionMap(final ActionMap amap, final String cmd) {
        amap.put(new Key(cmd), new DelegatingAction(registry, cmd));
    }

    /* Removes a keyboard shortcut from all bound components' input map. */
    private void removeShortcut(final Shortcut sc) {
        JComponent[] c;
        if (!(sc instanceof KeyboardShortcut)) {
            return;
        }
        KeyboardShortcut kbdsc = (KeyboardShortcut) sc;
        c = managedComponents.keySet().toArray(new JComponent[managedComponents.keySet().size()]);
        for (int i = 0; i < c.length; i++) {
            removeFromInputMap(c[i], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, kbdsc);
            removeFromActionMap(c[i], kbdsc);
        }
    }

    private void removeFromInputMap(
            final JComponent com, final int condition, final KeyboardShortcut ksc) {
        getShortcutInputMap(com, condition).put(ksc.getKeyStroke(), null);
    }

    private void removeFromActionMap(
            final JComponent comp, final KeyboardShortcut ksc) {
        String cmdID = currentScheme.getCommandID(ksc);
        removeFromActionMap(comp, cmdID);
    }

    private void removeFromActionMap(
            final JComponent com, final String cmdKey) {
        // action nem volt a katalogusban
        if (currentScheme != null && !currentScheme.isCommandBound(cmdKey)) {
            return;
        }

        ActionMap amap = com.getActionMap();

        amap.remove(new Key(cmdKey));
    }

    // ------------------------ Event handlers ----------------------

    /* Delegates to the action of the registry with the same command ID. */
    private static class DelegatingAction extends AbstractAction {
        private ActionRegistry registry;

        private DelegatingAction(
                final ActionRegistry actionRegistry, final String cmdID) {
            super();
            registry = actionRegistry;
            putValue(Action.ACTION_COMMAND_KEY, cmdID);
        }

        private String getID() {
            return (String) this.getValue(Action.ACTION_COMMAND_KEY);
        }

        /**
         * The action is looked up on each call, so an action registered later is picked up. A
         * missing action reads as disabled.
         */
        public boolean isEnabled() {
            return registry.hasAction(getID())
                    && registry.getAction(getID()).isEnabled();
        }

        public void actionPerformed(final ActionEvent event) {
            // A missing action is ignored instead of throwing.
            if (registry.hasAction(getID())) {
                registry.getAction(getID()).actionPerformed(event);
            }
        }
    }

    // Marker interface of the shortcut input maps.
    private interface ShortcutInputMap {
    }

    /**
     * InputMap extension which identifies instances.
     */
    private static class InputMapExt extends InputMap
            implements ShortcutInputMap {
    }

    /**
     * ComponentInputMap extension which identifies instances.
     */
    private static class ComponentInputMapExt extends ComponentInputMap
            implements ShortcutInputMap {

        public ComponentInputMapExt(final JComponent component) {
            super(component);
        }
    }

    /* This helper class implements a weak <code>ShortcutListener</code>
     * that forwards the events of the current <code>ShortcutScheme</code>
     * to the <code>ShortcutBinding</code>.
     */
    private static class SchemeHandler extends AbstractWeakListener
            implements ShortcutListener {

        public SchemeHandler(final Object targetObject,
                final Object sourceObject) {
            super(targetObject, sourceObject, ShortcutListener.class);
        }

        public void shortcutChanged(final ShortcutEvent event) {
            ShortcutBinding target = (ShortcutBinding) getTarget();
            if (target != null) {
                target.shortcutChanged(event);
            }
        }
    }

    /* This helper class implements a weak <code>PropertyChangeListener</code>
     * that listens to the manager for property changes.
     */
    private static class ManagerHandler extends WeakPropertyChangeListener {

        public ManagerHandler(
                final ShortcutBinding binding, final ShortcutManager manager) {
            super(binding, manager);
        }

        protected void propertyChanged(
                final Object target, final Object source,
                final PropertyChangeEvent event) {
            if ((event.getPropertyName() == null)
                    || ("activeShortcutSet"
                    .equals(event.getPropertyName()))) {
                ((ShortcutBinding) target).handlePropertyChange(event);
            }
        }
    }

    private void handlePropertyChange(final PropertyChangeEvent evt) {
        schemeChanged();
    }

    /**
     * Removes the shortcut input map from a component.
     *
     * @param component component to remove the input map from
     * @param whenUse when use type
     */
    public static void removeShortcutInputMap(
            final JComponent component, final int whenUse) {
        InputMap parent;
        InputMap inputMap = component.getInputMap(whenUse);

        // The chain is walked from the component's own map; the marked map is cleared and unlinked
        // by joining its child to its parent.
        while ((inputMap != null)) {
            parent = inputMap.getParent();
            if (parent instanceof ShortcutInputMap) {
                parent.clear();
                inputMap.setParent(parent.getParent());
                break;
            }

            inputMap = parent;
        }
    }

    /**
     * Gets the shortcut input map or returns null
     * if no shortcut input map could be found.
     *
     * @param component the JComponent to scan
     * @param whenUse when use type
     * @return JComponent's Shortcut input map
     */
    public static InputMap getShortcutInputMap(
            final JComponent component, final int whenUse) {
        InputMap inputMap = component.getInputMap(whenUse);

        while (inputMap != null) {
            if ((inputMap.getParent() != null)
                    && (inputMap.getParent() instanceof ShortcutInputMap)) {
                return inputMap.getParent();
            }

            inputMap = inputMap.getParent();
        }

        return null;
    }

    /**
     * Adds a shortcut input map to a component.
     *
     * @param component component to add the map to
     * @param whenUse when use type
     * @param inputMap the shortcut map
     */
    public static void addShortcutInputMap(
            final JComponent component, final int whenUse, final InputMap inputMap) {
        InputMap parent;
        InputMap tmp = component.getInputMap(whenUse);

        while ((tmp != null)) {
            parent = tmp.getParent();
            // The map is inserted just above the first look-and-feel map, or at the end of the
            // chain when there is none.
            if ((parent == null) || (parent instanceof InputMapUIResource)) {
                inputMap.setParent(parent);
                tmp.setParent(inputMap);

                break;
            }

            tmp = parent;
        }
    }

    /**
     * This class is used to distinguish the action keys used by
     * the accelerator key to avoid the mixing with the keys used
     * by their looks and feels.
     */
    private static class Key {
        private String id;

        public Key(final String id) {
            this.id = id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }

            Key other = (Key) obj;
            // A null id makes equals and hashCode throw; callers always pass the command id.
            return id.equals(other.id);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
