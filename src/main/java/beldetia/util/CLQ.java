package beldetia.util;

import java.util.Properties;

/**
 * Command line query: looks up options with their values in the command line arguments.
 * <p>
 * An option is given by a short name (like "-o") and a long name (like "--output"); the long
 * form may also be written as "--output=value". Each lookup takes the first occurrence of the
 * option, together with its values, and marks them used; a later lookup of the same option
 * takes that occurrence again with the number of values it asks for (like "-i a" first and
 * "-i a b" then). {@link #notUsed()} gives the arguments no lookup took (like input files).
 * <p>
 * An option may be bound to a property of a settings object: if it is not on the command line,
 * its value is taken from the property, and a value given on the command line can be stored in
 * the property.
 */
public class CLQ {

    /**
     * An option found, with its values.
     */
    public static class Parameter {
        private final String name;
        private final String[] values;

        Parameter(String name, String[] values) {
            this.name = name;
            this.values = values;
        }

        /**
         * Returns the name of the option as given, or the argument itself for a positional
         * argument.
         */
        public String name() {
            return name;
        }

        /**
         * Returns the number of values.
         */
        public int size() {
            return values.length;
        }

        /**
         * Returns the first value, or null if there is none.
         */
        public String getString() {
            return values.length > 0 ? values[0] : null;
        }

        /**
         * Returns the i-th value, or null if there is no such value.
         */
        public String getString(int i) {
            return i < values.length ? values[i] : null;
        }

        /**
         * Returns the first value as an integer.
         * @throws NumberFormatException if it is not an integer
         */
        public int getInt() {
            return getInt(0);
        }

        public int getInt(int i) {
            String s = getString(i);
            if (s == null) {
                throw new NumberFormatException("Missing integer value of " + name);
            }
            return Integer.parseInt(s.trim());
        }

        /**
         * Returns the first value as a double.
         * @throws NumberFormatException if it is not a number
         */
        public double getDouble() {
            return getDouble(0);
        }

        public double getDouble(int i) {
            String s = getString(i);
            if (s == null) {
                throw new NumberFormatException("Missing numeric value of " + name);
            }
            return Double.parseDouble(s.trim());
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(name != null ? name : "");
            for (int i = 0; i < values.length; ++i) {
                sb.append(' ').append(values[i]);
            }
            return sb.toString();
        }
    }

    private final String[] args;
    private final boolean[] used;
    /** For an option an earlier lookup took: how many arguments it took from there. */
    private final int[] taken;
    private final Properties props;

    /**
     * @param args the command line arguments
     * @param props settings the options may be bound to, or null
     */
    public CLQ(String[] args, Properties props) {
        this.args = args != null ? args : new String[0];
        this.used = new boolean[this.args.length];
        this.taken = new int[this.args.length];
        this.props = props;
    }

    /**
     * Looks up an option.
     * @see #lookup(String, String, String, int, boolean, boolean, String)
     */
    public Parameter lookup(String shortName, String longName, String propName, int n,
                            boolean useProperty, boolean storeProperty)
        throws ArgumentException {
        return lookup(shortName, longName, propName, n, useProperty, storeProperty, null);
    }

    /**
     * Looks up an option that has one name.
     */
    public Parameter lookup(String name, String propName, int n,
                            boolean useProperty, boolean storeProperty)
        throws ArgumentException {
        return lookup(name, null, propName, n, useProperty, storeProperty, null);
    }

