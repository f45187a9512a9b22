package beldetia.jchem.db;

/**
 * Thrown when an import into or an export from a structure table fails.
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }
}
