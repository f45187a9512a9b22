package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * Addition or removal of a menu bar, popup or tool bar in a GUI registry. The source is the
 * registry.
 */
public class RegistryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ItemGroup group;

    public RegistryEvent(Object source, ItemGroup group) {
        super(source);
        this.group = group;
    }

    /**
     * Returns the added or removed group.
     */
    public ItemGroup getGroup() {
        return group;
    }
}
