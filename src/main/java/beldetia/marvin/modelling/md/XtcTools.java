package beldetia.marvin.modelling.md;

/**
 * Common parts of the XTC (compressed trajectory) writer and reader: the table of magic
 * integers that bound the sizes of the small coordinate differences, and the bit counts
 * of integers and of integer tuples.
 */
public class XtcTools {

    /** Sizes of the small integer ranges; index 9 is the first one used. */
    public static final int[] xtc_magicints = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10, 12, 16, 20, 25, 32, 40, 50, 64,
        80, 101, 128, 161, 203, 256, 322, 406, 512, 645, 812, 1024, 1290,
        1625, 2048, 2580, 3250, 4096, 5060, 6501, 8192, 10321, 13003,
        16384, 20642, 26007, 32768, 41285, 52015, 65536, 82570, 104031,
        131072, 165140, 208063, 262144, 330280, 416127, 524287, 660561,
        832255, 1048576, 1321122, 1664510, 2097152, 2642245, 3329021,
        4194304, 5284491, 6658042, 8388607, 10568983, 13316085, 16777216};

    /** Number of bits needed to store any integer of [0, size). */
    public static int xtc_sizeofint(long size) {
        long num = 1;
        int bits = 0;
        while (size >= num && bits < 32) {
            bits++;
            num <<= 1;
        }
        return bits;
    }

    /**
     * Number of bits needed to store a tuple of n integers, the i-th of [0, sizes[i]), as one
     * number in the mixed radix of the sizes.
     */
    public static int xtc_sizeofints(int n, long[] sizes) {
        int[] bytes = new int[32];
        int nbytes = 1;
        bytes[0] = 1;
        int nbits = 0;
        for (int i = 0; i < n; i++) {
            long tmp = 0;
            int bytecnt;
            for (bytecnt = 0; bytecnt < nbytes; bytecnt++) {
                tmp = bytes[bytecnt] * sizes[i] + tmp;
                bytes[bytecnt] = (int) (tmp & 0xff);
                tmp >>= 8;
            }
            while (tmp != 0) {
                bytes[bytecnt++] = (int) (tmp & 0xff);
                tmp >>= 8;
            }
            nbytes = bytecnt;
        }
        int num = 1;
        nbytes--;
        while (bytes[nbytes] >= num) {
            nbits++;
            num *= 2;
        }
        return nbits + nbytes * 8;
    }
}
