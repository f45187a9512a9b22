/*
 * Computes the Tanimoto similarity of two fingerprints given as byte or int arrays. Each variant
 * walks the arrays in step and looks up set-bit counts for the position-wise AND and for either
 * the XOR or the OR. It then divides the shared count by the combined count. The instance form
 * keeps two arrays and a length from its constructor and reuses them for every Tanimoto call. The
 * static forms take the arrays, and optionally an element count, on each call. When no bit is set
 * in either compared range, every variant returns 1 instead of dividing by zero.
 */
package beldetia.sss.screen;

import beldetia.clustering.chemistry.Fingerprint;

/**
 * Methods to calculate the similarity of two bitstrings
 */
public class Similarity {
    /**
     * The first fingerprint is held by reference, so changes made to the caller's array after
     * construction show up in later Tanimoto results.
     */
    byte[] fp1;
    byte[] fp2;
    /**
     * The number of bytes compared is taken from the first array only; the second array must be at
     * least this long, or Tanimoto throws ArrayIndexOutOfBoundsException.
     */
    int size;

    // bit counts of signed byte values, indexed by value + 128
    private final static int[] BITSZAM = new int[256];

    static {
        BITSZAM[0] = 1;    BITSZAM[1] = 2;    BITSZAM[2] = 2;    BITSZAM[3] = 3;    BITSZAM[4] = 2;    BITSZAM[5] = 3;    BITSZAM[6] = 3;    BITSZAM[7] = 4;
        BITSZAM[8] = 2;    BITSZAM[9] = 3;    BITSZAM[10] = 3;    BITSZAM[11] = 4;    BITSZAM[12] = 3;    BITSZAM[13] = 4;    BITSZAM[14] = 4;    BITSZAM[15] = 5;
        BITSZAM[16] = 2;    BITSZAM[17] = 3;    BITSZAM[18] = 3;    BITSZAM[19] = 4;    BITSZAM[20] = 3;    BITSZAM[21] = 4;    BITSZAM[22] = 4;    BITSZAM[23] = 5;
        BITSZAM[24] = 3;    BITSZAM[25] = 4;    BITSZAM[26] = 4;    BITSZAM[27] = 5;    BITSZAM[28] = 4;    BITSZAM[29] = 5;    BITSZAM[30] = 5;    BITSZAM[31] = 6;
        BITSZAM[32] = 2;    BITSZAM[33] = 3;    BITSZAM[34] = 3;    BITSZAM[35] = 4;    BITSZAM[36] = 3;    BITSZAM[37] = 4;    BITSZAM[38] = 4;    BITSZAM[39] = 5;
        BITSZAM[40] = 3;    BITSZAM[41] = 4;    BITSZAM[42] = 4;    BITSZAM[43] = 5;    BITSZAM[44] = 4;    BITSZAM[45] = 5;    BITSZAM[46] = 5;    BITSZAM[47] = 6;
        BITSZAM[48] = 3;    BITSZAM[49] = 4;    BITSZAM[50] = 4;    BITSZAM[51] = 5;    BITSZAM[52] = 4;    BITSZAM[53] = 5;    BITSZAM[54] = 5;    BITSZAM[55] = 6;
        BITSZAM[56] = 4;    BITSZAM[57] = 5;    BITSZAM[58] = 5;    BITSZAM[59] = 6;    BITSZAM[60] = 5;    BITSZAM[61] = 6;    BITSZAM[62] = 6;    BITSZAM[63] = 7;
        BITSZAM[64] = 2;    BITSZAM[65] = 3;    BITSZAM[66] = 3;    BITSZAM[67] = 4;    BITSZAM[68] = 3;    BITSZAM[69] = 4;    BITSZAM[70] = 4;    BITSZAM[71] = 5;
        BITSZAM[72] = 3;    BITSZAM[73] = 4;    BITSZAM[74] = 4;    BITSZAM[75] = 5;    BITSZAM[76] = 4;    BITSZAM[77] = 5;    BITSZAM[78] = 5;    BITSZAM[79] = 6;
        BITSZAM[80] = 3;    BITSZAM[81] = 4;    BITSZAM[82] = 4;    BITSZAM[83] = 5;    BITSZAM[84] = 4;    BITSZAM[85] = 5;    BITSZAM[86] = 5;    BITSZAM[87] = 6;
        BITSZAM[88] = 4;    BITSZAM[89] = 5;    BITSZAM[90] = 5;    BITSZAM[91] = 6;    BITSZAM[92] = 5;    BITSZAM[93] = 6;    BITSZAM[94] = 6;    BITSZAM[95] = 7;
        BITSZAM[96] = 3;    BITSZAM[97] = 4;    BITSZAM[98] = 4;    BITSZAM[99] = 5;    BITSZAM[100] = 4;    BITSZAM[101] = 5;    BITSZAM[102] = 5;    BITSZAM[103] = 6;
        BITSZAM[104] = 4;    BITSZAM[105] = 5;    BITSZAM[106] = 5;    BITSZAM[107] = 6;    BITSZAM[108] = 5;    BITSZAM[109] = 6;    BITSZAM[110] = 6;    BITSZAM[111] = 7;
        BITSZAM[112] = 4;    BITSZAM[113] = 5;    BITSZAM[114] = 5;    BITSZAM[115] = 6;    BITSZAM[116] = 5;    BITSZAM[117] = 6;    BITSZAM[118] = 6;    BITSZAM[119] = 7;
        BITSZAM[120] = 5;    BITSZAM[121] = 6;    BITSZAM[122] = 6;    BITSZAM[123] = 7;    BITSZAM[124] = 6;    BITSZAM[125] = 7;    BITSZAM[126] = 7;    BITSZAM[127] = 8;

        BITSZAM[128] = 0;    BITSZAM[129] = 1;    BITSZAM[130] = 1;    BITSZAM[131] = 2;    BITSZAM[132] = 1;    BITSZAM[133] = 2;    BITSZAM[134] = 2;    BITSZAM[135] = 3;
        BITSZAM[136] = 1;    BITSZAM[137] = 2;    BITSZAM[138] = 2;    BITSZAM[139] = 3;    BITSZAM[140] = 2;    BITSZAM[141] = 3;    BITSZAM[142] = 3;    BITSZAM[143] = 4;
        BITSZAM[144] = 1;    BITSZAM[145] = 2;    BITSZAM[146] = 2;    BITSZAM[147] = 3;    BITSZAM[148] = 2;    BITSZAM[149] = 3;    BITSZAM[150] = 3;    BITSZAM[151] = 4;
        BITSZAM[152] = 2;    BITSZAM[153] = 3;    BITSZAM[154] = 3;    BITSZAM[155] = 4;    BITSZAM[156] = 3;    BITSZAM[157] = 4;    BITSZAM[158] = 4;    BITSZAM[159] = 5;
        BITSZAM[160] = 1;    BITSZAM[161] = 2;    BITSZAM[162] = 2;    BITSZAM[163] = 3;    BITSZAM[164] = 2;    BITSZAM[165] = 3;    BITSZAM[166] = 3;    BITSZAM[167] = 4;
        BITSZAM[168] = 2;    BITSZAM[169] = 3;    BITSZAM[170] = 3;    BITSZAM[171] = 4;    BITSZAM[172] = 3;    BITSZAM[173] = 4;    BITSZAM[174] = 4;    BITSZAM[175] = 5;
        BITSZAM[176] = 2;    BITSZAM[177] = 3;    BITSZAM[178] = 3;    BITSZAM[179] = 4;    BITSZAM[180] = 3;    BITSZAM[181] = 4;    BITSZAM[182] = 4;    BITSZAM[183] = 5;
        BITSZAM[184] = 3;    BITSZAM[185] = 4;    BITSZAM[186] = 4;    BITSZAM[187] = 5;    BITSZAM[188] = 4;    BITSZAM[189] = 5;    BITSZAM[190] = 5;    BITSZAM[191] = 6;
        BITSZAM[192] = 1;    BITSZAM[193] = 2;    BITSZAM[194] = 2;    BITSZAM[195] = 3;    BITSZAM[196] = 2;    BITSZAM[197] = 3;    BITSZAM[198] = 3;    BITSZAM[199] = 4;
        BITSZAM[200] = 2;    BITSZAM[201] = 3;    BITSZAM[202] = 3;    BITSZAM[203] = 4;    BITSZAM[204] = 3;    BITSZAM[205] = 4;    BITSZAM[206] = 4;    BITSZAM[207] = 5;
        BITSZAM[208] = 2;    BITSZAM[209] = 3;    BITSZAM[210] = 3;    BITSZAM[211] = 4;    BITSZAM[212] = 3;    BITSZAM[213] = 4;    BITSZAM[214] = 4;    BITSZAM[215] = 5;
        BITSZAM[216] = 3;    BITSZAM[217] = 4;    BITSZAM[218] = 4;    BITSZAM[219] = 5;    BITSZAM[220] = 4;    BITSZAM[221] = 5;    BITSZAM[222] = 5;    BITSZAM[223] = 6;
        BITSZAM[224] = 2;    BITSZAM[225] = 3;    BITSZAM[226] = 3;    BITSZAM[227] = 4;    BITSZAM[228] = 3;    BITSZAM[229] = 4;    BITSZAM[230] = 4;    BITSZAM[231] = 5;
        BITSZAM[232] = 3;    BITSZAM[233] = 4;    BITSZAM[234] = 4;    BITSZAM[235] = 5;    BITSZAM[236] = 4;    BITSZAM[237] = 5;    BITSZAM[238] = 5;    BITSZAM[239] = 6;
        BITSZAM[240] = 3;    BITSZAM[241] = 4;    BITSZAM[242] = 4;    BITSZAM[243] = 5;    BITSZAM[244] = 4;    BITSZAM[245] = 5;    BITSZAM[246] = 5;    BITSZAM[247] = 6;
        BITSZAM[248] = 4;    BITSZAM[249] = 5;    BITSZAM[250] = 5;    BITSZAM[251] = 6;    BITSZAM[252] = 5;    BITSZAM[253] = 6;    BITSZAM[254] = 6;    BITSZAM[255] = 7;
    }

