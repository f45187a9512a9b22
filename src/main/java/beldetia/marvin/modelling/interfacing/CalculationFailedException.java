package beldetia.marvin.modelling.interfacing;

/**
 * Thrown when a calculation failed to give a result.
 */
public class CalculationFailedException extends Exception {

    public CalculationFailedException() {
        super();
    }
}
