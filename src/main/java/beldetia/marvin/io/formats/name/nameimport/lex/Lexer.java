/*
 * Scans a string left to right with one shared cursor, `index`, over a copy of its characters.
 * Subclasses build their lexing on these helpers: `peek` looks ahead, `read` consumes, and
 * `read(String)` or `read(char)` consume only on a match. `readOptionalInt` and `readInt` consume
 * runs of decimal or superscript digits. A read or peek past the end yields '\0' instead of
 * throwing, so callers treat '\0' as end of input.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;

public class Lexer {

    final String name;

    final int len;
    private final char[] chars;

    /**
     * Only `read`, `move`, the matching `read` overloads and subclasses change this; `move` does
     * no bounds check, so the reading helpers test against `len` themselves.
     */
    protected int index = 0;

    Lexer(String name) {
        super();
        this.name = name;
        this.len = name.length();
        this.chars = name.toCharArray();
    }

    protected boolean hasMore() {
        return index < len;

    }

    /**
     * Advances only when a character is returned, so repeated reads at the end keep returning '\0'
     * without moving past `len`.
     */
    protected char read() {
        if (index >= len) {
            return '\0';
        }
        return chars[index++];
    }
    
    protected char peek() {
        return peek(0);
    }

    protected char next() {
        return peek(1);
    }

    /**
     * `dist` is relative to the cursor, so `peek(0)` is the next unread character and `peek(1)`
     * the one after it.
     */
    protected char peek(int dist) {
        if (index + dist >= len) {
            return '\0';
        }
        return chars[index + dist];
    }

    protected boolean eol(int dist) {
        return peek(dist) == '\0';
    }

    protected char prev() {
        if (index == 0) {
            return '\0';
        }
        return chars[index - 1];
    }

    public void move(final int dist) {
        index += dist;
    }

    /**
     * Builds the value digit by digit and returns -1 when no digit was found. Ordinary digits and
     * superscript digits may mix; for example, "12," gives 1, then 12, and the comma is put back,
     * so 12 is returned with the cursor on ','. Long digit runs overflow silently in `int`
     * arithmetic.
     */
    protected int readOptionalInt() {
        int num = -1;
        while (true) {
            char c = read();
            if (c == '\0') {
                return num;
            }

            int d;
            if (Character.isDigit(c)) {
                d = Character.getNumericValue(c);
            } else {
                d = Util.unicodeSuperscriptNumberValue(c);
                if (d < 0) {
                    break;
                }
            }

            if (num == -1) {
                num = 0;
            }
            num = num * 10 + d;
        }
        // put back the character that is not part of the number
        index--;
        return num;
    }

    protected int readInt() {
        int num = readOptionalInt();
        if (num == -1) {
            // TODO use different exception class for this appropriate case
            throw new NameImportException("Number expected at " + remainder());
        }
        return num;
    }

    /**
     * Compares against the whole unread remainder and leaves the cursor unchanged on a mismatch.
     */
    protected boolean read(String str) {
        int len = str.length();
        if (!name.substring(index).startsWith(str)) {
            return false;
        }
        index += len;
        return true;
    }

    protected boolean read(char c) {
        if (peek() != c) {
            return false;
        }
        index++;
        return true;

    }

    protected void mustRead(char c) {
        if (read(c)) {
            return;
        }
        throw new NameImportException("Expected: " + c);
    }

    public String alreadyLexed() {
        return name.substring(0, index);
    }

    public String remainder() {
        return name.substring(index);
    }

    @Override
    public String toString() {
        return "Lexer { remaining: " + remainder() + " }";
    }
}
