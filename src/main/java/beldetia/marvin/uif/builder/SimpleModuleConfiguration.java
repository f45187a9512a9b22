/*
 * Wraps exactly one GUIRegistry and one ActionSet as a fixed module configuration, where that
 * registry is the only id, the active one and its own base. Actions are installed into a new
 * ActionManager on each call. The shortcut manager is built once and then reused. Adding
 * registries and exporting throw UnsupportedOperationException, importConfiguration returns null,
 * and the other loading, saving and state-changing methods do nothing.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * A simple implementation of ModuleConfiguration. It contains a GUIRegistry, and an ActionSet.
 */
public class SimpleModuleConfiguration implements ModuleConfiguration {
	
	/**
	 * Returned for its own id only; it is also the active registry.
	 */
	private GUIRegistry registry;
	private ActionSet actionSet;
	/**
	 * Built on the first createShortcutManager call and returned by every later call.
	 */
	private ShortcutManager shortcuts;
	
	public SimpleModuleConfiguration(GUIRegistry uiObj, ActionSet actionSet) {
		this.actionSet = actionSet;
		this.registry = uiObj;
	}
	
	public void addRegistry(GUIRegistry defaults, boolean isdefault) {
		throw new UnsupportedOperationException();
	}

	public ActionRegistry createActions(ActionRegistry registry, Configurer[] confs) {
		ActionManager actManager = new ActionManager(registry);
		actionSet.installActions(actManager, confs);		
		return actManager;
	}

	public void exportConfiguration(OutputStream ostr, String registryID, boolean serialize) {
		throw new UnsupportedOperationException();
	}

	public String getActive() {
		return registry.getID();
	}

	public GUIRegistry getActiveRegistry() {
		return registry;
	}

	public GUIRegistry getRegistry(String id) {
		// The identity test lets a null id find a registry whose id is null; any other id returns
		// null.
		return id == registry.getID() || (id != null && id.equals(registry.getID())) ? registry : null;
	}

	public GUIRegistry getRegistryDefaults(String id) {
		return getRegistry(id);
	}

	public String[] getRegistryIDs() {
		return new String[] {registry.getID()};
	}

	public String getRegistryName(String id) {
		GUIRegistry uiObject = getRegistry(id);
		return uiObject != null ? uiObject.getDisplayName() : null;
	}

	public ShortcutManager createShortcutManager() {
		// Shortcuts are installed only once, so all callers share the same manager and its later
		// changes.
		if (shortcuts == null) {
			shortcuts = new ShortcutManager();
			actionSet.installShortcuts(shortcuts);
		}
		
		return shortcuts;
	}

	public String importConfiguration(InputStream istr, boolean serialized) {
		return null;
	}

	public void loadShortcutConfiguration(ShortcutManager shortcuts, InputStream istr) {
	}

	public void removeRegistry(String id) {
	}

	public void resetRegistry(String id) {		
	}

	public void saveShortcutConfiguration(ShortcutManager shortcuts, OutputStream os) {
	}

	public void setActive(String conf) {
	}

	public void loadConfiguration(InputStream is) {
	}

	public void saveConfiguration(OutputStream os) {
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
	}

    /**
     * The shallow copy shares the registry, the action set and the cached shortcut manager; it
     * returns null when the class does not support cloning.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch(CloneNotSupportedException ex) {
            return null;
        }
    }
}
