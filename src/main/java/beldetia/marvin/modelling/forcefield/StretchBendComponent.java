package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * A StretchBending object containing the 3 InternalCoordinates involved and methods to calculate
 * its energy and derivative on itself.
 *
 */
public class StretchBendComponent extends MMFFComponent {

    private double kbaIJK;
    private double kbaKJI;
    private double rij0;
    private double rkj0;
    private double theta0;
    private InternalCoordinate[] intcoord;

    public StretchBendComponent(FFProvider.FFProviderTools tools) {
        super(tools);
        // Order matters: slot 0 is the I-J bond, slot 1 the K-J bond, slot 2 the I-J-K angle,
        // matching the argument order passed to stretchBend and stretchBendDer.
        intcoord = new InternalCoordinate[3];
    }

    public double getKbaIJK() {
        return kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    public double getRij0() {
        return rij0;
    }

    public void setRij0(double rij0) {
        this.rij0 = rij0;
    }

    public double getRkj0() {
        return rkj0;
    }

    public void setRkj0(double rkj0) {
        this.rkj0 = rkj0;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    public void setInternalCoordinates(InternalCoordinate[] intcoord) {
        this.intcoord = intcoord;
    }

    /**
     * Calculates the energy derivatives with respect to the internal coordinates of the current geometry.
     * 
     * @see InternalCoordinate
     * @return the energy derivatives, one for each internal coordinate.
     */
    public double[] getDerivative() {
        // Returns three derivatives, one for each slot of intcoord, which addGradient pairs up by
        // position.
        return tools.getFunction().stretchBendDer(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0, intcoord[1].getValue(), rkj0, intcoord[2].getValue(), theta0);
    }

    /**
     * Calculates the energy based on the current geometry.
     * 
     * @return the energy value calculated.
     */
    public double getEnergy() {
        return tools.getFunction().stretchBend(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0, intcoord[1].getValue(), rkj0, intcoord[2].getValue(), theta0);
    }

    /**
     * Type code 2 marks stretch-bend components.
     */
    public int getType() {
        return 2;
    }
}
