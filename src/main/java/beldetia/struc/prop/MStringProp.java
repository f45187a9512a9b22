package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MStringProp</tt> is a class that can have <tt>String</tt>s attached to a molecular structure.
 */
public class MStringProp extends MProp {

    private static final long serialVersionUID = 3326541985104839731L;

    /**
     * Creates an <tt>MStringProp</tt> object on the given <tt>String</tt> value.
     * @param s the value of this property
     */
    public MStringProp(String s) {
        stringValue = s;
    }

    /**
     * @return the string itself
     */
    public String convertToString(String lineSeparator, int valueOffset) {
        return stringValue;
    }

    public Object getPropValue() {
        return stringValue;
    }

    /**
     * @return the <tt>String</tt> value of this property
     */
    public final String stringValue() {
        return stringValue;
    }

    /**
     * @return the string "string"
     */
    public String getPropType() {
        return "string";
    }

    public String getPropXSDType() {
        return "string";
    }

    public MProp cloneProp() {
        return new MStringProp(stringValue);
    }

    public Object clone() {
        return this.cloneProp();
    }

    // instances of this class must be immutable!
    private transient String stringValue;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.stringValue = (String) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.stringValue);
    }
}
