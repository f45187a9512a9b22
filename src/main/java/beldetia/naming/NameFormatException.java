package beldetia.naming;

import beldetia.formats.MolFormatException;

/**
 * Exception representing a malformed or otherwise unparseable name.
 * Please note that this exception inherits from MolFormatException.
 */
public class NameFormatException extends MolFormatException {
    /**
     * Because this extends MolFormatException, callers that catch MolFormatException also catch
     * this exception.
     */
    public NameFormatException(String s) {
        super(s);
    }

    public NameFormatException(Throwable e) {
        super(e);
    }
}
