/*
 * Edits one command's shortcuts in whichever scheme the manager reports active at each call.
 * updateShortcuts reloads the list from the scheme after each assign or remove and clears the
 * selection. newShortcut is set from outside and announced with PROPERTY_NEW_SHORTCUT, and
 * getConflict reports another command that already owns it. Both actions stay disabled unless the
 * scheme exists and is editable.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editing model of the shortcuts of one command in the active shortcut scheme: the list of its
 * shortcuts, a new shortcut to assign, and the assign and remove actions. Changes go straight to
 * the scheme.
 */
public class ShortcutModel extends Model {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_NEW_SHORTCUT = "newShortcut";

    private final ShortcutManager manager;
    private final String commandID;
    private final ActionRegistry registry;
    private final ListModelAdapter shortcutList;
    private final ListSelectionModel selection;
    private final Action assignAction;
    private final Action removeAction;
    private final ResourceBundle bundle;

    /**
     * The shortcut waiting to be assigned; null means there is nothing to assign, which keeps the
     * assign action disabled.
     */
    private Shortcut newShortcut;

    public ShortcutModel(ShortcutManager manager, String commandID, ActionRegistry registry) {
        this.manager = manager;
        this.commandID = commandID;
        this.registry = registry;
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        // Starts with no list; the updateShortcuts call at the end of the constructor fills it
        // from the scheme.
        shortcutList = new ListModelAdapter(null);
        selection = new DefaultListSelectionModel();
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        assignAction = new AssignAction();
        LabelInfo.parse(bundle.getString("Shortcut.assign")).configure(assignAction);
        removeAction = new RemoveAction();
        LabelInfo.parse(bundle.getString("Shortcut.remove")).configure(removeAction);
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });
        updateShortcuts();
    }

    private ShortcutScheme getScheme() {
        // Looked up on every call, so each action works on the scheme that is active at that
        // moment.
        return manager.getActiveShortcutScheme();
    }

    public String getCommandID() {
        return commandID;
    }

    /**
     * Returns the name of the command, without mnemonic marker.
     */
    public String getCommandName() {
        Action action = registry != null ? registry.getAction(commandID) : null;
        String name = action != null ? (String) action.getValue(Action.NAME) : null;
        return name != null ? LabelInfo.parse(name).getName() : commandID;
    }

    public ListModel getShortcutList() {
        return shortcutList;
    }

    public ListSelectionModel getShortcutSelection() {
        return selection;
    }

    public Action getAssignAction() {
        return assignAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Shortcut getNewShortcut() {
        return newShortcut;
    }

    public void setNewShortcut(Shortcut shortcut) {
        Shortcut old = newShortcut;
        newShortcut = shortcut;
        // The actions are updated first, so listeners reacting to the property already see the new
        // enabled state.
        updateActionEnablement();
        firePropertyChange(PROPERTY_NEW_SHORTCUT, old, shortcut);
    }

    /**
     * Returns a message naming the command the new shortcut is bound to now, or null if it is
     * free (or already bound to this command).
     */
    public String getConflict() {
        if (newShortcut == null || getScheme() == null) {
            return null;
        }
        String other = getScheme().getCommandID(newShortcut);
        // A shortcut already bound to this same command is not a conflict.
        if (other == null || other.equals(commandID)) {
            return null;
        }
        Action action = registry != null ? registry.getAction(other) : null;
        String name = action != null ? (String) action.getValue(Action.NAME) : null;
        name = name != null ? LabelInfo.parse(name).getName() : other;
        // The message is the bundle text, a space, then the other command's plain name, or its ID
        // when it has no action or name.
        return bundle.getString("Shortcut.conflict") + " " + name;
    }

    private boolean isEditable() {
        return getScheme() != null && getScheme().isEditable();
    }

    private void updateShortcuts() {
        // Without an active scheme the list is empty.
        Shortcut[] shortcuts = getScheme() != null ? getScheme().getShortcuts(commandID) : new Shortcut[0];
        shortcutList.setDelegate(Arrays.asList(shortcuts));
        // The selection is cleared after each reload, so remove never acts on a row whose contents
        // were replaced.
        selection.clearSelection();
        updateActionEnablement();
    }

    private void updateActionEnablement() {
        assignAction.setEnabled(isEditable() && newShortcut != null);
        removeAction.setEnabled(isEditable() && !selection.isSelectionEmpty());
    }

    private class AssignAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (newShortcut == null || !isEditable()) {
                return;
            }
            // After assigning, the list is reloaded and newShortcut cleared, which disables the
            // assign action again.
            getScheme().addShortcut(commandID, newShortcut);
            updateShortcuts();
            setNewShortcut(null);
        }
    }

    private class RemoveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            int index = selection.getMinSelectionIndex();
            if (index < 0 || index >= shortcutList.getSize() || !isEditable()) {
                return;
            }
            // The list holds the Shortcut objects returned by getShortcuts, so the selected
            // element is passed back to say which one to remove.
            getScheme().removeShortcut((Shortcut) shortcutList.getElementAt(index));
            updateShortcuts();
        }
    }
}
