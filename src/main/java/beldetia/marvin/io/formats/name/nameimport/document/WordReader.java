package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads whitespace-separated words from a Reader,
 * keeping track of the character and line positions.
 */
public class WordReader {

    private Reader in;
    private int charPos = 0;
    private int wordStart = -1;
    private int linePos = 1;
    private int lineStart = 1;

    public WordReader(Reader in) {
        this.in = in;
    }

    public int getCharacterPosition() {
        return charPos;
    }

    /** Gives back the character position at which the last word read started */
    public int getWordStart() {
        return wordStart;
    }

    /** @return The line on which the current word starts */
    public int getLine() {
        return lineStart;
    }

    int read() throws IOException {
        // Counted before reading, so the first character is at position 1.
        charPos++;
        int d = in.read();
        // U+FFFD appears when input bytes don't fit the charset, so reading stops with an error.
        if(d == 0xFFFD)
            throw new InvalidCharacterException();
        return d;
    }

    /** @return The word, or null at the end of the input */
    public String readWord() throws IOException {
        StringBuffer ret = null;
        while(true) {
            int d = read();
            if(isSeparator(d)) {
                // Lines are counted even between words; lineStart records the line of each word's
                // first character.
                if(d == '\n')
                    linePos++;
                if(ret != null)
                    return ret.toString();
                // Returns null only when input ends with no word pending; a final word is returned
                // first.
                if(d == -1)
                    return null;
            } else {
                if(ret == null) {
                    ret = new StringBuffer();
                    wordStart = charPos;
                    lineStart = linePos;
                }
                ret.append((char)d);
            }
        }
    }

    boolean isSeparator(int d) {
        return d == -1 || d == ' ' || d=='\r' || d=='\n' || d=='\t' || d=='\f';
    }

    public static class InvalidCharacterException extends java.io.IOException {
        InvalidCharacterException() {
            super("The charset used to read the document is wrong");
        }
    }
}
