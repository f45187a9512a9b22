/*
 * Builds a stretch-bend term for an angle from the imported constants kbaIJK and kbaKJI.
 * getComponent collects the two bond-length coordinates and the angle coordinate, takes the
 * reference bond lengths from the bond provider and the reference angle from the angle provider,
 * and hands all of it to a new StretchBendComponent. Both providers are captured at construction,
 * so they must already exist in ffpt.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.AngleHashMap;
import beldetia.marvin.modelling.forcefield.BondHashMap;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.forcefield.StretchBendComponent;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

public class ExtraStretchBendParameters implements FFComponentProvider {
    private int i, j, k;
    private double kbaIJK, kbaKJI;
    private FFProvider.FFProviderTools ffpt;
    private BondHashMap bhm;
    private AngleHashMap ahm;
    /**
     * Replaced on each getComponent call, so it holds only the last component built.
     */
    private StretchBendComponent sbc;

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

    public MMFFComponent getComponent(InternalCoordinate ic) {
        sbc = new StretchBendComponent(ffpt);
        int[] atomList = ic.getAtomIndeces();
        int[] bondIJ = new int[]{atomList[0], atomList[1]};
        int[] bondJK = new int[]{atomList[1], atomList[2]};
        InternalCoordinate[] ics = new InternalCoordinate[3];
        // Each bond-length coordinate is found by building a temporary InternalBondLength over the
        // same Cartesian coordinates and using its key in the coordinate system's map. This reuses
        // the coordinate objects already held there.
        ics[0] = (InternalCoordinate)ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ic.getCartesianCoordinates(), bondIJ)));
        ics[1] = (InternalCoordinate)ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ic.getCartesianCoordinates(), bondJK)));
        ics[2] = ic;
        int[] bond1 = new int[]{atomList[0], atomList[1]};
        int[] bond2 = new int[]{atomList[1], atomList[2]};
        sbc.setInternalCoordinates(ics);
        sbc.setRij0(bhm.getOptimalValues(bond1));
        sbc.setRkj0(bhm.getOptimalValues(bond2));
        FFComponentProvider ap = ahm.getParams(ffpt.getAngleType(atomList), atomList);
        // ExtraAngleParameters is queried through getTheta because its getOptimalValues returns
        // 0.0 until the angle has been derived; getTheta computes the angle on first use, in
        // radians.
        if (ap instanceof ExtraAngleParameters)
            sbc.setTheta0(((ExtraAngleParameters)ap).getTheta(atomList));
        else
            sbc.setTheta0(ap.getOptimalValues()[0]);
        sbc.setKbaIJK(kbaIJK);
        sbc.setKbaKJI(kbaKJI);
        return sbc;
    }

    public ExtraStretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm = ffpt.getBondHashMap();
        ahm = ffpt.getAngleHashMap();
    }

    public MMFFComponent getComponent(int[] atomIndeces, double[] values) throws IOException {
        return null;
    }

    /**
     * Returns null, so callers cannot read a reference value from this provider.
     */
    public double[] getOptimalValues() {
        return null;
    }
}
