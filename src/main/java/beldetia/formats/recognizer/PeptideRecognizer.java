package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.util.StringUtil;

import java.util.StringTokenizer;

/**
 * PeptideRecognizer is responsible to recognize peptide files.
 *
 */
public class PeptideRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;
    /**
     * Stays true only while every line seen is null or blank.
     */
    private boolean emptylines = true;

    public PeptideRecognizer(String format) {
        this.format = format;
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        boolean empty = line == null || line.trim().equals("");

        if (format.equals("peptide")) {
            boolean is1 = canBe1LetterPeptide(line);
            boolean is3 = canBe3LetterPeptide(line);
            if (is1 || is3) {
                // A three-letter match of at least six characters, such as the two residues
                // "AlaGly", is taken as proof of peptide:3.
                if (is3 && line.length() >= 3 + 3) {
                    list.removeAllExcept("peptide:3");
                    needsMore = false;
                }
            } else {
                // A blank line ends the search without removing any candidate.
                if (!empty) {
                    list.remove(format);
                    list.remove("peptide:1");
                    list.remove("peptide:3");
                }
                needsMore = false;
            }
        } else if (format.equals("peptide:1")) {
            if (!canBe1LetterPeptide(line)) {
                if (!empty) {
                    list.remove(format);
                    needsMore = false;
                }
            } else {
                // The generic peptide name is dropped whenever a line fits one-letter syntax;
                // peptide:1 itself is dropped only at the last line when three-letter syntax also
                // fits.
                if (canBe3LetterPeptide(line) && isLastLine()) {
                    list.remove("peptide:1");
                }
                list.remove("peptide");
            }
        } else if (format.equals("peptide:3")) {
            if (!empty && !canBe3LetterPeptide(line)) {
                list.remove(format);
                needsMore = false;
            } else if (!empty && line.length() >= 3 + 3) {
                list.removeAllExcept("peptide:3");
                needsMore = false;
            } else if (!empty) {
                list.remove("peptide");
            }
        }
        // The &= keeps the flag false from the first non-blank line on.
        emptylines &= empty;

        // An input made only of blank lines keeps peptide:3 but loses the other two names.
        if (isLastLine() && emptylines) {
            list.remove("peptide:1");
            list.remove("peptide");
        }

        if (lineNo > 5) {
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Determines whether str could be a one letter code peptide sequence.
     *
     *
     * @param str   the line to test
     *
     * @return true if the line could be a one letter code peptide sequence
     */
    public static boolean canBe1LetterPeptide(String str) {
        // After custom groups are removed, a one-letter sequence must be entirely uppercase. For
        // example, "ACDEF" passes and "AcDEF" fails.
        boolean ok = !containsInvalidPeptideChar(str) && isCustomAAPatternValid(str);

        if (ok) {
            str = removeCustomAAs(str);

            ok = str.toUpperCase().equals(str);
        }
        // An X must come before both '(' and ')', so an X with no brackets fails, and brackets
        // without an X fail. With neither, any character of specl fails. For example, "ACDB" fails
        // on B and "AC-DE" passes.
        if (ok && isNumberSequence(str)) {
            int xi = str.indexOf("X");
            int ob = str.indexOf("(");
            int cb = str.indexOf(")");
            if (xi > ob || xi > cb) {
                ok = false;
            } else if (xi < 0 && (ob >= 0 || cb >= 0)) {
                ok = false;
            } else if (xi < 0 && ob < 0 && cb < 0) {
                String specl = "XBJUOZxbjuoz1234567890";

                for (int i = 0; i < str.length() && ok; ++i) {
                    final char c = str.charAt(i);

                    if (c != '-') {
                        ok = specl.indexOf(c) < 0;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Guess whether s string is a peptide:1 or a peptide:3
     */
    public static String guessPeptideFormat(String s) {
        // Only the first line of the trimmed text counts. Text of three characters or fewer stays
        // peptide:1. Longer text becomes peptide:3 when, after custom groups are removed, its
        // length is a multiple of three and it has a lowercase letter. For example, "AlaGly" gives
        // peptide:3 and "ACDEFG" gives peptide:1.
        String format = "peptide:1";

        s = s.trim();

        int y = s.indexOf('\n');
        if (y >= 0) {
            s = s.substring(0, y);
        }

        if (s.length() > 3) {
            s = removeCustomAAs(s);
            if ((s.length() % 3) == 0 && !s.toUpperCase().equals(s)) {
                format = "peptide:3";
            } else {
                format = "peptide:1";
            }
        }
        return format;
    }

    /**
     * @return true if there is no X's or it is perfectly valid, e.g.
     * <p>XA</p>
     * (CX(MP)X(M1E)KB)
     */
    private static boolean isCustomAAPatternValid(String str) {
        int bi = str.indexOf('X');
        // Brackets are allowed only when the string contains an X somewhere.
        boolean ok = bi >= 0 || str.indexOf('(') < 0 && str.indexOf(')') < 0;

        if (ok) {
            ok = isNumberSequence(str);
        }

        // Bracket depth must stay at 0 or 1, which rules out both nesting and a ')' before its
        // '('.
        int c = 0;
        for (int i = 0; i < str.length() && ok; ++i) {
            if (str.charAt(i) == '(') {
                ++c;
            } else if (str.charAt(i) == ')') {
                --c;
            }
            ok = c >= 0 && c < 2;
        }

        // Every X other than a final one must be followed directly by '('. For example, "X(MP)A"
        // and "AX" pass, while "XMA" fails.
        while (ok && bi >= 0 && bi < str.length() - 1) {
            ok = str.charAt(bi + 1) == '(';
            // Cutting after the current X makes the next indexOf find the following X.
            str = str.substring(bi + 1);
            bi = str.indexOf('X');
        }
        return ok;
    }

    /**
     * @return false if the string has no pair of brackets and contains a digit
     * within its first 100 characters
     */
    private static boolean isNumberSequence(String str) {
        // Digits are looked for only when '(' or ')' is missing, and only in the first 100
        // characters. For example, "AC1" fails but "X(M1E)" passes.
        boolean ok = true;

        if (str.indexOf('(') < 0 || str.indexOf(')') < 0) {
            final int l = str.length() > 100 ? 100 : str.length();
            String specl = "0123456789";

            for (int i = 0; i < l && ok; ++i) {
                ok = specl.indexOf(str.charAt(i)) < 0;
            }
        }
        return ok;
    }

    /**
     * @return true if there is a peptide-specific invalid character inside
     */
    private static boolean containsInvalidPeptideChar(String str) {
        boolean err = false;
        char c;
        final int l = str.length() > 100 ? 100 : str.length();
        String invc = "@#$!%^&*[]+|\\/\"'`.,?~=:;";
        String vc = "()-";

        for (int i = 0; i < l && !err; ++i) {
            c = str.charAt(i);
            // Because | binds tighter than &&, a character fails when it is in invc or is not a
            // letter, unless it is one of "()-". Spaces and digits therefore count as invalid.
            // Only the first 100 characters are scanned.
            err |= invc.indexOf(c) >= 0 | !Character.isLetter(c)
                    && vc.indexOf(c) < 0;
        }
        return err;
    }

    /**
     * @return whether the string can be IUPAC peptide or not.
     */
    public static boolean canBe3LetterPeptide(String line) {
        if (line == null || line.trim().equals("")) {
            return false;
        }
        // Character and pattern checks use the whole line. The rest works on its first
        // whitespace-delimited token with an H- or OH- prefix and a -H or -OH suffix removed, so
        // "H-AlaGly-OH" becomes "AlaGly".
        boolean ok = !containsInvalidPeptideChar(line) && isCustomAAPatternValid(line) && isNumberSequence(line);

        line = new StringTokenizer(line, " \t\n").nextToken().trim();
        if (line.startsWith("H-")) {
            line = line.substring(2);
        } else if (line.startsWith("OH-")) {
            line = line.substring(3);
        }
        if (line.endsWith("-H")) {
            line = line.substring(0, line.length() - 2);
        } else if (line.endsWith("-OH")) {
            line = line.substring(0, line.length() - 3);
        }

        // Tokens of two characters or fewer after trimming are rejected.
        if (ok && line != null && line.length() > 2) {
            line = removeCustomAAs(line);

            // If the casing pattern fails, the token keeps its letters and the final equals test
            // rejects it.
            if (isCorrect3LetterFormat(line)) {
                String[] isAnames = AminoAcidSource.getInstance().
                        getImportNamesWithThreeLetters();

                StringUtil.replaceAll(line, "-", "");

                // Names are deleted only when the length is a multiple of three. Every
                // three-letter import name except H and OH is removed wherever it occurs. For
                // example, "AlaGly" becomes empty if Ala and Gly are among those names.
                if (line.length() % 3 == 0) {
                    for (int i = 0; i < isAnames.length; ++i) {
                        if (!isAnames[i].equals("H") && !isAnames[i].equals("OH")) {
                            line = StringUtil.replaceAll(line, isAnames[i], "");
                        }
                    }
                }
            }
            ok = line.equals("");
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Determine whether IUPAC words have the good format (one upper case letter
     * followed by two lower case letters)
     */
    private static boolean isCorrect3LetterFormat(String str) {
        // Finds the last uppercase letter after index 0 and checks only the text before it, which
        // must split into upper-lower-lower triples. For example, "AlaGlyTyr" checks "AlaGly" and
        // passes, while "ALaGly" fails on "ALa".
        boolean ok = str.length() > 2;

        if (ok) {
            int li = 0;
            for (int i = str.length() - 1; i > 0 && li == 0; --i) {
                if (Character.isUpperCase(str.charAt(i))) {
                    li = i;
                }
            }
            str = str.substring(0, li);
            ok = str.length() % 3 == 0;

            while (str.length() > 2 && ok) {
                final String word = str.substring(0, 3);
                ok = Character.isUpperCase(word.charAt(0))
                        && Character.isLowerCase(word.charAt(1))
                        && Character.isLowerCase(word.charAt(2));
                str = str.substring(3);
            }
        }
        return ok;
    }

    private static String removeCustomAAs(String str) {
        // drop an unclosed custom AA at the end
        int ccb = str.lastIndexOf(')');
        int cob = str.lastIndexOf('(');
        // An opening bracket after the last closing one is cut off together with the character
        // before it, so "AX(MP" becomes "A".
        str = cob >= 0 && ccb < cob ? str.substring(0, cob - 1) : str;

        cob = str.indexOf('(');
        ccb = str.indexOf(')');
        // Each pass removes the text from the first '(' to the first ')', and afterwards every X
        // is dropped, so "CX(MP)K" becomes "CK".
        while (cob >= 0 && ccb >= 0) {
            final String before = str.substring(0, cob);
            final String after = str.substring(ccb + 1);
            str = before + after;

            cob = str.indexOf('(');
            ccb = str.indexOf(')');
        }
        return StringUtil.replaceAll(str, "X", "");
    }
}
