package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Reads and writes the data fields (properties) of the records of a document source. The record
 * is given by its index and its molecule.
 */
public abstract class MFieldAccessor {

    /** Returns the molecule shown for the record. */
    public abstract Molecule getMainMolecule(int index, Molecule molecule);

    /** Returns the field names of the record. */
    public abstract String[] getKeys(int index, Molecule molecule);

    /** Fills <code>values</code> with the fields named by <code>keys</code>. */
    public abstract void getFields(int index, Molecule molecule, String[] keys, MProp[] values);

    /** Sets the fields named by <code>keys</code> to <code>values</code>. */
    public abstract void setFields(int index, Molecule molecule, String[] keys, MProp[] values);

    /** Tells whether the field can be changed. */
    public abstract boolean isEditable(int index, Molecule molecule, String key);

    /** Sets one field. */
    public void setField(int index, Molecule molecule, String key, MProp value) {
        setFields(index, molecule, new String[] {key}, new MProp[] {value});
    }

    /**
     * Returns the text of a property as shown in a table cell: molecules in SMILES (or MRV if
     * that fails), other values as their string form.
     */
    protected static String propToString(MProp prop) {
        if (prop == null) {
            return "";
        }
        try {
            return prop.convertToString("smiles");
        } catch (Exception ex) {
            try {
                return prop.convertToString("mrv");
            } catch (Exception ex2) {
                return String.valueOf(prop.getPropValue());
            }
        }
    }
}
