/*
 * Decodes Base64 text from the wrapped stream one group of four characters at a time into a buffer
 * of up to three bytes, which read() hands out before the next group is decoded. Both the standard
 * alphabet and the URL-safe alphabet are accepted. After end of input or '=', no further group is
 * read.
 */
package beldetia.marvin.io.formats.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that decodes the Base64 encoded bytes of the underlying stream. White space
 * is skipped; '=' padding ends the data.
 */
public class Base64InputStream extends FilterInputStream {

    /**
     * decoded holds the bytes of the current group; decodedPos is the next one to return and
     * decodedLength is how many are valid.
     */
    private final int[] decoded = new int[3];
    private int decodedLength = 0;
    private int decodedPos = 0;
    /**
     * Set at end of input or at the first '=', after which decodeGroup yields no more bytes.
     */
    private boolean end = false;

    public Base64InputStream(InputStream in) {
        super(in);
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+' || c == '-') {
            return 62;
        }
        if (c == '/' || c == '_') {
            return 63;
        }
        return -1;
    }

    /** Reads the next group of 4 characters. */
    private void decodeGroup() throws IOException {
        decodedLength = 0;
        decodedPos = 0;
        if (end) {
            return;
        }
        int[] v = new int[4];
        int n = 0;
        while (n < 4) {
            int c = in.read();
            if (c == -1) {
                end = true;
                break;
            }
            if (c == '=') {
                end = true;
                break;
            }
            int x = value(c);
            if (x < 0) {
                if (Character.isWhitespace((char) c)) {
                    continue;
                }
                throw new IOException("Invalid Base64 character '" + (char) c + "'");
            }
            v[n++] = x;
        }
        // A single character carries only six bits, not enough for a byte, so it is dropped.
        if (n < 2) {
            return;
        }
        int bits = (v[0] << 18) | (v[1] << 12) | (v[2] << 6) | v[3];
        decoded[0] = (bits >> 16) & 0xff;
        decoded[1] = (bits >> 8) & 0xff;
        decoded[2] = bits & 0xff;
        // Four characters give three bytes, three give two, and two give one; the unfilled slots
        // of v stay zero.
        decodedLength = n - 1;
    }

    public int read() throws IOException {
        if (decodedPos >= decodedLength) {
            decodeGroup();
            if (decodedLength == 0) {
                return -1;
            }
        }
        return decoded[decodedPos++];
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i = 0;
        while (i < len) {
            int c = read();
            if (c == -1) {
                break;
            }
            b[off + i++] = (byte) c;
        }
        // -1 is returned only when nothing was read and len is positive; a len of 0 gives 0.
        return i == 0 && len > 0 ? -1 : i;
    }

    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n && read() != -1) {
            ++k;
        }
        return k;
    }

    public int available() throws IOException {
        // Counts only the decoded bytes left in the current group, not what the wrapped stream
        // still holds.
        return decodedLength - decodedPos;
    }

    public boolean markSupported() {
        return false;
    }
}
