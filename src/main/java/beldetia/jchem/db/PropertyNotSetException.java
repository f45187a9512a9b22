package beldetia.jchem.db;

/**
 * Thrown when a property that an operation needs (a structure table name, a table's entry in the
 * property table) is missing or empty.
 */
public class PropertyNotSetException extends Exception {

    public PropertyNotSetException(String message) {
        super(message);
    }
}
