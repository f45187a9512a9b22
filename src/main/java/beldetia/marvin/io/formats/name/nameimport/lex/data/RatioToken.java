/*
 * A token holding a two-part ratio, printed as "(a:b)" with UnknownMix in the second slot shown as
 * "?", e.g. "(1:?)".
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class RatioToken extends Token {
    public static final int UnknownMix = -1;
    public final int ratio1;
    public final int ratio2;

    public RatioToken(int ratio1, int ratio2) {
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }

    public String getValue() {
        return "(" + ratio1 + ":" + ((ratio2 == UnknownMix) ? "?" : ratio2) + ")";
    }
}
