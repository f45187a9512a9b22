package beldetia.marvin.modelling.util;

import java.util.StringTokenizer;

/**
 * Text block helpers.
 */
public class StringConversionUtility {

    private StringConversionUtility() {
    }

    /**
     * The lines between the next line "{" and its matching line "}", joined by new lines; the
     * tokens are consumed up to and including the closing line. Nested blocks stay in the text.
     */
    public static String getStringBlock(StringTokenizer lines) {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        boolean first = true;
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            String t = line.trim();
            if (depth == 0) {
                if (t.equals("{")) depth = 1;
                continue;
            }
            if (t.equals("{")) depth++;
            if (t.equals("}") && --depth == 0) break;
            if (!first) sb.append('\n');
            sb.append(line);
            first = false;
        }
        return sb.toString();
    }
}
