/*
 * Unchecked exception for name import, with a Failure subtype that takes a message or a cause and
 * a ParseException subtype that takes a message.
 */
package beldetia.marvin.io.formats.name.nameimport;

public class NameImportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameImportException() {
    }

    public NameImportException(String message) {
        super(message);
    }

    public NameImportException(Exception e) {
        super(e);
    }

    public static class Failure extends NameImportException {
        public Failure(String message) {
            super(message);
        }

        public Failure(Exception e) {
            super(e);
        }
    }

    public static class ParseException extends NameImportException {
        public ParseException(String message) {
            super(message);
        }
    }
}
