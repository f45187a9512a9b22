/*
 * Holds one out-of-plane parameter record (four atom types, koop and a source) filled by the
 * out-of-plane table's XML import, and builds an OutOfPlaneComponent from it. The component
 * receives this koop and two coordinates: the given out-of-plane coordinate and a bond angle over
 * its first three atoms, which the component's calc rebuilds before each energy.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class OutOfPlaneParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private int i, j, k, l;
    private double koop;
    private String source;
    private FFProvider.FFProviderTools ffpt;

    public OutOfPlaneParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public double getKoop() {
        return koop;
    }

    public void setKoop(double koop) {
        this.koop = koop;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public MMFFComponent getComponent(int[] indeces, double[] coords) {
        return null;
    }

    /**
     * ic[0] and ic[1] must keep this order, because the component's dE[0] is the out-of-plane
     * derivative and dE[1] the angle derivative, and addGradient pairs them by index.
     */
    public MMFFComponent getComponent(InternalCoordinate chi) {
        double[] coords = chi.getCartesianCoordinates();
        int[] indeces = chi.getAtomIndeces();
        InternalCoordinate[] ic = new InternalCoordinate[2];
        ic[0] = chi;
        ic[1] = new Internals.InternalBondAngle(coords, new int[]{indeces[0], indeces[1], indeces[2]});
        OutOfPlaneComponent op = new OutOfPlaneComponent(ffpt);
        op.setKoop(koop);
        op.setInternalCoordinates(ic);
        return op;
    }

    public double[] getOptimalValues() {
        return null;
    }
}
