package beldetia.marvin.modelling.md;

import java.io.PrintStream;

/**
 * Debug output of the molecular dynamics classes: {@link #debuglevel} is a bit mask of
 * what to print (1: integrator steps, 2: projections, higher bits: details), printed to
 * {@link #debugstream}.
 */
public class Debug {

    /** Bit mask of the enabled debug output; 0 prints nothing. */
    public static int debuglevel = 0;

    /** Where the debug output goes. */
    public static PrintStream debugstream = System.err;

    private Debug() {
    }
}
