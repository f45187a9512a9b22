package beldetia.marvin.uif.model;

/**
 * An ordered group of items: a menu bar, a menu, a popup or a tool bar. Changes of the content
 * are reported to {@link ItemGroupListener}s.
 */
public interface ItemGroup extends Item {

    int getItemCount();

    Item getItem(int index);

    /**
     * Returns the first child with the given id, or null.
     */
    Item getItem(String id);

    /**
     * Returns the index of the first child with the given id, or -1.
     */
    int indexOf(String id);

    /**
     * Appends the item to the end of the group.
     */
    void add(Item item);

    /**
     * Inserts the item at the given index.
     */
    void add(Item item, int index);

    void remove(Item item);

    /**
     * Moves the child at index {@code from} to index {@code to}.
     */
    void move(int from, int to);

    void addItemGroupListener(ItemGroupListener listener);

    void removeItemGroupListener(ItemGroupListener listener);
}
