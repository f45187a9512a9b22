package beldetia.util;

/**
 * Conversions between ints and little-endian byte sequences (as in binary file formats).
 */
public class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * Returns the int made of the first <tt>byteNum</tt> bytes, least significant first; the
     * bytes are unsigned.
     */
    public static int joinToInt(byte[] a, int byteNum) {
        return joinToInt(a, 0, byteNum);
    }

    /**
     * Returns the int made of the bytes <tt>a[from]</tt> to <tt>a[to - 1]</tt>, least
     * significant first.
     */
    public static int joinToInt(byte[] a, int from, int to) {
        int v = 0;
        for (int i = to - 1; i >= from; --i) {
            v = (v << 8) | (a[i] & 0xff);
        }
        return v;
    }

    /**
     * Writes an int into the array, least significant byte first, leaving out the leading zero
     * bytes.
     * @return the number of bytes written (0 to 4)
     */
    public static int joinToBytes(byte[] a, int value) {
        int n = 0;
        while (value != 0 && n < 4) {
            a[n++] = (byte) (value & 0xff);
            value >>>= 8;
        }
        return n;
    }
}
