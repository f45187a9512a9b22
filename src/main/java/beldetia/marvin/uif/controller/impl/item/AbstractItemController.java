/*
 * Base of the menu and tool bar item controllers: it holds the binding provider and the two
 * component factories, and creates its component lazily. The first getComponent calls
 * createAndBindItem, and the shown subclasses use the factories there, so the factories must be
 * set before that call. dispose releases the binding through the provider and forgets the
 * component, so a later getComponent creates and binds a new one.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ItemController;

import javax.swing.JComponent;

/**
 * Base of the item controllers: the component is created and bound on first use, and its
 * binding is released on dispose.
 */
abstract class AbstractItemController implements ItemController {

    private final BindingProvider provider;
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;
    private JComponent component;

    protected AbstractItemController(BindingProvider provider) {
        this.provider = provider;
    }

    protected BindingProvider getProvider() {
        return provider;
    }

    ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    MenuFactory getMenuFactory() {
        return menuFactory;
    }

    void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * Creates the component and binds it to the action.
     */
    protected abstract JComponent createAndBindItem();

    /**
     * Once created, the same component is returned on every call until dispose clears it.
     */
    protected final JComponent getComponent() {
        if (component == null) {
            component = createAndBindItem();
        }
        return component;
    }

    /**
     * Lets subclasses test for the component without creating it as a side effect, as getComponent
     * would.
     */
    protected final boolean hasComponent() {
        return component != null;
    }

    public boolean isDynamic() {
        return false;
    }

    public void updateUI() {
        // A controller whose component was never created has nothing to update.
        if (component != null) {
            component.updateUI();
        }
    }

    public void dispose() {
        // A null provider is allowed; the component reference is cleared either way.
        if (component != null && provider != null) {
            provider.release(component);
        }
        component = null;
    }
}
