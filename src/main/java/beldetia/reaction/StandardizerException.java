package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Thrown when the standardizer configuration is wrong or a standardization step fails. It is a
 * search exception, since standardization runs inside searches.
 */
public class StandardizerException extends SearchException {

    public StandardizerException(String message) {
        super(message);
    }

    public StandardizerException(Throwable cause) {
        super(cause);
    }

    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
