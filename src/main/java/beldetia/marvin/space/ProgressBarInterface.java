package beldetia.marvin.space;

/**
 * Progress display used by the long running operations of the scene (surface generation,
 * grid calculation, component initialization).
 */
public interface ProgressBarInterface {

    void start();

    void stop();

    void setProgress(int progress);

    void setMessage(String message);

    void setMinimum(int min);

    void setMaximum(int max);
}
