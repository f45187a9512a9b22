package beldetia.clustering.chemistry;

/**
 * A binary fingerprint of a compound, held as 32-bit integers, and bit counting of binary
 * fingerprints.
 */
public class Fingerprint {

    /**
     * Number of bits set in each 16-bit value: BITCOUNT_16_BIT[v] for 0 &lt;= v &lt; 65536.
     * The bits set in an int i are BITCOUNT_16_BIT[(i &gt;&gt; 16) &amp; 0xFFFF] +
     * BITCOUNT_16_BIT[i &amp; 0xFFFF].
     */
    public static final int[] BITCOUNT_16_BIT = new int[1 << 16];

    static {
        for (int v = 1; v < BITCOUNT_16_BIT.length; v++) {
            BITCOUNT_16_BIT[v] = BITCOUNT_16_BIT[v >> 1] + (v & 1);
        }
    }

    private final int[] bits;
    private final int brightness;

    /**
     * @param bits the fingerprint, 32 bits in each integer
     */
    public Fingerprint(int[] bits) {
        this.bits = bits;
        int n = 0;
        for (int v : bits) {
            n += BITCOUNT_16_BIT[(v >> 16) & 0xFFFF] + BITCOUNT_16_BIT[v & 0xFFFF];
        }
        brightness = n;
    }

    /**
     * Returns the number of bits set.
     */
    public int brightness() {
        return brightness;
    }

    /**
     * Returns the integers of the fingerprint.
     */
    public int[] getBits() {
        return bits;
    }

    /**
     * Returns the number of bits set in both fingerprints.
     */
    public int common(Fingerprint other) {
        int n = 0;
        int len = Math.min(bits.length, other.bits.length);
        for (int i = 0; i < len; i++) {
            int v = bits[i] & other.bits[i];
            n += BITCOUNT_16_BIT[(v >> 16) & 0xFFFF] + BITCOUNT_16_BIT[v & 0xFFFF];
        }
        return n;
    }

    /**
     * Returns the Tanimoto dissimilarity: 1 - common / (bits set in either); 0 for two empty
     * fingerprints.
     */
    public float tanimotoDistance(Fingerprint other) {
        int c = common(other);
        int union = brightness + other.brightness - c;
        return union == 0 ? 0.0f : 1.0f - (float) c / union;
    }
}
