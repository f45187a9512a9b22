package beldetia.util.hitfinder;

/**
 * 
 * TODO: Right now it is a general (non-typed) data processor. Should be item specific e.g. Molecule.
 */
public interface HitFinder<I> {
    
    /**
     * Called from worker threads; each worker gets its own instance from the factory.
     */
    boolean yieldsHit(I input) throws Exception;
}
