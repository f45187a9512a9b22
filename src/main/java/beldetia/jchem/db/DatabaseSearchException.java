package beldetia.jchem.db;

import beldetia.sss.search.SearchException;

/**
 * Thrown when a search in a structure table of a database fails.
 */
public class DatabaseSearchException extends SearchException {

    public DatabaseSearchException(String message) {
        super(message);
    }

    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }

    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
