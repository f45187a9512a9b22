package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.PublicCloneable;

import java.beans.PropertyChangeListener;

/**
 * An element of a menu, popup or tool bar model. The id names the action the element stands for
 * (or the group). Changing the visibility fires a "visible" property change.
 */
public interface Item extends PublicCloneable<Item> {

    String getID();

    boolean isVisible();

    void setVisible(boolean visible);

    /**
     * Returns true if the item is a separator.
     */
    boolean isSeparator();

    /**
     * Returns the per-use display properties, or null if the item has none (separators).
     */
    DisplayProperties getDisplayProperties();

    /**
     * Returns the group that holds this item, or null.
     */
    ItemGroup getParent();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
