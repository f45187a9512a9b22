/*
 * Computes the out-of-plane bending energy and two derivatives for one atom set, scaled by how
 * close the bond angle over the first three atoms is to linAngLimit. chi[0] is the out-of-plane
 * coordinate and chi[1] that angle. getEnergy runs calc, which rebuilds chi[1] from the current
 * coordinates and fills E and dE. getDerivative only returns dE from the last run, so getEnergy
 * must come first.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * An OutOfPlaneBending object containing an out of plane bending InternalCoordinate
 *  and a function to calculate its energy + derivative.
 *
 */
public class OutOfPlaneComponent extends MMFFComponent {

    private double koop;
    private InternalCoordinate[] chi;
    private double E;
    private double[] dE;
    private double[] crds;
    private int[] idx;
    private double angle;
    private double scale;
    /**
     * The scale factor is taken over the angle window from linAngLimit up to Math.PI.
     */
    private double linAngLimit = 2.96705972839036;

    public OutOfPlaneComponent(FFProvider.FFProviderTools tools) {
        super(tools);
        dE = new double[2];
        chi = new InternalCoordinate[2];
    }

    public double getKoop() {
        return koop;
    }

    public void setKoop(double koop) {
        this.koop = koop;
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return chi;
    }

    public void setInternalCoordinates(InternalCoordinate[] chi) {
        this.chi = chi;
    }

    /**
     * dE[1] is the product-rule term, the unscaled energy times the scale gradient, so E is
     * multiplied by scale only after that use.
     */
    private void calc() {
        crds = chi[0].getCartesianCoordinates();
        idx = chi[0].getAtomIndeces();
        chi[1] = new Internals.InternalBondAngle(crds, new int[]{idx[0], idx[1], idx[2]});
        angle = chi[1].getValue();
        scale = tools.getFunction().scale(angle - linAngLimit, Math.PI - linAngLimit);

        E = tools.getFunction().corrOutOfPlaneBending(koop, chi[0].getValue());
        dE[0] = tools.getFunction().corrOutOfPlaneBendingDer(koop, chi[0].getValue()) * scale;
        dE[1] = E * tools.getFunction().scaleGrad(angle - linAngLimit, Math.PI - linAngLimit);
        E = scale * E;
    }

    public double getEnergy() {

        calc();
        return E;
    }

    public double[] getDerivative() {

        return dE;
    }

    public int getType() {
        return 3;
    }
}
