/*
 * Expands a dynamic menu provider into one child controller per action that the provider returns
 * at fill time. Every fill call disposes the previous children and builds fresh ones, so updateUI
 * and dispose reach only the children of the last fill. Unlike the other menu controllers, it
 * keeps no component of its own.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Menu controller of a dynamic menu provider: each time the menu is filled, the provider is
 * asked for its current actions and an entry is made for each of them in place of the provider.
 */
class DynamicMenuItem implements MenuItemController {

    private final DynamicMenuProvider provider;
    private final ItemFactory factory;
    private final List<MenuItemController> children = new ArrayList<MenuItemController>();

    public DynamicMenuItem(DynamicMenuProvider provider, ItemFactory factory) {
        this.provider = provider;
        this.factory = factory;
    }

    private List<MenuItemController> createChildren() {
        // Filling a second menu disposes the children that were shown in the first one, because
        // only one set is kept.
        disposeChildren();
        Action[] actions = provider.getMenuItems();
        // A null array gives no entries, just like an empty one.
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                children.add(factory.createDynamicChildController(provider, actions[i]));
            }
        }
        return children;
    }

    private void disposeChildren() {
        for (MenuItemController child : children) {
            child.dispose();
        }
        children.clear();
    }

    public void fill(JMenu menu) {
        // Entries are added in the order the provider returns them, at the place where this
        // controller is filled.
        for (MenuItemController child : createChildren()) {
            child.fill(menu);
        }
    }

    public void fill(JMenuBar menuBar) {
        for (MenuItemController child : createChildren()) {
            child.fill(menuBar);
        }
    }

    public void fill(JPopupMenu menu) {
        for (MenuItemController child : createChildren()) {
            child.fill(menu);
        }
    }

    public boolean isDynamic() {
        // True because the entries are computed anew on each fill.
        return true;
    }

    public void updateUI() {
        for (MenuItemController child : children) {
            child.updateUI();
        }
    }

    public void dispose() {
        disposeChildren();
    }
}
