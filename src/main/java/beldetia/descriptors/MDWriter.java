package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generates the molecular descriptors of molecules and stores them by molecule ID.
 */
public abstract class MDWriter {

    /** the names of the descriptors written */
    protected String[] mdNames = null;

    /**
     * Returns the parameters of the descriptor of the given index.
     */
    public abstract MDParameters getMDParameters(int id);

    /**
     * Generates and stores the descriptors of the molecule under the given ID.
     */
    public abstract void put(Molecule mol, int id) throws MDWriterException;

    public abstract void close() throws MDWriterException;
}
