package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Results of one plugin run kept after the plugin has gone back to its pool or has been
 * reused for the next molecule, or the failure of the run.
 */
public class CalculatorPluginCachedResults implements CalculatorResultAccess {

    private final String header;
    private final String result;
    private final Molecule resultMolecule;
    private final Molecule[] resultMolecules;
    private final String resultMessage;
    private final String remark;
    private final Throwable throwable;
    private final boolean ok;

    /**
     * @param header the table header
     * @param result the results as a string
     * @param resultMolecule the result molecule
     * @param resultMolecules the result molecules
     * @param resultMessage the message of a failed calculation
     * @param remark remark on the result
     * @param throwable the failure of the run, null if it ran
     * @param ok false if the calculation gave no valid result
     */
    public CalculatorPluginCachedResults(String header, String result,
            Molecule resultMolecule, Molecule[] resultMolecules, String resultMessage,
            String remark, Throwable throwable, boolean ok) {
        this.header = header;
        this.result = result;
        this.resultMolecule = resultMolecule;
        this.resultMolecules = resultMolecules;
        this.resultMessage = resultMessage;
        this.remark = remark;
        this.throwable = throwable;
        this.ok = ok;
    }

    public String getHeader() {
        return header;
    }

    public String getResult(Molecule mol) {
        return result;
    }

    public Molecule getResultMolecule(Molecule mol) {
        return resultMolecule;
    }

    public Molecule[] getResultMolecules(Molecule mol) {
        return resultMolecules;
    }

    public boolean isOK() {
        return ok;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getRemark() {
        return remark;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
