package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be converted to the requested format.
 */
public class MolExportException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    /** Index of the molecule that could not be exported, or -1 if not known. */
    private int molIndex = -1;

    public MolExportException() {
        super();
    }

    public MolExportException(String s) {
        super(s);
    }

    public MolExportException(Throwable cause) {
        super(cause);
    }

    public MolExportException(String s, Throwable cause) {
        super(s, cause);
    }

    /** Returns the index (from 0) of the molecule that could not be exported, or -1. */
    public int getMolIndex() {
        return molIndex;
    }

    /** Sets the index (from 0) of the molecule that could not be exported. */
    public void setMolIndex(int i) {
        molIndex = i;
    }
}
