/*
 * Acts as the placeholder for a null action. It adds a separator to toolbars and popup menus and
 * glue to a menu bar, keeping the last added component for updateUI.
 */
package beldetia.marvin.uif.controller.support;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class SeparatorController implements ToolBarItemController, MenuItemController {
    private JComponent component;
    
    public void fill(final JToolBar bar) {
        component = (JComponent)bar.add(new JToolBar.Separator());
    }
    
    public void dispose() {
        component = null;

    }

    public boolean isDynamic() {
        return false;
    }

    public void fill(final JMenu item) {
        // A JMenu is filled through its popup menu, so it gets the same separator type.
        fill(item.getPopupMenu());
    }



    public void fill(final JMenuBar bar) {
        component = (JComponent)bar.add(Box.createGlue());        
    }

    public void fill(final JPopupMenu bar) {
        component = (JComponent)bar.add(new JPopupMenu.Separator());
    }

    /**
     * fill must have been called first; otherwise component is null.
     */
    public void updateUI() {
        component.updateUI();
    }
}
