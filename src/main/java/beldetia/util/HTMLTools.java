package beldetia.util;

/**
 * Text conversions for web pages.
 */
public class HTMLTools {

    private HTMLTools() {
    }

    /**
     * Converts a text so that it can stand between quotes in a JavaScript string literal:
     * backslashes, quotes and line breaks are escaped, and "&lt;/" is split so that it cannot
     * end a script element. Null gives null.
     */
    public static String convertForJavaScript(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '/':
                if (i > 0 && s.charAt(i - 1) == '<') {
                    sb.append("\\/");
                } else {
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
