/*
 * Keeps the children of a group in order and sets each child's parent link when the child is
 * added, removed, cloned or read from a stream. Each add, remove and move is reported to the
 * listeners with the affected item and index. Lookup by id returns the first match, but removal
 * matches by identity. So removing one of two children with the same id removes exactly that
 * child. The listener list is created on first use and is neither serialized nor copied.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * Default item group: an ordered list of child items. Adding, removing and moving children is
 * reported to the group listeners.
 */
public class DefaultItemGroup extends DefaultItem implements ItemGroup {

    private static final long serialVersionUID = 0L;

    private List<Item> items;
    /**
     * Transient, so it is null after deserialization; getListenerList then creates an empty list
     * on demand.
     */
    private transient EventListenerList listenerList;

    public DefaultItemGroup() {
        this(null);
    }

    public DefaultItemGroup(String id) {
        super(id);
        items = new ArrayList<Item>();
    }

    private EventListenerList getListenerList() {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        return listenerList;
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    public Item getItem(String id) {
        int index = indexOf(id);
        return index != -1 ? items.get(index) : null;
    }

    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            String itemID = items.get(i).getID();
            // The == test also matches two null ids, so indexOf(null) finds the first child
            // without an id.
            if (itemID == id || (itemID != null && itemID.equals(id))) {
                return i;
            }
        }
        return -1;
    }

    public void add(Item item) {
        add(item, items.size());
    }

    /**
     * The index must be in 0..size. Otherwise ArrayList throws IndexOutOfBoundsException before
     * the parent is set or any event is fired.
     */
    public void add(Item item, int index) {
        if (item == null) {
            throw new NullPointerException("Item cannot be null!");
        }
        items.add(index, item);
        setParentOf(item, this);
        fireItemAdded(item, index);
    }

    /**
     * Searching by identity removes exactly this instance. An item not in the group is ignored,
     * and no event is fired.
     */
    public void remove(Item item) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        items.remove(index);
        setParentOf(item, null);
        fireItemRemoved(item, index);
    }

    /**
     * When from equals to, nothing happens and no event is fired. Here to is an index in the list
     * after the removal: move(0, 2) on [a, b, c] removes a, leaving [b, c], then inserts it at 2,
     * giving [b, c, a]. The parent link is unchanged.
     */
    public void move(int from, int to) {
        if (from == to) {
            return;
        }
        Item item = items.remove(from);
        items.add(to, item);
        fireItemMoved(item, to);
    }

    /**
     * Only DefaultItem children get a parent link here; other Item implementations are left as
     * they are.
     */
    private static void setParentOf(Item item, ItemGroup parent) {
        if (item instanceof DefaultItem) {
            ((DefaultItem) item).setParent(parent);
        }
    }

    public void addItemGroupListener(ItemGroupListener listener) {
        getListenerList().add(ItemGroupListener.class, listener);
    }

    public void removeItemGroupListener(ItemGroupListener listener) {
        getListenerList().remove(ItemGroupListener.class, listener);
    }

    /**
     * The fire methods are called after the list has changed, so listeners see the new content;
     * for a removal, the index is the item's former position.
     */
    protected void fireItemAdded(Item item, int index) {
        GroupEvent e = new GroupEvent(this, item, index);
        for (ItemGroupListener l : getListenerList().getListeners(ItemGroupListener.class)) {
            l.itemAdded(e);
        }
    }

    protected void fireItemRemoved(Item item, int index) {
        GroupEvent e = new GroupEvent(this, item, index);
        for (ItemGroupListener l : getListenerList().getListeners(ItemGroupListener.class)) {
            l.itemRemoved(e);
        }
    }

    protected void fireItemMoved(Item item, int index) {
        GroupEvent e = new GroupEvent(this, item, index);
        for (ItemGroupListener l : getListenerList().getListeners(ItemGroupListener.class)) {
            l.itemMoved(e);
        }
    }

    /**
     * Deep copy: every child is cloned; the copy has no listeners.
     */
    @Override
    public Item clone() {
        // super.clone copies the field references, so without the resets below the copy would
        // share this group's item list and listeners.
        DefaultItemGroup copy = (DefaultItemGroup) super.clone();
        copy.listenerList = null;
        copy.items = new ArrayList<Item>(items.size());
        for (Item item : items) {
            Item child = item.clone();
            copy.items.add(child);
            setParentOf(child, copy);
        }
        return copy;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The parent field of DefaultItem is transient, so each child read back is linked to this
        // group again.
        items = SerialUtils.readList(in, Item.class);
        for (Item item : items) {
            setParentOf(item, this);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The superclass fields are written first and the children after them; readExternal reads
        // them back in the same order.
        SerialUtils.writeCollection(out, items);
    }
}
