/*
 * Entry point that builds menu bar, popup and toolbar controllers from model groups. Each create
 * call makes a fresh DefaultControllerFactory for the given binding type from the builder's
 * current registry and factories. It hands that factory's BindingManager to the new controller,
 * then copies the button and menu factories onto the controller. Changing the builder's registry
 * or factories affects only controllers built afterwards. The no-argument constructor leaves the
 * registry unset until setRegistry is called.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public final class ControllerBuilder implements Factory {

	private ActionRegistry registry;
	private ButtonFactory buttonFactory;
	private MenuFactory menuFactory;
	
	public ControllerBuilder() {
		buttonFactory = DefaultButtonFactory.getInstance();
		menuFactory = DefaultMenuFactory.getInstance();
	}
	
	public ControllerBuilder(ActionRegistry registry, ButtonFactory buttonFactory, MenuFactory menuFactory) {
		this.registry = registry;
		this.buttonFactory = buttonFactory;
		this.menuFactory = menuFactory;
	}
	
	public void setRegistry(ActionRegistry registry) {
		this.registry = registry;
	}
	
	public ButtonFactory getButtonFactory() {
		return buttonFactory;
	}
	
	public void setButtonFactory(ButtonFactory factory) {
		buttonFactory = factory;
	}
	
	public MenuFactory getMenuFactory() {
		return menuFactory;
	}
	
	public void setMenuFactory(MenuFactory factory) {
		menuFactory = factory;
	}
	
	public TopLevelController<JMenuBar> createMenuBar(ItemGroup model) {
		// The single-argument variants use the binding types "menu", "popup" and "toolbar"; popups
		// default to dynamic.
		return createMenuBar(model, "menu");
	}
	
	public TopLevelController<JMenuBar> createMenuBar(ItemGroup model, String type) {
		DefaultControllerFactory factory = createFactory(type);
		MenuBarControllerImpl menu = 
			new MenuBarControllerImpl(model, factory.getBindingManager(), factory);
		configure(menu);
		return menu;
	}	
	
	public TopLevelController<JPopupMenu> createPopup(ItemGroup model) {
		return createPopup(model, true);
	}

	public TopLevelController<JPopupMenu> createPopup(ItemGroup model, boolean dynamic) {
		return createPopup(model, "popup", dynamic);
	}
	
	public TopLevelController<JPopupMenu> createPopup(ItemGroup model, String type) {
		return createPopup(model, type, true);
	}
	
	public TopLevelController<JPopupMenu> createPopup(ItemGroup model, String type, boolean dynamic) {
		DefaultControllerFactory factory = createFactory(type);
		// This overrides the lazy setting made in createFactory. Submenus of a popup therefore
		// refill as soon as their content changes, while menu bar submenus wait until they are
		// selected.
		factory.setUseLazyMenus(false);
		PopupControllerImpl popup = 
			new PopupControllerImpl(model, factory.getBindingManager(), factory, dynamic);
		configure(popup);
		return popup;
	}

	public StyledController<JToolBar> createToolBar(ToolBarGroup model) {
		return createToolBar(model, "toolbar");
	}

	public StyledController<JToolBar> createToolBar(ToolBarGroup model, String type) {
		DefaultControllerFactory factory = createFactory(type);
		ToolBarControllerImpl toolBar = 
			new ToolBarControllerImpl(model, factory.getBindingManager(), factory);
		configure(toolBar);
		return toolBar;
	}

	/**
	 * A separate factory per controller gives each controller its own BindingManager.
	 */
	private DefaultControllerFactory createFactory(String type) {
		DefaultControllerFactory factory = 
			new DefaultControllerFactory(registry, type, buttonFactory, menuFactory);	
		factory.setUseLazyMenus(true);
		return factory;
	}
	
	/**
	 * Required for every controller, because AbstractTopLevelController starts with null factories
	 * and containers are built through them.
	 */
	private void configure(AbstractTopLevelController<?, ?> c) {
		c.setButtonFactory(buttonFactory);
		c.setMenuFactory(menuFactory);
	}
}
