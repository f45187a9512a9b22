/*
 * Controls one JMenu built from an item group, and is itself a menu item controller so a parent
 * bar, menu or popup can add it. The menu's own appearance comes from a BindingProvider that is
 * bound when the container is set up and released on dispose. When the group's content changes,
 * the menu is emptied and marked dirty. A lazy menu is refilled only when it is next selected;
 * otherwise it is refilled at once and hidden if nothing visible remains. Selection also refills
 * the menu whenever a visible dynamic item exists.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuController extends AbstractGroupController<MenuItemController, JMenu> implements MenuItemController {

	private MenuFactory menuFactory;
	private final BindingProvider provider;
	
	private MenuHandler menuHandler;
	
	private boolean dirty;
	private boolean lazyUpdate = true;

	public MenuController(ItemGroup model, ItemControllerFactory factory, BindingProvider provider, MenuFactory menuFactory) {
		super(model, factory);

		this.provider = provider;
		this.menuFactory = menuFactory;
		menuHandler = new MenuHandler();
	}

	protected JMenu createContainer() {
		return menuFactory.createMenu();
	}

	protected void initContainer(JMenu gui) {
		super.initContainer(gui);
		provider.bind(gui);
		gui.addMenuListener(menuHandler);
	}

	protected void contentChanged() {
		// The menu is emptied in both modes, so a lazy menu stays empty until it is opened.
		getContainer().removeAll();
		dirty = true;
		// lazy menus are rebuilt when they are next selected
		if (isLazyUpdate()) return;
		update();
	}
	
	private void update() {
		contentChangedImpl();
		if (!isLazyUpdate()) {
			// Visibility is recomputed only in eager mode. A lazy menu may be empty until opened,
			// and hiding it would stop it from being selected and filled.
			getContainer().setVisible(hasVisibleMenuComponent() || hasVisibleDynamicItem());
		}
		dirty = false;
	}
	
	protected void fillContainer(MenuItemController c) {
		c.fill(getContainer());		
	}

	/**
	 * Counts only components already in the menu, so it must run after contentChangedImpl has
	 * refilled it.
	 */
	private boolean hasVisibleMenuComponent() {
		for (int i = 0; i < getContainer().getMenuComponentCount(); i++) {
			if (getContainer().getMenuComponent(i).isVisible()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each overload adds this controller's JMenu to the given parent.
	 */
	public void fill(JMenu menu) {
		menu.add(getContainer());		
	}

	public void fill(JMenuBar menu) {
		menu.add(getContainer());		
	}

	public void fill(JPopupMenu menu) {
		menu.add(getContainer());
	}
	
	/**
	 * A menu is never dynamic itself; only its children can be.
	 */
	public boolean isDynamic() {
		return false;
	}

	/**
	 * For example, a menu that is not dirty and has no visible dynamic item does nothing when
	 * selected.
	 */
	private boolean needUpdate() {
		return hasVisibleDynamicItem() || dirty;
	}
	
	/**
	 * The listener and binding are released only if a container was ever created, so disposing
	 * never creates one.
	 */
	public void dispose() {
		if (hasComponent()) {
			getContainer().removeMenuListener(menuHandler);
			provider.release(getContainer());
		}
		super.dispose();
	}

	protected MenuItemController createController(Item item) {
		return createMenuController(item);
	}

	void setMenuFactory(MenuFactory factory) {
		menuFactory = factory;
	}
	
	MenuFactory getMenuFactory() {
		return menuFactory;
	}
	
	void setLazyUpdate(boolean b) {
		lazyUpdate = b;
	}
	
	boolean isLazyUpdate() {
		return lazyUpdate;
	}
	
	private class MenuHandler implements MenuListener {

		public void menuCanceled(MenuEvent e) {
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuSelected(MenuEvent e) {
			if (needUpdate()) {
				update();
			}
		}
	}
	
}
