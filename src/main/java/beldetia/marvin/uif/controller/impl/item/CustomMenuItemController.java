package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;

/**
 * Menu controller of an action that supplies its own menu item; the item is used as it is.
 */
class CustomMenuItemController extends AbstractMenuItemController {

    private final ComponentProvider.MenuItemProvider itemProvider;

    public CustomMenuItemController(ComponentProvider.MenuItemProvider itemProvider, BindingProvider provider) {
        super(provider);
        this.itemProvider = itemProvider;
    }

    @Override
    protected JComponent createAndBindItem() {
        return itemProvider.getMenuItem();
    }

    /**
     * The item belongs to the action, so there is no binding to release.
     */
    @Override
    public void dispose() {
    }
}
