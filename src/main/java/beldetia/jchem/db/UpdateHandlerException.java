package beldetia.jchem.db;

/**
 * Thrown when a structure cannot be inserted into or updated in a structure table: a structure
 * that the table type does not take, a wrong standardizer configuration, too many enumerations.
 */
public class UpdateHandlerException extends Exception {

    public UpdateHandlerException(String message) {
        super(message);
    }

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
