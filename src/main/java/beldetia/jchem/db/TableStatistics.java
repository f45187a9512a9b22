/*
 * Reads the chemical hashed fingerprint columns of every row of a table in one query. For each row
 * it counts how many bits are set, and for each bit position it counts how many rows have that bit
 * set. It then prints these figures next to the fingerprint settings that FingerprintHandler
 * reports. The table's bit count decides how many integer columns are read, and all printing goes
 * to the out stream after the statement is closed.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statistics of a structure table for tuning its fingerprint settings: the number of rows, the
 * fingerprint settings, how many bits the chemical hashed fingerprints of the rows have set
 * (minimum, mean, maximum, and the darkness: the mean ratio of bits set), and the number of
 * rows with each bit set, lowest and highest.
 */
public class TableStatistics {

    private PrintStream out = System.out;

    /**
     * Reads the fingerprints of every row of the table and prints the statistics.
     */
    public void collectStatisitcs(ConnectionHandler conh, String tableName) throws SQLException {
        // The code takes Integer.MIN_VALUE as the sign that the table has no fingerprint settings,
        // and stops with an SQLException before any query is built.
        int numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, false);
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new SQLException("No fingerprint information for " + tableName);
        }
        int cfpCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        // One counter per bit of every integer column read, indexed 32 * column + bit; with 16
        // columns this array holds 512 counters.
        int[] bitFrequency = new int[cfpCount * 32];

        // Builds "SELECT cd_fp1, cd_fp2, ... FROM table" with one column per integer, so result
        // column i + 1 is cd_fp(i + 1).
        StringBuffer sql = new StringBuffer("SELECT ");
        for (int i = 1; i <= cfpCount; i++) {
            if (i > 1) {
                sql.append(", ");
            }
            sql.append("cd_fp" + i);
        }
        sql.append(" FROM " + tableName);

        long rows = 0;
        long totalBits = 0;
        // Starts at Integer.MAX_VALUE so that the first row sets it; it is printed only when at
        // least one row was read.
        int minBits = Integer.MAX_VALUE;
        int maxBits = 0;
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql.toString());
            try {
                while (rs.next()) {
                    int bits = 0;
                    for (int i = 0; i < cfpCount; i++) {
                        // Values are signed ints, but bitCount and the mask 1 << 31 still count
                        // the sign bit, so all 32 bits of each column are covered.
                        int v = rs.getInt(i + 1);
                        bits += Integer.bitCount(v);
                        for (int b = 0; b < 32; b++) {
                            if ((v & (1 << b)) != 0) {
                                bitFrequency[32 * i + b]++;
                            }
                        }
                    }
                    rows++;
                    totalBits += bits;
                    minBits = Math.min(minBits, bits);
                    maxBits = Math.max(maxBits, bits);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        out.println("Number of rows: " + rows);
        out.println("Fingerprint length (bits): " + numberOfBits);
        out.println("Pattern length: "
                    + FingerprintHandler.getNumberOfEdges(conh, tableName, false));
        out.println("Bits per pattern: "
                    + FingerprintHandler.getNumberOfOnes(conh, tableName, false));
        // With no rows the mean would divide by zero, so only the settings are printed.
        if (rows == 0) {
            out.println("The table is empty.");
            return;
        }
        double mean = (double) totalBits / rows;
        out.println("Bits set in a fingerprint: minimum " + minBits + ", mean "
                    + format(mean) + ", maximum " + maxBits);
        out.println("Darkness (mean ratio of bits set): "
                    + format(100.0 * mean / bitFrequency.length) + "%");
        int lowest = Integer.MAX_VALUE;
        int highest = 0;
        for (int f : bitFrequency) {
            lowest = Math.min(lowest, f);
            highest = Math.max(highest, f);
        }
        out.println("Rows with a bit set: lowest " + lowest + ", highest " + highest);
    }

    /**
     * Rounds to two decimals: 3.14159 becomes Math.round(314.159) = 314, then 3.14.
     */
    private static String format(double d) {
        return String.valueOf(Math.round(d * 100) / 100.0);
    }
}
