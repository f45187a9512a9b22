package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

/**
 * Clean-up of the lexed token list and the final plausibility check of a name.
 */
class PostLexer {

    private PostLexer() {
    }

    /**
     * Drops separators at the start and the end and doubled separators, also inside brackets.
     */
    static ArrayList<Token> fix(ArrayList<Token> tokens) {
        for (Token t : tokens) {
            if (t instanceof BracketToken) {
                fix(((BracketToken) t).inside);
            }
        }
        while (!tokens.isEmpty() && tokens.get(0) instanceof Separator && !nbsp(tokens.get(0))) {
            tokens.remove(0);
        }
        while (!tokens.isEmpty() && tokens.get(tokens.size() - 1) instanceof Separator) {
            tokens.remove(tokens.size() - 1);
        }
        for (int i = tokens.size() - 1; i > 0; i--) {
            Token a = tokens.get(i - 1);
            Token b = tokens.get(i);
            if (a instanceof Separator && b instanceof Separator && a.getName().equals(b.getName())) {
                tokens.remove(i);
            }
        }
        return tokens;
    }

    private static boolean nbsp(Token t) {
        return "\u200B".equals(t.getName());
    }

    /**
     * A name needs at least one structure, ending or bracket. In data mining mode (words picked
     * from free text) a name must not end in a multiplier or a locant, which only make sense
     * before another word.
     */
    static boolean canBeValidName(ArrayList<Token> tokens, boolean dataMining) {
        if (tokens.isEmpty()) {
            return false;
        }
        boolean structural = false;
        for (Token t : tokens) {
            if (t instanceof StructureToken || t instanceof BracketToken || t instanceof EndingToken) {
                structural = true;
                break;
            }
        }
        if (!structural) {
            return false;
        }
        if (dataMining) {
            Token last = tokens.get(tokens.size() - 1);
            if (last instanceof Number || last instanceof LocantList) {
                return false;
            }
        }
        return true;
    }
}
