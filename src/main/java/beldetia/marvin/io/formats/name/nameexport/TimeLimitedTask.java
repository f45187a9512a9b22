package beldetia.marvin.io.formats.name.nameexport;

/**
 * A piece of work that is run under a time limit, in its own thread, so that a caller can give up
 * on it.
 */
public class TimeLimitedTask {

    /**
     * The work to do; the result is handed back to the waiting caller.
     */
    public interface Function {
        Object run();
    }
}
