package beldetia.marvin.modelling.debug;

/**
 * Nested verbose messages of the clean methods: each detail level is a printer of its own,
 * opened by {@link #incDetail(String)} and ended by {@link #close()}.
 */
public interface VerbosePrinter {

    void print(String msg);

    /** A message with a link (or other detail) to it. */
    void print(String msg, String url);

    /** Opens a nested detail level with the given title and returns its printer. */
    VerbosePrinter incDetail(String title);

    /** Ends this detail level. */
    void close();

    /** The debug log that the messages are copied to, or null. */
    void setDebugPrinter(debugPrintout debugPrinter);
}
