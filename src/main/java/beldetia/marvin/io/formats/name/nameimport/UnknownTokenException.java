/*
 * NameFormatException that records the unrecognized token and its preceding prefix, both in the
 * message and through getters.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.naming.NameFormatException;

public class UnknownTokenException extends NameFormatException {
    private final String unknownToken;
    private final String prefix;

    public UnknownTokenException(String unknownToken, String prefix) {
        super("Unknown token: " + unknownToken + ", prefix=" + prefix);
        this.unknownToken = unknownToken;
        this.prefix = prefix;
    }

    public final String getUnknownToken() {
        return unknownToken;
    }

    public final String getPrefix() {
        return prefix;
    }
}
