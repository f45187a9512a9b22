/*
 * Derives an angle-bending term for an angle whose parameters come from element constants rather
 * than a table entry. getTheta lazily fixes the reference angle from the central atom's type
 * properties and ring size and caches it in radians. getComponent then combines that angle with
 * the Z and C constants and the two reference bond lengths from the bond map into a force
 * constant, and returns an AngleComponent. The Z and C setters must be called first, as
 * ExtraAngleHashMap does.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.AngleComponent;
import beldetia.marvin.modelling.forcefield.BondHashMap;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.io.IOException;

public class ExtraAngleParameters implements FFComponentProvider {
    FFProvider.FFProviderTools ffpt;
    BondHashMap bhm;
    
    /**
     * theta0 doubles as a "not yet computed" flag: 0.0 means getTheta still has to derive it.
     */
    private double Zi, Cj, Zk, theta0;
    /**
     * Factor that converts degrees to radians.
     */
    private double scale = Math.PI / 180.0;

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }
    
    public void setZi(double Zi) {
        this.Zi = Zi;
    }

    public void setCj(double Cj) {
        this.Cj = Cj;
    }

    public void setZk(double Zk) {
        this.Zk = Zk;
    }

    public MMFFComponent getComponent(int[] atomIndeces, double[] values) throws IOException {
        return null;
    }

    public MMFFComponent getComponent(InternalCoordinate ic) {
        double ka, lambda, ra, rb;
        int[] atomIndeces = ic.getAtomIndeces();
        // initializes theta0 if not yet set
        getTheta(atomIndeces);
        int ringsize = ffpt.getRing(atomIndeces).length;
        // The default scale factor is 1.75; an angle reported in a three-membered ring uses 0.0875
        // and one in a four-membered ring uses 1.4875.
        lambda = 1.75;
        if (ringsize == 3) {
            lambda = 0.25 * 0.35;
        }
        if (ringsize == 4) {
            lambda = 0.25 * 5.95;
        }

        int[] angleIJ = new int[] {atomIndeces[0], atomIndeces[1]};
        int[] angleJK = new int[] {atomIndeces[1], atomIndeces[2]};
        // Reference lengths of the two bonds that share the central atom, taken from the bond
        // provider.
        ra = bhm.getOptimalValues(angleIJ);
        rb = bhm.getOptimalValues(angleJK);
        
        // When ra equals rb the exponential is 1, so ka reduces to
        // lambda*Zi*Cj*Zk/(2*ra*theta0^2); unequal bond lengths lower ka by the exponential
        // factor.
        ka = lambda * Zi * Cj * Zk * Math.exp(-2 * Math.pow(ra - rb, 2) / Math.pow(ra + rb, 2)) / 
                ((ra + rb) * Math.pow(theta0, 2));
        
        AngleComponent ac = new AngleComponent(ffpt);
        ac.setTheta0(theta0);
        ac.setKa(ka);
        ac.setInternalCoordinate(ic);
        
        return ac;
    }
    
    /** Return a MMFFComponent calculated with the given optimal angle value
     *
     * @param ic InternalCoordinate object
     * @param minimizedTheta the new optimal angle value
     * @return a MMFFComponent calculated with the new theta0. 
     */
    @Deprecated
    public MMFFComponent getComponent(InternalCoordinate ic, double minimizedTheta) {
        double ka, lambda, ra, rb;
        int[] atomIndeces = ic.getAtomIndeces();
        int ringsize = ffpt.getRing(atomIndeces).length;

        // Unlike the other overload, ring sizes 3 and 4 give 1.6625 and 0.2625 here. The theta0
        // field is left unchanged, and each bond length is the first optimal value of its
        // provider.
        lambda = 1.75;
        if (ringsize == 3) {
            lambda = 1.6625;
        }
        if (ringsize == 4) {
            lambda = 0.25 * 1.05;
        }

        int[] angleIJ = new int[] {atomIndeces[0], atomIndeces[1]};
        int[] angleJK = new int[] {atomIndeces[1], atomIndeces[2]};
        ra = bhm.getParams(angleIJ).getOptimalValues()[0];
        rb = bhm.getParams(angleJK).getOptimalValues()[0];
        
        ka = lambda * Zi * Cj * Zk * Math.exp(-2 * Math.pow(ra - rb, 2) / Math.pow(ra + rb, 2)) / 
                ((ra + rb) * Math.pow(minimizedTheta, 2));
        
        AngleComponent ac = new AngleComponent(ffpt);
        ac.setTheta0(minimizedTheta);
        ac.setKa(ka);
        ac.setInternalCoordinate(ic);
        
        return ac;
    }

    /**
     * Returns 0.0 until getTheta or getComponent(InternalCoordinate) has run.
     */
    public double[] getOptimalValues() {
        return new double[]{theta0};
    }

    /**
     * Later rules override earlier ones, so their order matters. For example, a two-coordinate
     * sulfur (atomic number 16) gets 95 degrees unless its type is linear, which gives 180.
     * Membership in a three- or four-membered ring overrides every element rule with 60 or 90. The
     * result is cached, so later calls with other atoms return the first value.
     */
    public double getTheta(int[] atomList) {

        if (theta0 == 0.0){
            int atype       = ffpt.getAtomType(atomList[1]);
            int an          = ffpt.getInputMolecule().getAtom(atomList[1]).getAtno();
            int crd         = ffpt.getAtomTypeProp().getCrd(atype);
            int lin         = ffpt.getAtomTypeProp().getLin(atype);
            int val         = ffpt.getAtomTypeProp().getVal(atype);
            int mltb        = ffpt.getAtomTypeProp().getMltb(atype);

            theta0 = 120;
            if (crd == 4) {
                theta0 = 109.45;
            }
            if (crd == 2 && an == 8) {
                theta0 = 109.45;
            }
            if (crd == 2 && an > 10) {
                theta0 = 95;
            }
            if (crd == 2 && lin == 1) {
                theta0 = 180;
            }
            if (crd == 3 && val == 3 && mltb == 0) {
                theta0 = 92;
            }
            if (crd == 3 && val == 3 && mltb == 0 && an == 7) {
                theta0 = 107;
            }
            int ringsize    = ffpt.getRing(atomList).length;
            if (ringsize == 3) {
                theta0 = 60.0;
            }

            if (ringsize == 4) {
                theta0 = 90.0;
            }
            
            // The conversion runs only once, so the cached value and every return are in radians;
            // 109.45 degrees becomes about 1.910.
            theta0 *= scale;
        }
        return theta0;
    }

    /**
     * bhm is captured here, so the bond provider must exist in ffpt before any instance is built.
     */
    public ExtraAngleParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm = ffpt.getBondHashMap();
    }

}
