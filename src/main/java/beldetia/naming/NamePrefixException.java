/*
 * Name format error for a prefix, carrying the prefix text and optionally the unrecognized token.
 */
package beldetia.naming;

/**
 * Exception representing a malformed prefix
 */
public class NamePrefixException extends NameFormatException {

    /**
     * Stays null when the no-arg constructor is used.
     */
    private String prefix;

    /**
     * The unrecognized token
     */
    public final String token;


    public NamePrefixException() {
        super("Name prefix");
        this.token = null;
    }

    public NamePrefixException(String prefix) {
        super("Name prefix: " + prefix);
        this.prefix = prefix;
        this.token = null;
    }

    public NamePrefixException(String prefix, String token) {
        super("Name prefix: " + prefix);
        this.prefix = prefix;
        this.token = token;
    }

    /**
     * Returns the prefix given to the constructor, or null.
     */
    public String getParsed() {
        return prefix;
    }
}
