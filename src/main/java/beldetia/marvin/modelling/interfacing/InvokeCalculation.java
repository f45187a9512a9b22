package beldetia.marvin.modelling.interfacing;

public abstract class InvokeCalculation {
}
