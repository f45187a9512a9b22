/*
 * Describes a shortcut scheme by ID, parent scheme ID, display name and a deleted flag. It
 * serializes the flag first and then the three strings. Only the ID feeds the hash, while equality
 * compares all four fields.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SchemeInfo implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String id;

    private String parentID;

    private String displayName;

    private boolean deleted;
    
    /**
     * Externalization needs this public no-argument constructor; fields are filled by
     * readExternal.
     */
    public SchemeInfo() {
    }
    
    /**
     * Creates a scheme that is not marked deleted.
     */
    public SchemeInfo(String id, String parentID, String displayString) {
        this(id, parentID, displayString, false);
    }

    public SchemeInfo(String id, String parentID, String displayString, boolean deleted) {
        this.id = id;
        this.parentID = parentID;
        this.displayName = displayString;
        this.deleted = deleted;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SchemeInfo))
            return false;
        SchemeInfo other = (SchemeInfo) obj;
        return Utils.equals(deleted, other.deleted)
                && Utils.equals(id, other.id)
                && Utils.equals(parentID, other.parentID)
                && Utils.equals(displayName, other.displayName);
    }

    /**
     * Field order must match writeExternal: deleted, id, parentID, displayName.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        deleted = in.readBoolean();
        id = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        displayName = SerialUtils.readString(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(deleted);
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, displayName);
    }

}
