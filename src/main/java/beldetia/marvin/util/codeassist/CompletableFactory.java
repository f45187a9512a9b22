package beldetia.marvin.util.codeassist;

/**
 * Makes completion items from their saved one-line text forms (favorites and macros files).
 * Line breaks and tabs inside a field are saved as the two-character sequences \n and \t.
 */
public class CompletableFactory {

    private CompletableFactory() {
    }

    /**
     * @param text the name of a plug-in function
     * @return the plug-in item, or <code>null</code> for an empty name
     */
    public static Completable parseAsPlugIn(String text) {
        String name = unescape(text).trim();
        if (name.length() == 0) {
            return null;
        }
        return new DefaultCompletable(name, Completable.CompletableType.PLUG_IN, null, null);
    }

    /**
     * @param text the name of a function
     * @return the function item, or <code>null</code> for an empty name
     */
    public static Completable parseAsFunction(String text) {
        String name = unescape(text).trim();
        if (name.length() == 0) {
            return null;
        }
        return new DefaultCompletable(name, Completable.CompletableType.FUNCTION, null, null);
    }

    /**
     * @param text "name&lt;TAB&gt;macro&lt;TAB&gt;description"; the description may be left out
     * @return the macro, or <code>null</code> if the name or the macro is missing
     */
    public static Completable parseAsMacro(String text) {
        String[] fields = text.split("\t");
        if (fields.length < 2 || fields[0].trim().length() == 0) {
            return null;
        }
        String name = unescape(fields[0]).trim();
        String macro = unescape(fields[1]);
        if (fields.length > 2 && fields[2].trim().length() > 0) {
            return new UserDefinedCompletable(name, macro, unescape(fields[2]));
        }
        return new UserDefinedCompletable(name, macro);
    }

    /**
     * Writes line breaks and tabs as \n and \t, so that the text fits in one tab-separated field.
     */
    static String escape(String text) {
        return text.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n").replaceAll("\t", "\\\\t");
    }

    private static String unescape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(i + 1);
                if (n == 'n') {
                    sb.append('\n');
                    i++;
                    continue;
                } else if (n == 't') {
                    sb.append('\t');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
