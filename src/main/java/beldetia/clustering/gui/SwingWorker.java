package beldetia.clustering.gui;

/**
 * The worker of the clustering tools: {@link beldetia.alchemist.utils.SwingWorker} at normal
 * priority.
 */
public abstract class SwingWorker extends beldetia.alchemist.utils.SwingWorker {

    public SwingWorker() {
        super(Thread.NORM_PRIORITY);
    }
}
