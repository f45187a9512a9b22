/*
 * Drives the customize dialog. At construction it takes a snapshot of the registry's menu-bar
 * submenus, tool bars and popups as ItemGroupModel objects, and of its commands as IDs sorted by
 * display name. Each snapshot is paired, index for index, with a ListModelAdapter of display
 * strings and a single-selection model. Selection changes re-run updateActionEnablement, which
 * gates the four actions. The actions map the selected index back into groups or commandIDs and
 * hand a model to a DialogProvider. release must be called to detach the shortcut listener and
 * each group model's listener.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutEvent;
import beldetia.marvin.uif.shortcut.ShortcutListener;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model of the customize dialog. It lists the menus, tool bars and popups of a GUI registry,
 * opens the dialogs that add commands to them and arrange their items, shows or hides tool bars,
 * and lists the commands with their shortcuts, opening the shortcut editor for one of them.
 */
public class CustomizeGUIModel extends Model {

    private static final long serialVersionUID = 1L;

    private final GUIRegistry registry;
    private final ActionRegistry commands;
    private final ShortcutManager shortcuts;
    /**
     * Any of the three providers may be null; updateActionEnablement then keeps the action that
     * uses it disabled.
     */
    private final DialogProvider categoriesProvider;
    private final DialogProvider menuMoveProvider;
    private final DialogProvider shortcutEditorProvider;
    private final ResourceBundle bundle;

    /**
     * Kept in step with the strings in groupList: row i of the view is groups.get(i), which
     * getSelectedGroup relies on, so createGroupNames must walk this list in the same order.
     */
    private final List<ItemGroupModel> groups = new ArrayList<ItemGroupModel>();
    private final ListModelAdapter groupList;
    private final ListSelectionModel groupSelection;

    /**
     * Parallel to commandList in the same way; it holds each ID at most once, sorted by the
     * command's shown name.
     */
    private final List<String> commandIDs = new ArrayList<String>();
    private final ListModelAdapter commandList;
    private final ListSelectionModel commandSelection;

    private final Action addCommandsAction;
    private final Action arrangeAction;
    private final Action toggleVisibleAction;
    private final Action editShortcutAction;

    private final ShortcutListener shortcutHandler;
    /**
     * The scheme the listener was added to, kept so release removes it from that same scheme even
     * if the manager's active scheme changes later; it is null when there was none or after
     * release.
     */
    private ShortcutScheme scheme;

