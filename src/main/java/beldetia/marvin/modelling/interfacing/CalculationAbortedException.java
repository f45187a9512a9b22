package beldetia.marvin.modelling.interfacing;

/**
 * Thrown when a calculation was cancelled.
 */
public class CalculationAbortedException extends Exception {

    public CalculationAbortedException() {
        super();
    }
}
