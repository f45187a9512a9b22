/*
 * Builds the controllers that put Swing Actions into menus and toolbars. It picks the controller
 * class from the action's type and wraps the action in a BindingProvider obtained from the
 * BindingManager. Menu requests go through the createController overloads: each overload except
 * the BindingProvider one turns a null action into a SeparatorController, and all of them end in
 * createControllerImpl. Toolbar requests go through createToolBarController. Controllers built
 * there get the factory's current button and menu factories via configure, except DynamicMenuItem
 * and separators, so the setters affect only controllers created afterwards.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.Action;

public class ItemFactory {
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;

    /**
     * Fixed for the factory's lifetime, unlike the button and menu factories, which the setters
     * can replace.
     */
    private final BindingManager manager;
    
    public ItemFactory(BindingManager manager, MenuFactory menuFactory, ButtonFactory buttonFactory) {
        this.manager = manager;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
    }

    public MenuItemController createController(final Action action, final DisplayProperties properties) {        
        if (action == null) {
            return new SeparatorController();
        }

        // properties may be null; the manager then builds the provider from the action alone.
        return createController(action, createProvider(action, properties));
    }

    public MenuItemController createController(final Action action) {
        // The cast picks the DisplayProperties overload, since a bare null would match the String
        // and BindingProvider overloads as well.
        return createController(action, (DisplayProperties)null);
    }
    
    public MenuItemController createController(final Action action, final String id) {
        if (action == null) {
            return new SeparatorController();
        }

        return createController(action, createProvider(action, id));
    }

    /**
     * Passes checkDynamic as true, so a DynamicMenuProvider action becomes a DynamicMenuItem here.
     */
    public MenuItemController createController(final Action action, final BindingProvider provider) {
        return createControllerImpl(action, provider, true);
    }

    /**
     * provider != action keeps a dynamic provider that lists itself among its own children from
     * being wrapped in another DynamicMenuItem; that child is built as a custom, toggle or default
     * item instead.
     */
    public MenuItemController createDynamicChildController(final DynamicMenuProvider provider, final Action action) {
        if (action == null) {
            return new SeparatorController();
        }

        return createControllerImpl(action, createProvider(action, (DisplayProperties)null), provider != action);
    }
    
    /**
     * The order of checks decides the type: a MenuItemProvider wins even if it is also dynamic,
     * and a toggle action is tested for radio before falling back to a checkbox. The
     * DynamicMenuItem receives this factory to build its own children and returns before
     * configure.
     */
    private MenuItemController createControllerImpl(final Action action, final BindingProvider provider, final boolean checkDynamic) {
        AbstractMenuItemController result = null;

        if (action instanceof ComponentProvider.MenuItemProvider) {
            result = new CustomMenuItemController((ComponentProvider.MenuItemProvider)action, provider);
        } else if (action instanceof DynamicMenuProvider && checkDynamic) {
            return new DynamicMenuItem((DynamicMenuProvider)action, this);
        } else if (AbstractExtendedAction.isToggleAction(action)) {
            if (AbstractExtendedAction.isRadio(action)) {
                result = new RadioMenuController(provider);
            } else {
                result = new CheckBoxMenuController(provider);
            }
        } else {
            result = new DefaultMenuItemController(provider);
        }
        configure(result);
        return result;
    }
    
    public ToolBarItemController createToolBarController(final Action action) {
        return createToolBarController(action, (DisplayProperties)null);
    }
    
    public ToolBarItemController createToolBarController(final Action action, final DisplayProperties properties) {
        // The provider is built from the action even when the ActionGroup branch binds to another
        // action.
        final BindingProvider provider = createProvider(action, properties);
        AbstractToolBarItemController result = null;
        
        if (action instanceof ComponentProvider.ToolBarItemProvider) {
            result = new CustomToolBarItemController((ComponentProvider.ToolBarItemProvider)action, provider);
        } else if (action instanceof ActionGroup) {
            final ActionGroup group = (ActionGroup) action;
            
            // A group with no default action binds to itself. For example, a group whose
            // getDefaultAction returns action A gets a provider for A, and the group is passed
            // separately for its members.
            final Action defaultAction = group.getDefaultAction() != null ? group.getDefaultAction() : group;
            result = new ActionGroupToolbarController(createProvider(defaultAction), group, this);
        } else if (AbstractExtendedAction.isToggleAction(action)) {
            result = new ToggleItemController(provider);
        } else {
            result = new DefaultToolBarItemController(provider);
        }
        configure(result);
        
        return result;
    }
    
    public BindingProvider createProvider(final Action action, final String id) {
        return manager.createProvider(action, id);
    }

    public BindingProvider createProvider(final Action action) {
        return createProvider(action, (DisplayProperties)null);
    }

    public BindingProvider createProvider(final Action action, final DisplayProperties properties) {
        return manager.createProvider(action, properties);
    }

    /**
     * The factories are copied into each controller at creation time, so later setter calls do not
     * reach controllers already built.
     */
    private void configure(final AbstractItemController controller) {        
        controller.setButtonFactory(buttonFactory);
        controller.setMenuFactory(menuFactory);        
    }
    
    public void setButtonFactory(final ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }
    
    public void setMenuFactory(final MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }
}
