package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MBooleanProp</tt> is an immutable class for bundling boolean objects to molecular structures.
 */
public class MBooleanProp extends MProp {

    private static final long serialVersionUID = -5366978422380739811L;

    /**
     * Creates an <tt>MBooleanProp</tt> object on the given <tt>boolean</tt> value.
     * @param bln the value of this property
     */
    public MBooleanProp(boolean bln) {
        // The field is transient; serialization writes it by hand in writeObject.
        booleanValue = bln;
    }

    /**
     * Creates an <tt>MBooleanProp</tt> object on the given <tt>String</tt>.
     * @param s a string representation of a boolean value
     */
    public MBooleanProp(String s) {
        if (s == null) {
            throw new NullPointerException("MBooleanProp cannot be created with null argument");
        }
        // Boolean.valueOf gives true only for "true" ignoring case; any other text gives false,
        // never an exception.
        booleanValue = Boolean.valueOf(s); // the value is not null
    }

    /**
     * @return the string represenatation of the boolean value
     */
    public String convertToString(String format, int ignored) {
        // Both arguments are ignored; the output is "true" or "false".
        return String.valueOf(booleanValue);
    }

    /**
     * @return the <tt>booleanValue</tt> as a <tt>Boolean</tt>
     */
    public Object getPropValue() {
        return new Boolean(booleanValue);
    }

    /**
     * @return the primitive boolean value of this property
     */
    public final boolean booleanValue() {
        return booleanValue;
    }


    /** @return the string "boolean" */
    public String getPropType() {
        return "boolean";
    }

    public String getPropXSDType() {
        return "boolean";
    }

    /**
     * Clones this property. The cloned property holds the same <tt>booleanValue</tt> as this one.
     * @return the cloned <tt>MBooleanProp</tt>
     */
    public MProp cloneProp() {
        // Immutable, but clone still returns a new instance with the same value.
        return new MBooleanProp(booleanValue);
    }

    public Object clone() {
        return this.cloneProp();
    }

    // instances of this class must be immutable!
    private transient boolean booleanValue;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads the one boolean written by writeObject; the two must stay in step.
        booleanValue = in.readBoolean();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(booleanValue);
    }
}
