package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MIntegerProp</tt> is a class that can have <tt>int</tt>s attached to a molecular structure.
 */
public class MIntegerProp extends MProp {

    private static final long serialVersionUID = 8810355203466918522L;

    /**
     * Creates an <tt>MIntegerProp</tt> object on the given <tt>int</tt> value.
     * @param i the value of this property
     */
    public MIntegerProp(int i) {
        intValue = i;
    }

    /**
     * Creates an <tt>MIntegerProp</tt> object on the given <tt>int</tt> represented
     * by a <tt>String</tt>.
     * @param s the <tt>String</tt> representation of the value
     * @exception MolFormatException if the value cannot be parsed
     */
    public MIntegerProp(String s) throws MolFormatException {
        try {
            intValue = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException(e);
        }
    }

    public String convertToString(String lineSeparator, int valueOffset) {
        return Integer.toString(intValue);
    }

    /**
     * @return the value as an <tt>Integer</tt>
     */
    public Object getPropValue() {
        return Integer.valueOf(intValue);
    }

    /**
     * @return the primitive <tt>int</tt> value of this property
     */
    public final int intValue() {
        return intValue;
    }

    /**
     * @return the string "int"
     */
    public String getPropType() {
        return "int";
    }

    public String getPropXSDType() {
        return "int";
    }

    public MProp cloneProp() {
        return new MIntegerProp(intValue);
    }

    public Object clone() {
        return this.cloneProp();
    }

    // instances of this class must be immutable!
    private transient int intValue;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.intValue = in.readInt();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(this.intValue);
    }
}
