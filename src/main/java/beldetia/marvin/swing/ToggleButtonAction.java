package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * An action with a selected state, shown by check boxes (or radio buttons in a group).
 * Performing the action toggles the state, except in a group, where it selects.
 */
public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 1L;

    /** Name of the property of the selected state. */
    public static final String SELECTED = "selected";

    private boolean selected = false;
    private ToggleButtonActionGroup group = null;

    /**
     * @param cmd  the action command
     * @param name the name, optionally beginning with a mnemonic in quotes
     */
    public ToggleButtonAction(String cmd, String name) {
        super(cmd, name);
    }

    /**
     * @param cmd  the action command
     * @param name the name, optionally beginning with a mnemonic in quotes
     * @param key  the accelerator key, may be null
     */
    public ToggleButtonAction(String cmd, String name, KeyStroke key) {
        super(cmd, name, key);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the selected state without performing the action.
     */
    public void setSelected(boolean b) {
        boolean old = selected;
        selected = b;
        if (old != b) {
            firePropertyChange(SELECTED, Boolean.valueOf(old), Boolean.valueOf(b));
            if (b && group != null) {
                group.selected(this);
            }
        }
    }

    void setGroup(ToggleButtonActionGroup g) {
        group = g;
    }

    /** Returns the group of the action, or null. */
    public ToggleButtonActionGroup getGroup() {
        return group;
    }

    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        if (src instanceof AbstractButton) {
            setSelected(group != null || ((AbstractButton) src).isSelected());
        } else {
            setSelected(group != null || !selected);
        }
        super.actionPerformed(ev);
    }

    protected AbstractButton createComponent(Container parent) {
        if (parent instanceof JMenu || parent instanceof JPopupMenu) {
            if (group != null) {
                return new ActionRadioButtonMenuItem(this);
            }
            return new ActionCheckBoxMenuItem(this);
        }
        return new ActionCheckBox(this);
    }
}
