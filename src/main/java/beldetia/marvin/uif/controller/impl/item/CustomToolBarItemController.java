package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;

/**
 * Tool bar controller of an action that supplies its own component (e.g. a combo box); the
 * component is used as it is.
 */
class CustomToolBarItemController extends AbstractToolBarItemController {

    private final ComponentProvider.ToolBarItemProvider itemProvider;

    public CustomToolBarItemController(ComponentProvider.ToolBarItemProvider itemProvider, BindingProvider provider) {
        super(provider);
        this.itemProvider = itemProvider;
    }

    @Override
    protected JComponent createAndBindItem() {
        return itemProvider.getToolBarItem();
    }

    /**
     * The component belongs to the action, so there is no binding to release.
     */
    @Override
    public void dispose() {
    }
}
