package beldetia.marvin.modelling.util;

/**
 * Called back when something happened, such as an optimization step.
 */
public interface Pinger {

    void ping();
}
