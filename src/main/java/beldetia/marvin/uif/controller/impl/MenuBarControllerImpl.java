/*
 * Top-level controller for a menu bar. It builds the bar through the menu factory, gets a menu
 * controller for each item, and lets each controller add itself to the bar.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JMenuBar;

class MenuBarControllerImpl extends AbstractTopLevelController<MenuItemController, JMenuBar> {

	public MenuBarControllerImpl(ItemGroup model, BindingManager manager, ItemControllerFactory factory) {
		super(model, factory, manager);
		// Pushes the initial icon and mnemonic settings to the binding manager before any bar is
		// built.
		updateBindings();
	}

	public JMenuBar getComponent() {
		return getContainer();
	}

	protected JMenuBar createContainer() {
		// Depends on the menu factory that ControllerBuilder sets after construction.
		return getMenuFactory().createMenuBar();
	}

	protected void fillContainer(MenuItemController c) {
		c.fill(getComponent());		
	}

	protected MenuItemController createController(Item item) {
		return createMenuController(item);
	}

}
