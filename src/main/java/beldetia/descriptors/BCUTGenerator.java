/*
 * Builds a symmetric atom-by-atom matrix for a standardized molecule and stores its lowest and
 * highest eigenvalues in the BCUT descriptor. Off-diagonal entries encode bonding, and the
 * diagonal holds a per-atom property chosen by the parameters' type string. The eigenvalue solver
 * and the two calculators are created once per generator and reused on every call.
 */
package beldetia.descriptors;

import beldetia.calculations.Charge;
import beldetia.calculations.Interaction;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;
import beldetia.util.SymEigenValues;

/**
 * Generator class for BCUT descriptors.
 */
public class BCUTGenerator extends MDGenerator {
    private SymEigenValues ev = null;
    private Charge chargeCalculator = null;
    private Interaction hBondCalculator = null;

    public BCUTGenerator(){
        ev=new SymEigenValues();
        chargeCalculator=new Charge();
        hBondCalculator=new Interaction();
    }
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        BCUTParameters params=(BCUTParameters)d.getParameters();
        BCUT b=(BCUT)d;
        b.startGeneration();
        Molecule stdMol=params.standardize(m);
        int atomCount=stdMol.getAtomCount();
        // A molecule with no atoms after standardization gets zeros in every eigenvalue slot, and
        // no matrix is built.
        if (atomCount==0){
            generateEmpty(d);
            return null;
        }
        double[][] burden=new double[atomCount][atomCount];
        BondTable conn=stdMol.getBondTable();

        for (int i=0;i<atomCount;i++)
            for (int j=0;j<i;j++){
                // Unbonded pairs get a small nonzero weight, 0.001, instead of zero.
                if (conn.getBondIndex(i,j)==-1) burden[i][j]=0.001;
                else{
                    MolBond bond=stdMol.getBond(conn.getBondIndex(i,j));
                    // aromatic flag
                    burden[i][j]=((bond.getFlags() & 4)!=0) ? 0.15 : 0.1*bond.getType();
                    // Aromatic bonds weigh 0.15 and others 0.1 times the bond type, so a double
                    // bond gives 0.2. A bond touching a terminal atom gains 0.01, so a terminal
                    // single bond gives 0.11.
                    if (bond.getAtom1().getBondCount()==1 || bond.getAtom2().getBondCount()==1)
                            burden[i][j]+=0.01;
                }
                // The loop fills only the lower triangle (j < i), so each value is mirrored to
                // keep the matrix symmetric for the symmetric eigenvalue solver.
                burden[j][i]=burden[i][j];
            }
        // An unrecognized type throws before the solver runs.
        if (params.getType().equals("Burden"))
            for (int i=0;i<atomCount;i++)
                burden[i][i]=stdMol.getAtom(i).getAtno();
        else if (params.getType().equals("Charge")){
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i=0;i<atomCount;i++)
                burden[i][i]=chargeCalculator.getAccumulatedCharge(i);
        } else if (params.getType().equals("Polarizability")){
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i=0;i<atomCount;i++)
                burden[i][i]=chargeCalculator.getAtomPol(i)[2];
        } else if (params.getType().equals("HBond")) {
            hBondCalculator.setMolecule(stdMol);
            hBondCalculator.calcAcceptorDonorCount();
            for (int i=0;i<atomCount;i++)
                burden[i][i]=hBondCalculator.getDonorSiteCountListOfMacroState()[i] +
                        hBondCalculator.getAcceptorSiteCountListOfMacroState()[i];
        } else throw new MDGeneratorException("Unknown BCUT descriptor type: " + params.getType());
        ev.setSymMatr(burden);
        // Lowest eigenvalues are read from the start of the list and highest from its end. With 5
        // atoms and 2 highest requested, indexes 4 and 3 are read.
        for (int i=0;i<params.getLowestEigenvaluesCount();i++)
            b.setLowestEigenvalue(i,(float)ev.getRealEigenvalue(i));
        for (int i=0;i<params.getHighestEigenvaluesCount();i++)
            b.setHighestEigenvalue(i,(float)ev.getRealEigenvalue(ev.size()-1-i));
        return null;
    }

    /**
     * Fills the same slots as a normal run with zeros.
     */
    private void generateEmpty(MolecularDescriptor d){
        BCUTParameters params=(BCUTParameters)d.getParameters();
        BCUT b=(BCUT)d;
        for (int i=0;i<params.getLowestEigenvaluesCount();i++)
            b.setLowestEigenvalue(i,0);
        for (int i=0;i<params.getHighestEigenvaluesCount();i++)
            b.setHighestEigenvalue(i,0);    
    }
}
