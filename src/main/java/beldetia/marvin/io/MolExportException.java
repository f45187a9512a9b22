package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be converted to the requested format.
 */
public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;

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
}
