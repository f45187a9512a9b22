package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MMoleculeProp</tt> is a class that can have molecules attached to a molecular structure
 * (e.g. a field of an SDfile record that holds a structure).
 */
public class MMoleculeProp extends MProp {

    private static final long serialVersionUID = 2035617240093215560L;

    /**
     * @param m the molecule held by this property
     */
    public MMoleculeProp(Molecule m) {
        molecule = m;
    }

    /**
     * Converts the molecule to the given format (MRV if none is given). A molecule referring to
     * itself ({@link MProp#CONV_SELFREF}) is written without its properties.
     */
    public String convertToString(String format, int flags) throws MolExportException {
        if (molecule == null) {
            return "";
        }
        Molecule m = molecule;
        if ((flags & CONV_SELFREF) != 0) {
            m = molecule.cloneMolecule();
            m.clearProperties();
        }
        Object o = m.exportToObject(format != null ? format : "mrv");
        if (o instanceof byte[]) {
            return new String((byte[]) o);
        }
        return o != null ? o.toString() : "";
    }

    /**
     * @return the molecule
     */
    public Object getPropValue() {
        return molecule;
    }

    /**
     * @return the molecule
     */
    public final Molecule getMolecule() {
        return molecule;
    }

    /**
     * @return the string "Molecule"
     */
    public String getPropType() {
        return "Molecule";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * The clone refers to the same molecule.
     */
    public MProp cloneProp() {
        return new MMoleculeProp(molecule);
    }

    public Object clone() {
        return this.cloneProp();
    }

    private transient Molecule molecule;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.molecule = (Molecule) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.molecule);
    }
}
