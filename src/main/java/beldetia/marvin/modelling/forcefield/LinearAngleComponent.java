package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * 
 * Represents a linear angle object between 3 atoms (actually this is an angle between two bonds).
 * Contains an InternalCoordinate object (angle), and handles the energy and derivative calculation.
 *
 */
public class LinearAngleComponent extends MMFFComponent {

    private double ka;
    private InternalCoordinate[] intcoord;

    public LinearAngleComponent(FFProvider.FFProviderTools tools) {
        super(tools);
        // The array always holds exactly one slot, so getDerivative returns a single value and
        // addGradient visits only this coordinate.
        intcoord = new InternalCoordinate[1];
    }

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    /**
     * Add an InternalCoordinate object to this object. In the case of linear angles (which is a bond angle between two bonds)
     * only one InternalCoordinate has to be registered.
     * 
     * @param intcoord an InternalCoordinate object containing angle data between two bonds.
     */
    public void setInternalCoordinate(InternalCoordinate intcoord) {
        this.intcoord[0] = intcoord;
    }

    public double[] getDerivative() {
        // One derivative per internal coordinate; its position must match the slot in
        // getInternalCoordinates, since addGradient pairs them by index.
        return new double[]{tools.getFunction().angleBendingLinearDer(ka, intcoord[0].getValue())};
    }

    public double getEnergy() {
        return tools.getFunction().angleBendingLinear(ka, intcoord[0].getValue());
    }

    /**
     * Type code 1 distinguishes linear angle terms from stretch-bend (2) and out-of-plane (3)
     * components.
     */
    public int getType() {
        return 1;
    }
}
