package beldetia.marvin.modelling.interfacing;

public class RandomCoordinatesCalculation {
}