    /**
     * Constructor of Similarity class.
     * Stores the two bitstrings whose
     * Tanimoto similarity is calculated by {@link #Tanimoto()}.
     *
     * @param bitstring1 bitstring 1
     * @param bitstring2 bitstring 2
     */
    public Similarity(byte[] bitstring1, byte[] bitstring2) {
        fp1 = bitstring1;
        fp2 = bitstring2;
        // A null bitstring1 throws NullPointerException here, while a null bitstring2 is stored
        // and fails only when Tanimoto runs.
        size = bitstring1.length;
    }

    /**
     * Methods to calculate Tanimoto-similarity of two bytestrings.
     * Calculates the union and intersection of the two bitstrings bit-by-bit
     * and calculates their ratio to return the value.
     *
     * x ~ y -> similar  (Tanimoto = 1)
     * x !~ y -> not similar (Tanimoto = 0)
     *
     * @return a double value in range [0,1]
     */
    public double Tanimoto() {
        // eq accumulates the counts for bits set in both strings, and diff the counts for bits set
        // in exactly one of them.
        int eq = 0, diff = 0;

        for (int i = 0; i < size; i++){
            // Java bytes range from -128 to 127, and & or ^ of two bytes stays in that range, so
            // adding 128 maps each result onto indices 0 to 255 of the table.
            eq += BITSZAM[(fp1[i] & fp2[i])+128];
            // AND bits and XOR bits never overlap and together make up the OR, so eq + diff is the
            // size of the union. For example, one shared bit and two differing bits give 1/(1+2),
            // about 0.333.
            diff += BITSZAM[(fp1[i] ^ fp2[i])+128];
        }

        // Two fingerprints with no set bits count as identical and score 1, which avoids 0/0.
        return (diff+eq == 0) ? 1 : (double)eq/(diff+eq);
    }

