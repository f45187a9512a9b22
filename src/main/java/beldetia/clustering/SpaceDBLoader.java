/*
 * Runs one SQL query and turns each result row into a compound of a new ChemicalSpace. The columns
 * are read left to right as the optional id, then the fingerprint integers, then the descriptors.
 * The query is only stored at construction, and each loadSpace call executes it again on a new
 * statement. The result set and then the statement are closed even when reading fails.
 */
package beldetia.clustering;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the compounds with an SQL query: each row is a compound, its columns the id (unless
 * ids are generated), the fingerprint integers and the floating-point descriptors.
 */
public class SpaceDBLoader extends SpaceLoader {

    private final ConnectionHandler conh;
    private final String sql;

    public SpaceDBLoader(ConnectionHandler conh, String querySQL) throws SQLException {
        this.conh = conh;
        this.sql = querySQL;
    }

    public ChemicalSpace loadSpace(int fpSize, int dimensions, float[] weights, boolean readId)
            throws SQLException, ClusteringException {
        ChemicalSpace space = new ChemicalSpace(weights, fpSize, dimensions);
        // Each fingerprint int holds 32 bits, so 1024 bits take 32 columns; with readId, 64 bits
        // and 3 descriptors, needed is 1 + 2 + 3 = 6.
        int ints = fpSize / 32;
        int needed = (readId ? 1 : 0) + ints + dimensions;
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                int columns = rs.getMetaData().getColumnCount();
                // Only too few columns fail; columns past needed are never read.
                if (columns < needed) {
                    throw new ClusteringException(needed + " columns expected, the query gives "
                                                  + columns);
                }
                while (rs.next()) {
                    int col = 1;
                    int index = space.size();
                    int id = readId ? rs.getInt(col++) : index + 1;
                    int[] fp = ints > 0 ? new int[ints] : null;
                    for (int i = 0; i < ints; i++) {
                        // Reading as long and casting keeps the low 32 bits, so an unsigned
                        // 4294967295 becomes -1.
                        fp[i] = (int) rs.getLong(col++);
                    }
                    float[] desc = new float[dimensions];
                    for (int i = 0; i < dimensions; i++) {
                        desc[i] = rs.getFloat(col++);
                    }
                    space.add(new ACompoundInTheSpace(index, id, fp, fpSize, desc));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return space;
    }
}
