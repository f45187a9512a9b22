/*
 * Makes a radio-button menu item from the menu factory set by configure and binds it to the
 * provider. The factory uses it for toggle actions marked as radio.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;

class RadioMenuController extends AbstractMenuItemController {
    
    public RadioMenuController(final BindingProvider provider) {
        super(provider);
    }

    

    @Override
    protected JComponent createAndBindItem() {
        final JRadioButtonMenuItem item = getMenuFactory().createRadioButtonMenuItem();
        getProvider().bind(item);        
        return item;
    }
}
