/*
 * Names a factory class and the category its actions belong to. createInstance loads the class by
 * name and runs its no-argument constructor, and ActionSet later treats the result as an
 * ActionFactory. Both string fields are serialized in a fixed order, and they also define equality
 * and the hash.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ActionFactoryDescriptor implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String className;

    private String categoryID;

    public String getFactoryClassName() {
        return className;
    }

    public void setFactoryClassName(String className) {
        this.className = className;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Throws NullPointerException up front when no class name is set, instead of passing null to
     * Class.forName. Loading or instantiation failures propagate as the declared checked
     * exceptions.
     */
    public Object createInstance() throws InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        if(className == null)
            throw new NullPointerException();
        return Class.forName(className).newInstance();
    }

    @Override
    public int hashCode() {
        return Utils.hash(className, categoryID);
    }

    @Override
    public boolean equals(Object obj) {    
        if (!(obj instanceof ActionFactoryDescriptor))
            return false;
        ActionFactoryDescriptor descriptor = (ActionFactoryDescriptor) obj;
        // Each field matches when both are null or when equals holds, so two descriptors with no
        // class name and no category compare equal.
        return (className == descriptor.className || (className != null && className
                .equals(descriptor.className)))
                && (categoryID == descriptor.categoryID || (categoryID != null && categoryID
                        .equals(descriptor.categoryID)));
    }

    /**
     * Reads className then categoryID, the same order writeExternal writes them.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        className = SerialUtils.readString(in);
        categoryID = SerialUtils.readString(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, className);
        SerialUtils.writeString(out, categoryID);
    }

}
