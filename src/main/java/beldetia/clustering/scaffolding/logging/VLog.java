package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

/**
 * Progress messages of a program at two levels of detail: verbose and very verbose.
 */
public class VLog {

    private final PrintStream out;
    private final int level;

    /**
     * @param out where the messages go
     * @param level 0: none, 1: verbose messages, 2: very verbose messages as well
     */
    public VLog(PrintStream out, int level) {
        this.out = out;
        this.level = level;
    }

    /**
     * Writes a verbose message.
     */
    public void verbose(String message) {
        if (level >= 1) {
            out.println(message);
        }
    }

    public boolean isVVerboseEnabled() {
        return level >= 2;
    }

    /**
     * Writes a very verbose message.
     */
    public void vverbose(String message) {
        if (level >= 2) {
            out.println(message);
        }
    }
}
