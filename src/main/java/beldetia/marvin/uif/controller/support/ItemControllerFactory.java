package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.Item;

/**
 * Creates the controllers of the items of menus and tool bars.
 */
public interface ItemControllerFactory {

    /**
     * Returns the controller of a menu element, or null if the item cannot be shown (its action
     * is not registered).
     */
    MenuItemController createMenuController(Item item);

    /**
     * Returns the controller of a tool bar element, or null if the item cannot be shown.
     */
    ToolBarItemController createToolBarController(Item item);

    void addFactoryListener(FactoryListener listener);

    void removeFactoryListener(FactoryListener listener);
}
