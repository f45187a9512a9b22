package beldetia.marvin.modelling.interfacing;

/**
 * Result of a 3D calculation ({@link InvokeCalculation}); the results of the builders and
 * optimizers are {@link MultipleConformerResult}s.
 */
public interface CalculationResult {
}
