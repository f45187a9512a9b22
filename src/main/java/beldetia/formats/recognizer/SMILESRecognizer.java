/*
 * Each line that is neither blank nor a '#' comment counts as a structure line; its first word is
 * tested against the SMILES and SMARTS syntax, and the whole line is tested for a trailing "|...|"
 * extension. Which test must pass depends on the format name this recognizer serves, and a failing
 * line removes that name at once. Otherwise finish() decides at the last input line or the tenth
 * structure line, from flags kept across all lines.
 */
package beldetia.formats.recognizer;

/**
 * Recognizes SMILES, SMARTS, CXSMILES and CXSMARTS files: one structure per line, optionally
 * followed by whitespace and a name; in the extended (CX) forms the structure may be followed by
 * an extension between '|' characters. Lines starting with '#' are comments.
 *
 * Strings valid as SMARTS but not as SMILES are taken as CXSMARTS, lines with an extension as
 * CXSMILES, other valid lines as SMILES.
 */
public class SMILESRecognizer extends Recognizer {

    /** The number of structure lines examined. */
    private static final int MAX_LINES = 10;

    private final String format;
    private boolean needsMore = true;
    /**
     * Counts only structure lines, so blank and comment lines neither count toward the limit of
     * ten nor make an input acceptable.
     */
    private int structureLines = 0;
    /**
     * Set once any line has an extension; finish() needs it before keeping cxsmiles.
     */
    private boolean sawCx = false;
    /**
     * Set once any line passes SMARTS but fails SMILES, e.g. "[#6]C", whose bracket holds no
     * element symbol; cxsmarts needs it and cxsmiles forbids it.
     */
    private boolean sawSmartsOnly = false;

    public SMILESRecognizer(String format) {
        // A null name falls back to "smiles", so the comparisons below never meet null.
        this.format = format != null ? format : "smiles";
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        String s = line.trim();
        if (s.length() != 0 && !isComment(s)) {
            ++structureLines;
            boolean smiles = canBeSMILES(s);
            // A string valid as SMILES is taken as valid SMARTS without a second parse.
            boolean smarts = smiles || canBeSMARTS(s);
            // Example: "CC |$;$|" has its separator at 2 and the rest "|$;$|" opens and closes
            // with '|', so it counts; "CC|$;$|" has no separator and does not.
            boolean cx = isCxSMILESLine(s);
            if (cx) {
                sawCx = true;
            }
            if (smarts && !smiles) {
                sawSmartsOnly = true;
            }
            boolean ok;
            // Plain smiles rejects lines with an extension, cxsmiles accepts them but still needs
            // a valid SMILES first word, and the last branch, for cxsmarts or any other name,
            // takes any SMARTS.
            if (format.equals("smiles")) {
                ok = smiles && !cx;
            } else if (format.equals("smarts")) {
                ok = false;
            } else if (format.equals("cxsmiles")) {
                ok = smiles;
            } else {
                ok = smarts;
            }
            if (!ok) {
                list.remove(format);
                needsMore = false;
                return;
            }
            if (format.equals("smiles") && sawSmartsOnly) {
                list.remove(format);
                needsMore = false;
                return;
            }
        } else if (lineNo == 1 && s.length() == 0 && isLastLine()) {
            list.remove(format);
            needsMore = false;
            return;
        }
        // A line reaching here passed every per-line test.
        if (isLastLine() || structureLines >= MAX_LINES) {
            finish(list);
        }
    }

