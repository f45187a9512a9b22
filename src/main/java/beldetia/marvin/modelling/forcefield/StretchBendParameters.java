/*
 * Holds one stretch-bend parameter record (stretch-bend type, three atom types, two force
 * constants and a source) read by the stretch-bend table, and builds a StretchBendComponent for
 * given atoms. Building looks up the two bond-length coordinates in the shared internal coordinate
 * system, takes reference bond lengths and angle from the bond and angle tables reached through
 * ffpt, and copies in the force constants. The last component built stays in sbc, which
 * getOptimalValues reads.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleParameters;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class StretchBendParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    protected int sbt;
    private int i;
    private int j;
    private int k;
    private double kbaIJK;
    private double kbaKJI;
    private String source;
    private StretchBendComponent sbc;
    private BondHashMap bhm;
    private AngleHashMap ahm;
    private FFProvider.FFProviderTools ffpt;

    /**
     * The bond and angle tables are fetched once here and used by both getComponent methods.
     */
    public StretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm = ffpt.getBondHashMap();
        ahm = ffpt.getAngleHashMap();
    }

    public int getSbt() {
        return sbt;
    }

    public void setSbt(int sbt) {
        this.sbt = sbt;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Creates and returns a StrechBendComponent from the appropriate parameters in the forcefield stored.
     * The following parameters are obtained from the forcefield:
     * rij0, rkj0 and theta0 values from the forcefield bond and angle parameters,
     * kbaIJK and kbaKJI are set to the last value matching the stretch-bend type.
     *
     * @deprecated getComponent( InternalCoordinate intcoord); should be used instead.
     */
    @Deprecated
    public MMFFComponent getComponent(int[] indeces, double params[]) {
        sbc = new StretchBendComponent(ffpt);
        int[] indI = new int[]{indeces[0], indeces[1]};
        int[] indK = new int[]{indeces[1], indeces[2]};
        InternalCoordinate[] inc = new InternalCoordinate[3];
        // Each coordinate is found by building a temporary coordinate over the same atoms only to
        // compute its lookup key.
        inc[0] = (InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(params, indI)));
        inc[1] = (InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(params, indK)));
        inc[2] = (InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondAngle(params, indeces)));
        // From here i, j and k are the atom types of the three atoms and hide the fields of the
        // same names.
        int i = ffpt.getAtomType(indeces[0]);
        int j = ffpt.getAtomType(indeces[1]);
        int k = ffpt.getAtomType(indeces[2]);
        sbc.setInternalCoordinates(inc);
        sbc.setRij0(bhm.getParams(i, j).getOptimalValues()[0]);
        // rkj0 comes from the K-J bond, with the K type passed first.
        sbc.setRkj0(bhm.getParams(k, j).getOptimalValues()[0]);
        sbc.setTheta0(ahm.getParams(ffpt.getAngleType(indeces), i, j, k).getOptimalValues()[0]);

        // A record that was never chained supplies its own constants unchanged.
        if (!isMultipleFFComponentProvider()) {
            sbc.setKbaIJK(getKbaIJK());
            sbc.setKbaKJI(getKbaKJI());
            return sbc;
        }
        // Every chained record, this one at index 0 included, whose type equals the atoms'
        // stretch-bend type overwrites both constants, so the last match wins; with no match both
        // stay 0.
        for (int sbi = 0; sbi < size(); sbi++) {
            if (ffpt.getStretchBendType(indeces) == ((StretchBendParameters) getFFComponentProvider(sbi)).getSbt()) {
                // When the first atom's type exceeds the third's, the record's constants are
                // applied in reverse: types 5-1-3 give i=5 > k=3, so kbaIJK receives the record's
                // kbaKJI.
                if (i > k) {
                    sbc.setKbaIJK(((StretchBendParameters) getFFComponentProvider(sbi)).getKbaKJI());
                    sbc.setKbaKJI(((StretchBendParameters) getFFComponentProvider(sbi)).getKbaIJK());
                } else {
                    sbc.setKbaIJK(((StretchBendParameters) getFFComponentProvider(sbi)).getKbaIJK());
                    sbc.setKbaKJI(((StretchBendParameters) getFFComponentProvider(sbi)).getKbaKJI());
                }
            }
        }
        return sbc;
    }

    /**
     * Unlike the deprecated form, chi itself becomes the third coordinate and the constants come
     * from this record alone, with no swap on atom-type order.
     */
    public MMFFComponent getComponent(InternalCoordinate chi) {
        sbc = new StretchBendComponent(ffpt);
        int[] indAB = chi.getAtomIndeces();
        int[] indA = new int[]{indAB[0], indAB[1]};
        int[] indB = new int[]{indAB[1], indAB[2]};
        InternalCoordinate[] inc = new InternalCoordinate[3];

        inc[0] = (InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(chi.getCartesianCoordinates(), indA)));
        inc[1] = (InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(chi.getCartesianCoordinates(), indB)));
        inc[2] = chi;

        sbc.setInternalCoordinates(inc);
        // Reference bond lengths are asked of the bond table by atom indices rather than atom
        // types.
        sbc.setRij0(bhm.getOptimalValues(indA));
        sbc.setRkj0(bhm.getOptimalValues(indB));
        FFComponentProvider fcp = ahm.getParams(ffpt.getAngleType(indAB), indAB);
        // An ExtraAngleParameters result gives its reference angle through getTheta for these
        // atoms; any other record gives it as its first optimal value.
        if (fcp instanceof ExtraAngleParameters) {
            sbc.setTheta0(((ExtraAngleParameters) fcp).getTheta(indAB));
        } else {
            sbc.setTheta0(fcp.getOptimalValues()[0]);
        }
        sbc.setKbaIJK(getKbaIJK());
        sbc.setKbaKJI(getKbaKJI());
        return sbc;
    }

    /**
     * Reports the reference values of the component built most recently, so a getComponent call
     * must come first; before that sbc is null.
     */
    public double[] getOptimalValues() {
        return new double[]{sbc.getRij0(), sbc.getRkj0(), sbc.getTheta0()};
    }
}
