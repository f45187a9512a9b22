package beldetia.marvin.modelling.util;

/**
 * Progress of a calculation: initialized with its maximum, then set to the values reached.
 */
public interface ProgressMonitor {

    void init(int maxValue);

    void set(int value);

    void close();
}
