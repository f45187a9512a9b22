/*
 * Unchecked exception carrying only a message, with a ParseException subtype that adds nothing but
 * its type.
 */
package beldetia.marvin.io.formats.name.nameimport;

public class MolNameFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MolNameFormatException() {
    }

    public MolNameFormatException(String message) {
        super(message);
    }

    public static class ParseException extends MolNameFormatException {
        public ParseException(String message) {
            super(message);
        }
    }
}
