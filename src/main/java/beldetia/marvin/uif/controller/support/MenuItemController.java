package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controller of an element of a menu: it adds its component(s) to the menu it is filled into.
 */
public interface MenuItemController extends ItemController {

    void fill(JMenu menu);

    void fill(JMenuBar menuBar);

    void fill(JPopupMenu menu);
}
