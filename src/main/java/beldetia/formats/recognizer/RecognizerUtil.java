package beldetia.formats.recognizer;

/**
 * Helper functions of the recognizers.
 */
public class RecognizerUtil {

    private RecognizerUtil() {
    }

    /**
     * Checks whether a fixed width field holds a non-negative integer, right aligned (leading
     * spaces allowed).
     * @param s the line
     * @param start the first column (from 0)
     * @param len the field width
     * @return 1 if it does, 0 if not
     */
    public static int checkPositiveInteger(String s, int start, int len) {
        if (s.length() < start + len) {
            return 0;
        }
        boolean digit = false;
        for (int i = start; i < start + len; ++i) {
            char c = s.charAt(i);
            if (c == ' ') {
                if (digit) {
                    return 0;
                }
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                return 0;
            }
        }
        return digit ? 1 : 0;
    }

    /**
     * Tells whether the line starts with an XML declaration ("&lt;?xml").
     */
    public static boolean isXMLHeaderLine(String line) {
        String s = line.trim();
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        return s.toLowerCase().startsWith("<?xml");
    }
}
