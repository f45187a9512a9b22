/*
 * Creates a plain menu item from the menu factory and binds it to the action through the provider
 * on first use. The base classes add it to menus and release the binding on dispose.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Menu controller of an ordinary action: a plain menu item.
 */
class DefaultMenuItemController extends AbstractMenuItemController {

    public DefaultMenuItemController(BindingProvider provider) {
        super(provider);
    }

    @Override
    protected JComponent createAndBindItem() {
        JMenuItem item = getMenuFactory().createMenuItem();
        getProvider().bind(item);
        return item;
    }
}
