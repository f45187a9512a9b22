/*
 * Makes a toggle button from the button factory set by configure and binds it to the provider. The
 * factory uses it for toggle actions on toolbars.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

class ToggleItemController extends AbstractToolBarItemController {

    public ToggleItemController(BindingProvider provider) {
        super(provider);
    }

    

    @Override
    protected JComponent createAndBindItem() {
        final JToggleButton result = getButtonFactory().createToggleButton();
        getProvider().bind(result);
        return result;
    }
}
