/*
 * Creates a push button from the button factory and binds it through the provider on first use.
 * The base classes add it to the tool bar and release its binding on dispose.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Tool bar controller of an ordinary action: a push button.
 */
class DefaultToolBarItemController extends AbstractToolBarItemController {

    public DefaultToolBarItemController(BindingProvider provider) {
        super(provider);
    }

    @Override
    protected JComponent createAndBindItem() {
        JButton button = getButtonFactory().createButton();
        getProvider().bind(button);
        return button;
    }
}
