/*
 * Wraps the tokens found between a pair of bracket characters. It sees through a doubly nested
 * bracket to its inner contents, and exposes the contents as a locant list or an ending when
 * exactly one token is inside.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import java.util.ArrayList;

public class BracketToken extends Token {

    public final char open;
    public final char close;
    public final ArrayList<Token> inside;


    public BracketToken(char open, char close, ArrayList<Token> inside) {
        this.open = open;
        this.close = close;
        this.inside = inside;

        name = open + ".." + close;
    }

    /**
     * Builds the text from the list's own printout with its square brackets cut off, so open '('
     * and tokens a, b give (a, b).
     */
    public String getValue() {
         String inStr = inside.toString();
         inStr = inStr.substring(1, inStr.length()-1);
         return "" + open + inStr + close;
    }


    public String toString() {
        return getValue();
    }

    public ArrayList<Token> getInside() {
         // The recursion unwraps every layer of single-child brackets, so ((x)) yields the list
         // holding x.
         return isDoubleBracket() ? ((BracketToken)inside.get(0)).getInside() : inside;
    }

    public int getInsideLength() {
        if (getInside() == null)
            return 0;
        else return getInside().size();
    }

    public LocantList toNumbering() {
        if (getInside() == null || getInside().size() != 1) return null;
        return (getInside().get(0) instanceof LocantList ? (LocantList) getInside().get(0) : null);
    }

    public EndingToken toEnding() {
        if (getInside() == null || getInside().size() != 1) return null;
        return (getInside().get(0) instanceof EndingToken ? (EndingToken) getInside().get(0) : null);
    }

    private boolean isDoubleBracket() {
        return inside != null && inside.size() == 1 && inside.get(0) instanceof BracketToken;
    }
}
