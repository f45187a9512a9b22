package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Listener of the content changes of an item group.
 */
public interface ItemGroupListener extends EventListener {

    void itemAdded(GroupEvent e);

    void itemRemoved(GroupEvent e);

    void itemMoved(GroupEvent e);
}
