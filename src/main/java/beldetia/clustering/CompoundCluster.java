package beldetia.clustering;

import java.util.Vector;

/**
 * A cluster of compounds ({@link ACompoundInTheSpace} elements) with its id.
 */
public abstract class CompoundCluster extends Vector {

    private int id;

    protected CompoundCluster(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
