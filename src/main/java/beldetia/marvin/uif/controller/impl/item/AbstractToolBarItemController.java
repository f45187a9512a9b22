/*
 * Base of the tool bar controllers: fill adds the single component to the tool bar, and the
 * component is created and bound on first use.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ToolBarItemController;

import javax.swing.JToolBar;

/**
 * Base of the controllers of tool bar elements.
 */
abstract class AbstractToolBarItemController extends AbstractItemController implements ToolBarItemController {

    protected AbstractToolBarItemController(BindingProvider provider) {
        super(provider);
    }

    public void fill(JToolBar toolBar) {
        toolBar.add(getComponent());
    }
}
