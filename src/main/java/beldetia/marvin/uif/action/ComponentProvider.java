package beldetia.marvin.uif.action;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions that supply their own component instead of the button or menu item the framework
 * would make for them.
 */
public interface ComponentProvider {

    /**
     * An action that supplies its own tool bar component.
     */
    interface ToolBarItemProvider {
        JComponent getToolBarItem();
    }

    /**
     * An action that supplies its own menu item.
     */
    interface MenuItemProvider {
        JMenuItem getMenuItem();
    }
}