    /**
     * Looks up an option.
     * @param shortName the short name (like "-o"), or null or "" if none
     * @param longName the long name (like "--output"), or null or "" if none
     * @param propName the bound property, or null or "" if none
     * @param n the number of arguments the option takes, itself included: 1 for a flag,
     *        2 for an option with one value, and so on
     * @param useProperty if true, an option not on the command line gets the value of the
     *        property, and a parameter is returned even if neither has a value
     * @param storeProperty if true, a value given on the command line is stored in the
     *        property
     * @param allowed a regular expression for the value of a one-value option: the value is
     *        optional, the next argument is taken only if it matches; null if the value is
     *        required
     * @return the option found, or null
     * @throws ArgumentException if the option has too few values
     */
    public Parameter lookup(String shortName, String longName, String propName, int n,
                            boolean useProperty, boolean storeProperty, String allowed)
        throws ArgumentException {
        int nvals = Math.max(n - 1, 0);
        for (int i = 0; i < args.length; ++i) {
            if (used[i] && taken[i] == 0) {
                continue;
            }
            String a = args[i];
            String inlineValue = null;
            String name = null;
            if (matches(a, shortName) || matches(a, longName)) {
                name = a;
            } else if (longName != null && longName.length() > 0 && a.startsWith(longName + "=")) {
                name = longName;
                inlineValue = a.substring(longName.length() + 1);
            }
            if (name == null) {
                continue;
            }
            for (int j = i; j < i + taken[i]; ++j) {
                used[j] = false;
            }
            String[] values;
            if (inlineValue != null) {
                if (nvals == 0) {
                    throw new ArgumentException("Option " + name + " takes no value");
                }
                values = new String[nvals];
                values[0] = inlineValue;
                int k = i + 1;
                for (int j = 1; j < nvals; ++j, ++k) {
                    if (k >= args.length || used[k]) {
                        throw new ArgumentException("Option " + name + " needs " + nvals
                                                    + " values");
                    }
                    values[j] = args[k];
                }
                markUsed(i, k - i);
            } else if (allowed != null && nvals == 1) {
                int k = i + 1;
                if (k < args.length && !used[k] && args[k].matches(allowed)) {
                    values = new String[] {args[k]};
                    markUsed(i, 2);
                } else {
                    values = new String[0];
                    markUsed(i, 1);
                }
            } else {
                if (i + nvals >= args.length) {
                    throw new ArgumentException("Option " + name + " needs " + nvals
                                                + (nvals == 1 ? " value" : " values"));
                }
                values = new String[nvals];
                for (int j = 0; j < nvals; ++j) {
                    if (used[i + 1 + j]) {
                        throw new ArgumentException("Option " + name + " needs " + nvals
                                                    + (nvals == 1 ? " value" : " values"));
                    }
                    values[j] = args[i + 1 + j];
                }
                markUsed(i, nvals + 1);
            }
            if (allowed != null) {
                for (int j = 0; j < values.length; ++j) {
                    if (!values[j].matches(allowed)) {
                        throw new ArgumentException("Invalid value of " + name + ": " + values[j]);
                    }
                }
            }
            if (storeProperty && props != null && propName != null && propName.length() > 0
                && values.length > 0) {
                props.setProperty(propName, values[0]);
            }
            return new Parameter(name, values);
        }
        if (useProperty) {
            String v = props != null && propName != null && propName.length() > 0
                ? props.getProperty(propName) : null;
            String name = longName != null && longName.length() > 0 ? longName : shortName;
            return new Parameter(name, v != null ? new String[] {v} : new String[0]);
        }
        return null;
    }

    /**
     * Looks up a positional argument: the <tt>pos</tt>-th argument that no lookup took, with
     * the <tt>n - 1</tt> arguments after it.
     * @return the argument, or null if there are not so many
     */
    public Parameter lookup(int pos, int n, String propName, boolean useProperty,
                            boolean storeProperty)
        throws ArgumentException {
        int k = -1;
        for (int i = 0; i < args.length; ++i) {
            if (!used[i] && ++k == pos) {
                int nvals = Math.max(n - 1, 0);
                if (i + nvals >= args.length) {
                    throw new ArgumentException("Argument " + args[i] + " needs " + nvals
                                                + " values");
                }
                String[] values = new String[nvals];
                for (int j = 0; j < nvals; ++j) {
                    values[j] = args[i + 1 + j];
                }
                markUsed(i, nvals + 1);
                if (storeProperty && props != null && propName != null
                    && propName.length() > 0) {
                    props.setProperty(propName, args[i]);
                }
                return new Parameter(args[i], values);
            }
        }
        if (useProperty && props != null && propName != null && propName.length() > 0
            && props.getProperty(propName) != null) {
            return new Parameter(props.getProperty(propName), new String[0]);
        }
        return null;
    }

    /**
     * Returns the first argument no lookup took, and marks it taken; null if there is none.
     */
    public String notUsed() {
        for (int i = 0; i < args.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private static boolean matches(String arg, String name) {
        return name != null && name.length() > 0 && arg.equals(name);
    }

    private void markUsed(int from, int count) {
        taken[from] = count;
        for (int i = from; i < from + count && i < used.length; ++i) {
            used[i] = true;
        }
    }
}
