package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes XYZ files: the number of atoms in the first line, a comment line, then one line
 * for each atom with its symbol (or atomic number) and three coordinates.
 */
public class XYZRecognizer extends Recognizer {

    private boolean needsMore = true;
    private int natoms = -1;

    public XYZRecognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (lineNo == 1) {
            natoms = parseCount(line);
            if (natoms < 0) {
                fail(list);
            }
        } else if (lineNo == 2) {
            if (isLastLine()) {
                fail(list);
            }
        } else if (lineNo <= natoms + 2) {
            if (!isAtomLine(line)) {
                if (isLastLine() && line.trim().length() == 0 && natoms == 0) {
                    needsMore = false;
                    return;
                }
                fail(list);
            } else if (lineNo >= 6 || lineNo == natoms + 2) {
                list.removeAllExcept("xyz");
                needsMore = false;
            }
        } else {
            needsMore = false;
        }
    }

    private void fail(RecognizerList list) {
        list.remove("xyz");
        needsMore = false;
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    private static int parseCount(String line) {
        String s = line.trim();
        if (s.length() == 0 || s.length() > 9) {
            return -1;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(s);
    }

    /**
     * Tells whether the line can be an atom line: a symbol or atomic number and at least three
     * numbers.
     */
    static boolean isAtomLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < 4) {
            return false;
        }
        String sym = st.nextToken();
        if (!Character.isLetterOrDigit(sym.charAt(0))) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            if (!isNumber(st.nextToken())) {
                return false;
            }
        }
        return true;
    }

    static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.replace('D', 'E').replace('d', 'e'));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
