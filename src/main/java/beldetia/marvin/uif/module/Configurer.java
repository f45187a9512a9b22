package beldetia.marvin.uif.module;

/**
 * Sets up the actions (and action factories) of a module when they are created, e.g. gives
 * them the component they work on.
 */
public interface Configurer {

    void configure(Object object);
}
