package beldetia.enumeration.supergraph;

/**
 * Thrown when a supergraph cannot be built from a Markush structure or read back.
 */
public class SupergraphException extends Exception {

    public SupergraphException(String message) {
        super(message);
    }

    public SupergraphException(Throwable cause) {
        super(cause);
    }

    public SupergraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
