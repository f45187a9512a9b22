package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Work unit of a pooled plugin: the input is the pair {plugin, molecule}. The plugin is run
 * on the molecule and returned itself, so that the shared output reads the results from it
 * and the plugin goes back to its pool afterwards. A failure is returned as a
 * CalculatorPluginCachedResults holding a PluginExecutionException with the plugin.
 */
public class ReusablePluginWorkUnit implements WorkUnit {

    private CalculatorPlugin plugin = null;
    private Molecule mol = null;

    public ReusablePluginWorkUnit() {
    }

    /**
     * @param input the array {plugin, molecule}, or the molecule alone when no plugin could
     * be created
     */
    public void setInput(Object input) throws ExecutionException {
        if (input instanceof Object[]) {
            Object[] pair = (Object[]) input;
            plugin = (CalculatorPlugin) pair[0];
            mol = (Molecule) pair[1];
        } else {
            plugin = null;
            mol = (Molecule) input;
        }
    }

    public Object call() throws Exception {
        if (plugin == null) {
            return new CalculatorPluginCachedResults(null, null, null, null, null, null,
                new PluginExecutionException(null, new PluginException("Could not create plugin.")),
                false);
        }
        try {
            plugin.checkMolecule(mol);
            plugin.setMolecule(mol);
            if (!plugin.run()) {
                throw new PluginException(plugin.getResultMessage());
            }
            return plugin;
        } catch (Exception ex) {
            return new CalculatorPluginCachedResults(null, null, null, null,
                plugin.getResultMessage(), plugin.getRemark(),
                new PluginExecutionException(plugin, ex), false);
        }
    }
}
