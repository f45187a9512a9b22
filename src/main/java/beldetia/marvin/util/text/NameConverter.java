package beldetia.marvin.util.text;

/**
 * Converts the HTML form of a chemical name to a simpler HTML form: sub- and superscripts,
 * italics, bold and font markup are dropped, so the text of the name reads as plain text
 * (e.g. "<i>N</i>,<i>N</i>-dimethyl" becomes "N,N-dimethyl").
 */
public class NameConverter {
    private static final String[] FORMAT_TAGS = {"i", "b", "em", "strong", "sub", "sup", "font", "u", "small", "big", "tt", "span"};

    private NameConverter() {
    }

    /**
     * Removes the formatting tags from an HTML text.
     * @param html the HTML text
     * @return the HTML text without formatting tags
     */
    public static String convertToSimpleText(String html) {
        if (html == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(html.length());
        int i = 0;
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                int e = html.indexOf('>', i);
                if (e > i && isFormatTag(html.substring(i + 1, e))) {
                    i = e + 1;
                    continue;
                }
            }
            sb.append(c);
            ++i;
        }
        return sb.toString();
    }

    private static boolean isFormatTag(String tag) {
        String t = tag.trim();
        if (t.startsWith("/")) {
            t = t.substring(1).trim();
        }
        int sp = 0;
        while (sp < t.length() && Character.isLetter(t.charAt(sp))) {
            ++sp;
        }
        String name = t.substring(0, sp).toLowerCase();
        for (int i = 0; i < FORMAT_TAGS.length; ++i) {
            if (FORMAT_TAGS[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
