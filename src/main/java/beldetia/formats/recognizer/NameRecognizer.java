/*
 * Scores each line as not a name, maybe a name or surely a name, and removes the name candidate
 * when a line cannot be a name or too few lines were certain. A line is cut at its first tab and
 * split at ';'. Each part is checked by character set, then by the IUPAC lexer and parser, then by
 * the traditional and user dictionaries. The count of certain lines is kept across calls, and two
 * or more end the need for input.
 */
package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.name.nameimport.Dictionary;
import beldetia.marvin.io.formats.name.nameimport.Standardize;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;

/**
 * NameRecognizer is responsible to recognize IUPAC, traditional and
 * common name files.
 *
 */
public class NameRecognizer extends Recognizer {

    private static final int NOT_NAME = 0;
    private static final int MAYBE_NAME = 1;
    private static final int SURELY_NAME = 2;
    /**
     * Counts lines scored SURELY_NAME; needsMore stays true while this is 0 or 1.
     */
    private int sureNames = 0;

    public NameRecognizer(String format) {
    }

    @Override
    public boolean needsMore() {
        return sureNames <= 1 ? true : false;
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        int isName = isNameLine(line);

        if (isName == SURELY_NAME) {
            sureNames++;
        }

        if (recognitionFailed(isName, lineNo)) {
            list.remove("name");
        }
    }

    private boolean recognitionFailed(int isName, int lineNo) {
        if (isName == NOT_NAME) {
            return true;
        }
        if (lineNo > 10 && sureNames <= 1) {
            return true;
        }
        if (isLastLine() && sureNames < Math.min(lineNo, 2)) {
            return true;
        }
        return false;
    }

    /**
     * Evaluates the semicolon separated names of a line; text after a tab is ignored.
     * The names are checked from the last one, and the first {@link #NOT_NAME} or
     * {@link #SURELY_NAME} result is returned, otherwise {@link #MAYBE_NAME}.
     *
     * @param line the line
     * @return one of the constant values.
     */
    private int isNameLine(String line) {
        int tabIndex = line.indexOf('\t');
        if (tabIndex != -1) {
            // Only the text before the first tab is kept, and an all-blank prefix is not a name.
            line = line.substring(0, tabIndex).trim();
            if (line.length() == 0) {
                return NOT_NAME;
            }
        }
        String[] names = line.split(";");
        // Scans parts backwards, so a certain later part wins even over an earlier part that
        // cannot be a name.
        for (int i = names.length; --i >= 0;) {
            int isName = evaluateName(names[i]);
            if (isName == NOT_NAME || isName == SURELY_NAME) {
                return isName;
            }
        }
        return MAYBE_NAME;
    }

    public static boolean isName(String line) {
        return evaluateName(line) == SURELY_NAME;
    }

    private static int evaluateName(String line) {
        if (!canBeName(line)) {
            return NOT_NAME;
        }
        if (isSurelyName(line)) {
            return SURELY_NAME;
        }
        return MAYBE_NAME;
    }

    private static boolean canBeName(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!isNameChar(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameChar(char ch) {
        if (Character.isLetter(ch)) {
            return true;
        }
        if (Character.isDigit(ch)) {
            return true;
        }
        // Besides letters and digits, allows space, the listed punctuation, newline and the
        // zero-width space.
        if (" -+()[]{},.:?$^'\"\n\u200B".indexOf(ch) != -1) {
            return true;
        }
        return false;
    }

    public static boolean isSurelyName(String line) {
        // A zero-length line or part counts as certain.
        if (line.length() == 0) {
            return true;
        }
        if (noNeedToTry(line)) {
            return false;
        }

        // The standardized text is parsed first; any Throwable from lexing or parsing falls back
        // to the two dictionary lookups on that same text.
        String s = Standardize.get(line);
        try {
            IUPACParserCore.parseTokens(NameLexer.parse(s, false));
            return true;
        } catch (Throwable t) {
            if (Dictionary.getTraditionalDict().find(s) != null) {
                return true;
            }
            if (Dictionary.getUserDict().find(s) != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Cheap pre-filters skip the parser for null, for strings SMILESRecognizer accepts, for text
     * starting with '<' and for lines starting with "  Marvin".
     */
    static boolean noNeedToTry(String s) {
        if (s == null) {
            return true;
        }
        if (SMILESRecognizer.canBeSMILES(s)) {
            return true;
        }
        if (s.charAt(0) == '<') {
            return true;
        }
        if (s.startsWith("  Marvin")) {
            return true;
        }
        return false;
    }

}
