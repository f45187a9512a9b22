package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Writes the results of a plugin in the form of the Calculator's output: a header with one
 * column per result type and, for each molecule, the result values (atom domain values
 * joined with ';', columns with the separator).
 * <p>
 * Output parameters, read from the parameters given by {@link #setParameters(Properties)}:
 * "type" (comma separated list of the result types to write, default: all) and "format"
 * (molecular output in the given file format). All parameters are passed on to the plugin.
 * A plugin may come with its own output class named after it with "Output" appended,
 * which the Calculator prefers.
 */
public class CalculatorPluginOutput implements CalculatorResultAccess {

    protected CalculatorPlugin plugin = null;
    protected Properties params = new Properties();
    protected String separator = "\t";
    protected PrintStream os = null;
    protected Object[] types = new Object[0];
    protected Throwable throwable = null;

    public CalculatorPluginOutput() {
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /** Sets the separator of the output columns. */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /** Sets the stream of stream type outputs. */
    public void setOutputStream(PrintStream os) {
        this.os = os;
    }

    /**
     * Sets the parameters: output parameters and plugin parameters alike.
     */
    public void setParameters(Properties params) throws PluginException {
        this.params = params != null ? params : new Properties();
    }

    /**
     * Returns the parameters to pass on to the plugin.
     */
    public Properties getPluginParameters() {
        Properties p = new Properties();
        for (Enumeration en = params.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            p.setProperty(key, params.getProperty(key));
        }
        return p;
    }

    /**
     * Sets the result types to write: those of the plugin's types that the "type" parameter
     * lists (case-insensitively), or all of them if the parameter is not set.
     * @param resultTypes the result types of the plugin
     * @throws PluginException if a listed type is not a result type of the plugin
     */
    public void setOutputParameters(Object[] resultTypes) throws PluginException {
        String t = params.getProperty("type");
        if (t == null || t.trim().length() == 0 || resultTypes == null) {
            types = resultTypes != null ? resultTypes : new Object[0];
            return;
        }
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(t, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            Object found = null;
            for (int i = 0; i < resultTypes.length; i++) {
                if (resultTypes[i].toString().equalsIgnoreCase(name)) {
                    found = resultTypes[i];
                    break;
                }
            }
            if (found == null) {
                throw new PluginException("Unknown result type: " + name);
            }
            list.add(found);
        }
        types = list.toArray();
    }

    /** Returns true if the output is a molecule file ("format" parameter set). */
    public boolean isMolecular() {
        return params.getProperty("format") != null;
    }

    /** Returns true if the output writes its own stream instead of table rows. */
    public boolean isStreamOutput() {
        return false;
    }

    public String getHeader() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(types[i].toString());
        }
        return sb.toString();
    }

    public String getResult(Molecule mol) throws PluginException {
        if (plugin == null) {
            throw new PluginException("No plugin.");
        }
        StringBuffer sb = new StringBuffer();
        for (int t = 0; t < types.length; t++) {
            if (t > 0) {
                sb.append(separator);
            }
            int n = plugin.getResultCount(types[t]);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                sb.append(plugin.getResultAsString(types[t], i, plugin.getResult(types[t], i)));
            }
        }
        return sb.toString();
    }

    public Molecule getResultMolecule(Molecule mol) throws PluginException {
        Molecule m = plugin == null ? null : plugin.getResultMolecule();
        // the result types that the "type" parameter leaves out are left out here too
        Object[] all = plugin == null ? null : plugin.getResultTypes();
        for (int t = 0; m != null && all != null && t < all.length; t++) {
            if (!java.util.Arrays.asList(types).contains(all[t])) {
                m.setProperty(all[t].toString(), null);
            }
        }
        return m;
    }

    public Molecule[] getResultMolecules(Molecule mol) throws PluginException {
        return plugin == null ? null : plugin.getResultMolecules();
    }

    /**
     * Runs the plugin on the molecule and returns one numeric result: of the result type
     * named by property, or of the first result type if property is null or names none.
     * @param mol the molecule
     * @param property a result type name, or null
     * @return the result value
     * @throws PluginException if the calculation fails or the result is not a number
     */
    public double getSpecResult(Molecule mol, String property) throws PluginException {
        if (plugin == null) {
            throw new PluginException("No plugin.");
        }
        plugin.setParameters(getPluginParameters());
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
        Object[] all = plugin.getResultTypes();
        if (all == null || all.length == 0) {
            throw new PluginException("No result.");
        }
        Object type = all[0];
        if (property != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].toString().equalsIgnoreCase(property)) {
                    type = all[i];
                    break;
                }
            }
        }
        Object r = plugin.getResult(type, 0);
        if (!(r instanceof Number)) {
            throw new PluginException("Not a numeric result: " + type);
        }
        return ((Number) r).doubleValue();
    }

    public boolean isOK() {
        return plugin != null && plugin.getResultMessage() == null;
    }

    public String getResultMessage() {
        return plugin == null ? null : plugin.getResultMessage();
    }

    public String getRemark() {
        return plugin == null ? null : plugin.getRemark();
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Closes the output: a stream output flushes its stream.
     * @param mode 1: the run ends, 2: more runs may follow
     */
    public void close(int mode) {
        if (isStreamOutput() && os != null) {
            os.flush();
        }
    }
}
