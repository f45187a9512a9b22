package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * An element symbol standing alone in a name, such as the "O" in "O-ethyl" or the "P" of a
 * phosphorus acid ester; name and value are both the symbol.
 */
public class Atom extends Token {
    private String symbol;

    public Atom(String symbol) {
        this.name = symbol;
        this.symbol = symbol;
    }

    public Atom(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    public String getValue() {
        return symbol;
    }

    public void setValue(String symbol) {
        this.symbol = symbol;
    }
}
