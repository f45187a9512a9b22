/*
 * Wraps another registry for one context, passing most queries through and rejecting every change.
 * When an action from the delegate can supply per-context copies, getAction asks it for one and
 * caches the copy by id, so repeated calls return the same copy for this context. Actions marked
 * as not visible in popups come back as null. Registry events from the delegate are forwarded to
 * this registry's own listeners.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.WeakRegistryListener;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * This registry wraps an existing action registry and handles popup actions.
 * This registry makes sure that the same popup action is not associated with multiple
 * RootPaneContainers.
 *
 * @see PopupActionProvider
 *
 */
public class ContextActionRegistry implements ActionRegistry, RegistryListener {

    private ActionRegistry delegate;
    private Context context;
    /**
     * Per-context copies by id. Only createLocalInstance fills it, and it is consulted before the
     * delegate.
     */
    private Map<String, Action> actionCache;
    private EventListenerList listenerList;

    public ContextActionRegistry(ActionRegistry delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
        actionCache = new HashMap<String, Action>();
        listenerList = new EventListenerList();
        delegate.addRegistryListener(new WeakRegistryListener(this, delegate));
    }

    /**
     * This implementation will try to create
     * a unique instance of the action if necessary.
     * @param id action id
     */
    public Action getAction(String id) {
        // A cached copy is returned even before the visibility check below.
        if (actionCache.containsKey(id)) {
            return actionCache.get(id);
        }
        Action action = delegate.getAction(id);
        // An explicit FALSE for VisibleInPopup hides the action; a missing value leaves it
        // visible.
        if (action != null && Boolean.FALSE.equals(action.getValue("VisibleInPopup"))) {
            return null; //suppressed action
        }

        // Without a context no copies are made, and the delegate's action is returned unchanged
        // and uncached.
        if (context == null) {
            return action;
        }
        if (action instanceof PopupActionProvider) {
            action = createLocalInstance(id, (PopupActionProvider) action);
        }
        return action;
    }

    public void remove(String id)  throws UnsupportedOperationException {
        //not supported
        throw new UnsupportedOperationException();
    }

    private Action createLocalInstance(String id, PopupActionProvider provider) {
        Action action = provider.createLocalInstance(context);
        // A null copy is not cached, so the provider is asked again on the next call.
        if (action == null) {
            return null; //suppressed action
        }
        actionCache.put(id, action);
        return action;
    }

    public boolean hasAction(String id) {
        // Hidden actions count too, so hasAction can be true while getAction returns null.
        return actionCache.containsKey(id) || delegate.hasAction(id);
    }

    public String getID(Action action) {
        if (action == null) {
            return null;
        }
        // Cached copies are matched first so a per-context copy maps back to its id. The delegate
        // does not know those objects.
        String id = findCachedID(action);
        if (id == null) {
            id = delegate.getID(action);
        }
        return id;
    }

    private String findCachedID(Action action) {
        // Linear scan over the cache using equals.
        for (Map.Entry<String, Action> entry : actionCache.entrySet()) {
            if (action.equals(entry.getValue())) {
                return (String) entry.getKey();
            }
        }
        return null;
    }

    public void addRegistryListener(RegistryListener listener) {
        listenerList.add(RegistryListener.class, listener);
    }

    public void removeRegistryListener(RegistryListener listener) {
        listenerList.remove(RegistryListener.class, listener);
    }

    private void fireActionRegistered(String actionID) {
        RegistryEvent event = null;
        Object[] list = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == RegistryListener.class) {
                if (event == null) {
                    event = new RegistryEvent(this, actionID);
                }
                ((RegistryListener) list[i + 1]).actionRegistered(event);
            }
        }
    }

    private void fireActionRemoved(String actionID) {
        // Notifies listeners first to last through getListeners, unlike fireActionRegistered,
        // which goes last to first.
        if (listenerList.getListenerCount(RegistryListener.class) == 0) {
            return;
        }
        RegistryEvent event = new RegistryEvent(this, actionID);
        RegistryListener[] listeners =
                listenerList.getListeners(RegistryListener.class);
        for (int i = 0;i < listeners.length;i++) {
            listeners[i].actionRemoved(event);
        }
    }

    public String getActionCategoryID(String id) {
        return delegate.getActionCategoryID(id);
    }

    public String[] getActionIDs() {
        return delegate.getActionIDs();
    }

    public Category getCategory(String id) {
        return delegate.getCategory(id);
    }

    public String[] getCategoryIDs() {
        return delegate.getCategoryIDs();
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        throw new UnsupportedOperationException();
    }

    public void register(String id, Action action) {
        throw new UnsupportedOperationException();
    }

    public void register(String id, String categoryID, Action action) {
        throw new UnsupportedOperationException();
    }

    public void registerCategory(Category category) {
        throw new UnsupportedOperationException();
    }

    public ActionProperties getActionFace(String id, String context) {
        // Properties come from the delegate, so every context shares them.
        return delegate.getActionFace(id, context);
    }

    public void actionRegistered(RegistryEvent event) {
        // Every delegate event is forwarded, and the cache is left as it is.
        fireActionRegistered(event.getActionID());
    }

    public void actionRemoved(RegistryEvent event) {
        fireActionRemoved(event.getActionID());
    }
}
