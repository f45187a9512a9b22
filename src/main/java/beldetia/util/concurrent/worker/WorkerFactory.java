package beldetia.util.concurrent.worker;

/**
 * Creates the workers of a {@link WorkerController}.
 *
 * @param <W> the result type of the workers
 */
public interface WorkerFactory<W> {
    Worker<W> createWorker() throws Exception;
}
