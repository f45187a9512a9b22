package beldetia.marvin.modules.smarts;

/**
 * A syntax error of a SMARTS atom expression.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
