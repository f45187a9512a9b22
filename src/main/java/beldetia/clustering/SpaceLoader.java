package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads the compounds of a clustering into a {@link ChemicalSpace}. Each compound is a record
 * of its id (unless ids are generated), its fingerprint (fpSize / 32 integers) and its
 * floating-point descriptors, in this order.
 */
public abstract class SpaceLoader {

    /**
     * Reads the space.
     *
     * @param fpSize fingerprint size in bits (a multiple of 32)
     * @param dimensions number of floating-point descriptors
     * @param weights weights of the distance (see {@link ChemicalSpace})
     * @param readId if true each record starts with the id of the compound; otherwise the
     *        compounds get their number in the input (from 1) as id
     */
    public abstract ChemicalSpace loadSpace(int fpSize, int dimensions, float[] weights,
                                            boolean readId)
            throws IOException, SQLException, ClusteringException;
}
