/*
 * Keeps a registry of Swing actions by id, with categories and a list of properties configurers.
 * Each action sits in an Entry that may hold an ActionStub until first real use. A registry can
 * have a parent: lookups of actions, ids and categories fall back to it, and the parent's registry
 * events are forwarded unless a local action with the same id shadows them. Getting an action
 * through getAction or getActionFace turns a stub into the real action, moves the reverse mapping
 * to it, builds default properties through the configurers and then notifies initialization
 * listeners. Per-context properties are built lazily and cached along a fallback chain that ends
 * at the default properties.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.action.support.DelegatingProperties;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.util.swing.NullAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Default ActionRegistry implementation.
 *
 */
public class ActionManager implements ActionRegistry, RegistryListener {

    /**
     * Maps each id to its Entry. When a stub is replaced, the Entry changes, not this map.
     */
    private final Map<String, Entry> actions;
    /**
     * Maps each registered action object back to its id. While an entry is uninitialized the key
     * is its stub; getLocalAction moves the mapping to the real action.
     */
    private final Map<Action, String> reverseMap;
    /**
     * Linked map, so getCategoryIDs lists local categories in registration order.
     */
    private final Map<String, Category> categoryMap;
    private ActionRegistry parent;
    private EventListenerList listenerList;
    /**
     * Configurers run in the order they were added, on every properties object PropertiesEntry
     * builds. The default properties get a null context.
     */
    private List<PropertiesConfigurer> configurers;

    public ActionManager() {
        this(null);
    }

    public ActionManager(ActionRegistry parent) {
        this.parent = parent;
        if (parent != null) {
            // Subscribes to the parent, so its registrations and removals reach actionRegistered
            // and actionRemoved below, which pass them on to this registry's listeners.
            parent.addRegistryListener(new WeakRegistryListener(this, parent));
        }
        actions = Collections.synchronizedMap(new HashMap<String, Entry>());
        reverseMap = Collections.synchronizedMap(new HashMap<Action, String>());
        categoryMap = Collections.synchronizedMap(new LinkedHashMap<String, Category>());
        listenerList = new EventListenerList();
        configurers = new ArrayList<PropertiesConfigurer>();
    }

    /**
     * Adds a configurer rather than replacing one. Calling this twice leaves both bundles active,
     * and the first one added runs first.
     */
    public void setResourceBundle(ResourceBundle bundle) {
        addConfigurer(new BundleBasedConfigurer(bundle));
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        configurers.add(configurer);
    }

    public PropertiesConfigurer[] getConfigurers() {
        return configurers.toArray(new PropertiesConfigurer[configurers.size()]);
    }

    public void addInitializationListener(InitializationListener listener) {
        listenerList.add(InitializationListener.class, listener);
    }

    public void removeInitializationListener(InitializationListener listener) {
        listenerList.remove(InitializationListener.class, listener);
    }

    public void addRegistryListener(RegistryListener listener) {
        listenerList.add(RegistryListener.class, listener);
    }

    public void removeRegistryListener(RegistryListener listener) {
        listenerList.remove(RegistryListener.class, listener);
    }

    public final ActionRegistry getParent() {
        return parent;
    }

