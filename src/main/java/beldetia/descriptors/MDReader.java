package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Reads molecular descriptor sets one by one: stored descriptors, or descriptors generated
 * from the molecules read.
 */
public abstract class MDReader {

    /** the set the records are read into */
    protected MDSet mdSet = null;

    /** whether the descriptors are generated from molecules instead of being read */
    protected boolean generateDescriptor = false;

    /** whether the records get running IDs instead of the stored ones */
    protected boolean generateId = false;

    /** the next running ID */
    protected int id = 0;

    /** whether each record is a new set instead of the same set overwritten */
    protected boolean cloneResult = false;

    /** the molecule of the last record, if it was read */
    protected Molecule lastReadMolecule = null;

    /**
     * Returns the next record, or null at the end.
     */
    public abstract MDSet next() throws MDReaderException;

    /**
     * Returns the molecule of the last record.
     */
    public abstract Molecule getMolecule() throws MDReaderException;

    public abstract void close() throws MDReaderException;

    /**
     * Returns the set the records are read into.
     */
    public MDSet getMDSet() {
        return mdSet;
    }

    /**
     * Goes back to the first record; running IDs start again.
     */
    public void reset() throws MDReaderException {
        id = 0;
        lastReadMolecule = null;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }
}
