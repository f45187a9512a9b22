package beldetia.marvin.io;

/**
 * Thrown by a record reader when the record structure of the input is broken. The message starts
 * with the position (record and line number) where the problem was found.
 */
public class MRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private MRecordReader.Position position;

    public MRecordParseException(MRecordReader.Position pos, String s) {
        super(pos != null ? pos + ": " + s : s);
        position = pos;
    }

    public MRecordParseException(MRecordReader.Position pos, Throwable cause) {
        super(pos != null ? pos + ": " + cause : String.valueOf(cause), cause);
        position = pos;
    }

    public MRecordParseException(MRecordReader.Position pos, String s, Throwable cause) {
        super(pos != null ? pos + ": " + s : s, cause);
        position = pos;
    }

    /** Returns the position of the error, or null if it is not known. */
    public MRecordReader.Position getPosition() {
        return position;
    }
}
