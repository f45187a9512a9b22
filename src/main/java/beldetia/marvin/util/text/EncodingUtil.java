package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.io.UnsupportedEncodingException;

/**
 * Escaping and encoding helpers for strings and byte data.
 */
public class EncodingUtil {
    /** Escape mode flag of {@link #escape(String, int)}: also escape commas and colons. */
    public static final int ESCAPE_SEPARATORS = 2;

    private EncodingUtil() {
    }

    /**
     * Decodes a string encoded by JavaScript's escape() function: "%xx" and "%uxxxx" sequences
     * are replaced by the characters they stand for.
     * @param s the string
     * @return the decoded string, or the same instance if it contains no escape sequence
     */
    public static String decodeJs(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean changed = false;
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 5 < n && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U')) {
                    int v = hex(s, i + 2, 4);
                    if (v >= 0) {
                        sb.append((char) v);
                        i += 5;
                        changed = true;
                        continue;
                    }
                }
                if (i + 2 < n) {
                    int v = hex(s, i + 1, 2);
                    if (v >= 0) {
                        sb.append((char) v);
                        i += 2;
                        changed = true;
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        return changed ? sb.toString() : s;
    }

    private static int hex(String s, int start, int len) {
        if (start + len > s.length()) {
            return -1;
        }
        int v = 0;
        for (int i = start; i < start + len; ++i) {
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) {
                return -1;
            }
            v = v * 16 + d;
        }
        return v;
    }

    /**
     * Escapes a string with backslash sequences: backslash, newline, carriage return, tab,
     * other control characters and non-ASCII characters ("\\uxxxx").
     * @param s    the string
     * @param mode 0 for the basic escaping, {@link #ESCAPE_SEPARATORS} to also escape commas
     *             and colons
     * @return the escaped string
     */
    public static String escape(String s, int mode) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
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
            case ',':
            case ':':
                if ((mode & ESCAPE_SEPARATORS) != 0) {
                    sb.append('\\');
                }
                sb.append(c);
                break;
            default:
                if (c < 32 || c > 126) {
                    String h = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int k = h.length(); k < 4; ++k) {
                        sb.append('0');
                    }
                    sb.append(h);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the backslash sequences made by {@link #escape(String, int)}.
     * @param s the escaped string
     * @return the original string
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= n) {
                sb.append(c);
                continue;
            }
            char d = s.charAt(++i);
            switch (d) {
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'u':
                int v = hex(s, i + 1, 4);
                if (v >= 0) {
                    sb.append((char) v);
                    i += 4;
                } else {
                    sb.append('\\').append(d);
                }
                break;
            default:
                sb.append(d);
            }
        }
        return sb.toString();
    }

    /**
     * Converts a string to bytes in the default encoding of the molecule files.
     * @param s the string
     * @return the bytes
     */
    public static byte[] getBytes(String s) {
        try {
            return s.getBytes(Encoding.DEFAULT.name());
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }

    /**
     * Finds the encoding of byte data: the encoding declared in an XML header, or else the one
     * recognized from a byte order mark or from the bytes.
     * @param buf    the data
     * @param off    the start of the data
     * @param length the length of the data
     * @return the encoding, or null if the default encoding reads the data
     */
    public static Encoding getEncoding(byte[] buf, int off, int length) {
        Encoding bom = Encoding.recognizeByBOM(buf, off, length);
        if (bom != null) {
            return bom;
        }
        int n = Math.min(length, 200);
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; ++i) {
            sb.append((char) (buf[off + i] & 0xff));
        }
        String head = sb.toString();
        if (head.startsWith("<?xml")) {
            int e = head.indexOf("?>");
            int p = head.indexOf("encoding");
            if (p > 0 && (e < 0 || p < e)) {
                int q = p + 8;
                while (q < head.length() && (head.charAt(q) == ' ' || head.charAt(q) == '=')) {
                    ++q;
                }
                if (q < head.length() && (head.charAt(q) == '"' || head.charAt(q) == '\'')) {
                    char quote = head.charAt(q);
                    int r = head.indexOf(quote, q + 1);
                    if (r > q) {
                        Encoding enc = Encoding.forName(head.substring(q + 1, r));
                        if (enc != null) {
                            return enc;
                        }
                    }
                }
            }
        }
        return Encoding.recognize(buf, off, length);
    }
}
