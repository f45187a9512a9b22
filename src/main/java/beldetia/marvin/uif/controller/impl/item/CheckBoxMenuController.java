package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;

/**
 * Menu controller of a toggle action that is not a radio action: a check box menu item.
 */
class CheckBoxMenuController extends AbstractMenuItemController {

    public CheckBoxMenuController(BindingProvider provider) {
        super(provider);
    }

    @Override
    protected JComponent createAndBindItem() {
        JCheckBoxMenuItem item = getMenuFactory().createCheckBoxMenuItem();
        getProvider().bind(item);
        return item;
    }
}
