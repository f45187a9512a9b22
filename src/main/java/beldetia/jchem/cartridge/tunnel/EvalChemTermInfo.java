/*
 * Extends a table scan request with a separate evaluation option string, kept apart from the
 * general options passed to TableScanInfo.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class EvalChemTermInfo extends TableScanInfo {
    private String evalOptions;

    public EvalChemTermInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String evalOptions, String options) {
        super(idesc, userInfo, threadCount, predicateInfo, options);
        this.evalOptions = evalOptions;
    }

    public String getEvalOptions() {
        return evalOptions;
    }

    public void setEvalOptions(String evalOptions) {
        this.evalOptions = evalOptions;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name, and nests the superclass
        // string before evalOptions.
        return getClass().getName() + '['
            + super.toString() + ", "
            + "evalOptions=" + evalOptions
            + "]";
    }
}
