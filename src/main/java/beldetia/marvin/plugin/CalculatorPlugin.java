package beldetia.marvin.plugin;

import beldetia.license.CalculatorPluginLicenseNameConverter;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Base class of the calculator plugins. A plugin is used as
 * <pre>
 * plugin.setParameters(params);     // optional
 * plugin.checkMolecule(mol);        // optional, rejects unsupported input
 * plugin.setMolecule(mol);          // checks the licence
 * if (plugin.run()) {
 *     Object[] types = plugin.getResultTypes();
 *     Object value = plugin.getResult(types[0], 0);
 * }
 * </pre>
 * A plugin is licensed: {@link #setMolecule(Molecule)} refuses to work without a valid
 * licence of the plugin's licence group (see CalculatorPluginLicenseNameConverter), or
 * of the "Free Plugin" group for a plugin that is in no group.
 */
public abstract class CalculatorPlugin implements Licensable {

    /** Result domain: one value per atom. */
    public static final int ATOM = 0;
    /** Result domain: one value for the molecule. */
    public static final int MOLECULE = 1;

    /** Name of the "Manifest" attribute naming the plugin class of a plugin jar. */
    private static final String PLUGIN_CLASS_ATTRIBUTE = "Plugin-Class";

    /** Folder of the plugin jars, relative to the installation or the code base. */
    private static final String PLUGIN_DIR = "plugins/";

    /** Licence group of the plugins that belong to no other group. */
    private static final String FREE_PLUGIN = "Free Plugin";

    /** The input molecule. */
    protected Molecule mol = null;

    /** The licence environment (application) the plugin is used in. */
    protected String licenseEnvironment = "";

    /** Number of fraction digits of the formatted results. */
    protected int precision = 2;

    /** Message of the last run when it gave no valid result. */
    protected String resultMessage = null;

    /** Remark on the last result. */
    protected String remark = null;

    /** The parameters set by setParameters. */
    protected Properties params = new Properties();

    /**
     * Creates a plugin.
     * @param cl the plugin class name, or null if the jar manifest names it
     * @param jar the plugin jar name, or null if the class is on the class path
     * @return the new plugin
     * @throws PluginException if the class cannot be loaded or is not a plugin
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        ClassLoader loader = CalculatorPlugin.class.getClassLoader();
        try {
            if (jar != null) {
                URL url = findJar(jar);
                if (url != null) {
                    loader = new URLClassLoader(new URL[] {url}, loader);
                    if (cl == null) {
                        cl = getPluginClassName(url);
                    }
                } else if (cl == null) {
                    throw new PluginException("Plugin jar not found: " + jar);
                }
            }
            if (cl == null) {
                throw new PluginException("No plugin class given.");
            }
            Class c = Class.forName(cl, true, loader);
            Object o = c.getDeclaredConstructor().newInstance();
            if (!(o instanceof CalculatorPlugin)) {
                throw new PluginException("Not a calculator plugin: " + cl);
            }
            return (CalculatorPlugin) o;
        } catch (PluginException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw new PluginException("Plugin class not found: " + cl, e);
        } catch (Exception e) {
            throw new PluginException(e);
        } catch (LinkageError e) {
            throw new PluginException(e);
        }
    }

    private static URL findJar(String jar) throws IOException {
        File f = new File(jar);
        if (f.isFile()) {
            return f.toURI().toURL();
        }
        ExternalFileLoader efl = new ExternalFileLoader(PLUGIN_DIR + jar);
        String loc = efl.getFileOutJar();
        if (loc == null) {
            return CalculatorPlugin.class.getResource("/" + PLUGIN_DIR + jar);
        }
        if (loc.indexOf(":/") > 0) {
            return new URL(loc);
        }
        return new File(loc).toURI().toURL();
    }

    private static String getPluginClassName(URL url) throws IOException {
        if (!"file".equals(url.getProtocol())) {
            return null;
        }
        JarFile jf = new JarFile(new File(url.getPath()));
        try {
            Manifest mf = jf.getManifest();
            return mf == null ? null : mf.getMainAttributes().getValue(PLUGIN_CLASS_ATTRIBUTE);
        } finally {
            jf.close();
        }
    }

    /**
     * Loads a class with the class loader of the plugin.
     * @param name the class name
     * @return the class, or null if there is no such class
     */
    public Class loadClass(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Sets the calculation parameters. The key "precision" (number of fraction digits of
     * the formatted results) is read here; plugins read their own keys.
     * @param params the parameters
     * @throws PluginException on a wrong parameter value
     */
    public void setParameters(Properties params) throws PluginException {
        this.params = params != null ? params : new Properties();
        String p = this.params.getProperty("precision");
        if (p != null) {
            try {
                precision = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                throw new PluginException("Wrong precision: " + p);
            }
        }
    }

    /**
     * Returns true if the plugin can be created anew for each molecule (cheap to create),
     * false if its instances are pooled and reused.
     */
    public boolean canRepeat() {
        return false;
    }

    /**
     * Returns false if the plugin must not run in several threads at a time.
     */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    /**
     * Returns true if the plugin handles molecules of more than one fragment.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Checks the input molecule: query structures, empty molecules and, unless the plugin
     * handles them, multi-fragment molecules are rejected.
     * @param mol the molecule
     * @throws PluginException if the plugin cannot take the molecule
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("Empty molecule.");
        }
        if (mol.isQuery()) {
            throw new PluginException("Query molecules are not supported.");
        }
        if (!handlesMultiFragmentMolecules() && mol.findFrags().length > 1) {
            throw new PluginException("Multi-fragment molecules are not supported.");
        }
    }

    /**
     * Brings the molecule to the form the plugin calculates on (aromatic form).
     * @param mol the molecule, changed in place
     */
    public void standardize(Molecule mol) {
        mol.aromatize(MoleculeGraph.AROM_BASIC);
    }

    /**
     * Sets the input molecule. The licence is checked here.
     * @param mol the input molecule
     * @throws PluginException if no valid licence is installed or the molecule is rejected
     */
    public void setMolecule(Molecule mol) throws PluginException {
        checkLicense();
        resultMessage = null;
        remark = null;
        this.mol = mol;
        setInputMolecule(mol);
    }

    /**
     * Takes the input molecule, called by setMolecule after the licence check.
     * @param mol the input molecule
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation.
     * @return true on success, false if there is no valid result (see getResultMessage)
     */
    public abstract boolean run() throws PluginException;

    /** Returns the result types the plugin can give. */
    public abstract Object[] getResultTypes();

    /**
     * Returns the domain of a result type: ATOM or MOLECULE.
     */
    public abstract int getResultDomain(Object type);

    /**
     * Returns the number of values of a result type: the atom count for an atom domain
     * result, 1 for a molecule domain result.
     */
    public int getResultCount(Object type) {
        if (getResultDomain(type) == ATOM) {
            return mol == null ? 0 : mol.getAtomCount();
        }
        return 1;
    }

    /**
     * Returns one result value.
     * @param type the result type
     * @param index the atom index for an atom domain result, 0 otherwise
     */
    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * Formats a result value: numbers with the set precision, other values as strings.
     */
    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (result == null) {
            return "";
        }
        if (result instanceof Double || result instanceof Float) {
            double d = ((Number) result).doubleValue();
            if (Double.isNaN(d)) {
                return "NaN";
            }
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setGroupingUsed(false);
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(precision);
            String s = nf.format(d);
            // a small negative value rounded to zero is written as 0, not -0
            return "-0".equals(s) ? "0" : s;
        }
        return result.toString();
    }

    /**
     * Returns the input molecule with the results as molecule properties (atom domain
     * results as ";" separated lists), or null if there is no input molecule.
     */
    public Molecule getResultMolecule() throws PluginException {
        if (mol == null) {
            return null;
        }
        Molecule m = mol.cloneMolecule();
        Object[] types = getResultTypes();
        for (int t = 0; t < types.length; t++) {
            StringBuffer sb = new StringBuffer();
            int n = getResultCount(types[t]);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                sb.append(getResultAsString(types[t], i, getResult(types[t], i)));
            }
            m.setProperty(types[t].toString(), sb.toString());
        }
        return m;
    }

    /**
     * Returns the result molecules; by default the single result molecule.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        Molecule m = getResultMolecule();
        return m == null ? null : new Molecule[] {m};
    }

    /** Returns the message of a failed calculation, or null. */
    public String getResultMessage() {
        return resultMessage;
    }

    /** Returns a remark on the result, or null. */
    public String getRemark() {
        return remark;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env != null ? env : "";
    }

    /**
     * Returns true if a valid licence of the plugin's licence group is installed for the
     * licence environment.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getLicenseName(), licenseEnvironment);
    }

    /**
     * Throws PluginException if no valid licence is installed.
     */
    protected void checkLicense() throws PluginException {
        if (!isLicensed()) {
            throw new PluginException("No valid license for " + getLicenseName()
                + " (" + getClass().getName() + ").");
        }
    }

    /**
     * Returns the licence group of the plugin class or of its nearest plugin superclass.
     */
    protected String getLicenseName() {
        Class c = getClass();
        while (c != null && c != CalculatorPlugin.class) {
            String name = CalculatorPluginLicenseNameConverter.getLicenseName(c.getName());
            if (!"-".equals(name)) {
                return name;
            }
            c = c.getSuperclass();
        }
        return FREE_PLUGIN;
    }
}
