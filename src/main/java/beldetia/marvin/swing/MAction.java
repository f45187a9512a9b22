package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * An action with a command name, a name that may begin with a mnemonic ("'F'File"), key
 * strokes, and listeners that are notified after the action is performed. Menu items and buttons
 * made by {@link #addTo} carry a target object; the target of the component that fired is the
 * {@link #getCurrentTarget() current target} while the action runs.
 */
public class MAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /** Flag of {@link #addTo(Container, int, Object)}: show the accelerator key. */
    public static final int SHOW_KEYS = 4;

    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private KeyStroke[] keyStrokes;
    private transient Object currentTarget = null;

    /**
     * @param cmd  the action command
     * @param name the name, optionally beginning with a mnemonic in quotes ("'F'File")
     */
    public MAction(String cmd, String name) {
        this(cmd, name, (KeyStroke[]) null);
    }

    /**
     * @param cmd  the action command
     * @param name the name, optionally beginning with a mnemonic in quotes
     * @param key  the accelerator key, may be null
     */
    public MAction(String cmd, String name, KeyStroke key) {
        this(cmd, name, key != null ? new KeyStroke[] {key} : null);
    }

    /**
     * @param cmd  the action command
     * @param name the name, optionally beginning with a mnemonic in quotes
     * @param keys the key strokes (the first is the accelerator), may be null
     */
    public MAction(String cmd, String name, KeyStroke[] keys) {
        putValue(ACTION_COMMAND_KEY, cmd);
        setNameAndMnemonic(name);
        keyStrokes = keys;
        if (keys != null && keys.length > 0) {
            putValue(ACCELERATOR_KEY, keys[0]);
        }
    }

    /**
     * Sets the name; a leading "'x'" sets the mnemonic x.
     */
    public void setNameAndMnemonic(String name) {
        if (name != null && name.length() > 3 && name.charAt(0) == '\'' && name.charAt(2) == '\'') {
            putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(name.charAt(1))));
            putValue(NAME, name.substring(3));
        } else {
            putValue(NAME, name);
        }
    }

    public String getActionCommand() {
        return (String) getValue(ACTION_COMMAND_KEY);
    }

    public void setActionCommand(String cmd) {
        putValue(ACTION_COMMAND_KEY, cmd);
    }

    /** Returns the key strokes of the action, or null. */
    public KeyStroke[] getKeyStrokes() {
        return keyStrokes;
    }

    public void addActionListener(ActionListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    /**
     * Returns the target of the component that fired the action (given to addTo), while the
     * action is performed.
     */
    public Object getCurrentTarget() {
        return currentTarget;
    }

    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        Object target = null;
        if (src instanceof JComponent) {
            target = ((JComponent) src).getClientProperty(MAction.class);
        }
        currentTarget = target;
        try {
            doAction(ev);
            ActionEvent e = new ActionEvent(ev.getSource(), ev.getID(), getActionCommand(),
                    ev.getWhen(), ev.getModifiers());
            ActionListener[] ls = listeners.toArray(new ActionListener[listeners.size()]);
            for (int i = 0; i < ls.length; ++i) {
                ls[i].actionPerformed(e);
            }
        } finally {
            currentTarget = null;
        }
    }

    /**
     * Performs the action. The default does nothing; the listeners are notified after it.
     */
    protected void doAction(ActionEvent ev) {
    }

    /**
     * Creates the component of the action for the given container: a menu item for menus, a
     * button otherwise.
     */
    protected AbstractButton createComponent(Container parent) {
        if (parent instanceof JMenu || parent instanceof JPopupMenu) {
            return new ActionMenuItem(this);
        }
        return new ActionButton(this);
    }

    /**
     * Adds a menu item (or button) of the action to the container.
     * @param parent the menu, popup menu or other container
     * @param flags  {@link #SHOW_KEYS} to show the accelerator key
     * @param target the target object of the component, may be null
     * @return the component
     */
    public AbstractButton addTo(Container parent, int flags, Object target) {
        AbstractButton b = createComponent(parent);
        b.putClientProperty(MAction.class, target);
        if (b instanceof javax.swing.JMenuItem && (flags & SHOW_KEYS) == 0) {
            ((javax.swing.JMenuItem) b).setAccelerator(null);
        }
        parent.add(b);
        return b;
    }

    /**
     * Adds a menu item (or button) of the action to the container.
     * @param parent the container
     * @param flags  {@link #SHOW_KEYS} to show the accelerator key
     * @return the component
     */
    public AbstractButton addTo(Container parent, int flags) {
        return addTo(parent, flags, null);
    }

    /**
     * Adds a menu item (or button) of the action, with its accelerator key, to the container.
     */
    public AbstractButton addTo(Container parent) {
        return addTo(parent, SHOW_KEYS, null);
    }
}
