package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a simple TeX-like text into segments. Each segment has attribute bits:
 * bits 0-1 give the script level ({@link #SUBSCRIPT} for "_x" or "_{..}", {@link #SUPERSCRIPT}
 * for "^x" or "^{..}"), {@link #SMALL} ("\small{..}") selects the third font,
 * {@link #SECOND_FONT} ("\bf{..}") the second font, and {@link #LINE_BREAK} marks a line break
 * after the segment (a newline character). A backslash escapes the next character.
 * A tab character starts a new segment that begins with the tab.
 */
public class SimpleTeX {
    public static final int NORMAL = 0;
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = 2;
    public static final int SMALL = 4;
    public static final int SECOND_FONT = 8;
    public static final int LINE_BREAK = 16;

    private final List<String> strings = new ArrayList<String>();
    private final List<Integer> attributes = new ArrayList<Integer>();
    private int alignStringIndex = -1;
    private int alignCharIndex = -1;

    /**
     * Parses a text.
     * @param s        the text
     * @param caretPos the caret position in the text, -1 if none; its segment and the position
     *                 in that segment are given by {@link #getAlignStringIndex()} and
     *                 {@link #getAlignCharIndex()}
     */
    public SimpleTeX(String s, int caretPos) {
        StringBuilder cur = new StringBuilder();
        List<int[]> groups = new ArrayList<int[]>(); // {previous attributes}
        int attr = 0;
        int n = s.length();
        int oneCharScript = -1; // attributes to restore after a one character script
        for (int i = 0; i < n; ++i) {
            if (i == caretPos) {
                alignStringIndex = strings.size();
                alignCharIndex = cur.length();
            }
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < n) {
                if (s.startsWith("\\small{", i) || s.startsWith("\\bf{", i)) {
                    int bit = s.startsWith("\\small{", i) ? SMALL : SECOND_FONT;
                    flush(cur, attr);
                    groups.add(new int[] {attr});
                    attr |= bit;
                    i = s.indexOf('{', i);
                    continue;
                }
                cur.append(s.charAt(++i));
            } else if ((c == '_' || c == '^') && i + 1 < n) {
                flush(cur, attr);
                int level = c == '_' ? SUBSCRIPT : SUPERSCRIPT;
                if (s.charAt(i + 1) == '{') {
                    groups.add(new int[] {attr});
                    attr = (attr & ~3) | level;
                    ++i;
                } else {
                    oneCharScript = attr;
                    attr = (attr & ~3) | level;
                    if (i + 1 == caretPos) {
                        alignStringIndex = strings.size();
                        alignCharIndex = 0;
                    }
                    char d = s.charAt(++i);
                    if (d == '\\' && i + 1 < n) {
                        d = s.charAt(++i);
                    }
                    cur.append(d);
                    flush(cur, attr);
                    attr = oneCharScript;
                }
                continue;
            } else if (c == '}' && !groups.isEmpty()) {
                flush(cur, attr);
                attr = groups.remove(groups.size() - 1)[0];
            } else if (c == '\n') {
                strings.add(cur.toString());
                attributes.add(Integer.valueOf(attr | LINE_BREAK));
                cur.setLength(0);
            } else if (c == '\t') {
                flush(cur, attr);
                cur.append(c);
            } else {
                cur.append(c);
            }
        }
        if (caretPos >= n && alignStringIndex < 0) {
            alignStringIndex = strings.size();
            alignCharIndex = cur.length();
        }
        if (cur.length() > 0 || strings.isEmpty() || alignStringIndex == strings.size()) {
            strings.add(cur.toString());
            attributes.add(Integer.valueOf(attr));
        }
    }

    private void flush(StringBuilder cur, int attr) {
        if (cur.length() > 0) {
            strings.add(cur.toString());
            attributes.add(Integer.valueOf(attr));
            cur.setLength(0);
        }
    }

    /** Returns the number of segments. */
    public int getStringCount() {
        return strings.size();
    }

    /** Returns the text of a segment. */
    public String getString(int i) {
        return strings.get(i);
    }

    /** Returns the attribute bits of a segment. */
    public int getAttributes(int i) {
        return attributes.get(i).intValue();
    }

    /** Returns the index of the segment containing the caret, -1 if no caret was given. */
    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    /** Returns the index of the character right of the caret in its segment. */
    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    /**
     * Converts the short form to TeX. In the short form a script may hold more than one
     * character without braces: "_12" or "^2+" stand for "_{12}" and "^{2+}" (digits, and
     * signs after digits, belong to the script).
     * @param s     the text in short form
     * @param flags reserved, 0
     * @return the text in TeX form
     */
    public static String convertShort2TeX(String s, int flags) {
        if (s.indexOf('_') < 0 && s.indexOf('^') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 4);
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < n) {
                sb.append(c).append(s.charAt(++i));
            } else if ((c == '_' || c == '^') && i + 1 < n && s.charAt(i + 1) != '{') {
                int j = i + 1;
                while (j < n && Character.isDigit(s.charAt(j))) {
                    ++j;
                }
                while (j < n && j > i + 1 && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                    ++j;
                }
                if (j <= i + 2) {
                    sb.append(c);
                } else {
                    sb.append(c).append('{').append(s, i + 1, j).append('}');
                    i = j - 1;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
