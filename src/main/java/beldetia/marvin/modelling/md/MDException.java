package beldetia.marvin.modelling.md;

/**
 * Error of a molecular dynamics run: bad input, or a force field that failed.
 */
public class MDException extends Exception {

    public MDException(String message) {
        super(message);
    }
}
