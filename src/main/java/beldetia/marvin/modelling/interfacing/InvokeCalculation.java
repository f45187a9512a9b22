package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.debug.VerbosePrinter;

/**
 * A 3D calculation (building, optimization) on a {@link CalculationInput}.
 */
public abstract class InvokeCalculation {

    /** Verbose messages of the calculation, or null. */
    protected VerbosePrinter vp = null;

    public void setVerbosePrinter(VerbosePrinter vp) {
        this.vp = vp;
    }

    public VerbosePrinter getVerbosePrinter() {
        return vp;
    }

    /**
     * Runs the calculation.
     * @param input the input
     * @param option an option of the calculation (such as a full search or dynamics)
     */
    public abstract CalculationResult invoke(CalculationInput input, boolean option)
        throws CalculationAbortedException, CalculationFailedException;

    /** Runs the calculation without its option. */
    public CalculationResult invoke(CalculationInput input)
        throws CalculationAbortedException, CalculationFailedException {
        return invoke(input, false);
    }
}
