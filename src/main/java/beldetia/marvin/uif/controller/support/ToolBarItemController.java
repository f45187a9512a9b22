package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * Controller of an element of a tool bar: it adds its component to the tool bar.
 */
public interface ToolBarItemController extends ItemController {

    void fill(JToolBar toolBar);
}
