package beldetia.enumeration;

/**
 * Thrown when a Markush structure is not suitable for expansion: its variable parts
 * (R-groups, link nodes, repeating units, position variation bonds) are not well defined.
 */
public class ExpansionException extends Exception {

    public ExpansionException(String message) {
        super(message);
    }
}
