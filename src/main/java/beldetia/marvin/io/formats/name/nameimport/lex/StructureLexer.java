package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NameFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits the letter part of a name ("methylcyclohexanol") into the words of the lexicon: parent
 * and substituent stems, endings, multiplying prefixes, nomenclature operators and so on.
 *
 * The lexicon is the resource lexicon.txt beside this class. Each line holds a kind letter, the
 * word and its value, separated by tabs, and for numbers and operators a type:
 * <pre>
 * S  word  CXSMILES{flags}     structure (StructureToken)
 * E  word  value               ending (EndingToken)
 * N  word  number  type        multiplier or chain length (Number; type 0 both, 1 multiplier, 2 chain)
 * G  word  type                nomenclature operator (SpecialGroup; 0 spiro, 1 cyclo)
 * A  word  symbol              stand-alone element symbol (Atom)
 * H  word                      hydro prefix (hydro, dehydro)
 * </pre>
 * The words are tried longest first; when the rest of the text cannot be split, shorter words are
 * tried (so "hexane" is hex + ane, not hexa + ne). A space between words is kept as a separator.
 */
class StructureLexer {

    static final String LEXICON = "lexicon.txt";

    private static HashMap<String, String[]> words;
    private static int maxWordLength;

    private StructureLexer() {
    }

    /**
     * Adds the tokens of the text to the list.
     *
     * @throws UnknownTokenException with the first part that no word fits, and the text before it
     */
    static void addStructures(String name, ArrayList<Token> tokens) throws NameFormatException {
        load();
        String text = name.toLowerCase();
        int n = text.length();
        // furthest[0]: the furthest position reached by any split
        int[] furthest = {0};
        boolean[] failed = new boolean[n + 1];
        ArrayList<Token> result = new ArrayList<Token>();
        if (!split(text, 0, result, failed, furthest)) {
            int f = furthest[0];
            int end = f;
            while (end < n && Character.isLetter(text.charAt(end))) {
                end++;
            }
            throw new UnknownTokenException(name.substring(f, Math.max(end, Math.min(f + 1, n))), name.substring(0, f));
        }
        tokens.addAll(result);
    }

    private static boolean split(String text, int pos, ArrayList<Token> result, boolean[] failed, int[] furthest) {
        furthest[0] = Math.max(furthest[0], pos);
        if (pos == text.length()) {
            return true;
        }
        if (failed[pos]) {
            return false;
        }
        if (text.charAt(pos) == ' ') {
            result.add(new Separator(' '));
            if (split(text, pos + 1, result, failed, furthest)) {
                return true;
            }
            result.remove(result.size() - 1);
            failed[pos] = true;
            return false;
        }
        int max = Math.min(maxWordLength, text.length() - pos);
        for (int len = max; len > 0; len--) {
            String[] entry = words.get(text.substring(pos, pos + len));
            if (entry == null) {
                continue;
            }
            result.add(token(entry));
            if (split(text, pos + len, result, failed, furthest)) {
                return true;
            }
            result.remove(result.size() - 1);
        }
        failed[pos] = true;
        return false;
    }

    /**
     * A new token for each use, since the parser changes tokens in place.
     */
    private static Token token(String[] e) {
        char kind = e[0].charAt(0);
        String word = e[1];
        switch (kind) {
            case 'S':
                return new StructureToken(word, e[2]);
            case 'E':
                return e.length > 3 ? new EndingToken(word, e[2], Integer.parseInt(e[3])) : new EndingToken(word, e[2]);
            case 'N':
                return new Number(word, e[2], e.length > 3 ? Integer.parseInt(e[3]) : Number.BOTH);
            case 'G':
                return new SpecialGroup(word, Integer.parseInt(e[2]));
            case 'A':
                return new Atom(word, e[2]);
            case 'H':
                return new Hydro(word, "");
            default:
                throw new NameImportException.Failure("Unknown lexicon entry kind: " + kind);
        }
    }

    private static synchronized void load() {
        if (words != null) {
            return;
        }
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        int max = 0;
        InputStream in = StructureLexer.class.getResourceAsStream(LEXICON);
        if (in == null) {
            throw new NameImportException.Failure("Missing resource: " + LEXICON);
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] e = line.split("\t", -1);
                if (e.length < 2 || e[0].trim().length() == 0) {
                    continue;
                }
                // every kind but the hydro prefixes has a value
                if (e.length < 3 && !e[0].trim().equals("H")) {
                    continue;
                }
                for (int i = 0; i < e.length; i++) {
                    e[i] = e[i].trim();
                }
                String word = e[1].toLowerCase();
                // the first reading of a word wins
                if (!map.containsKey(word)) {
                    map.put(word, e);
                    max = Math.max(max, word.length());
                }
            }
        } catch (IOException e) {
            throw new NameImportException.Failure(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
        maxWordLength = max;
        words = map;
    }
}
