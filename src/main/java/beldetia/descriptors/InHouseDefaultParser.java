package beldetia.descriptors;

/**
 * The default text form of binary fingerprints: a string of 0 and 1 characters, 32 a word,
 * the highest bit of the first int first.
 */
public class InHouseDefaultParser {

    private InHouseDefaultParser() {
    }

    public static String intArray2String(int[] fp) {
        StringBuilder sb = new StringBuilder(32 * fp.length);
        for (int i = 0; i < fp.length; i++) {
            for (int b = 31; b >= 0; b--) {
                sb.append((fp[i] >>> b) & 1);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a bit string; a length that is not a multiple of 32 is filled up with 0 bits.
     * @throws IllegalArgumentException for characters other than 0 and 1
     */
    public static int[] string2IntArray(String bits) {
        String s = bits.trim();
        int[] fp = new int[(s.length() + 31) / 32];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '1') {
                fp[i / 32] |= 1 << (31 - i % 32);
            } else if (c != '0') {
                throw new IllegalArgumentException("Invalid fingerprint character '" + c + "' at " + i);
            }
        }
        return fp;
    }
}
