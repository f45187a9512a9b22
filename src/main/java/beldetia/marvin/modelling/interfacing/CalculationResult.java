package beldetia.marvin.modelling.interfacing;

public interface CalculationResult {
}
