/*
 * Presents a Swing ActionMap, which may be absent or swapped later, through the registry
 * interface. Lookups and registrations go straight to the map, and every action reports the single
 * default category. One ActionAdapter per id is created lazily and serves as its properties for
 * every context. Registry listeners hear of each put and remove, and replacing the map announces
 * the removal of every old id and the registration of every new one.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.event.EventListenerList;

/**
 * This class adapts Swing ActionMaps to the ActionRegistry
 * interface.
 *
 *
 */
public class ActionMapAdapter implements ActionRegistry {

    private final String[] EMPTY_ARRAY = new String[0];
    private ActionMap map;
    /**
     * One adapter per id, shared by all contexts. It is disposed when its id is removed or the map
     * is replaced.
     */
    private Map<String, ActionAdapter> adapters;
    private final Category defaultCategory;
    private EventListenerList listenerList;

    /**
     * Constructor.
     * @param defaultCategory primary category
     */
    public ActionMapAdapter(Category defaultCategory) {
        this(null, defaultCategory);
    }

    /**
     * Constructor.
     * @param map backing ActionMap
     * @param defaultCategory primary category
     */
    public ActionMapAdapter(javax.swing.ActionMap map,
            Category defaultCategory) {
        this.map = map;
        this.defaultCategory = defaultCategory;
        this.adapters = new HashMap<String, ActionAdapter>();
        this.listenerList = new EventListenerList();
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        // Not applicable
    }

    public javax.swing.Action getAction(String id) {
        // Without a map, lookups, hasAction and getActionIDs report nothing.
        if (map == null) {
            return null;
        }
        return map.get(id);
    }

    public String getID(javax.swing.Action action) {
        // Scans the ids from getActionIDs and compares by identity, so the cost grows with the
        // size of the map.
        for (String id : getActionIDs()) {
            if (getAction(id) == action) {
                return id;
            }
        }
        return null;
    }

    public boolean hasAction(String id) {
        return getAction(id) != null;
    }

    public void register(String id, javax.swing.Action action) {
        // Registering needs a map; without one this throws IllegalStateException.
        if (map == null) {
            throw new IllegalStateException();
        }
        map.put(id, action);
        fireRegistryEvent(id, true);
    }

    public void register(String id, String categoryID, javax.swing.Action action) {
        // The category id is dropped, so every action reports the default category.
        this.register(id, action);
    }

    public void remove(String id) {
        if (map == null || !hasAction(id)) {
            return;
        }
        map.remove(id);
        removeAdapter(id);
        fireRegistryEvent(id, false);
    }

    private void removeAdapters() {
        for (String id : getActionIDs()) {
            removeAdapter(id);
        }
    }

    private void removeAdapter(String id) {
        ActionAdapter adapter = adapters.remove(id);
        if (adapter != null) {
            adapter.dispose();
        }
    }

    public Category getCategory(String id) {
        // Only the default category's id matches. When a default category is set, a null id throws
        // NullPointerException.
        return defaultCategory != null && id.equals(defaultCategory.getID()) ? defaultCategory : null;
    }

    public void registerCategory(Category c) {
        // Not applicable
    }

    public String getActionCategoryID(String id) {
        // Returns the default category for any id, registered or not.
        return defaultCategory != null ? defaultCategory.getID() : null;
    }

    public ActionProperties getActionFace(String id, String context) {
        if (!hasAction(id)) {
            return null;
        }
        // The context is ignored, so every context gets the same adapter.
        ActionAdapter adapter = adapters.get(id);
        if (adapter == null) {
            adapter = new ActionAdapter(getAction(id));
            adapters.put(id, adapter);
        }
        return adapter;
    }

    public String[] getCategoryIDs() {
        return defaultCategory != null ? new String[]{defaultCategory.getID()}
                : EMPTY_ARRAY;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String[] getActionIDs() {
        if (map == null || map.size() == 0) {
            return EMPTY_ARRAY;
        }
        // keys() lists only this map's own keys, not those of a parent ActionMap. Non-String keys
        // are skipped because ids are strings.
        Object[] keys = map.keys();
        List list = new ArrayList(keys.length);
        for (Object key : keys) {
            if (key instanceof String) {
                list.add(key);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    ////////////// Event Handling ///////////////////
    protected void fireRegistryEvent(String id, boolean add) {
        Object[] listeners = listenerList.getListenerList();
        RegistryEvent event = null;
        // Walks class and listener pairs from last to first. One event is shared and is created
        // only if a RegistryListener is present.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RegistryListener.class) {
                if (event == null) {
                    event = new RegistryEvent(this, id);
                }
                if (add) {
                    ((RegistryListener) listeners[i + 1]).actionRegistered(event);
                } else {
                    ((RegistryListener) listeners[i + 1]).actionRemoved(event);
                }
            }
        }
    }

    ///////////// ActionMap handling ////////////////
    public void setActionMap(ActionMap map) {
        // Order matters here. The removal events and adapter disposal read ids from the old map,
        // so both must happen before the field is replaced. The new ids are then announced from
        // the new map.
        fireEvents(false);
        removeAdapters();
        this.map = map;
        fireEvents(true);
    }

    private void fireEvents(boolean registered) {
        for (String key : getActionIDs()) {
            fireRegistryEvent(key, registered);
        }
    }

    ///////////// ActionRegistry interface /////////////
    public void addRegistryListener(RegistryListener rl) {
        listenerList.add(RegistryListener.class, rl);
    }

    public void removeRegistryListener(RegistryListener rl) {
        listenerList.remove(RegistryListener.class, rl);
    }
}
