package beldetia.jep.function;

import java.io.Serializable;

/**
 * A function result cached on a molecule. It stays valid while the molecule's graph invariant
 * checksum is the one it was computed for.
 */
public class MoleculeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long grinvCC;

    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public long getGrinvCC() {
        return grinvCC;
    }
}
