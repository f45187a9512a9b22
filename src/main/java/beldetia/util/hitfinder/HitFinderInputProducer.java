package beldetia.util.hitfinder;

/**
 * Interface for classes which can offer items for processing.
 *
 * @param <I>
 */
public interface HitFinderInputProducer<I> {
    
    /**
     * @return Returns the next input for a typical processin. Returns null when no more idems (finished going through all items). 
     * @throws Exception
     */
    HitFinderInput<I> getNextInput() throws Exception;
    
}