    /**
     * Gives the verdict no single line can: with no structure line the format is dropped, cxsmiles
     * needs an extension somewhere and no SMARTS-only line, cxsmarts needs a SMARTS-only line, and
     * plain smiles stays.
     */
    private void finish(RecognizerList list) {
        needsMore = false;
        if (structureLines == 0) {
            list.remove(format);
        } else if (format.equals("cxsmiles") && (!sawCx || sawSmartsOnly)) {
            list.remove(format);
        } else if (format.equals("cxsmarts") && !sawSmartsOnly) {
            list.remove(format);
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the line is a comment line of a SMILES file.
     */
    public static boolean isComment(String line) {
        return line != null && line.trim().startsWith("#");
    }

    /**
     * Tells whether the line holds an extension ("|...|") after the structure.
     */
    public static boolean isCxSMILESLine(String line) {
        if (line == null) {
            return false;
        }
        String s = line.trim();
        int n = firstSeparator(s);
        if (n < 0) {
            return false;
        }
        String rest = s.substring(n).trim();
        return rest.length() > 1 && rest.charAt(0) == '|' && rest.indexOf('|', 1) > 0;
    }

    /**
     * Tells whether the string (or its first word) can be a SMILES string.
     */
    public static boolean canBeSMILES(String s) {
        return check(firstWord(s), false);
    }

    /**
     * Tells whether the string (or its first word) can be a SMARTS string.
     */
    public static boolean canBeSMARTS(String s) {
        return check(firstWord(s), true);
    }

    /**
     * Only space and tab end the structure, so other characters stay part of the word.
     */
    private static int firstSeparator(String s) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                return i;
            }
        }
        return -1;
    }

    private static String firstWord(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        int n = firstSeparator(s);
        return n < 0 ? s : s.substring(0, n);
    }

    /**
     * Two-letter symbols are tried first, since "Cl" read as C would leave 'l', which no rule
     * accepts; the uppercase test limits matches in this string to "Cl" and "Br".
     */
    private static final String ORGANIC2 = "Cl Br";
    private static final String ORGANIC1 = "BCNOPSFI";
    private static final String AROMATIC1 = "bcnops";

    /**
     * Checks the syntax: atoms, bonds, branches and ring closures.
     */
    private static boolean check(String s, boolean smarts) {
        if (s == null || s.length() == 0) {
            return false;
        }
        int depth = 0;
        int atoms = 0;
        // One slot per ring label 0 to 99, single digits and %nn alike, so "1" and "%01" share a
        // slot; each use toggles it, and a slot left set fails the string, e.g. "C1CC" fails while
        // "C1CC1" passes.
        boolean[] rings = new boolean[100];
        boolean prevAtom = false;
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (c == '[') {
                int end = findBracketEnd(s, i);
                if (end < 0) {
                    return false;
                }
                String in = s.substring(i + 1, end);
                if (!(smarts ? checkSmartsAtom(in) : checkSmilesAtom(in))) {
                    return false;
                }
                ++atoms;
                prevAtom = true;
                i = end + 1;
            } else if (i + 1 < len && ORGANIC2.indexOf(s.substring(i, i + 2)) >= 0
                       && Character.isUpperCase(c)) {
                ++atoms;
                prevAtom = true;
                i += 2;
            } else if (ORGANIC1.indexOf(c) >= 0 || AROMATIC1.indexOf(c) >= 0 || c == '*') {
                ++atoms;
                prevAtom = true;
                ++i;
            } else if (smarts && (c == 'a' || c == 'A')) {
                ++atoms;
                prevAtom = true;
                ++i;
            } else if (c == '(') {
                // Since prevAtom is set only with an atom, this rejects a branch only before the
                // first atom, e.g. "(C)C".
                if (!prevAtom && atoms == 0) {
                    return false;
                }
                ++depth;
                ++i;
            } else if (c == ')') {
                if (--depth < 0) {
                    return false;
                }
                ++i;
            } else if (c >= '0' && c <= '9') {
                if (!prevAtom) {
                    return false;
                }
                rings[c - '0'] = !rings[c - '0'];
                ++i;
            } else if (c == '%') {
                if (!prevAtom) {
                    return false;
                }
                // %nn needs exactly two digits: "C%1" fails, "C%12CC%12" passes.
                if (i + 2 >= len || !Character.isDigit(s.charAt(i + 1))
                        || !Character.isDigit(s.charAt(i + 2))) {
                    return false;
                }
                int r = (s.charAt(i + 1) - '0') * 10 + (s.charAt(i + 2) - '0');
                rings[r] = !rings[r];
                i += 3;
            } else if ("-=#$:/\\".indexOf(c) >= 0) {
                ++i;
            } else if (c == '.') {
                // A dot, like '>' below, ends the previous atom, so a ring digit right after it,
                // as in "C.1", is rejected.
                prevAtom = false;
                ++i;
            } else if (smarts && "~@!&;,".indexOf(c) >= 0) {
                ++i;
            } else if (c == '>') {
                prevAtom = false;
                ++i;
            } else {
                return false;
            }
        }
        // An unclosed branch or a string without atoms fails, e.g. "C(C" or "--".
        if (depth != 0 || atoms == 0) {
            return false;
        }
        for (int k = 0; k < rings.length; ++k) {
            if (rings[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts nested brackets so a recursive SMARTS such as "[$([OH]C)]" ends at the outer ']'; -1
     * if they never balance.
     */
    private static int findBracketEnd(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); ++j) {
            char c = s.charAt(j);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                if (--depth == 0) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Two-letter symbols come first: "se" matched as "s" would leave 'e' and fail the final length
     * check.
     */
    private static final String[] AROMATIC_BRACKET = {
        "se", "as", "te", "si", "b", "c", "n", "o", "p", "s"
    };

    /**
     * Checks a bracket atom of SMILES: isotope, symbol, chirality, H count, charge, map number.
     */
    private static boolean checkSmilesAtom(String in) {
        int i = 0;
        int len = in.length();
        // Skips an isotope, e.g. "13" in "[13CH4]"; a bracket of digits only fails.
        while (i < len && Character.isDigit(in.charAt(i))) {
            ++i;
        }
        if (i >= len) {
            return false;
        }
        char c = in.charAt(i);
        if (c == '*') {
            ++i;
        } else if (Character.isUpperCase(c)) {
            ++i;
            if (i < len && Character.isLowerCase(in.charAt(i))) {
                ++i;
                if (i < len && Character.isLowerCase(in.charAt(i))) {
                    ++i;
                }
            }
        } else if (Character.isLowerCase(c)) {
            boolean found = false;
            for (int k = 0; k < AROMATIC_BRACKET.length && !found; ++k) {
                if (in.startsWith(AROMATIC_BRACKET[k], i)) {
                    i += AROMATIC_BRACKET[k].length();
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        } else {
            return false;
        }
        // Accepts "@", "@@", or "@" with two uppercase letters and digits, such as "@TH1".
        if (i < len && in.charAt(i) == '@') {
            ++i;
            if (i < len && in.charAt(i) == '@') {
                ++i;
            } else if (i + 1 < len && Character.isUpperCase(in.charAt(i))
                    && Character.isUpperCase(in.charAt(i + 1))) {
                i += 2;
                while (i < len && Character.isDigit(in.charAt(i))) {
                    ++i;
                }
            }
        }
        if (i < len && in.charAt(i) == 'H') {
            ++i;
            while (i < len && Character.isDigit(in.charAt(i))) {
                ++i;
            }
        }
        // Charges may repeat, so "+2" and "++" both pass.
        while (i < len && (in.charAt(i) == '+' || in.charAt(i) == '-')) {
            ++i;
            while (i < len && Character.isDigit(in.charAt(i))) {
                ++i;
            }
        }
        // A map number needs something after the colon, and only digits reach the end: "[CH3:1]"
        // passes, "[CH3:]" fails.
        if (i < len && in.charAt(i) == ':') {
            ++i;
            if (i >= len) {
                return false;
            }
            while (i < len && Character.isDigit(in.charAt(i))) {
                ++i;
            }
        }
        return i == len;
    }

    /**
     * Checks a bracket atom of SMARTS: atom primitives joined by logical operators, with
     * recursive SMARTS in "$(...)".
     */
    private static boolean checkSmartsAtom(String in) {
        // Only the character set and the balance of parentheses are checked, not the order of
        // primitives and operators.
        if (in.length() == 0) {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < in.length(); ++i) {
            char c = in.charAt(i);
            if (c == '(') {
                ++depth;
            } else if (c == ')') {
                if (--depth < 0) {
                    return false;
                }
            } else if (!(Character.isLetterOrDigit(c) || "#@+-;,&!:$*=~.[]/\\%".indexOf(c) >= 0)) {
                return false;
            }
        }
        return depth == 0;
    }
}
