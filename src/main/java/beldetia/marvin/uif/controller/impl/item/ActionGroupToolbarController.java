/*
 * Builds a split toggle button for an action group, with a popup that holds one menu entry per
 * group action. createAndBindItem fills the popup first, hands it to the button factory, binds the
 * button through buttonProvider and then starts listening to the group. A "defaultAction" change
 * rebinds the button through a new provider, and an "actions" change rebuilds the popup entries.
 * dispose stops the listener, disposes the popup controllers and releases the button's binding.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Tool bar controller of an action group: a toggle button performing the group's default action,
 * with a drop-down list of all member actions. The button follows the default action when it
 * changes, and the list follows the members.
 */
class ActionGroupToolbarController extends AbstractToolBarItemController {

    private final ActionGroup group;
    private final ItemFactory factory;
    /**
     * Starts as the constructor's provider and is replaced when the default action changes, so it
     * holds the provider the button is bound through at present.
     */
    private BindingProvider buttonProvider;
    private JPopupMenu popup;
    private final List<MenuItemController> popupControllers = new ArrayList<MenuItemController>();
    private PropertyChangeListener groupHandler;

    public ActionGroupToolbarController(BindingProvider provider, ActionGroup group, ItemFactory factory) {
        super(provider);
        this.group = group;
        this.factory = factory;
        this.buttonProvider = provider;
    }

    @Override
    protected JComponent createAndBindItem() {
        popup = getMenuFactory().createPopupMenu();
        fillPopup();
        // The popup must exist and be filled before the split button is created with it.
        JToggleButton button = getButtonFactory().createSplitToggleButton(popup);
        bindButton(button);
        groupHandler = new GroupHandler(this, group);
        group.addPropertyChangeListener(groupHandler);
        return button;
    }

    private void bindButton(JToggleButton button) {
        // The cast to AbstractButton picks the other bind overload at compile time, so only toggle
        // actions get the JToggleButton binding.
        if (AbstractExtendedAction.isToggleAction(buttonProvider.getAction())) {
            buttonProvider.bind(button);
        } else {
            buttonProvider.bind((AbstractButton) button);
        }
    }

    private void fillPopup() {
        // Earlier controllers are disposed and the popup is emptied first, so refilling does not
        // add entries twice.
        releasePopup();
        Action[] actions = group.getActions();
        for (int i = 0; i < actions.length; i++) {
            MenuItemController controller = factory.createController(actions[i]);
            popupControllers.add(controller);
            controller.fill(popup);
        }
    }

    private void releasePopup() {
        for (MenuItemController controller : popupControllers) {
            controller.dispose();
        }
        popupControllers.clear();
        if (popup != null) {
            popup.removeAll();
        }
    }

    private void defaultActionChanged() {
        if (!hasComponent()) {
            return;
        }
        // When the group has no default action, the group itself is the action the button
        // performs.
        Action action = group.getDefaultAction() != null ? group.getDefaultAction() : group;
        JToggleButton button = (JToggleButton) getComponent();
        // The old binding is released before the new provider binds, so the button is never bound
        // to two actions at once.
        buttonProvider.release(button);
        buttonProvider = factory.createProvider(action);
        bindButton(button);
    }

    private void actionsChanged() {
        if (hasComponent()) {
            fillPopup();
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (popup != null) {
            popup.updateUI();
            for (MenuItemController controller : popupControllers) {
                controller.updateUI();
            }
        }
    }

    @Override
    public void dispose() {
        // The listener is removed first, so no group event can rebuild the popup or rebind the
        // button during teardown.
        if (groupHandler != null) {
            group.removePropertyChangeListener(groupHandler);
            groupHandler = null;
        }
        releasePopup();
        // The hasComponent check keeps getComponent from creating a button only so that it can be
        // released.
        if (hasComponent()) {
            buttonProvider.release(getComponent());
        }
        super.dispose();
    }

    private static class GroupHandler extends WeakPropertyChangeListener {

        public GroupHandler(ActionGroupToolbarController controller, ActionGroup group) {
            super(controller, group);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            ActionGroupToolbarController controller = (ActionGroupToolbarController) target;
            // A null property name stands for a change to every property, so it runs both updates.
            if (evt.getPropertyName() == null || "defaultAction".equals(evt.getPropertyName())) {
                controller.defaultActionChanged();
            }
            if (evt.getPropertyName() == null || "actions".equals(evt.getPropertyName())) {
                controller.actionsChanged();
            }
        }
    }
}
