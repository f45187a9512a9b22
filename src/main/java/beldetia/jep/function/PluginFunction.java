/*
 * Computes one result type of a calculator plugin that is created once and reused for each call.
 * Arguments are popped to find the molecule and an atom index, with the context callbacks filling
 * in whatever is not given. The plugin then runs on the molecule, and either every atom's value is
 * pushed as a double array or one result is pushed. run is synchronized because the plugin
 * instance is shared, so setMolecule, run and getResult must not interleave.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.nfunk.jep.ParseException;

import java.util.Properties;
import java.util.Stack;

/**
 * A Chemical Terms function computed by a calculator plugin. Arguments: an atom index (or atom)
 * for atom results, a molecule to compute on instead of the context molecule. Without an atom
 * index an atom result gives the values of all atoms as an array.
 */
public class PluginFunction extends ChemFunction {

    private static final long serialVersionUID = 1L;

    private final String pluginClass;
    private final String jar;
    private final String type;
    private final Properties params;
    /**
     * Transient, so after deserialization it is null and getPlugin re-creates it.
     */
    private transient CalculatorPlugin plugin = null;

    public PluginFunction(String pluginClass, String jar, String type, Properties params) {
        this.pluginClass = pluginClass;
        this.jar = jar;
        this.type = type;
        this.params = params;
    }

    private CalculatorPlugin getPlugin() throws PluginException {
        if (plugin == null) {
            plugin = CalculatorPlugin.create(pluginClass, jar);
            plugin.setParameters(params);
        }
        // Set on every call, not only at creation, so a changed licenseEnvironment reaches the
        // cached plugin.
        plugin.setLicenseEnvironment(licenseEnvironment);
        return plugin;
    }

    public synchronized void run(Stack s) throws ParseException {
        Molecule mol = null;
        int index = -1;
        for (int i = 0; i < curNumberOfParameters; i++) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                mol = (Molecule) p;
            } else if (p instanceof MolAtom) {
                MolAtom a = (MolAtom) p;
                mol = (Molecule) a.getParent();
                // An atom argument gives both the molecule and the index; an index number that is
                // the first argument is popped later and overrides this index.
                index = mol.indexOf(a);
            } else if (p instanceof Number) {
                index = ((Number) p).intValue();
            } else {
                throw new ParseException("Invalid parameter: " + p);
            }
        }
        if (mol == null) {
            mol = (Molecule) callback("mol", null);
        }
        if (mol == null) {
            throw new ParseException("No molecule to calculate " + type + " for.");
        }
        // -1 means no index was given; the "atom" callback is used only if it answers a Number.
        if (index == -1) {
            Object a = callback("atom", null);
            if (a instanceof Number) {
                index = ((Number) a).intValue();
            }
        }
        try {
            CalculatorPlugin p = getPlugin();
            p.setMolecule(mol);
            if (!p.run()) {
                throw new ParseException(p.getResultMessage() != null ? p.getResultMessage()
                                         : "Calculation of " + type + " failed.");
            }
            // For an atom result without an index, all n values are pushed, with NaN for
            // non-numbers: results 0.1, "x", 0.3 give [0.1, NaN, 0.3].
            if (p.getResultDomain(type) == CalculatorPlugin.ATOM && index == -1) {
                int n = p.getResultCount(type);
                double[] values = new double[n];
                for (int i = 0; i < n; i++) {
                    Object r = p.getResult(type, i);
                    values[i] = r instanceof Number ? ((Number) r).doubleValue() : Double.NaN;
                }
                s.push(values);
                return;
            }
            // Without an index, result 0 is taken; numbers are pushed as Double, other results as
            // they are.
            Object r = p.getResult(type, index == -1 ? 0 : index);
            s.push(r instanceof Number ? (Object) new Double(((Number) r).doubleValue()) : r);
        } catch (PluginException ex) {
            // The PluginException is kept as the cause of the ParseException.
            ParseException pe = new ParseException(ex.getMessage());
            pe.initCause(ex);
            throw pe;
        }
    }
}
