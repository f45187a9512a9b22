/*
 * Mirrors a toggle action's selected state in a radio button menu item through a SELECTED property
 * listener; removeFromAction drops the listener and the Swing action binding so the action holds
 * no reference to the item.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JRadioButtonMenuItem;

/**
 * A RadioButtonMenuItem that follows the selected state of a toggle action; {@link #removeFromAction()}
 * detaches it.
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    private ToggleButtonAction action;
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (ToggleButtonAction.SELECTED.equals(e.getPropertyName())) {
                setSelected(action.isSelected());
            }
        }
    };

    /**
     * @param a the action
     */
    public ActionRadioButtonMenuItem(ToggleButtonAction a) {
        super(a);
        action = a;
        // The initial state is copied here because the listener only reports later changes.
        setSelected(a.isSelected());
        a.addPropertyChangeListener(listener);
    }

    /**
     * Repeated calls are no-ops once action has been cleared.
     */
    public void removeFromAction() {
        if (action != null) {
            action.removePropertyChangeListener(listener);
            action = null;
            setAction(null);
        }
    }
}
