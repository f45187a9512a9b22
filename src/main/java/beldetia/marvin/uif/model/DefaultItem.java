package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Default item: an id, a visibility flag and display properties. Items are compared by
 * identity, since the same id may occur several times in a group.
 */
public class DefaultItem extends Model implements Item, Externalizable {

    private static final long serialVersionUID = 0L;

    private String id;
    private boolean visible = true;
    private DisplayProperties displayProperties;
    private transient ItemGroup parent;

    public DefaultItem() {
        this(null);
    }

    public DefaultItem(String id) {
        this.id = id;
        displayProperties = createDisplayProperties();
    }

    /**
     * Creates the display properties of a new item; null means the item has none.
     */
    protected DisplayProperties createDisplayProperties() {
        return new DisplayProperties();
    }

    public String getID() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        firePropertyChange("visible", old, visible);
    }

    public boolean isSeparator() {
        return false;
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    public ItemGroup getParent() {
        return parent;
    }

    /**
     * Called by the group that adds or removes this item.
     */
    void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    /**
     * The copy has no parent and no listeners, and its own display properties.
     */
    @Override
    public Item clone() {
        DefaultItem copy = (DefaultItem) super.clone();
        copy.parent = null;
        if (displayProperties != null) {
            copy.displayProperties = displayProperties.clone();
        }
        return copy;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = SerialUtils.readString(in);
        visible = in.readBoolean();
        if (in.readBoolean()) {
            displayProperties = new DisplayProperties();
            displayProperties.readExternal(in);
        } else {
            displayProperties = null;
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        out.writeBoolean(visible);
        out.writeBoolean(displayProperties != null);
        if (displayProperties != null) {
            displayProperties.writeExternal(out);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
