package beldetia.clustering;

/**
 * Thrown when a clustering cannot be run with the parameters or the input given.
 */
public class ClusteringException extends Exception {

    public ClusteringException(String message) {
        super(message);
    }
}
