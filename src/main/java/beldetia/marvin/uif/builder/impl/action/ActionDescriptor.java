/*
 * Holds the description of one action as read from configuration: its ID, category ID,
 * implementing class name, one DefaultActionProperties per key, and optional child descriptors
 * that make it "enumerated". Child IDs are derived from the parent ID when children are attached,
 * so the parent ID must be set before any addChild call. writeExternal and readExternal walk the
 * same field order, and they recurse into children so that a whole tree round-trips. Identity for
 * hashing is the ID alone, while equality also compares every other field.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDescriptor implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String categoryID;

    private String className;

    private String id;

    /**
     * Stays null until the first addChild or until a read with a non-zero child count, and
     * isEnumerated treats null and empty the same.
     */
    private List<ActionDescriptor> childs;

    /**
     * Keyed by the string passed as l to addProperties. A second put with the same key replaces
     * the earlier properties.
     */
    private Map<String, DefaultActionProperties> propertyMap = new HashMap<String, DefaultActionProperties>(
            3);

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getID() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnumerated() {
        return childs != null && childs.size() > 0;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Rewrites the child's ID relative to this descriptor before storing it. If the parent ID is
     * "file.{0}" and the child ID is "open", MessageFormat gives "file.open". If the parent ID is
     * "file", the result is "file" + '.' + "open", also "file.open".
     */
    public void addChild(ActionDescriptor descriptor) {
        if (childs == null)
            childs = new ArrayList<ActionDescriptor>();
        if (getID().contains("{0}"))
            descriptor.setId(MessageFormat.format(getID(), descriptor.getID()));
        else
            descriptor.setId(getID() + '.' + descriptor.getID());
        childs.add(descriptor);
    }

    /**
     * Returns a fresh array on every call. When no child was ever added it returns an empty array,
     * never null, so callers can loop without checks.
     */
    public ActionDescriptor[] getChilds() {
        return childs != null ? childs
                .toArray(new ActionDescriptor[childs.size()])
                : new ActionDescriptor[0];
    }

    public ActionProperties getProperties(String l) {
        return propertyMap.get(l);
    }

    public Map<String, DefaultActionProperties> getProperties() {
        return Collections.unmodifiableMap(propertyMap);
    }

    public void addProperties(String l, DefaultActionProperties prop) {
        propertyMap.put(l, prop);
    }

    /**
     * Must consume fields in exactly the order writeExternal produces them: id, categoryID,
     * className, the property count and its entries, then the children. Any change to one side
     * needs the same change to the other.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        id = SerialUtils.readString(in);
        categoryID = SerialUtils.readString(in);
        className = SerialUtils.readString(in);
        int propCount = in.readInt();
        for (int i = 0; i < propCount; i++) {
            String l = SerialUtils.readString(in);
            DefaultActionProperties props = new DefaultActionProperties();
            props.readExternal(in);
            propertyMap.put(l, props);
        }
        // The child count is a single byte written by out.write, so it is read back with read(),
        // not readInt. Children are rebuilt as plain ActionDescriptor instances and read
        // recursively.
        int childCount = in.read();
        if (childCount > 0) {
            childs = new ArrayList<ActionDescriptor>();
            for (int i = 0; i < childCount; i++) {
                ActionDescriptor descriptor = new ActionDescriptor();
                descriptor.readExternal(in);
                childs.add(descriptor);
            }
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, categoryID);
        SerialUtils.writeString(out, className);
        out.writeInt(propertyMap.size());
        for (String l : propertyMap.keySet()) {
            SerialUtils.writeString(out, l);
            propertyMap.get(l).writeExternal(out);
        }
        // getChilds builds a new array, so the count and the loop below see the same snapshot of
        // the child list.
        out.write(getChilds().length);
        for (ActionDescriptor descriptor : getChilds()) {
            descriptor.writeExternal(out);
        }
    }

    /**
     * Hashes only the ID. Descriptors equal under equals share an ID, so the two methods stay
     * consistent.
     */
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ActionDescriptor))
            return false;
        ActionDescriptor other = (ActionDescriptor) obj;
        return Utils.equals(id, other.id)
                && Utils.equals(categoryID, other.categoryID)
                && Utils.equals(className, other.className)
                && Utils.equals(propertyMap, other.propertyMap)
                && Utils.equals(childs, other.childs);
    }
}
