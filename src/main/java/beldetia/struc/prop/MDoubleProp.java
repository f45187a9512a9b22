package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MDoubleProp</tt> is a class that can have <tt>double</tt>s attached to a molecular structure.
 */
public class MDoubleProp extends MProp {

    private static final long serialVersionUID = -1221776439131689653L; 

    /**
     * Creates an <tt>MDoubleProp</tt> object on the given <tt>double</tt> value.
     * @param dbl the value of this property
     */
    public MDoubleProp(double dbl) {
        doubleValue = dbl;
    }

    /**
     * Creates an <tt>MDoubleProp</tt> object on the given <tt>double</tt> represented
     * by a <tt>String</tt>.
     * @param s the <tt>String</tt> representation of the <tt>double</tt> value
     * @exception MolFormatException if the value cannot be parsed
     */
    public MDoubleProp(String s) throws MolFormatException {
        try {
            // Leading and trailing whitespace is removed before parsing; a null string throws
            // NullPointerException.
            doubleValue = Double.valueOf(s.trim()).doubleValue();
        } catch (NumberFormatException e) {
            throw new MolFormatException(e);
        }
    }

    /**
     * @return the string represenatation of the <tt>double</tt> value
     */
    public String convertToString(String lineSeparator, int valueOffset) {
        // Double.toString keeps enough digits to parse back to the same value.
        return Double.toString(doubleValue);
    }

    /**
     * @return the <tt>doubleValue</tt> as a <tt>Double</tt>
     */
    public Object getPropValue() {
        return new Double(doubleValue);
    }

    /**
     * @return the primitive <tt>double</tt> value that is the value of this property
     */
    public final double doubleValue() {
        return doubleValue;
    }


    /**
     * @return the string "double"
     */
    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    /**
     * Clones this property. The cloned property holds the same <tt>double</tt> value as this property.
     * @return the cloned <tt>MDoubleProp</tt>
     */
    public MProp cloneProp() {
        return new MDoubleProp(doubleValue());
    }

    public Object clone() {
        return this.cloneProp();
    }

    // instances of this class must be immutable!
    private transient double doubleValue;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.doubleValue = in.readDouble();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the raw double is written; readObject reads it back in the same form.
        out.writeDouble(this.doubleValue());
    }
}
