/*
 * Drives a popup menu built from an item group. The popup it creates carries a listener, and each
 * time the popup is about to show, the content is rebuilt through contentChanged, but only when
 * hasVisibleDynamicItem reports a visible dynamic item. When the controller is built with
 * disposeOnClose, hiding the popup schedules dispose on the event thread, and dispose unhooks the
 * listener before the inherited cleanup runs.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The controller listens the show event on the popup menu. When this occures and a dynamic
 * item is visible, it updates the content. Optionally disposes itself when the popup is closed.
 */
class PopupControllerImpl extends AbstractTopLevelController<MenuItemController, JPopupMenu> {

    /**
     * One handler instance is kept so that dispose can remove the same object that createContainer
     * registered.
     */
    private PopupMenuListener listener = new PopupHandler();
    private boolean disposeOnClose;

    public PopupControllerImpl(ItemGroup menu, BindingManager manager, ItemControllerFactory factory, boolean disposeOnClose) {
        super(menu, factory, manager);
        this.disposeOnClose = disposeOnClose;
        updateBindings();        
    }

    public JPopupMenu getComponent() {
        // just a shortcut
        return getContainer();
    }

    
    protected JPopupMenu createContainer() {
        JPopupMenu menu = getMenuFactory().createPopupMenu();        
        // Without this listener, neither the refresh on show nor the dispose on close would
        // happen.
        menu.addPopupMenuListener(listener);
        return menu;
    }
    
    
    protected void fillContainer(MenuItemController sub) {
        sub.fill(getComponent());
    }
    
    protected MenuItemController createController(Item item) {
        return createMenuController(item);
    }

    private boolean needUpdate() {
        return hasVisibleDynamicItem();
    }

    private class PopupHandler implements PopupMenuListener {
        
        public void popupMenuCanceled(PopupMenuEvent e) {
            // don't care
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            if (disposeOnClose)
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dispose();
                    }
                });
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Menus without a visible dynamic item are shown as they are, without a rebuild.
            if (needUpdate())
                contentChanged();
        }
        
    }
    

    public void dispose() {
        // remove this listener
        if (hasComponent())
            getComponent().removePopupMenuListener(listener);
        super.dispose();
    }



}
