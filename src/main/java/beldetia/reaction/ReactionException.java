package beldetia.reaction;

/**
 * Thrown when a reaction cannot be read, set up or performed.
 */
public class ReactionException extends Exception {

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(Throwable cause) {
        super(cause);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
