package beldetia.util;

/**
 * A simple command line parser: options are written as "-x" or "--name", followed by their
 * parameters (arguments not starting with "-"). Each option occurrence is found once; the
 * arguments no lookup took are returned by {@link #getUnused()}.
 */
public class CmdLine {

    private final String[] args;
    private final boolean[] used;
    private final int[] paramCounts;

    public CmdLine(String[] args) {
        this.args = args != null ? args : new String[0];
        used = new boolean[this.args.length];
        paramCounts = new int[this.args.length];
    }

    /**
     * Finds an option without parameters.
     * @return true if it is given
     */
    public boolean exists(char shortName, String longName) {
        return find(shortName, longName) != -1;
    }

    /**
     * Finds the next occurrence of an option without parameters.
     * @return its index in the arguments, or -1
     */
    public int find(char shortName, String longName) {
        return find(shortName, longName, 0, 0);
    }

    /**
     * Finds the next occurrence of an option with the given number of parameters.
     */
    public int find(char shortName, String longName, int paramCount) {
        return find(shortName, longName, paramCount, paramCount);
    }

    /**
     * Finds the next occurrence of an option with <tt>min</tt> to <tt>max</tt> parameters and
     * marks it and its parameters used.
     * @return its index in the arguments (the parameters follow it), or -1
     * @throws IllegalArgumentException if the option has fewer than <tt>min</tt> parameters
     */
    public int find(char shortName, String longName, int min, int max) {
        String s = "-" + shortName;
        String l = "--" + longName;
        for (int i = 0; i < args.length; ++i) {
            if (used[i] || !(args[i].equals(s) || args[i].equals(l))) {
                continue;
            }
            int n = 0;
            while (n < max && i + 1 + n < args.length && !used[i + 1 + n]
                   && !isOption(args[i + 1 + n])) {
                ++n;
            }
            if (n < min) {
                throw new IllegalArgumentException("Option " + args[i] + " needs " + min
                                                   + " parameter(s)");
            }
            for (int k = i; k <= i + n; ++k) {
                used[k] = true;
            }
            paramCounts[i] = n;
            return i;
        }
        return -1;
    }

    private static boolean isOption(String a) {
        return a.length() > 1 && a.charAt(0) == '-' && !Character.isDigit(a.charAt(1));
    }

    /**
     * Returns the number of parameters the option at the given index took.
     */
    public int getParamCount(int pos) {
        return paramCounts[pos];
    }

    public String getString(int pos) {
        return args[pos];
    }

    /**
     * @throws NumberFormatException if the argument is not an integer
     */
    public int getInt(int pos) {
        return Integer.parseInt(args[pos].trim());
    }

    /**
     * Returns the first argument no lookup took, and marks it taken; null if there is none.
     */
    public String getUnused() {
        for (int i = 0; i < args.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }
}
