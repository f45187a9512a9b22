/*
 * Turns model items into controllers by looking up each item's ID in the ActionRegistry.
 * Separators become SeparatorControllers, groups become MenuControllers, and other items get
 * controllers from an ItemFactory wired to this factory's BindingManager. A missing action yields
 * null, except for menus, which fall back to a placeholder action. Registry add and remove events
 * are relayed to FactoryListeners as controller-changed notices. The registry subscription is
 * active only while at least one factory listener is registered.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.impl.item.ItemFactory;
import beldetia.marvin.uif.controller.support.FactoryListener;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.NullAction;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

public class DefaultControllerFactory implements ItemControllerFactory, RegistryListener {

	private ActionRegistry registry;
	private BindingManager manager;
	private ItemFactory factory;
	
	private MenuFactory menuFactory;
	private ButtonFactory buttonFactory;
	
	private RegistryListener listener;
	
	private EventListenerList listenerList;

	/**
	 * Read when each menu controller is created, so changing it does not affect menus created
	 * earlier.
	 */
	private boolean lazyMenus = true;
	
	public DefaultControllerFactory(ActionRegistry registry, String bindingType) {
		this(registry, bindingType, DefaultButtonFactory.getInstance(), DefaultMenuFactory.getInstance());				
	}
	
	public DefaultControllerFactory(ActionRegistry registry, String type, ButtonFactory buttonFactory, MenuFactory menuFactory) {
		this.registry = registry;
		this.menuFactory = menuFactory;
		this.buttonFactory = buttonFactory;

		// The same manager backs the item controllers, the menu binding providers and the
		// top-level controller's context updates.
		manager = new BindingManager(registry, type);
		factory = new ItemFactory(manager, menuFactory, buttonFactory);
		
		listenerList = new EventListenerList();
		// One listener instance is reused, so the add and remove calls on the registry refer to
		// the same object.
		listener = new WeakRegistryListener(this, registry);
	}
	
	/**
	 * The placeholder carries the item's ID as its action command, so a group with no registered
	 * action still gets a menu that can be bound.
	 */
	private Action createDummy(Item item) {
		Action a = new NullAction(null);
		a.putValue(Action.ACTION_COMMAND_KEY, item.getID());
		return a;
	}
	
	public BindingManager getBindingManager() {
		return manager;
	}

	/**
	 * The separator check comes first, so a group flagged as a separator becomes a separator
	 * rather than a submenu.
	 */
	public MenuItemController createMenuController(Item item) {
		if (item.isSeparator()) {
			return new SeparatorController();
		} else if (item instanceof ItemGroup) {
			return createMenu(item);
		}
		return createMenuItem(item);
	}
	
	private MenuItemController createMenuItem(Item item) {
		Action a = registry.getAction(item.getID());
		if (a == null) {
			// Callers receive null for items whose action is not registered and must skip them.
			return null;
		}
		return factory.createController(a, item.getDisplayProperties());			
	}

	private MenuController createMenu(Item item) {
		ItemGroup group = (ItemGroup)item;
		Action a = registry.getAction(item.getID());
		if (a == null) {
			a = createDummy(item);
		}
		MenuController c = 
			new MenuController(group, this, createBindingProvider(item.getDisplayProperties(), a), menuFactory);	
		c.setLazyUpdate(lazyMenus);
		return c;
	}
	
	private BindingProvider createBindingProvider(DisplayProperties props, Action a) {
		return manager.createProvider(a, props);
	}
	
	/**
	 * Groups get no special case here; they are looked up by ID like any other item.
	 */
	public ToolBarItemController createToolBarController(Item item) {
		if (item.isSeparator()) {
			return new SeparatorController();
		}
	
		Action a = registry.getAction(item.getID());
		if (a != null) {
			return factory.createToolBarController(a, item.getDisplayProperties());		
		} 
		return null;		
	}
	
	/**
	 * The change is pushed into the ItemFactory for later item controllers, and later menus use
	 * the new menu factory. Controllers that already exist keep the factories they were created
	 * with.
	 */
	public void setButtonFactory(ButtonFactory factory) {
		buttonFactory = factory;
		reconfigureFactory();
	}
	
	public void setMenuFactory(MenuFactory factory) {
		menuFactory = factory;
		reconfigureFactory();
	}
	private void reconfigureFactory() {
		this.factory.setButtonFactory(buttonFactory);
		this.factory.setMenuFactory(menuFactory);
	}
	
	/**
	 * getListeners returns a fresh array, so a listener that adds or removes listeners while being
	 * notified does not disturb this loop.
	 */
	private void fireFactoryChanged(String actionID) {
		FactoryListener[] ls = listenerList.getListeners(FactoryListener.class);
		for (int i = 0; i < ls.length; i++) {
			ls[i].controllerChanged(actionID);
		}
	}

	public boolean getUseLazyMenus() {
		return lazyMenus;
	}
	
	public void setUseLazyMenus(boolean b) {
		lazyMenus = b;
	}
	
	/**
	 * The subscription follows the listener count. For example, adding A and then B subscribes
	 * once; removing A leaves a count of 1, and removing B drops it to 0 and unsubscribes.
	 */
	public synchronized void addFactoryListener(FactoryListener l) {
		listenerList.add(FactoryListener.class, l);
		if (listenerList.getListenerCount(FactoryListener.class) == 1) {
			registry.addRegistryListener(listener);			
		}
	}
	
	public synchronized void removeFactoryListener(FactoryListener l) {
		listenerList.remove(FactoryListener.class, l);
		if (listenerList.getListenerCount(FactoryListener.class) == 0) {
			registry.removeRegistryListener(listener);
		}
	}
	
	/**
	 * Registration and removal produce the same notice; listeners only learn which action ID
	 * changed.
	 */
	public void actionRegistered(RegistryEvent evt) {
		fireFactoryChanged(evt.getActionID());
	}

	public void actionRemoved(RegistryEvent evt) {
		fireFactoryChanged(evt.getActionID());
	}

}
