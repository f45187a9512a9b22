/*
 * Holds the id and display name of an action category. It writes and reads them in that order
 * through SerialUtils, so they survive serialization. Equality uses both fields, while the hash
 * uses only the id.
 */
package beldetia.marvin.uif.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A named group of actions, e.g. "File" or "Edit", used to list the commands of a registry.
 */
public class Category implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String id;
    private String displayName;

    /**
     * Externalizable deserialization creates the object through this public no-argument
     * constructor before calling readExternal, so removing it would break reading.
     */
    public Category() {
    }

    public Category(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Reads the fields in the same order that writeExternal writes them; changing either order
     * alone would swap the id and the display name.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, displayName);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        }
        Category other = (Category) obj;
        return Utils.equals(id, other.id) && Utils.equals(displayName, other.displayName);
    }

    /**
     * The display name, so lists of categories show it.
     */
    @Override
    public String toString() {
        return displayName != null ? displayName : id;
    }
}
