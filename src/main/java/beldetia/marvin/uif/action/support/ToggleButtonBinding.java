package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * The class has static methods to provide bidirectional binding between
 * an {@link AbstractButton} and an {@link Action} - in other words:
 * the selection of the button will be synchronized to the
 * {@code Selected} action property and vice versa.
 * <br><br>The static {@link #bind(AbstractButton, Action)} creates a properly configured
 * {@code ToggleButtonBinding}.<br>
 */
public class ToggleButtonBinding {

    private PropertyChangeListener changeListener;
    private ItemListener itemListener;


    /**
     * Creates a new binding instance and registers it in the supplied
     * arguments.
     * btn.setSelected(true) <===> action property {@code Selected} = true
     * @param button a {@code JCheckBox} or {@code JRadioButton} instance
     * @param action an {@code Action} instance
     * @return a new instance of {@code ToggleButtonBinding}
     */
    public static ToggleButtonBinding bind(AbstractButton button, Action action) {
        return new ToggleButtonBinding(button, action);
    }


    private ToggleButtonBinding(AbstractButton button, Action action) {
        // Both listeners are kept in fields so they stay reachable for as long as this binding is.
        changeListener = new SelectionListener(button, action);
        itemListener = new ItemChangeHandler(action);

        // The button is synced from the action before the listeners are added, so this initial set
        // does not write back into the action.
        button.setSelected(AbstractExtendedAction.isSelected(action));

        action.addPropertyChangeListener(changeListener);
        button.addItemListener(itemListener);
    }


/* Inner classes */

    private static class ItemChangeHandler implements ItemListener {
        private Action action;

        public ItemChangeHandler(Action action) {
            this.action = action;
        }

        public void itemStateChanged(ItemEvent e) {
            if (!(e.getSource() instanceof AbstractButton)) {
                return;
            }
            boolean selected = ((AbstractButton) e.getSource()).isSelected();
            // The value is compared before it is put, so the echo from the action's property
            // change ends the round trip instead of looping.
            if (selected != AbstractExtendedAction.isSelected(action)) {
                // Only the source button's state is read. One handler could serve several buttons,
                // but each binding creates its own.
                action.putValue("Selected",
                        selected ? Boolean.TRUE : Boolean.FALSE);
            }
        }
    }

    private static class SelectionListener extends ActionPropertyChangeListener {
        private static final long serialVersionUID = 1L;

        public SelectionListener(AbstractButton button, Action action) {
            super(button, action);
        }

        @Override
        protected void actionPropertyChanged(Object target, Action owner, PropertyChangeEvent evt) {
            // The action fires changes for all of its properties; only "Selected" is mirrored.
            if (!"Selected".equals(evt.getPropertyName())) {
                return;
            }
            boolean selected = AbstractExtendedAction.isSelected(owner);
            AbstractButton button = ((AbstractButton) target);
            // The guard stops setSelected from firing an item event that would feed back into
            // ItemChangeHandler.
            if (selected != button.isSelected()) {
                button.setSelected(selected);
            }
        }
    }


}
