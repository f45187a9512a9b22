/*
 * Keeps a toggle button's selection and the action's "Selected" value in step, in both directions.
 * Action changes arrive through actionPropertyChanged and button changes arrive through an
 * ItemHandler, and each side writes only when the two values differ, so the echo of a write does
 * not loop. The constructor copies the action's state to the button before it adds the listener,
 * and release removes the listener before the base class releases the rest of the binding.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.model.DisplayProperties;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Button binding for toggle actions: the selection of the button follows the "Selected" value
 * of the action and the other way round. A radio button cannot be deselected by clicking it.
 */
class ToggleButtonBinding extends ButtonBinding {

    private ItemListener itemHandler;

    public ToggleButtonBinding(AbstractButton button, Action action, ActionProperties face,
            DisplayProperties displayProperties, Configurer configurer, ConfigurationContext context) {
        super(button, action, face, displayProperties, configurer, context);
        // This runs before the item listener exists, so copying the initial state does not write
        // back to the action.
        button.setSelected(AbstractExtendedAction.isSelected(action));
        itemHandler = new ItemHandler();
        button.addItemListener(itemHandler);
    }

    @Override
    protected void actionPropertyChanged(PropertyChangeEvent e) {
        if ("Selected".equals(e.getPropertyName())) {
            boolean selected = AbstractExtendedAction.isSelected(getAction());
            // setSelected fires an item event; ItemHandler then finds both values equal and does
            // not set the action again.
            if (getButton().isSelected() != selected) {
                getButton().setSelected(selected);
            }
        } else {
            super.actionPropertyChanged(e);
        }
    }

    @Override
    public void release() {
        if (!isDisposed()) {
            getButton().removeItemListener(itemHandler);
        }
        itemHandler = null;
        super.release();
    }

    private class ItemHandler implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Item events that arrive after the binding is disposed must not touch the action.
            if (isDisposed()) {
                return;
            }
            Action action = getAction();
            boolean selected = getButton().isSelected();
            // Clicking a selected radio button deselects the button while the action stays true,
            // so the button is set back to true and the action is left alone. The item event this
            // fires then finds both values true and writes nothing.
            if (!selected && AbstractExtendedAction.isRadio(action)
                    && AbstractExtendedAction.isSelected(action)) {
                // a selected radio action stays selected
                getButton().setSelected(true);
                return;
            }
            // Writing only on a difference keeps events caused by actionPropertyChanged from
            // setting the action a second time.
            if (selected != AbstractExtendedAction.isSelected(action)) {
                AbstractExtendedAction.setSelected(action, selected);
            }
        }
    }
}
