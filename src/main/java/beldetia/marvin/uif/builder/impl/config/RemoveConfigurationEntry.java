/*
 * Removes the item that a slash-separated path names from a GUIRegistry. apply clears the menu bar
 * when the path is "menubar", then resolves the path through MenuPathHelper and stops if nothing
 * is found. A toolbar path unregisters the toolbar by the found item's ID, and a popup path
 * unregisters the popup the same way. Any other item is detached from its parent group, and an
 * item without a parent is left where it is. Equality, hash and serialization all use the path
 * alone.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemoveConfigurationEntry implements ConfigurationEntry, Externalizable {
    private static final long serialVersionUID = 0L;
    private String path;

    public RemoveConfigurationEntry() {
    }

    public RemoveConfigurationEntry(String path) {
        this.path = path;
    }

    public void apply(GUIRegistry registry) {
        // No return follows, so the path is still resolved and handled by the steps below.
        if ("menubar".equals(path)) {
            registry.setMenuBar(null);
        }

        Item item = MenuPathHelper.findItem(registry, path);
        if (item == null) {
            return;
        }

        // Toolbar and popup paths are checked before the parent case, so these roots are removed
        // from the registry by ID instead of from a parent group.
        if (MenuPathHelper.isToolBar(path)) {
            registry.removeToolBar(item.getID());
        }
        else if (MenuPathHelper.isPopup(path)) {
            registry.removePopup(item.getID());
        }
        else if (item.getParent() != null) {
            item.getParent().remove(item);
        }
    }

    public String getPath() {
        return path;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoveConfigurationEntry)) {
            return false;
        }
        RemoveConfigurationEntry that = (RemoveConfigurationEntry) o;
        return (this.path == that.path || this.path != null && this.path.equals(that.path));
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.path = SerialUtils.readString(in);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
    }
}
