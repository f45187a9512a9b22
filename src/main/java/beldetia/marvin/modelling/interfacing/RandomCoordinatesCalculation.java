package beldetia.marvin.modelling.interfacing;

import java.util.Random;

/**
 * A stand-in 3D builder: every atom of each fragment gets random coordinates in a cube
 * whose edge grows with the cube root of the atom count (about 1.5 Angstrom per atom).
 */
public class RandomCoordinatesCalculation extends InvokeCalculation {

    private final Random random = new Random();

    public RandomCoordinatesCalculation() {
    }

    public CalculationResult invoke(CalculationInput input, boolean option)
        throws CalculationAbortedException, CalculationFailedException {
        int n = input.getAtomCount();
        double edge = 1.5 * Math.cbrt(Math.max(n, 1));
        double[][] c = new double[n][3];
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++) c[i][k] = (random.nextDouble() - 0.5) * edge;
        if (vp != null) vp.print("Random coordinates for " + n + " atoms");
        return new MultipleConformersResultImpl(input.getInputDescriptor(), c);
    }
}
