package beldetia.formats;

/**
 * Thrown when a molecule file or string cannot be parsed. The line numbers, if known, give where
 * the error was found: in the record and in the whole file.
 */
public class MolFormatException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    /** Line number of the error in the record, or 0 if not known. */
    private int lineNumberInRecord = 0;

    /** Line number of the error in the file, or 0 if not known. */
    private int lineNumberInFile = 0;

    public MolFormatException() {
        super();
    }

    public MolFormatException(String s) {
        super(s);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public MolFormatException(String s, Throwable cause) {
        super(s, cause);
    }

    /** Returns the innermost cause of the chain of causes, or this exception if it has none. */
    public Throwable getFinalCause() {
        Throwable t = this;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    public int getLineNumberInRecord() {
        return lineNumberInRecord;
    }

    public void setLineNumberInRecord(int n) {
        lineNumberInRecord = n;
    }

    public int getLineNumberInFile() {
        return lineNumberInFile;
    }

    public void setLineNumberInFile(int n) {
        lineNumberInFile = n;
    }
}
