package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

/**
 * <tt>MDoubleArrayProp</tt> is a class that can have list of <tt>double</tt>s attached to a molecular structure.
 */
public class MDoubleArrayProp extends MProp {
        
    private static final long serialVersionUID = -5670039985685584647L;

    /**
     * Creates a new <tt>MDoubleArrayProp</tt> object on the given <tt>double</tt> array.
     * @param values the values of this property
     */
    public MDoubleArrayProp(double[] values) {
        // The array is copied, so later changes to the caller's array do not reach this property.
        int length = values.length;
        doubleValues = new double[length];
        System.arraycopy(values, 0, doubleValues, 0, length);
    }

    /**
     * Construts the <tt>MDoubleArrayProp</tt> based on the parameter <tt>s</tt>.
     * The parameter <tt>size</tt> determines the length of the <tt>double</tt> array
     * represented by <tt>this</tt>. If <tt>size</tt> is negative then the length is
     * determined by the number of values in the parameter <tt>s</tt> and <tt>delimiter</tt>.
     *
     * @param s <tt>String</tt> containing the elements of the property
     * @param size the intended size of the <tt>double</tt> array
     *   represented by <tt>this</tt>
     * @param delimiter the delimiter in <tt>s</tt> recognized by the constructor
     * @exception MolFormatException if a value cannot be parsed
     */
    public MDoubleArrayProp(String s, int size, int delimiter)
            throws MolFormatException {
        // Delimiter -1 means any whitespace; otherwise the single character with that code is the
        // only separator.
        StringTokenizer tokenizer = new StringTokenizer(s,
                delimiter == -1 ? " \t\r\n" : String.valueOf((char)
                        delimiter));
        try {
            double[] d;
            // A fixed size reads exactly that many tokens; too few tokens make nextToken throw
            // NoSuchElementException, which is not turned into MolFormatException, and extra
            // tokens are ignored.
            if (size >= 0) {
                d = new double[size];
                for (int i = 0; i < size; ++i) {
                    d[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                }
            } else {
                d = new double[16];
                size = 0;
                while (tokenizer.hasMoreTokens()) {
                    // Capacity doubles when full, e.g. 16 to 32 at the 17th value.
                    if (size == d.length) {
                        double[] e = new double[2 * d.length];
                        System.arraycopy(d, 0, e, 0, size);
                        d = e;
                    }
                    d[size++] = Double.valueOf(tokenizer.nextToken()).doubleValue();
                }
    
                // Trimmed to the exact count read, so an empty string gives a zero-length array.
                if (size != d.length) {
                    double[] e = new double[size];
                    System.arraycopy(d, 0, e, 0, size);
                    d = e;
                }
            }
            doubleValues = d;
        } catch (NumberFormatException e) {
            throw new MolFormatException(e);
        }
    }        
    
    public int getPropArraySize() {
        return doubleValues.length;
    }
    
    /**
     * @return the string representation of the <tt>double</tt> array that is this property
     */
    public String convertToString(String lineSeparator, int valueOffset) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doubleValues.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(doubleValues[i]);
        }
        return sb.toString();
    }

    /**
     * @return the <tt>double</tt> array that is the value of this property
     */
    public Object getPropValue() {
        // Returns the internal array itself, not a copy.
        return doubleValues;
    }

    /**
     * @return the primitive <tt>double</tt> array that is the value of this property
     */
    public final double[] getDoubleArray() {
        return doubleValues;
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
     * Clones this property. The cloned property holds the same double array value as this property, but its own instance of the array
     * @return the cloned <tt>MDoubleArrayProp</tt>
     */
    public MProp cloneProp() {
        // The constructor copies the array, so the clone does not share storage.
        return new MDoubleArrayProp(doubleValues);
    }

    public Object clone() {
        return this.cloneProp();
    }

    // instances of this class must be immutable!
    private transient double[] doubleValues;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Layout is a length followed by that many doubles, matching writeObject.
        int length = in.readInt();
        double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readDouble();
        }
        this.doubleValues = values;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        double[] values = this.doubleValues;
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeDouble(values[i]);
        }
    }

}
