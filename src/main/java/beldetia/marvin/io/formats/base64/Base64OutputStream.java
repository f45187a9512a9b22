package beldetia.marvin.io.formats.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes the bytes written to it Base64 encoded (RFC 2045 alphabet, '='
 * padding, no line breaks) to the underlying stream. The last group is written by
 * {@link #flushBase64()} or {@link #close()}.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private final byte[] group = new byte[3];
    private int groupLength = 0;

    /**
     * @param out the stream the encoded bytes are written to; may be null if only the
     *        conversion methods are used
     */
    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        group[groupLength++] = (byte) b;
        if (groupLength == 3) {
            out.write(convertBase64(0, group, 3, 4, false));
            groupLength = 0;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; ++i) {
            write(b[off + i]);
        }
    }

    /** Writes the last, incomplete group with padding. */
    public void flushBase64() throws IOException {
        if (groupLength > 0) {
            out.write(convertBase64(group, groupLength));
            groupLength = 0;
        }
    }

    public void close() throws IOException {
        flushBase64();
        super.close();
    }

    /**
     * Encodes whole 3-byte groups.
     * @param off the index of the first byte
     * @param data the bytes
     * @param len the number of bytes, a multiple of 3
     * @param outLen the length of the result, 4/3 of <code>len</code> (plus the line breaks)
     * @param lineBreaks whether a line break is written after every 76 characters
     * @return the encoded bytes
     */
    public byte[] convertBase64(int off, byte[] data, int len, int outLen, boolean lineBreaks) {
        int n = len / 3 * 4;
        int breaks = lineBreaks ? n / 76 : 0;
        byte[] res = new byte[Math.max(outLen, n + breaks)];
        int j = 0;
        int col = 0;
        for (int i = off; i + 3 <= off + len; i += 3) {
            int v = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            res[j++] = ALPHABET[(v >> 18) & 63];
            res[j++] = ALPHABET[(v >> 12) & 63];
            res[j++] = ALPHABET[(v >> 6) & 63];
            res[j++] = ALPHABET[v & 63];
            col += 4;
            if (lineBreaks && col == 76 && j < res.length) {
                res[j++] = '\n';
                col = 0;
            }
        }
        if (j < res.length) {
            byte[] r = new byte[j];
            System.arraycopy(res, 0, r, 0, j);
            return r;
        }
        return res;
    }

    /**
     * Encodes the last 1 or 2 bytes with '=' padding.
     * @param data the bytes
     * @param len the number of bytes (1 or 2)
     * @return the 4 encoded bytes
     */
    public byte[] convertBase64(byte[] data, int len) {
        int v = (data[0] & 0xff) << 16;
        if (len > 1) {
            v |= (data[1] & 0xff) << 8;
        }
        byte[] res = new byte[4];
        res[0] = ALPHABET[(v >> 18) & 63];
        res[1] = ALPHABET[(v >> 12) & 63];
        res[2] = len > 1 ? ALPHABET[(v >> 6) & 63] : (byte) '=';
        res[3] = (byte) '=';
        return res;
    }
}
