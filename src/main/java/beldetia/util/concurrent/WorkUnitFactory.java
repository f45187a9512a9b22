package beldetia.util.concurrent;

/**
 * Creates the work units of a {@link ConcurrentProcessor}: one for each worker thread.
 */
public interface WorkUnitFactory {
    WorkUnit createWorkUnit() throws Exception;
}
