package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes Gaussian cube files: two comment lines, the number of atoms with the origin, three
 * axis lines (point count and vector), then the atom lines (atomic number, charge and
 * coordinates).
 */
public class CubeRecognizer extends Recognizer {

    private boolean needsMore = true;

    public CubeRecognizer(String format) {
    }

    @Override
    public void tryToRecognize(String line, int lineNo, RecognizerList list) {
        if (lineNo <= 2) {
            if (isLastLine()) {
                list.remove("cube");
                needsMore = false;
            }
            return;
        }
        if (!isCubeLine(line, lineNo)) {
            list.remove("cube");
            needsMore = false;
        } else if (lineNo >= 7) {
            list.removeAllExcept("cube");
            needsMore = false;
        } else if (isLastLine()) {
            list.remove("cube");
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the line can be the given line of a cube file.
     * @param line the line
     * @param index the line number, from 1
     */
    public static boolean isCubeLine(String line, int index) {
        if (index <= 2) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(line);
        int n = st.countTokens();
        int need = index <= 6 ? 4 : 5;
        if (n < need) {
            return false;
        }
        String first = st.nextToken();
        try {
            Integer.parseInt(first);
        } catch (NumberFormatException ex) {
            return false;
        }
        for (int i = 1; i < need; ++i) {
            if (!XYZRecognizer.isNumber(st.nextToken())) {
                return false;
            }
        }
        return true;
    }
}
