/*
 * Checks the name lexer by turning each token list into space-joined ClassName:text pairs and
 * comparing whole strings, which pins down both where tokens break and which class each one gets.
 * The tests cover locants and separators, structure words and endings, multiplier numbers, hydro
 * words, the comma rule, dash and space normalisation, and the two errors an unreadable name can
 * raise.
 */
package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

import org.junit.Test;

public class NameLexerTest {

    /**
     * A Separator holding a space prints as "Separator:" followed by the joining space, which is
     * why the ester and salt expectations show two spaces after it.
     */
    private static String lex(String name) throws Exception {
        ArrayList<Token> tokens = NameLexer.parse(name, false);
        StringBuilder b = new StringBuilder();
        for (Token t : tokens) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(t.getClass().getSimpleName()).append(':').append(t.getName());
        }
        return b.toString();
    }

    @Test
    public void locantsSeparatorsStructuresAndEndings() throws Exception {
        assertEquals("LocantList:2 Separator:- StructureToken:meth EndingToken:yl StructureToken:but EndingToken:ane",
                lex("2-methylbutane"));
        assertEquals("StructureToken:prop EndingToken:an Separator:- LocantList:2 Separator:- EndingToken:ol",
                lex("propan-2-ol"));
    }

    /** Longest words first, but a split that leaves no word behind is given up: hex + ane. */
    @Test
    public void shorterWordWhenTheLongerLeavesNothing() throws Exception {
        assertEquals("StructureToken:hex EndingToken:ane", lex("hexane"));
        // Before a locant list the same letters come out as a Number, not as the StructureToken
        // seen in hexane.
        assertEquals("Number:hexa Separator:- LocantList:1,3 Separator:- Number:di EndingToken:ene",
                lex("hexa-1,3-diene"));
        assertEquals("LocantList:1,3 Separator:- Number:di StructureToken:ox EndingToken:olane", lex("1,3-dioxolane"));
    }

    /** Acid, salt and hydro words: the longest reading that leaves a word behind wins. */
    @Test
    public void esterSaltAndHydroWords() throws Exception {
        assertEquals("StructureToken:meth EndingToken:yl Separator:  StructureToken:prop EndingToken:an EndingToken:oate",
                lex("methyl propanoate"));
        assertEquals("StructureToken:sodium Separator:  StructureToken:chlor EndingToken:ide", lex("sodium chloride"));
        assertEquals("StructureToken:amine Separator:  Hydro:hydro StructureToken:chlor EndingToken:ide",
                lex("amine hydrochloride"));
        assertEquals("StructureToken:acetyl Separator:  StructureToken:chlor EndingToken:ide", lex("acetyl chloride"));
    }

    /** A comma joins locants only; before any locant it parts two names and is no part of a name. */
    @Test
    public void aCommaOnlyJoinsLocants() throws Exception {
        assertEquals("LocantList:N,N Separator:- Number:di StructureToken:meth EndingToken:yl StructureToken:formamide",
                lex("N,N-dimethylformamide"));
        try {
            lex("benzyl alcohol, acetone");
            fail();
        } catch (NameImportException e) {
            // The message quotes the text from the comma on, with its space removed: ", acetone"
            // becomes ",acetone".
            assertEquals("Unrecognized name format: ,acetone", e.getMessage());
        }
    }

    @Test
    public void typographicDashesAndSpacesAreNormalized() throws Exception {
        // An en dash (U+2013) and a Unicode hyphen (U+2010) must lex exactly like ASCII hyphens.
        assertEquals(lex("propan-2-ol"), lex("propan\u20132\u2010ol"));
        // A doubled inner space and a trailing space must give the same tokens as a single space.
        assertEquals(lex("propanoic acid"), lex("propanoic  acid "));
    }

    @Test
    public void unknownWordKeepsTheLexedPrefix() throws Exception {
        try {
            lex("2-methylfoobane");
            fail();
        } catch (UnknownTokenException e) {
            // The exception splits the input at the first word it could not read, and the prefix
            // is the text the lexer got through.
            assertEquals("foobane", e.getUnknownToken());
            assertEquals("2-methyl", e.getPrefix());
        }
    }
}