    public CustomizeGUIModel(GUIRegistry registry, ActionRegistry commands, ShortcutManager shortcuts,
            DialogProvider categoriesProvider, DialogProvider menuMoveProvider,
            DialogProvider shortcutEditorProvider) {
        this.registry = registry;
        this.commands = commands;
        this.shortcuts = shortcuts;
        this.categoriesProvider = categoriesProvider;
        this.menuMoveProvider = menuMoveProvider;
        this.shortcutEditorProvider = shortcutEditorProvider;
        bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");

        // Groups and commands must be collected before their adapters are built, since the display
        // lists are computed from groups and commandIDs.
        collectGroups();
        groupList = new ListModelAdapter(createGroupNames());
        groupSelection = new DefaultListSelectionModel();
        groupSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        collectCommands();
        commandList = new ListModelAdapter(createCommandTexts());
        commandSelection = new DefaultListSelectionModel();
        commandSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        addCommandsAction = new AddCommandsAction();
        // Each action's text comes from the dialog bundle, parsed by LabelInfo; a missing key
        // makes getString throw MissingResourceException.
        LabelInfo.parse(bundle.getString("Customize.addCommands")).configure(addCommandsAction);
        arrangeAction = new ArrangeAction();
        LabelInfo.parse(bundle.getString("Customize.arrange")).configure(arrangeAction);
        toggleVisibleAction = new ToggleVisibleAction();
        LabelInfo.parse(bundle.getString("Customize.toggleVisible")).configure(toggleVisibleAction);
        editShortcutAction = new EditShortcutAction();
        LabelInfo.parse(bundle.getString("Customize.editShortcut")).configure(editShortcutAction);

        groupSelection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });
        commandSelection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });

        shortcutHandler = new ShortcutListener() {
            public void shortcutChanged(ShortcutEvent evt) {
                // Replacing the delegate reports all old rows removed and all new rows added, so
                // the command texts pick up the changed shortcut names.
                commandList.setDelegate(createCommandTexts());
            }
        };
        // Only the scheme active at construction is listened to.
        scheme = shortcuts != null ? shortcuts.getActiveShortcutScheme() : null;
        if (scheme != null) {
            scheme.addShortcutListener(shortcutHandler);
        }
        // Nothing is selected yet, so this first pass leaves every action disabled.
        updateActionEnablement();
    }

    /**
     * The menus of the menu bar, then the tool bars, then the popups.
     */
    private void collectGroups() {
        // Without a registry the group list stays empty.
        if (registry == null) {
            return;
        }
        ItemGroup menuBar = registry.getMenuBar();
        if (menuBar != null) {
            for (int i = 0; i < menuBar.getItemCount(); i++) {
                Item item = menuBar.getItem(i);
                // Only menu-bar entries that are themselves groups are listed; plain items on the
                // menu bar are skipped.
                if (item instanceof ItemGroup) {
                    groups.add(new ItemGroupModel((ItemGroup) item, commands));
                }
            }
        }
        String[] ids = registry.getToolBarIDs();
        // Tool bars, and below them popups, are listed in natural String order of their IDs, so
        // the order does not depend on what the registry returns.
        Arrays.sort(ids);
        for (String id : ids) {
            groups.add(new ItemGroupModel(registry.getToolBar(id), commands));
        }
        ids = registry.getPopupIDs();
        Arrays.sort(ids);
        for (String id : ids) {
            groups.add(new ItemGroupModel(registry.getPopup(id), commands));
        }
    }

    private List<String> createGroupNames() {
        List<String> names = new ArrayList<String>(groups.size());
        for (ItemGroupModel group : groups) {
            String kind;
            // The kind is a tool bar by type, and a popup only if the registry's popup with that
            // ID is this very instance. The identity check keeps a menu that shares an ID with a
            // popup labelled as a menu.
            if (group.getGroup() instanceof ToolBarGroup) {
                kind = bundle.getString("Customize.toolBar");
            } else if (registry.getPopup(group.getGroup().getID()) == group.getGroup()) {
                kind = bundle.getString("Customize.popup");
            } else {
                kind = bundle.getString("Customize.menu");
            }
            String name = group.getName();
            // Hidden groups are wrapped in parentheses; a hidden tool bar named Edit shows as the
            // tool-bar label followed by ": (Edit)".
            if (!group.getGroup().isVisible()) {
                name = "(" + name + ")";
            }
            names.add(kind + ": " + name);
        }
        return names;
    }

    private void collectCommands() {
        if (commands == null) {
            return;
        }
        for (String id : commands.getActionIDs()) {
            // Skips IDs already collected and IDs for which the registry returns no action, so
            // each row maps to one existing action.
            if (!commandIDs.contains(id) && commands.getAction(id) != null) {
                commandIDs.add(id);
            }
        }
        // The sort is case-insensitive on the shown name, not on the ID, so "open" and "Open" sort
        // together.
        Collections.sort(commandIDs, new Comparator<String>() {
            public int compare(String id1, String id2) {
                return getCommandName(id1).compareToIgnoreCase(getCommandName(id2));
            }
        });
    }

    private String getCommandName(String id) {
        Action action = commands.getAction(id);
        String name = action != null ? (String) action.getValue(Action.NAME) : null;
        // A command whose action has no name falls back to its ID for both sorting and display.
        return name != null ? LabelInfo.parse(name).getName() : id;
    }

    private List<String> createCommandTexts() {
        List<String> texts = new ArrayList<String>(commandIDs.size());
        for (String id : commandIDs) {
            texts.add(getCommandText(id));
        }
        return texts;
    }

    private String getCommandText(String id) {
        StringBuilder text = new StringBuilder(getCommandName(id));
        // The active scheme is read afresh here instead of using the scheme field, so the texts
        // follow the manager's current scheme.
        ShortcutScheme active = shortcuts != null ? shortcuts.getActiveShortcutScheme() : null;
        if (active != null) {
            Shortcut[] keys = active.getShortcuts(id);
            // For keys named Ctrl+S and F2 the loop yields "Save   [Ctrl+S, F2]": the first key
            // opens the bracket, later ones are joined by a comma, and the last closes it. With no
            // keys the name stands alone.
            for (int i = 0; i < keys.length; i++) {
                text.append(i == 0 ? "   [" : ", ").append(keys[i].getName());
                if (i == keys.length - 1) {
                    text.append(']');
                }
            }
        }
        return text.toString();
    }

    public ListModel getGroupList() {
        return groupList;
    }

    public ListSelectionModel getGroupSelection() {
        return groupSelection;
    }

    public ListModel getCommandList() {
        return commandList;
    }

    public ListSelectionModel getCommandSelection() {
        return commandSelection;
    }

    public Action getAddCommandsAction() {
        return addCommandsAction;
    }

    public Action getArrangeAction() {
        return arrangeAction;
    }

    public Action getToggleVisibleAction() {
        return toggleVisibleAction;
    }

    public Action getEditShortcutAction() {
        return editShortcutAction;
    }

    private ItemGroupModel getSelectedGroup() {
        // Under single selection the minimum index is the selected row, or -1 when empty; the
        // bounds check also rejects a selection beyond the list.
        int index = groupSelection.getMinSelectionIndex();
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    private String getSelectedCommand() {
        int index = commandSelection.getMinSelectionIndex();
        return index >= 0 && index < commandIDs.size() ? commandIDs.get(index) : null;
    }

    private void updateActionEnablement() {
        ItemGroupModel group = getSelectedGroup();
        // Adding commands also needs the command registry, since CategoriesModel is built from it.
        addCommandsAction.setEnabled(group != null && categoriesProvider != null && commands != null);
        arrangeAction.setEnabled(group != null && menuMoveProvider != null);
        // Only tool bars can be shown or hidden from this dialog.
        toggleVisibleAction.setEnabled(group != null && group.getGroup() instanceof ToolBarGroup);
        editShortcutAction.setEnabled(getSelectedCommand() != null && shortcutEditorProvider != null
                && shortcuts != null && shortcuts.getActiveShortcutScheme() != null);
    }

    private static Window getWindow(ActionEvent e) {
        // The new dialog's parent is the window holding the control that fired the action; a
        // source that is not a Component gives a null parent.
        return e.getSource() instanceof Component
                ? SwingUtilities.getWindowAncestor((Component) e.getSource()) : null;
    }

    private static void open(DialogProvider provider, ActionEvent e, Object model) {
        AbstractDialog dialog = provider.create(getWindow(e), model);
        dialog.open();
    }

    /**
     * Releases the listeners of the model.
     */
    public void release() {
        // Each ItemGroupModel keeps a listener on its group; without this the registry's groups
        // keep referring to these models.
        for (ItemGroupModel group : groups) {
            group.release();
        }
        if (scheme != null) {
            scheme.removeShortcutListener(shortcutHandler);
            scheme = null;
        }
    }

    private class AddCommandsAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            ItemGroupModel group = getSelectedGroup();
            if (group != null) {
                // CategoriesModel receives the selected group, so the commands it adds go into
                // that group.
                open(categoriesProvider, e, new CategoriesModel(group, commands));
            }
        }
    }

    private class ArrangeAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            ItemGroupModel group = getSelectedGroup();
            if (group != null) {
                // The arrange dialog edits the ItemGroupModel itself, so its moves and removals
                // change the group directly.
                open(menuMoveProvider, e, group);
            }
        }
    }

    private class ToggleVisibleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            ItemGroupModel group = getSelectedGroup();
            if (group == null) {
                return;
            }
            // Rebuilding the names reports every row removed and re-added, which can drop the
            // selection; the saved index is reselected so the same group stays selected and the
            // actions keep their state.
            group.getGroup().setVisible(!group.getGroup().isVisible());
            int index = groupSelection.getMinSelectionIndex();
            groupList.setDelegate(createGroupNames());
            groupSelection.setSelectionInterval(index, index);
        }
    }

    private class EditShortcutAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            String id = getSelectedCommand();
            if (id != null) {
                // After open returns, the command texts are rebuilt and the row reselected, the
                // same way the toggle action does it.
                open(shortcutEditorProvider, e, new ShortcutModel(shortcuts, id, commands));
                int index = commandSelection.getMinSelectionIndex();
                commandList.setDelegate(createCommandTexts());
                commandSelection.setSelectionInterval(index, index);
            }
        }
    }
}
