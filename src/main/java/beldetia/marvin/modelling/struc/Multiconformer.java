package beldetia.marvin.modelling.struc;

/**
 * A set of conformers of one structure: coordinates and energies.
 */
public interface Multiconformer {

    int getConfCount();

    /** Coordinates of conformer n: [atom][x y z]. */
    double[][] getCoordinates(int n);

    /** Coordinates of all conformers: [conformer][atom][x y z]. */
    double[][][] getCoordinates();

    /** Energies of the conformers. */
    double[] getEnergies();
}
