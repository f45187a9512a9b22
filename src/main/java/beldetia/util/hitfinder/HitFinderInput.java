package beldetia.util.hitfinder;

/**
 * TODO: Right now it is a general (non-typed) data processor. Should be item specific e.g. Molecule.
 *
 */
public class HitFinderInput<V> {
    
    /**
     * Identifier that a worker reports to the hit queue when the target is a hit.
     */
    public int cdId;
    public V target;
    
    public HitFinderInput(int cdId, V smiles) {
        super();
        this.cdId = cdId;
        this.target = smiles;
    }
    
}
