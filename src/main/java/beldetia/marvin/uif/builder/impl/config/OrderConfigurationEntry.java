/*
 * Reorders the children of one item group, found by a slash-separated path, so that the IDs named
 * in a slash-separated order string take positions 0, 1, 2 and so on in the sequence given. apply
 * finds the group through MenuPathHelper and does nothing if the path resolves to no group. IDs in
 * the order string that the group lacks are skipped without using up a position. equals compares
 * path and order while the hash uses only path, and both strings are externalized path first, then
 * order.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OrderConfigurationEntry implements ConfigurationEntry, Externalizable {
    private static final long serialVersionUID = 0L;
    private String path;
    private String order;

    public OrderConfigurationEntry() {
    }

    /**
     * order must be non-null before apply is called, because apply splits it on "/".
     */
    public OrderConfigurationEntry(String path, String order) {
        this.path = path;
        this.order = order;
    }

    public void apply(GUIRegistry registry) {
        ItemGroup group = MenuPathHelper.findGroup(registry, path);
        if (group == null) {
            return;
        }
        String[] arr = order.split("/");
        // k is the next target slot and grows only when an ID is found. For group children a, b, c
        // and order "c/x/a": c is found and moved to slot 0, so k becomes 1. x is not in the group
        // and is skipped with k unchanged. a is found and moved to slot 1.
        int k = 0;
        for (int i = 0; i < arr.length; ++i) {
            int indexOf = group.indexOf(arr[i]);
            if (indexOf != -1) {
                // An ID already at its target slot needs no move, though it still takes that slot.
                if (indexOf != k) {
                    group.move(indexOf, k);
                }
                ++k;
            }
        }
    }

    public String getPath() {
        return path;
    }

    public String getItemOrder() {
        return order;
    }

    /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
    @Override
    public int hashCode() {
        // Hashing path alone stays consistent with equals, since entries that are equal always
        // share a path.
        return path != null ? path.hashCode() : 0;
    }

    /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderConfigurationEntry)) {
            return false;
        }
        OrderConfigurationEntry that = (OrderConfigurationEntry) o;
        return (this.path == that.path || this.path != null && this.path.equals(that.path)) &&
                (this.order == that.order || this.order != null && this.order.equals(that.order));
    }

    /* (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in the same order writeExternal writes them.
        path = SerialUtils.readString(in);
        order = SerialUtils.readString(in);
    }

    /* (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, order);
    }
}
