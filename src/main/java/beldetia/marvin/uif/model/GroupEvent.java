package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * Change of the content of an item group. The source is the group.
 */
public class GroupEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Item child;
    private final int index;

    public GroupEvent(ItemGroup source, Item child, int index) {
        super(source);
        this.child = child;
        this.index = index;
    }

    public ItemGroup getGroup() {
        return (ItemGroup) getSource();
    }

    /**
     * Returns the added, removed or moved item.
     */
    public Item getChild() {
        return child;
    }

    /**
     * Returns the index of the item after the change (before it for a removal).
     */
    public int getIndex() {
        return index;
    }
}
