package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Fingerprint settings of the structure tables and operations on fingerprints.
 * <p>
 * The settings of a table are kept in the property table under
 * "table.&lt;name&gt;.fingerprint.*" ("idxtable." for cartridge index tables): the length in bits,
 * the number of bits set for each pattern, the maximum pattern length, and for structural keys
 * the number of integer columns and the key configuration.
 * <p>
 * A fingerprint is an array of 32-bit integers; stored as bytes each integer is four bytes,
 * the most significant first.
 */
public class FingerprintHandler {

    private static final String NUMBER_OF_BITS = "fingerprint.numberOfBits";
    private static final String NUMBER_OF_ONES = "fingerprint.numberOfOnes";
    private static final String NUMBER_OF_EDGES = "fingerprint.numberOfEdges";
    private static final String STRUCTURAL_FP_COLUMNS = "fingerprint.structuralKeys.numberOfInts";
    private static final String STRUCTURAL_KEYS = "fingerprint.structuralKeys.config";

    private FingerprintHandler() {
    }

    private static String key(boolean indexTable, String tableName, String name) {
        return (indexTable ? "idx" : "") + "table." + tableName + "." + name;
    }

    private static int getInt(ConnectionHandler conh, String tableName, boolean indexTable,
                              String name) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getIntProperty(key(indexTable, tableName, name));
        } finally {
            prop.close();
        }
    }

    /**
     * Saves the fingerprint settings of a structure table.
     *
     * @param numberOfBits length of the chemical hashed fingerprint in bits
     * @param numberOfOnes number of bits set for each pattern
     * @param numberOfEdges maximum pattern length
     * @param structuralKeyColumnCount number of integer columns of the structural keys (0: none)
     * @param structuralKeyConfig configuration of the structural keys, or null
     */
    public static void save(ConnectionHandler conh, String tableName, int numberOfBits,
                            int numberOfOnes, int numberOfEdges,
                            int structuralKeyColumnCount, String structuralKeyConfig)
            throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh);
        try {
            prop.setProperty(key(false, tableName, NUMBER_OF_BITS), String.valueOf(numberOfBits));
            prop.setProperty(key(false, tableName, NUMBER_OF_ONES), String.valueOf(numberOfOnes));
            prop.setProperty(key(false, tableName, NUMBER_OF_EDGES), String.valueOf(numberOfEdges));
            prop.setProperty(key(false, tableName, STRUCTURAL_FP_COLUMNS),
                             String.valueOf(structuralKeyColumnCount));
            prop.setProperty(key(false, tableName, STRUCTURAL_KEYS), structuralKeyConfig);
        } finally {
            prop.close();
        }
    }

    /**
     * Returns the length of the chemical hashed fingerprint of the table in bits, or
     * Integer.MIN_VALUE if the table has no fingerprint settings.
     */
    public static int getNumberOfBits(ConnectionHandler conh, String tableName,
                                      boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_BITS);
    }

    /**
     * Returns the number of bits set for each pattern, or Integer.MIN_VALUE if not set.
     */
    public static int getNumberOfOnes(ConnectionHandler conh, String tableName,
                                      boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_ONES);
    }

    /**
     * Returns the maximum pattern length, or Integer.MIN_VALUE if not set.
     */
    public static int getNumberOfEdges(ConnectionHandler conh, String tableName,
                                       boolean indexTable) throws SQLException {
        return getInt(conh, tableName, indexTable, NUMBER_OF_EDGES);
    }

    /**
     * Returns the number of integer columns of the structural keys, 0 if the table has none.
     */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler conh, String tableName,
                                                     boolean indexTable) throws SQLException {
        int n = getInt(conh, tableName, indexTable, STRUCTURAL_FP_COLUMNS);
        return n == Integer.MIN_VALUE ? 0 : n;
    }

    /**
     * Returns the configuration of the structural keys, or null if the table has none.
     */
    public static String getStructuralKeys(ConnectionHandler conh, String tableName,
                                           boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getProperty(key(indexTable, tableName, STRUCTURAL_KEYS));
        } finally {
            prop.close();
        }
    }

    /**
     * Number of integers that hold the given number of bits (rounded up).
     */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }

    /**
     * Number of bits in the given number of integers.
     */
    public static int translateIntCountToBitCount(int intCount) {
        return intCount * 32;
    }

    /**
     * Returns the fingerprint as bytes, four for each integer, the most significant first.
     */
    public static byte[] getFingerprintInBytes(int[] fingerprint) {
        byte[] b = new byte[fingerprint.length * 4];
        for (int i = 0; i < fingerprint.length; ++i) {
            int v = fingerprint[i];
            b[4 * i] = (byte) (v >>> 24);
            b[4 * i + 1] = (byte) (v >>> 16);
            b[4 * i + 2] = (byte) (v >>> 8);
            b[4 * i + 3] = (byte) v;
        }
        return b;
    }

    /**
     * Returns the integer at the given integer position of a fingerprint stored as bytes;
     * bytes past the end count as 0.
     */
    public static int getFingerprintInInt(byte[] fingerprint, int position) {
        int v = 0;
        for (int j = 0; j < 4; ++j) {
            int p = 4 * position + j;
            int b = p < fingerprint.length ? (fingerprint[p] & 0xff) : 0;
            v = (v << 8) | b;
        }
        return v;
    }

    /**
     * Returns true if every bit set in the query fingerprint is set in the target fingerprint
     * too (the screening test of substructure search).
     */
    public static boolean targetContainsQuery(int[] query, int[] target) {
        int n = Math.min(query.length, target.length);
        for (int i = 0; i < n; ++i) {
            if ((query[i] & target[i]) != query[i]) {
                return false;
            }
        }
        for (int i = n; i < query.length; ++i) {
            if (query[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets in fp the bits set in other (fp = fp | other).
     */
    public static void or(byte[] fp, byte[] other) {
        int n = Math.min(fp.length, other.length);
        for (int i = 0; i < n; ++i) {
            fp[i] |= other[i];
        }
    }

    /**
     * Clears in fp the bits not set in other (fp = fp &amp; other).
     */
    public static void and(byte[] fp, byte[] other) {
        int n = Math.min(fp.length, other.length);
        for (int i = 0; i < n; ++i) {
            fp[i] &= other[i];
        }
        for (int i = n; i < fp.length; ++i) {
            fp[i] = 0;
        }
    }
}
