/*
 * Holds an MFont as an immutable property, copying the font on construction and cloning. Its text
 * form comes from MFont.getString, and serialization writes that text with writeUTF and rebuilds
 * the font through the MFont string constructor.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a font as a named MProperty
 */
public class MFontProp extends MProp {

    static final long serialVersionUID = 2369581307328116455L;

    public MFontProp(Font fontValue) {
        if (fontValue == null) {
            throw new NullPointerException("MFontProp cannot be created with null argument.");
        }
        this.fontValue = new MFont(fontValue);
    }

    public MFontProp(String s) {
        fontValue = new MFont(s);
    }

    public MFontProp(MFont f) {
        fontValue = new MFont(f);
    }

    public String convertToString(String lineLength, int valueOffset) {
        return fontValue.getString();
    }

    /**
     * getFont and getPropValue return the held instance itself, not a copy.
     */
    public MFont getFont() {
        return fontValue;
    }

    public Object getPropValue() {
        return fontValue;
    }

    public String getPropType() {
        return "mfont";
    }

    public String getPropXSDType() {
        return "mfont";
    }

    public MProp cloneProp() {
        return new MFontProp(fontValue);
    }

    // instances of this class must be immutable!
    private transient MFont fontValue;

    /**
     * Reads the single UTF string that writeObject stores, so both methods must keep the same
     * format.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String s = in.readUTF();
        fontValue = new MFont(s);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(convertToString(null, 0));
    }
}
