/*
 * Helpers that lex a locant string on its own with a `NameLexer` built without pre-parsing,
 * checking that the result has the expected shape.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

public class LocantLexer {
    public static LocantList parseSpaceSeparatedLocants(String nameWithSpace) {
        // Spaces become commas so that "1 2 3" is lexed as the comma list "1,2,3"; the whole input
        // must form exactly one `LocantList` token, otherwise the call throws.
        String name = nameWithSpace.replace(' ', ',');
        ArrayList<Token> tokens = new ArrayList<Token>();
        NameLexer lexer = new NameLexer(name);
        lexer.parseLocantList(tokens, '\0');
        if (tokens.size() == 1) {
            Token token = tokens.get(0);
            if (token instanceof LocantList) {
                return (LocantList) token;
            }
        }
        throw new NameImportException("Wrong locant list format: " + nameWithSpace);
    }

    public static SimpleLocant parseSimpleLocant(String arg) {
        // If the lexed locant is not a `SimpleLocant`, the cast throws `ClassCastException`.
        return (SimpleLocant) new NameLexer(arg).parseLocant();
    }
}
