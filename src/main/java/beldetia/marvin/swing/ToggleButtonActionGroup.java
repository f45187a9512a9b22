package beldetia.marvin.swing;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

/**
 * A group of toggle actions of which at most one is selected, each with a string value
 * (e.g. the names of the rendering styles).
 */
public class ToggleButtonActionGroup {
    private final ToggleButtonAction[] actions;
    private final Object[] values;
    private int selectedIndex = -1;
    private final List<ActionRadioButtonMenuItem> items = new ArrayList<ActionRadioButtonMenuItem>();

    /**
     * @param actions the actions
     * @param values  the values of the actions, in the same order
     */
    public ToggleButtonActionGroup(ToggleButtonAction[] actions, Object[] values) {
        this.actions = actions;
        this.values = values;
        for (int i = 0; i < actions.length; ++i) {
            actions[i].setGroup(this);
            if (actions[i].isSelected() && selectedIndex < 0) {
                selectedIndex = i;
            }
        }
    }

    /** Returns the number of actions. */
    public int getCount() {
        return actions.length;
    }

    /** Returns an action. */
    public ToggleButtonAction getAction(int i) {
        return actions[i];
    }

    void selected(ToggleButtonAction a) {
        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == a) {
                selectedIndex = i;
            } else if (actions[i].isSelected()) {
                actions[i].setSelected(false);
            }
        }
    }

    /** Returns the index of the selected action, -1 if none. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects an action (without performing it); -1 deselects all.
     */
    public void setSelectedIndex(int i) {
        if (i < 0) {
            for (int k = 0; k < actions.length; ++k) {
                actions[k].setSelected(false);
            }
            selectedIndex = -1;
        } else {
            actions[i].setSelected(true);
            selectedIndex = i;
        }
    }

    /** Returns the value of the selected action, or null. */
    public Object getValue() {
        return selectedIndex >= 0 ? values[selectedIndex] : null;
    }

    /**
     * Selects the action with the given value.
     * @throws IllegalArgumentException if no action has the value
     */
    public void setValue(Object v) throws IllegalArgumentException {
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(v)) {
                setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("No action with value " + v);
    }

    /**
     * Forgets the menu items made by addTo; each item is detached from its action by
     * {@link ToggleButtonActionGroupCleanUp} when its menu goes away.
     */
    public void cleanup() {
        items.clear();
    }

    /** Enables or disables all the actions. */
    public void setEnabled(boolean b) {
        for (int i = 0; i < actions.length; ++i) {
            actions[i].setEnabled(b);
        }
    }

    /** Enables or disables one action. */
    public void setEnabled(int i, boolean b) {
        actions[i].setEnabled(b);
    }

    /**
     * Adds radio menu items of the actions to a menu.
     * @param menu  the menu
     * @param first the index of the first action to add
     * @param flags the flags of {@link MAction#addTo(Container, int, Object)}
     */
    public void addTo(JMenu menu, int first, int flags) {
        addTo(menu, first, flags, null);
    }

    /**
     * Adds radio menu items of the actions to a menu, with a target object.
     * @param menu   the menu
     * @param first  the index of the first action to add
     * @param flags  the flags of {@link MAction#addTo(Container, int, Object)}
     * @param target the target of the items, may be null
     */
    public void addTo(JMenu menu, int first, int flags, Object target) {
        int n = Math.max(0, actions.length - first);
        ActionRadioButtonMenuItem[] items = new ActionRadioButtonMenuItem[n];
        for (int i = first; i < actions.length; ++i) {
            AbstractButton b = actions[i].addTo(menu, flags, target);
            items[i - first] = (ActionRadioButtonMenuItem) b;
            this.items.add(items[i - first]);
        }
        new ToggleButtonActionGroupCleanUp(menu, items, this);
    }
}
