/*
 * Base of the controllers that put a single component into a menu: each fill overload adds the one
 * lazily created component to the given menu, menu bar or popup.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Base of the controllers of single menu entries.
 */
abstract class AbstractMenuItemController extends AbstractItemController implements MenuItemController {

    protected AbstractMenuItemController(BindingProvider provider) {
        super(provider);
    }

    public void fill(JMenu menu) {
        // A Swing component has only one parent, so filling a second container moves the same
        // component out of the first.
        menu.add(getComponent());
    }

    public void fill(JMenuBar menuBar) {
        menuBar.add(getComponent());
    }

    public void fill(JPopupMenu menu) {
        menu.add(getComponent());
    }
}
