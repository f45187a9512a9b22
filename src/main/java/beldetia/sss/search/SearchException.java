package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be set up or carried out.
 */
public class SearchException extends beldetia.util.BeldetiaException {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
