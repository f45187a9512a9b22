package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A molecule property read from a file and kept as text (in any molecule format) until the
 * importer turns it into an {@link MMoleculeProp}.
 */
public class MMoleculeStringProp extends MProp {

    private static final long serialVersionUID = -419378104285660924L;

    /**
     * @param s the molecule in a molecule file format
     */
    public MMoleculeStringProp(String s) {
        stringValue = s;
    }

    public String convertToString(String format, int flags) {
        return stringValue;
    }

    public Object getPropValue() {
        return stringValue;
    }

    /**
     * @return the molecule text
     */
    public final String stringValue() {
        return stringValue;
    }

    /**
     * @return the string "Molecule", as for {@link MMoleculeProp}
     */
    public String getPropType() {
        return "Molecule";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    public MProp cloneProp() {
        return new MMoleculeStringProp(stringValue);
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
