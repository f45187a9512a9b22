package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Splits a parameter string into tokens.
 * If the string starts with a character that is not a letter, a digit or whitespace, that
 * character is the separator (e.g. ":2:1:M" gives "2", "1", "M"); otherwise the default
 * separator is the comma. A separator preceded by the escape character belongs to the token;
 * the escape character itself is removed. No escape character is used when it is 0.
 */
public class MStringTokenizer {
    /** The separator used when the string does not start with one. */
    public static final char DEFAULT_SEPARATOR = ',';

    private final String str;
    private char separator;
    private char escapeChar;
    private int pos;
    private boolean done;
    private int lastPos = -1;
    private boolean lastDone;

    /**
     * Creates a tokenizer with the separator given by the first character, or the default
     * separator, and no escape character.
     * @param s the string
     */
    public MStringTokenizer(String s) {
        this.str = s;
        this.escapeChar = 0;
        if (s.length() > 0 && !Character.isLetterOrDigit(s.charAt(0))
                && !Character.isWhitespace(s.charAt(0)) && s.charAt(0) != '"'
                && s.charAt(0) != '\'' && s.charAt(0) != '-' && s.charAt(0) != '+'
                && s.charAt(0) != '.' && s.charAt(0) != '#' && s.charAt(0) != '(' && s.charAt(0) != '['
                && s.charAt(0) != '{' && s.charAt(0) != '<') {
            separator = s.charAt(0);
            pos = 1;
            done = s.length() == 1;
        } else {
            separator = DEFAULT_SEPARATOR;
            pos = 0;
            done = s.length() == 0;
        }
    }

    /**
     * Creates a tokenizer with the given separator and escape character.
     * @param s   the string
     * @param sep the separator, 0 for none (the whole string is one token)
     * @param esc the escape character, 0 for none
     */
    public MStringTokenizer(String s, char sep, char esc) {
        this.str = s;
        this.separator = sep;
        this.escapeChar = esc;
        this.pos = 0;
        this.done = s.length() == 0;
    }

    public char getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(char c) {
        escapeChar = c;
    }

    public char getSeparatorChar() {
        return separator;
    }

    /** Returns the position of the next token in the string. */
    public int getPosition() {
        return pos;
    }

    public boolean hasMoreTokens() {
        return !done;
    }

    /**
     * Returns the next token, or null if there are no more tokens.
     */
    public String nextToken() {
        return nextToken(0);
    }

    /**
     * Returns the next token that also includes the given number of separators (and the
     * parts between them).
     * @param separators the number of separators that belong to the token
     * @return the token, or null if there are no more tokens
     */
    public String nextToken(int separators) {
        if (done) {
            return null;
        }
        lastPos = pos;
        lastDone = done;
        StringBuilder sb = new StringBuilder();
        int n = str.length();
        while (pos < n) {
            char c = str.charAt(pos);
            if (escapeChar != 0 && c == escapeChar && pos + 1 < n) {
                sb.append(str.charAt(pos + 1));
                pos += 2;
                continue;
            }
            if (separator != 0 && c == separator) {
                ++pos;
                if (separators > 0) {
                    --separators;
                    sb.append(c);
                    continue;
                }
                return sb.toString();
            }
            sb.append(c);
            ++pos;
        }
        done = true;
        return sb.toString();
    }

    /**
     * Steps back before the last token read, so that it is read again.
     */
    public void back() {
        if (lastPos >= 0) {
            pos = lastPos;
            done = lastDone;
            lastPos = -1;
        }
    }

    /**
     * Reads the next token as an integer.
     * @param def the value returned if there are no more tokens or the token is empty
     * @return the integer
     * @throws NumberFormatException if the token is not an integer
     */
    public int nextIntDefault(int def) {
        String s = trimNextToken();
        return s == null || s.length() == 0 ? def : Integer.parseInt(s);
    }

    /**
     * Returns the next token without leading and trailing whitespace, or null if there are no
     * more tokens.
     */
    public String trimNextToken() {
        String s = nextToken();
        return s != null ? s.trim() : null;
    }

    /**
     * Returns the next token without leading and trailing whitespace, or the given default if
     * there are no more tokens.
     */
    public String trimNextToken(String def) {
        String s = trimNextToken();
        return s != null ? s : def;
    }

    /**
     * Splits a string with the separator given by its first character (or the default one).
     * @param s the string
     * @return the tokens
     */
    public static String[] convertToArray(String s) {
        return toArray(new MStringTokenizer(s));
    }

    /**
     * Splits a string.
     * @param s   the string
     * @param sep the separator
     * @param esc the escape character, 0 for none
     * @return the tokens
     */
    public static String[] convertToArray(String s, char sep, char esc) {
        return toArray(new MStringTokenizer(s, sep, esc));
    }

    /**
     * Reads a resource and splits it with the separator given by its first character (or the
     * default one).
     * @param key the resource key
     * @param rc  the resource bundle
     * @return the tokens
     */
    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        return convertToArray(rc.getString(key));
    }

    private static String[] toArray(MStringTokenizer st) {
        List<String> l = new ArrayList<String>();
        String t;
        while ((t = st.nextToken()) != null) {
            l.add(t);
        }
        return l.toArray(new String[l.size()]);
    }
}
