package beldetia.marvin.modelling.interfacing;

/**
 * Input of a 3D calculation: a molecule (or the result of an earlier calculation) with its
 * conformer coordinates, split into fragments if needed.
 */
public interface CalculationInput {

    /** The connected fragments of the input, each an input of its own. */
    CalculationInput[] findFrags();

    int getAtomCount();

    /** The coordinates of the conformers: [conformer][atom][x y z]. */
    double[][][] getCoordinates();

    /** The atom indexes of this fragment in the whole input. */
    int[] getFragIndex();

    /** The molecule input that this input (or result) belongs to. */
    CalculationInput getInputDescriptor();
}
