package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Work unit of a plugin that each work unit owns (a repeatable plugin): runs the plugin on
 * the input molecule and returns the results cached in a CalculatorPluginCachedResults, or
 * the failure wrapped in a PluginExecutionException.
 */
public class DefaultPluginWorkUnit implements WorkUnit {

    private final CalculatorPluginOutput output;
    private final boolean stringResult;
    private Molecule mol = null;

    /**
     * @param output the output holding the plugin of the work unit
     * @param stringResult true if the results are needed as a string (table or SDF output),
     * false if the result molecule is needed (MRV output)
     */
    public DefaultPluginWorkUnit(CalculatorPluginOutput output, boolean stringResult) {
        this.output = output;
        this.stringResult = stringResult;
    }

    public void setInput(Object input) throws ExecutionException {
        mol = (Molecule) input;
    }

    public Object call() throws Exception {
        CalculatorPlugin plugin = output.getPlugin();
        try {
            plugin.checkMolecule(mol);
            plugin.setMolecule(mol);
            if (!plugin.run()) {
                throw new PluginException(plugin.getResultMessage());
            }
            String result = null;
            Molecule resultMolecule = null;
            Molecule[] resultMolecules = null;
            if (stringResult) {
                result = output.getResult(mol);
                resultMolecules = output.getResultMolecules(mol);
            } else {
                resultMolecule = output.getResultMolecule(mol);
            }
            return new CalculatorPluginCachedResults(output.getHeader(), result, resultMolecule,
                resultMolecules, plugin.getResultMessage(), plugin.getRemark(), null,
                output.isOK());
        } catch (Exception ex) {
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null,
                plugin.getResultMessage(), plugin.getRemark(),
                new PluginExecutionException(plugin, ex), false);
        }
    }
}
