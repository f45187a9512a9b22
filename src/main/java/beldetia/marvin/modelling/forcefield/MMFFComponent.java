/*
 * Base of the force-field terms: each subclass supplies an energy, derivatives with respect to its
 * own internal coordinates and a type code, and addGradient turns those derivatives into a
 * Cartesian gradient.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public abstract class MMFFComponent {

    protected FFProvider.FFProviderTools tools;

    public MMFFComponent(FFProvider.FFProviderTools tools) {
        this.tools = tools;
    }

    public abstract double getEnergy();

    public abstract double[] getDerivative();

    public void addGradient(double[] grad) {
        double[] der = getDerivative();
        int[] atomIdx;
        double linevect[];
        // Chain rule: derivative i scales the B-matrix row of coordinate i, and each atom's
        // three-slot block of that row is added to grad at three times the atom index, e.g. atoms
        // {4,7} update grad[12..14] and grad[21..23].
        for (int i = 0; i < der.length; i++) {
            atomIdx = getInternalCoordinates()[i].getAtomIndeces();
            linevect = JLinAlg.VectScale(getInternalCoordinates()[i].
                    getBMatrixLine().getLineArray(),
                    der[i]);
            for (int j = 0; j < atomIdx.length; j++) {
                JLinAlg.VectAdd(3, linevect, 3 * j, grad, 3 * atomIdx[j], grad, 3 *
                        atomIdx[j]);
            }
        }
    }

    public abstract InternalCoordinate[] getInternalCoordinates();

    public abstract int getType();
}
