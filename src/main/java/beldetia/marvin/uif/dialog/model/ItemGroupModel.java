/*
 * Wraps one ItemGroup for the arrange dialog. ItemListModel reads the group on every call instead
 * of copying it. GroupHandler, registered on the group, turns its add, remove and move events into
 * list events and re-checks the actions. The actions change only the group, then set the
 * selection. release must be called to remove the group listener.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editing model of one menu, popup or tool bar: the list of its items with a single selection,
 * and the actions that add, move and remove items. Changes go straight to the item group.
 */
public class ItemGroupModel extends Model {

    private static final long serialVersionUID = 1L;

    private final ItemGroup group;
    private final ActionRegistry registry;
    private final ItemListModel itemList;
    private final ListSelectionModel selection;
    private final ItemGroupListener groupHandler;

    private final Action moveUpAction;
    private final Action moveDownAction;
    private final Action removeAction;
    private final Action addSeparatorAction;

    public ItemGroupModel(ItemGroup group, ActionRegistry registry) {
        this.group = group;
        this.registry = registry;
        itemList = new ItemListModel();
        selection = new DefaultListSelectionModel();
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ResourceBundle bundle = ResourceBundle.getBundle("beldetia.marvin.uif.dialog.dialog");
        // A delta of -1 moves the selected item toward the start, +1 toward the end.
        moveUpAction = new MoveAction(-1);
        LabelInfo.parse(bundle.getString("ItemGroup.moveUp")).configure(moveUpAction);
        moveDownAction = new MoveAction(1);
        LabelInfo.parse(bundle.getString("ItemGroup.moveDown")).configure(moveDownAction);
        removeAction = new RemoveAction();
        LabelInfo.parse(bundle.getString("ItemGroup.remove")).configure(removeAction);
        addSeparatorAction = new AddSeparatorAction();
        LabelInfo.parse(bundle.getString("ItemGroup.addSeparator")).configure(addSeparatorAction);
        groupHandler = new GroupHandler();
        // The listener stays on the group until release is called.
        group.addItemGroupListener(groupHandler);
        selection.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionEnablement();
            }
        });
        updateActionEnablement();
    }

    public ItemGroup getGroup() {
        return group;
    }

    /**
     * Returns the text shown for the group: its display name, or its id.
     */
    public String getName() {
        return getItemText(group, registry);
    }

    public ListModel getItemList() {
        return itemList;
    }

    public ListSelectionModel getItemSelection() {
        return selection;
    }

    public Action getMoveUpAction() {
        return moveUpAction;
    }

    public Action getMoveDownAction() {
        return moveDownAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public Action getAddSeparatorAction() {
        return addSeparatorAction;
    }

    /**
     * Inserts the item after the selected one (or at the end) and selects it.
     */
    public void add(Item item) {
        // With items 0 to 4 and row 2 selected, the new item goes in at 3; with no selection it is
        // appended at index 5, the current count.
        int index = selection.isSelectionEmpty() ? group.getItemCount() : selection.getMinSelectionIndex() + 1;
        group.add(item, index);
        selection.setSelectionInterval(index, index);
    }

    /**
     * Detaches the model from the group.
     */
    public void release() {
        group.removeItemGroupListener(groupHandler);
    }

    private void updateActionEnablement() {
        int index = selection.getMinSelectionIndex();
        // The count check covers a selection left pointing past the end after items were removed.
        boolean selected = !selection.isSelectionEmpty() && index < group.getItemCount();
        // With 3 items, row 0 can only move down and row 2 only up; a single item can move neither
        // way.
        moveUpAction.setEnabled(selected && index > 0);
        moveDownAction.setEnabled(selected && index < group.getItemCount() - 1);
        removeAction.setEnabled(selected);
    }

    /**
     * The text of an item in the lists: its display name, else the name of its action, else its
     * id; a line for a separator. Mnemonic markers are removed.
     */
    static String getItemText(Item item, ActionRegistry registry) {
        // Both the Separator type and the item's own flag are checked, so any item reporting
        // isSeparator is also shown as a line.
        if (item instanceof Separator || item.isSeparator()) {
            return "\u2500\u2500\u2500\u2500\u2500\u2500";
        }
        String text = null;
        if (item.getDisplayProperties() != null) {
            text = item.getDisplayProperties().getDisplayName();
        }
        if (text == null && registry != null && item.getID() != null) {
            Action action = registry.getAction(item.getID());
            if (action != null) {
                text = (String) action.getValue(Action.NAME);
            }
        }
        if (text == null) {
            text = item.getID();
        }
        // An item with no display name, no named action and no ID is shown as empty text.
        return text != null ? LabelInfo.parse(text).getName() : "";
    }

    private class ItemListModel extends AbstractListModel {
        private static final long serialVersionUID = 1L;

        public int getSize() {
            return group.getItemCount();
        }

        public Object getElementAt(int index) {
            Item item = group.getItem(index);
            String text = getItemText(item, registry);
            // Hidden items are shown in parentheses, as hidden groups are in the customize list.
            return item.isVisible() ? text : "(" + text + ")";
        }

        void added(int index) {
            fireIntervalAdded(this, index, index);
        }

        void removed(int index) {
            fireIntervalRemoved(this, index, index);
        }

        void changed() {
            // Every row is reported changed; Math.max keeps the range 0 to 0 for an empty group
            // instead of 0 to -1.
            fireContentsChanged(this, 0, Math.max(0, group.getItemCount() - 1));
        }
    }

    private class GroupHandler implements ItemGroupListener {
        public void itemAdded(GroupEvent e) {
            itemList.added(e.getIndex());
            updateActionEnablement();
        }

        public void itemRemoved(GroupEvent e) {
            itemList.removed(e.getIndex());
            updateActionEnablement();
        }

        public void itemMoved(GroupEvent e) {
            // A move shifts items between two positions, so the whole list is reported changed
            // rather than one interval.
            itemList.changed();
            updateActionEnablement();
        }
    }

    private class MoveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final int delta;

        MoveAction(int delta) {
            this.delta = delta;
        }

        public void actionPerformed(ActionEvent e) {
            int index = selection.getMinSelectionIndex();
            int target = index + delta;
            // Stops at either end: moving row 0 up gives target -1 and does nothing.
            if (index < 0 || target < 0 || target >= group.getItemCount()) {
                return;
            }
            group.move(index, target);
            // The selection follows the moved item to its new row.
            selection.setSelectionInterval(target, target);
        }
    }

    private class RemoveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            int index = selection.getMinSelectionIndex();
            if (index < 0 || index >= group.getItemCount()) {
                return;
            }
            group.remove(group.getItem(index));
            int count = group.getItemCount();
            if (count > 0) {
                // Selects the row that took the removed item's place, or the new last row:
                // removing row 4 of 5 leaves 4 items and selects row 3.
                int next = Math.min(index, count - 1);
                selection.setSelectionInterval(next, next);
            } else {
                selection.clearSelection();
            }
        }
    }

    private class AddSeparatorAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            // Goes through add, so the separator lands after the selected item, or at the end, and
            // becomes selected.
            add(new Separator());
        }
    }
}
