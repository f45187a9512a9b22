package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

/**
 * A log with one level: messages are written when it has a stream.
 */
public class NoLevelLog {

    private final PrintStream out;

    /**
     * @param out where the messages go; null switches the log off
     */
    public NoLevelLog(PrintStream out) {
        this.out = out;
    }

    public boolean isEnabled() {
        return out != null;
    }

    public void log(CharSequence message) {
        if (out != null) {
            out.println(message);
        }
    }
}
