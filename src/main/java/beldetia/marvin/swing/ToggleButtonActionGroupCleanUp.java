/*
 * Keeps the radio menu items of one menu tied to their actions only while the menu is in use, then
 * calls removeFromAction on each item. The constructor climbs from the given menu through popup
 * invokers and component parents. If it reaches a JMenuBar, it listens for the top-level menu
 * being removed from the bar. Otherwise it listens for the outermost popup it passed to start
 * hiding. In both cases the item list is released once and the listeners are unregistered.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ToggleButtonActionGroupCleanUp implements PopupMenuListener, ContainerListener {
    private JPopupMenu topPopup = null;
    private JMenu topMenu = null;
    private Container menuParent = null;
    private Container menuBar = null;
    /**
     * Items released by cleanup; the same array is shared by both listener paths.
     */
    private ActionRadioButtonMenuItem[] menuItems;

    public ToggleButtonActionGroupCleanUp(final JMenu menu, final ActionRadioButtonMenuItem[] menuItems, final ToggleButtonActionGroup group) {
        this.menuItems = menuItems;
        JMenu lastMenu = null;

       // find top-level menu to register listener
       Component parent = menu;
       // Each pass moves one level up: a popup leads to its invoker, and a menu leads to its
       // container parent.
       while (parent != null) {
           if (parent instanceof JPopupMenu) {
               topPopup = (JPopupMenu)parent;
               // For a submenu's popup, the invoker is the JMenu that opened it, so the climb
               // continues at that menu.
               parent = topPopup.getInvoker();
               if (parent instanceof JMenu) {
                   lastMenu = (JMenu)parent;
               }
           }
           else if (parent instanceof JMenu) {
               lastMenu = (JMenu)parent;
               // Remembering each menu's popup means that when the climb ends outside a menu bar,
               // topPopup is the outermost popup reached.
               topPopup = lastMenu.getPopupMenu();
               parent = parent.getParent();
           }
           else if (parent instanceof JMenuBar) {
               menuBar = (JMenuBar)parent;
               // The last JMenu seen before the bar is the bar's direct child; componentRemoved
               // compares against it.
               topMenu = lastMenu;
               menuParent = menu.getParent();
               if (menuParent != null) {
                   menuParent.addContainerListener(this);
               }
               menuBar.addContainerListener(this);
               // Returning here skips the popup listener, so menus inside a bar are cleaned up on
               // removal from the bar and not on each close.
               return;
           }
           else {
               // Any other component ends the climb. topPopup was already set on the first pass,
               // because the start is a JMenu.
               break;
           }
       }
       // add listener to clean up when top-level menu is closed
       topPopup.addPopupMenuListener(this);
    }


    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
     */
    public void componentAdded(ContainerEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ContainerListener#componentRemoved(java.awt.event.ContainerEvent)
     */
    public void componentRemoved(ContainerEvent e) {
        // Only removal of the top-level menu triggers cleanup; other children added to or removed
        // from these containers are ignored.
        if (e.getChild() == topMenu) {
            cleanup();
            if (menuParent != null) {
                menuParent.removeContainerListener(this);
            }
            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        cleanup();
        // Unregistering makes this one-shot: the items are released on the first close only.
        topPopup.removePopupMenuListener(this);
    }

    private void cleanup() {
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].removeFromAction();
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

}
