package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * A general class for calculating non-bonded energies and derivatives. 
 * 
 *
 */
public abstract class NonBondedComponent extends MMFFComponent {

    /**
     * energy and gradient are filled by calc in subclasses; gradient is null until a subclass
     * allocates it.
     */
    protected double energy;
    protected double[] gradient;
    protected double[] coord;
    protected double r;
    /**
     * These scratch arrays are reused on every call, so this class is not usable from several
     * threads at once and results must be consumed before the next call.
     */
    private double tmp3[] = new double[3];
    private double[] coordA = new double[3];
    private double[] coordB = new double[3];
    private double BA0, BA1, BA2;

    /**
     * Reads energy parameters from an XMLParser object.
     * 
     */
    public abstract void readParameters(XMLParser xmlp);

    /**
     * Returns the distance between two nuclei, given by their array indeces.
     * 
     * @param i the array index for the i-th nucleus.
     * @param j the array index for the j-th nucleus.
     */
    protected double getDist(int i, int j) {
        // coord is a flat array of x, y, z triples: atom n starts at index 3*n.
        coordA[0] = coord[3 * i];
        coordA[1] = coord[3 * i + 1];
        coordA[2] = coord[3 * i + 2];
        coordB[0] = coord[3 * j];
        coordB[1] = coord[3 * j + 1];
        coordB[2] = coord[3 * j + 2];
        // getIJUnitVector reads coordA and coordB after this call, so they must stay as filled
        // here.
        BA0 = (coordB[0] - coordA[0]) * (coordB[0] - coordA[0]);
        BA1 = (coordB[1] - coordA[1]) * (coordB[1] - coordA[1]);
        BA2 = (coordB[2] - coordA[2]) * (coordB[2] - coordA[2]);
        return Math.sqrt(BA0 + BA1 + BA2);
    }

    /**
     * Computes the unit vector for the Radial nonbond calculations
     * 
     * @param i index of the first nucleus
     * @param j index of the second nucleus
     * @return returns the spatial unit vector pointing from nucleus i to nucleus j.
     */
    protected double[] getIJUnitVector(int i, int j) {
        // Two coinciding nuclei give dist 0 and the components below become NaN or infinite.
        double dist = getDist(i, j);

        //We take the unit vector of IJ
        tmp3[0] = (coordB[0] - coordA[0]) / dist;
        tmp3[1] = (coordB[1] - coordA[1]) / dist;
        tmp3[2] = (coordB[2] - coordA[2]) / dist;
        // The returned array is shared scratch space and is overwritten by the next call.
        return tmp3;
    }

    /**
     * Does a calculation, and updates internal values with its result.
     * This function is only intended to avoid duplicates in methods that use these values.
     */
    abstract protected void calc();

    /**
     * calc must run before getDerivative so that gradient reflects the current coordinates.
     */
    public double getEnergy() {
        calc();
        return energy;
    }

    public double[] getDerivative() {
        return gradient;
    }

    /**
     * Adds a gradient of the interaction between two nuclei to the gradient of the molecule.
     * This function is intended to use within derivative calculations in the case of
     * non-bonded forcefield terms, where there is no need to calculate internal coordinates
     * and their BMatrixLines to calculate a derivative.
     * 
     * @param pair_grad the gradient value along the vector from its i-th to its j-th nucleus.
     * @param i the index of the i-th nucleus.
     * @param j the index of the j-th nucleus.
     */
    protected void addDerivative(double pair_grad, int i, int j) {
        // vij is the shared scratch array, scaled in place here; it must not be kept after this
        // method.
        double[] vij = getIJUnitVector(i, j);

        vij[0] *= pair_grad;
        vij[1] *= pair_grad;
        vij[2] *= pair_grad;

        // Indices become offsets into the flat gradient array, three entries per atom.
        i *= 3;
        j *= 3;
        // Equal and opposite contributions: atom i gets +pair_grad along i to j, atom j the
        // negative, so the pair gradient sums to zero.
        gradient[i] += vij[0];
        gradient[i + 1] += vij[1];
        gradient[i + 2] += vij[2];
        gradient[j] -= vij[0];
        gradient[j + 1] -= vij[1];
        gradient[j + 2] -= vij[2];
    }

    /**
     * Non-bonded terms have no internal coordinates; addGradient is overridden so the base
     * version, which would dereference this, is never used.
     */
    public InternalCoordinate[] getInternalCoordinates() {
        return null;
    }

    @Override
    public void addGradient(double grad[]) {
        // The gradient here is already Cartesian and covers the whole molecule, so it is added
        // element by element without a B-matrix.
        JLinAlg.VectAdd(grad, getDerivative(), grad);
    }

    public NonBondedComponent(FFProvider.FFProviderTools tools) {
        super(tools);

        this.energy = 0;
        this.gradient = null;
        this.coord = null;
    }
}