    /**
     * Reached once per entry, after getLocalAction has replaced the stub and remapped it.
     * Listeners such as LazyActionGroup can then fetch the real action by id.
     */
    protected void actionInitializationDone(String actionID) {
        InitializationEvent event = null;
        Object[] listenerList = this.listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            // getListenerList returns a flat array of class and listener pairs, so the loop steps
            // back by two from the last pair. The event is created only when a matching listener
            // is found, and that one object is shared by all listeners.
            if (listenerList[i] == InitializationListener.class) {
                if (event == null) {
                    event = new InitializationEvent(this, actionID);
                }
                ((InitializationListener) listenerList[i + 1]).actionInitialized(event);
            }
        }
    }

    /**
     * Used by both fire methods. registered chooses between actionRegistered and actionRemoved on
     * each RegistryListener, and listeners are walked last to first as in
     * actionInitializationDone.
     */
    private void fireRegistryEvent(String actionID, boolean registered) {
        RegistryEvent event = null;
        Object[] listenerList = this.listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            if (listenerList[i] == RegistryListener.class) {
                if (event == null) {
                    event = new RegistryEvent(this, actionID);
                }
                if (registered) {
                    ((RegistryListener) listenerList[i + 1]).actionRegistered(event);
                } else {
                    ((RegistryListener) listenerList[i + 1]).actionRemoved(event);
                }
            }
        }
    }

    /**
     * Notify registered listeners about newly registered action.
     *
     * @param actionID id of the registered action
     *
     * @see RegistryEvent
     * @see RegistryListener
     */
    protected void fireActionRegistered(String actionID) {
        fireRegistryEvent(actionID, true);
    }

    /**
     * Notify registered listeners about an action having been removed from
     * the registry.
     *
     * @param actionID id of the removed action
     *
     * @see RegistryEvent
     * @see RegistryListener
     */
    protected void fireActionRemoved(String actionID) {
        fireRegistryEvent(actionID, false);
    }

    /**
     * Registers the given Action with the specified id. The call will be
     * equivalent to calling <code>register(id, null, action)</code>
     *
     * @see ActionRegistry#register(java.lang.String,java.lang.String,javax.swing.Action)
     */
    public void register(String id, Action action) {
        register(id, null, action);
    }

    public void register(String id, String categoryID, Action action) {
        if (id == null) {
            throw new NullPointerException("Action id cannot be null!");
        }
        if (action == null) {
            throw new NullPointerException("Action cannot be null!");
        }
        // getID also searches the parent chain. An action object already registered here or in any
        // ancestor is rejected, even under a different id.
        if (getID(action) != null) {
            throw new IllegalArgumentException("Action already registered with id " // NOI18N
                    + getID(action) + '!');
        }
        actions.put(id, new Entry(id, categoryID, action));
        reverseMap.put(action, id);
        // Sets the action command to the id only when none is set. For a stub, ActionStub.init
        // later copies this value onto the real action.
        if (action.getValue(Action.ACTION_COMMAND_KEY) == null) {
            action.putValue(Action.ACTION_COMMAND_KEY, id);
        }
        // Fired for every local registration, even when the parent also has this id.
        fireActionRegistered(id);
    }

    public void remove(String id) {
        if (id == null) {
            return;
        }
        Entry entry = actions.remove(id);
        if (entry != null) {
            reverseMap.remove(entry.action);
            // Only the local entry is removed. If the parent still has this id, its action becomes
            // visible again, so listeners hear of a removal only when no registry in the chain
            // holds the id.
            if (!hasAction(id)) {
                fireActionRemoved(id);
            }
        }
    }

    /**
     * Returns true if this registry, or a parent registry has an action
     * associated with the id.
     *
     * @param id Id to query.
     */
    public boolean hasAction(String id) {
        return actions.containsKey(id) || (parent != null && parent.hasAction(id));
    }

    /**
     * Returns true if this registry has an action
     * associated with the id.
     *
     * @param id Id to query.
     */
    boolean hasLocalAction(String id) {
        return actions.containsKey(id);
    }

    public boolean hasCategory(String id) {
        return getCategory(id) != null;
    }

    public Category getCategory(String id) {
        Category category = categoryMap.get(id);
        // A local category shadows a parent category with the same id.
        if (category == null && parent != null) {
            category = parent.getCategory(id);
        }
        return category;
    }

    public String[] getCategoryIDs() {
        List list = new ArrayList();
        // Parent ids come first, then local ones in registration order.
        if (parent != null) {
            list.addAll(Arrays.asList(parent.getCategoryIDs()));
        }
        for (String id : categoryMap.keySet()) {
            list.add(id);
        }
        return (String[]) list.toArray(new String[0]);
    }

    public void registerCategory(Category category) {
        // hasCategory consults the parent chain, so a category id used by any ancestor cannot be
        // registered here either.
        if (hasCategory(category.getID())) {
            throw new IllegalArgumentException("Category " // NOI18N
                    + category.getID() + " already registered!"); // NOI18N
        }
        categoryMap.put(category.getID(), category);
    }

    public String getActionCategoryID(String id) {
        // The local entry wins. Its category is null when the action was registered through the
        // two-argument register.
        if (hasLocalAction(id)) {
            return getEntry(id).getCategoryID();
        }
        if (parent != null && parent.hasAction(id)) {
            return parent.getActionCategoryID(id);
        }
        return null;
    }

    private Entry getEntry(String id) {
        return actions.get(id);
    }

    public Action getAction(String id) {
        // Local ids are resolved here, and a stub entry is initialized on first access. Other ids
        // go to the parent's getAction.
        return hasLocalAction(id) ? getLocalAction(id) : getActionFromParent(id);
    }

    private Action getLocalAction(String id) {
        assert (hasLocalAction(id));
        if (getEntry(id).isInitialized()) {
            return getEntry(id).getAction();
        }
        // This must run before getEntry(id).getAction() below, because it still returns the stub,
        // which is the key reverseMap holds for this id. Afterwards the entry holds the real
        // action, so the stub mapping is dropped and the new object mapped, letting getID find it.
        // For an entry that never held a stub, both variables hold the same object and the mapping
        // is simply restored.
        Action actionOrStub = getActionOrStub(id);
        Action action = getEntry(id).getAction();
        reverseMap.remove(actionOrStub);
        reverseMap.put(action, id);
        actionInitializationDone(id);
        return action;
    }

    /**
     * Get an action without initializing it. For an action of this registry
     * the stub is returned instead of the initialized action; other ids are
     * looked up in the parent registry.
     *
     * null is returned if no action is associated with given id.
     *
     * @param id ID to look up
     * @return action or null
     */
    public Action getActionOrStub(String id) {
        // Reads the entry's field directly, so no class loading, default configuration or
        // initialization event happens. Once the entry is initialized, the field already holds the
        // real action.
        return hasLocalAction(id) ? getEntry(id).action : getActionFromParent(id);
    }

    public String getID(Action action) {
        // Checks the local mapping first, then the parent chain.
        String localID = getLocalID(action);
        if (localID == null && parent != null) {
            localID = parent.getID(action);
        }
        return localID;
    }

    private String getLocalID(Action action) {
        return (String) reverseMap.get(action);
    }

    public String[] getActionIDs() {
        List list = new ArrayList();
        // Parent ids come first, followed by local ids in no fixed order.
        if (parent != null) {
            list.addAll(Arrays.asList(parent.getActionIDs()));
        }
        list.addAll(actions.keySet());
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Retrieves the action from the parent registry, if any.
     */
    protected Action getActionFromParent(String id) {
        return parent != null ? parent.getAction(id) : null;
    }

    /**
     * This implementation configures the returned properties object
     * with registered PropertiesConfigurer instances.
     *
     * @see PropertiesConfigurer
     */
    public ActionProperties getActionFace(String id, String context) {
        // Only local entries are handled here. Asking for any context builds the default adapter,
        // which calls getAction and so initializes a stub entry.
        if (hasLocalAction(id)) {
            return getEntry(id).getActionProperies(context);
        } else {
            return parent != null ? parent.getActionFace(id, context) : null;
        }
    }

    public void actionRegistered(RegistryEvent event) {
        // A parent event is forwarded only when no local action shadows the id, because listeners
        // of this registry see the local action for it.
        if (!hasLocalAction(event.getActionID())) {
            fireActionRegistered(event.getActionID());
        }
    }

    public void actionRemoved(RegistryEvent event) {
        // The same shadowing rule applies to removals: a local action under this id is still
        // visible, so nothing changed for this registry's listeners.
        if (!hasLocalAction(event.getActionID())) {
            fireActionRemoved(event.getActionID());
        }
    }

    /**
     * Applies each configurer in the order added. A null context means the default properties.
     */
    void configure(String id, String context, ActionProperties properties) {
        for (Iterator iter = configurers.iterator(); iter.hasNext();) {
            PropertiesConfigurer c = (PropertiesConfigurer) iter.next();
            c.configure(id, context, properties);
        }
    }

    /**
     * Hierarchy of contexts.
     */
    private class PropertiesEntry {
        /**
         * Default properties, created on the first getDefault call. Every context chain ends here.
         */
        private ActionAdapter adapter;

        /** Keys are Strings specifying supported UI element contexts. */
        private Map<String, ActionProperties> contextMap;

        /** ID of the action. */
        private String id;

        PropertiesEntry(String id) {
            this.id = id;
            contextMap = new HashMap<String, ActionProperties>(5);
        }

        /**
         * Returns the ActionProperties with default configuration.
         */
        public ActionProperties getDefault() {
            // Built once. Wrapping getAction(id) initializes the entry if needed, and the adapter
            // is configured with a null context before it is kept.
            if (adapter == null) {
                adapter = new ActionAdapter(getAction(id));
                configure(id, null, adapter);
            }
            return adapter;
        }

        /**
         * Maps contexts toward the default: toolpopup to popup to menu to default, and toolbar to
         * default. Any other context maps to null, which getProperties also treats as the default.
         */
        private String getFallback(String context) {
            if ("toolpopup".equals(context)) {
                return "popup";
            }
            if ("popup".equals(context)) {
                return "menu";
            }
            if ("menu".equals(context)) {
                return "default";
            }
            if ("toolbar".equals(context)) {
                return "default";
            }
            return null;
        }

        /**
         * Returns the ActionProperties of given context (accelerator, mnemonic keys,
         *  label, icons, etc) or default values.
         */
        public ActionProperties getProperties(String context) {
            if (context == null || "default".equals(context)) {
                return getDefault();
            }
            ActionProperties properties = (ActionProperties) contextMap.get(context);
            // On a miss, the fallback context is resolved first, recursively, then wrapped,
            // configured for this context and cached. For example, a first request for toolpopup
            // also creates and caches popup and menu, each delegating to the next, with the
            // default adapter at the end. An unknown context delegates straight to the default.
            if (properties == null) {
                ActionProperties fallback = getProperties(getFallback(context));
                properties = new DelegatingProperties(fallback);
                configure(id, context, properties);
                contextMap.put(context, properties);
            }
            return properties;
        }
    }

    /**
     * Single entry in the registry.
     */
    private class Entry {

        /**
         * Holds the stub until getAction replaces it with the loaded instance. getActionOrStub
         * reads this field directly.
         */
        public Action action;
        private String categoryID;
        private String id;
        private PropertiesEntry manager;

        /**
         * Set on the first getAction call, before defaults are built. getLocalAction checks it to
         * decide whether to do the remapping and notification.
         */
        private boolean initialized;

        public Entry(String id, String categoryID, Action action) {
            this.id = id;
            this.categoryID = categoryID;
            this.action = action;
        }

        public String getCategoryID() {
            return categoryID;
        }

        public Action getAction() {
            // A stub's class is loaded by name and instantiated through its no-argument
            // constructor. Any of the three failures is reported on standard error and replaced by
            // a NullAction, so after this block the field no longer holds the stub.
            if (action instanceof ActionStub) {
                ActionStub stub = (ActionStub) action;
                try {
                    Class actionClass = Class.forName(stub.getClassName());
                    action = (Action)actionClass.newInstance();
                } catch (ClassNotFoundException ex) {
                    System.err.println("Invalid action class for [" + id + "]:" + stub.getClassName()); //NOI18N
                    action = new NullAction();
                } catch (InstantiationException ex) {
                    System.err.println("Cannot instantiate action class for [" + id + "]:" + stub.getClassName()); //NOI18N
                    ex.printStackTrace();
                    action = new NullAction();
                } catch (IllegalAccessException ex) {
                    System.err.println("Cannot instantiate action class for [" + id + "]:" + stub.getClassName()); //NOI18N
                    ex.printStackTrace();
                    action = new NullAction();
                }
                // Copies the stub's values, such as the action command set in register, onto
                // whichever action resulted.
                stub.init(action);
            }

            if (!initialized) {
                // The flag is set before getDefault because getDefault calls
                // ActionManager.getAction for this id. With the flag already true, that call
                // returns this action instead of re-entering initialization.
                initialized = true;
                getManager().getDefault(); //initialize defaults
            }

            return action;
        }

        public boolean isInitialized() {
            return initialized;
        }

        /**
         * Created on first use.
         */
        private PropertiesEntry getManager() {
            if (manager == null) {
                manager = new PropertiesEntry(id);
            }
            return manager;
        }

        public ActionProperties getActionProperies(String context) {
            return getManager().getProperties(context);
        }
    }

}
