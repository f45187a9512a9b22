/*
 * Base for controllers that own a top-level Swing container built from an item group. It keeps
 * switches for menu icons and mnemonics, seeded from GUIDefaults. When a switch actually changes,
 * it pushes them to its BindingManager as a ConfigurationContext, then revalidates and repaints
 * the container if one exists. It also holds the button and menu factories that subclasses use to
 * build containers. It listens to the container for look-and-feel changes so the controller can
 * call updateUI. dispose releases all bindings and detaches that listener before the superclass
 * teardown.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

abstract class AbstractTopLevelController<T extends ItemController, E extends JComponent> 
	extends AbstractGroupController<T, E> implements TopLevelController<E> {

	private boolean showMenuIcons;
	private boolean showMnemonic;
	
	private ButtonFactory buttonFactory;
	private MenuFactory menuFactory;
	
	private BindingManager manager;
	
	
	private PropertyChangeListener uiHandler;

	public AbstractTopLevelController(ItemGroup model, ItemControllerFactory factory, BindingManager bindingManager) {
		super(model, factory);
		
		manager = bindingManager;
		// init only reads the defaults; pushing them into the manager is left to subclasses, which
		// call updateBindings.
		init();
	}

	private void init() {
		showMenuIcons = GUIDefaults.getDefaultMenuIconVisible();
		showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
	}
	
	/**
	 * The handler is kept in a field so that dispose removes the same instance it added here.
	 */
	protected void initContainer(E gui) {
		
		uiHandler = new UIHandler(this, gui);
		gui.addPropertyChangeListener(uiHandler);
	}

	protected ConfigurationContext getContext() {
		return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic());
	}

	/**
	 * A new context is built from the current switches on each call. The container is only
	 * refreshed if it has already been created, so this call never forces one into existence.
	 */
	protected final void updateBindings() {
		manager.setContext(getContext());
		if (hasComponent()) {
			getContainer().revalidate();
			getContainer().repaint();
		}
	}

	public boolean getShowMenuIcons() {
		return showMenuIcons;
	}
	
	public boolean getShowMnemonic() {
		return showMnemonic;
	}
	
	/**
	 * Setting the value it already has returns early, with no context push and no repaint.
	 */
	public void setShowMenuIcons(boolean enabled) {
		if (enabled != getShowMenuIcons()) {
			showMenuIcons = enabled;
			updateBindings();
		}
	}

	public void setShowMnemonic(boolean enabled) {
		if (enabled != getShowMnemonic()) {
			showMnemonic = enabled;
			updateBindings();
		}
	}
	
	/**
	 * Both factories stay null until ControllerBuilder sets them after construction, so container
	 * creation that uses them has to happen after that.
	 */
	ButtonFactory getButtonFactory() {
		return buttonFactory;
	}
	
	void setButtonFactory(ButtonFactory factory) {
		buttonFactory = factory;
	}
	
	MenuFactory getMenuFactory() {
		return menuFactory;
	}
	
	void setMenuFactory(MenuFactory factory) {
		menuFactory = factory;
	}
	
	protected void uiChanged() {
		updateUI();
	}

	public void dispose() {
		manager.releaseAll();
		if (hasComponent()) {
			getContainer().removePropertyChangeListener(uiHandler);
		}
		super.dispose();
	}
	
	/**
	 * Enabling is ignored: setEnabled does nothing and isEnabled always reports true.
	 */
	public void setEnabled(boolean enabled) {
	}

	public boolean isEnabled() {
		return true;
	}

	// Forwards look-and-feel changes of the container to the controller
	private static class UIHandler extends WeakPropertyChangeListener {

		public UIHandler(AbstractTopLevelController<?, ?> controller, Object source) {
			super(controller, source);
		}

		protected void propertyChanged(Object listener, Object source, PropertyChangeEvent evt) {
			// A null property name means an unspecified set of properties changed, so it is
			// treated as a possible UI change.
			if (evt.getPropertyName() == null || "UI".equals(evt.getPropertyName())) {
				((AbstractTopLevelController<?, ?>)listener).uiChanged();
			}
		}
	}
}
