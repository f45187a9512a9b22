/*
 * Extends an action descriptor with an ordered list of referenced action IDs and a default ID.
 * ActionSet turns such a descriptor into a group stub that hands these IDs to the group action.
 * Serialization writes the base fields first and then appends the default ID and the entries.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ActionGroupDescriptor extends ActionDescriptor {

    private static final long serialVersionUID = 0L;

    private List<String> refIDs;
    private String defaultID;

    /**
     * Externalization creates instances through this public no-argument constructor, so the entry
     * list must be allocated here before readExternal appends to it.
     */
    public ActionGroupDescriptor() {
        init();
    }

    private void init() {
        refIDs = new ArrayList<String>(5);
    }

    /**
     * The first entry added becomes the default unless a default is already set. Adding "a" then
     * "b" leaves defaultID as "a".
     */
    public void addEntry(String id) {
        refIDs.add(id);
        if (defaultID == null)
            defaultID = id;
    }

    public String[] getEntries() {
        return refIDs.toArray(new String[refIDs.size()]);
    }

    public String getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(String defaultID) {
        this.defaultID = defaultID;
    }

    /**
     * Base fields come first, then defaultID, then the entry count and IDs, mirroring
     * writeExternal. The read defaultID replaces any value set earlier.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        defaultID = SerialUtils.readString(in);
        int size = in.readInt();
        for (int i = 0; i < size; i++)
            refIDs.add(SerialUtils.readString(in));
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        SerialUtils.writeString(out, defaultID);
        out.writeInt(refIDs.size());
        for (String refID : refIDs)
            SerialUtils.writeString(out, refID);
    }

    /**
     * Adds the entry list and the default ID to the base comparison. hashCode stays inherited and
     * ID-based, which agrees with this stricter equality.
     */
    @SuppressWarnings("hiding")
    public boolean equals(Object obj) {
        if (!(obj instanceof ActionGroupDescriptor))
            return false;
        ActionGroupDescriptor other = (ActionGroupDescriptor) obj;
        return super.equals(obj) && Utils.equals(refIDs, other.refIDs)
                && Utils.equals(defaultID, other.defaultID);
    }

}
