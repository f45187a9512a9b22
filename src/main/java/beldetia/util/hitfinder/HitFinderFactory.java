package beldetia.util.hitfinder;

/**
 * Need to be thread safe. Implementation must be synchronized.
 * @param <I>
 */
public interface HitFinderFactory<I> {

    /**
     * Called once per worker, possibly from several threads at once.
     */
    HitFinder<I> createHitFinder() throws Exception;
}
