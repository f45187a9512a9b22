package beldetia.marvin.io.formats.skc.utils.text;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Parses the RTF text of text boxes: the font table, the control words of the styles (handled
 * by {@link TextWrapper}) and the text, into runs of text with one style
 * ({@link TextBaseData}). For the SKC export it also gives the distinct styles and the
 * characters coded with their style index.
 */
public class TextUtil {

    private TextData textData = new TextData();

    /**
     * Parses an RTF text.
     */
    public void parseTextContent(String rtf) {
        textData = new TextData();
        if (rtf == null) {
            return;
        }
        Deque<TextStyleMark> groups = new ArrayDeque<TextStyleMark>();
        int len = rtf.length();
        int i = 0;
        while (i < len) {
            char c = rtf.charAt(i);
            if (c == '{') {
                int end = matchingBrace(rtf, i);
                String inner = rtf.substring(i + 1, end < 0 ? len : end);
                if (inner.trim().startsWith("\\fonttbl")) {
                    parseFontTable(inner);
                    i = end < 0 ? len : end + 1;
                    continue;
                }
                groups.push(textData.getTextStyleMark().copy());
                ++i;
            } else if (c == '}') {
                if (!groups.isEmpty()) {
                    TextStyleMark m = groups.pop();
                    TextStyleMark cur = textData.getTextStyleMark();
                    cur.setTextFont(m.getTextFont());
                    cur.setFontSizeValue(m.getFontSizeValue());
                    cur.setBold(m.isBold());
                    cur.setItalic(m.isItalic());
                    cur.setUnderLine(m.isUnderLine());
                    cur.setSublevelScale(m.isSublevelScale());
                    cur.setSublevelAdy(m.isSublevelAdy());
                }
                ++i;
            } else if (c == '\\') {
                i = parseControl(rtf, i);
            } else if (c == '\n' || c == '\r') {
                ++i;
            } else {
                textData.isCanAddTextBaseData(String.valueOf(c));
                ++i;
            }
        }
    }

    /** Parses a control word or symbol starting at the backslash; returns the next index. */
    private int parseControl(String s, int i) {
        int len = s.length();
        int j = i + 1;
        if (j >= len) {
            return len;
        }
        char c = s.charAt(j);
        String symbol;
        String parameter = null;
        if (Character.isLetter(c)) {
            int k = j;
            while (k < len && Character.isLetter(s.charAt(k))) {
                ++k;
            }
            symbol = s.substring(j, k);
            int p = k;
            if (p < len && (s.charAt(p) == '-' || Character.isDigit(s.charAt(p)))) {
                ++p;
                while (p < len && Character.isDigit(s.charAt(p))) {
                    ++p;
                }
                parameter = s.substring(k, p);
            }
            if (p < len && s.charAt(p) == ' ') {
                ++p;
            }
            j = p;
        } else if (c == '\'') {
            symbol = "'";
            int end = Math.min(len, j + 3);
            parameter = s.substring(j + 1, end);
            j = end;
        } else {
            symbol = String.valueOf(c);
            ++j;
        }
        new TextWrapper(textData, symbol, parameter).parse();
        return j;
    }

    /** Reads the fonts "{\fN\fcharsetM Name;}" of the font table. */
    private void parseFontTable(String table) {
        int i = 0;
        while ((i = table.indexOf('{', i)) >= 0) {
            int end = table.indexOf('}', i);
            if (end < 0) {
                break;
            }
            String f = table.substring(i + 1, end).trim();
            i = end + 1;
            if (!f.startsWith("\\f")) {
                continue;
            }
            int k = 2;
            while (k < f.length() && Character.isDigit(f.charAt(k))) {
                ++k;
            }
            String key = "f" + f.substring(2, k);
            int charset = 0;
            int cs = f.indexOf("\\fcharset");
            int nameStart = k;
            if (cs >= 0) {
                int p = cs + 9;
                int q = p;
                while (q < f.length() && Character.isDigit(f.charAt(q))) {
                    ++q;
                }
                if (q > p) {
                    charset = Integer.parseInt(f.substring(p, q));
                }
                nameStart = q;
            }
            String name = f.substring(nameStart).trim();
            textData.getFextFontMap().put(key, new TextFont(name, charset));
        }
    }

    private static int matchingBrace(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); ++j) {
            char c = s.charAt(j);
            if (c == '\\') {
                ++j;
            } else if (c == '{') {
                ++depth;
            } else if (c == '}' && --depth == 0) {
                return j;
            }
        }
        return -1;
    }

    /** Returns the runs of text. */
    public List<TextBaseData> getTextBaseDataList() {
        return textData.getTextBaseDataList();
    }

    /** Returns the distinct styles of the runs, in the order of their first use. */
    public TextStyleMark[] getTextStyleMarkList() {
        List<TextStyleMark> l = styles();
        return l.toArray(new TextStyleMark[l.size()]);
    }

    private List<TextStyleMark> styles() {
        List<TextStyleMark> l = new ArrayList<TextStyleMark>();
        for (TextBaseData d : textData.getTextBaseDataList()) {
            if (styleIndex(l, d.getTextStyleMark()) < 0) {
                l.add(d.getTextStyleMark());
            }
        }
        return l;
    }

    private static int styleIndex(List<TextStyleMark> l, TextStyleMark m) {
        for (int i = 0; i < l.size(); ++i) {
            if (l.get(i).sameStyle(m)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the characters of the text, each coded with the index of its style in the high
     * byte and the character in the low byte.
     */
    public Short[] getCharacterList() {
        List<TextStyleMark> l = styles();
        List<Short> chars = new ArrayList<Short>();
        Charset cs = Charset.forName("windows-1252");
        for (TextBaseData d : textData.getTextBaseDataList()) {
            int si = styleIndex(l, d.getTextStyleMark());
            byte[] b = d.getTextContent().getBytes(cs);
            for (int k = 0; k < b.length; ++k) {
                chars.add(Short.valueOf((short) ((si << 8) | (b[k] & 0xff))));
            }
        }
        return chars.toArray(new Short[chars.size()]);
    }

    /**
     * Replaces the characters made of sign extended bytes (U+FF80 to U+FFFF, from bytes of the
     * Windows code page read as signed values) by the characters they stand for.
     */
    public static String replaceSignWithSpecialCharacter(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = null;
        Charset cs = Charset.forName("windows-1252");
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= '\uFF80') {
                if (sb == null) {
                    sb = new StringBuilder(s.substring(0, i));
                }
                sb.append(new String(new byte[] {(byte) (c & 0xff)}, cs));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb != null ? sb.toString() : s;
    }
}
