/*
 * Registers a popup menu in a GUIRegistry and can pull in items from another popup already
 * registered under the basedOn ID. apply registers a clone of the stored group rather than the
 * stored object itself. When the base popup exists, each of its items whose ID the clone lacks is
 * cloned and put at the front. When the base is missing, a message goes to standard error and the
 * popup is still added without inherited items. Any throwable raised during apply escapes
 * unchanged through rethrowUnchecked. Serialization writes basedOn and then the group.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PopupConfigurationEntry implements ConfigurationEntry, Externalizable {
    private static final long serialVersionUID = 0L;
    private ItemGroup popup;
    private String basedOn;

    public PopupConfigurationEntry() {
    }

    public PopupConfigurationEntry(ItemGroup popup) {
        // With no basedOn, apply registers the cloned popup with nothing inherited.
        this(popup, null /* basedOn */);
    }

    public PopupConfigurationEntry(ItemGroup popup, String basedOn) {
        this.popup = popup;
        this.basedOn = basedOn;
    }

    public ItemGroup getPopup() {
        return popup;
    }

    public void setPopup(ItemGroup popup) {
        this.popup = popup;
    }

    public void apply(GUIRegistry registry) {
        ItemGroup gr;
        try {
            // Cloning means later changes to the registered popup are not made on the group this
            // entry holds.
            gr = (ItemGroup) popup.clone();
            if (basedOn != null) {
                ItemGroup parent = registry.getPopup(basedOn);
                if (parent != null) {
                    // The base is walked from its last item to its first, and each item is
                    // inserted at index 0, so the inherited items keep the base's order. Base x, y
                    // with popup z: i=1 inserts y to give y, z, and i=0 inserts x to give x, y, z.
                    for (int i = parent.getItemCount() - 1; i >= 0; i--) {
                        Item item = parent.getItem(i);
                        // An item whose ID the popup already has is not inherited, so the popup's
                        // own version wins.
                        if (gr.indexOf(item.getID()) == -1) {
                            gr.add((Item) item.clone(), 0);
                        }
                    }
                }
                else {
                    System.err.println("Missing parent for popup " + gr.getID());
                }
            }
            registry.addPopup(gr);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only popup feeds the hash. equals also compares basedOn, so equal entries still hash the
        // same.
        return popup != null ? popup.hashCode() : 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PopupConfigurationEntry)) {
            return false;
        }
        PopupConfigurationEntry that = (PopupConfigurationEntry) o;
        return (this.popup == that.popup || this.popup != null && this.popup.equals(that.popup)) &&
                (this.basedOn == that.basedOn || this.basedOn != null && this.basedOn.equals(that.basedOn));
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads basedOn before popup, matching the order in writeExternal.
        basedOn = SerialUtils.readString(in);
        popup = (ItemGroup) SerialUtils.readObject(in);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, basedOn);
        SerialUtils.writeObject(out, popup);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. Because T is
        // inferred as unchecked at the call site, apply needs no throws clause. The
        // RuntimeException return type exists only so callers can write throw and end the branch,
        // and the method never returns normally.
        throw (T) thrown;
    }
}