    /**
     * Methods to calculate Tanimoto-similarity of two bytestrings.
     * Calculates the union and intersection of the two bitstrings
     * and returns their ratio
     *
     * @param bitstring1 bitstring 1
     * @param bitstring2 bitstring 2
     * @return a double value in range [0,1]
     */
    public static double getTanimoto(byte[] bitstring1, byte[] bitstring2) {
        // Compares bitstring1.length bytes, so a shorter bitstring2 throws, while any extra bytes
        // in a longer bitstring2 are ignored.
        return getTanimoto(bitstring1, bitstring2, bitstring1.length);
    }

    /**
     * Compares only the first bytesToCompare bytes, which lets callers score a prefix. The count
     * must not exceed either array's length, and a count of zero returns 1.
     */
    public static double getTanimoto(byte[] bitstring1, byte[] bitstring2, int bytesToCompare) {
        int eq = 0, diff = 0;

        for (int i = 0; i < bytesToCompare; i++){
            eq += BITSZAM[(bitstring1[i] & bitstring2[i])+128];
            diff += BITSZAM[(bitstring1[i] ^ bitstring2[i])+128];
        }

        return (diff+eq == 0) ? 1 : (double)eq/(diff+eq);
    }

    /**
     * This int-array variant counts the OR directly instead of summing AND and XOR, which gives
     * the same shared-over-union ratio 32 bits at a time.
     */
    public static double getTanimoto(int[] bitstring1, int[] bitstring2, int intsToCompare) {
        int ac = 0;
        int oc = 0;

        for (int i = 0; i < intsToCompare; i++) {
            int a = bitstring1[i] & bitstring2[i];
            int o = bitstring1[i] | bitstring2[i];
            // The arithmetic right shift copies the sign bit into the top half, so masking with
            // 0xFFFF is needed to keep only the upper 16 bits as a nonnegative index. The second
            // lookup covers the lower 16 bits.
            ac += Fingerprint.BITCOUNT_16_BIT[(a >> 16) & 0xFFFF] + Fingerprint.BITCOUNT_16_BIT[a & 0xFFFF];
            oc += Fingerprint.BITCOUNT_16_BIT[(o >> 16) & 0xFFFF] + Fingerprint.BITCOUNT_16_BIT[o & 0xFFFF];
        }
        // When intsToCompare is zero or both ranges are all zero, oc stays 0 and the result is 1.
        return (oc == 0) ? 1 : (double)ac / oc;
    }

}
