package beldetia.marvin.uif.controller.impl.binding;

import javax.swing.JMenuItem;

import beldetia.marvin.uif.action.ActionProperties;

/**
 * Configures menus like menu items, but a menu has no accelerator.
 */
class MenuConfigurer extends MenuItemConfigurer {

    private static final MenuConfigurer INSTANCE = new MenuConfigurer();

    static MenuConfigurer getInstance() {
        return INSTANCE;
    }

    private MenuConfigurer() {
    }

    @Override
    protected void configureAccelerator(JMenuItem item, ActionProperties properties) {
        // menus cannot have accelerators
    }
}
