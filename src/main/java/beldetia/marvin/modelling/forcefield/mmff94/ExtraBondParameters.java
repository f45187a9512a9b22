/*
 * Computes a bond-stretching term for a bond that has no table parameters. The reference length
 * comes from the two elements' covalent radii, shortened by bond order and hybridisation and
 * corrected for their electronegativity difference. The force constant is the imported kb scaled
 * by the sixth power of the imported r0 over that length. Bond order and hybridisation are read
 * from the atom-type properties and from the molecule's bond type, and getComponent ties these
 * helpers together into a BondComponent.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.BondComponent;
import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.MMFFComponent;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class ExtraBondParameters implements FFComponentProvider {
    private int i, j;
    /**
     * r0 and kb are the reference length and force constant of the imported element pair; the
     * computed length is compared with r0 to scale kb.
     */
    private double r0, kb;
    
    private FFProvider.FFProviderTools ffpt;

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

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    public MMFFComponent getComponent(int[] atomIndeces, double[] values) throws IOException {
        return null;
    }

    public MMFFComponent getComponent(InternalCoordinate ic) {
        double rij; // equilibrium bond length
        double kij; // bond stretching force constant
        int[] atomIndeces = ic.getAtomIndeces();
        double[] r = new double[atomIndeces.length]; // modified covalent radii
        double[] ei = new double[atomIndeces.length]; // electronegativity
        // Electronegativity weight, which drops to 0.05 when either atom is hydrogen.
        double DELTA = 0.085;
        for (int i = 0; i < atomIndeces.length; ++i) {
            int anum = ffpt.getInputMolecule().getAtom(atomIndeces[i]).getAtno();
            r[i] = AtomTypeProperties.getCovalentRadius(anum);
            ei[i] = MolAtom.electronegOf(anum) / 10.0;
            if (anum == 1) {
                DELTA = 0.05;
            }
        }

        // Bond order 0 (an aromatic pair or an unmapped bond type) falls to the default and leaves
        // both radii unshortened.
        switch (getBondOrder(atomIndeces)) {
            case 1:
                // Only in single bonds, an atom in hybridisation state 1 loses 0.08 and one in
                // state 2 loses 0.03; state 3 keeps its full radius.
                if (getHybrState(atomIndeces[0]) == 1) {
                    r[0] -= 0.08;
                }
                if (getHybrState(atomIndeces[0]) == 2) {
                    r[0] -= 0.03;
                }
                if (getHybrState(atomIndeces[1]) == 1) {
                    r[1] -= 0.08;
                }
                if (getHybrState(atomIndeces[1]) == 2) {
                    r[1] -= 0.03;
                }
                break;
            case 2:
                r[0] -= 0.1;
                r[1] -= 0.1;
                break;
            case 3:
                r[0] -= 0.17;
                r[1] -= 0.17;
                break;
            case 4:
                r[0] -= 0.075;
                r[1] -= 0.075;
                break;
            case 5:
                r[0] -= 0.04;
                r[1] -= 0.04;
                break;
            default:
                // Not supported!
        }
        // For a single C–C bond between state-3 carbons this is 0.77 + 0.77 with no
        // electronegativity term, giving 1.532.
        rij = r[0] + r[1] - DELTA * Math.pow(Math.abs(ei[0] - ei[1]), 1.4) - 0.008;
        
        // A computed length shorter than r0 stiffens the bond: rij equal to r0/2 would multiply kb
        // by 64.
        kij = kb * Math.pow(r0 / rij, 6);
        BondComponent bc = new BondComponent(ffpt);
        bc.setR0(rij);
        bc.setKb(kij);
        bc.setInternalCoordinate(ic);
        return bc;
    }

    /**
     * Returns the imported r0, not the length computed in getComponent.
     */
    public double[] getOptimalValues() {
        return new double[]{r0};
    }

    /**
     * mltb 1 or 2 maps to state 2, mltb 3 maps to state 1, and any other value maps to state 3.
     */
    private int getHybrState(int atom) {
        int hybstate, atype, mltb;
        atype = ffpt.getAtomType(atom);
        mltb = ffpt.getAtomTypeProp().getMltb(atype);
        if (mltb == 1 || mltb == 2) {
            hybstate = 2;
        } else {
            hybstate = (mltb == 3) ? 1 : 3;
        }
        return hybstate;
    }

    /**
     * Multiple-bond flag pairs are checked first: 1 and 1 give order 4, and 1 and 2 in either
     * order give 5. Otherwise two aromatic types print a message and return 0, and any other pair
     * uses the molecule's bond type when it is 1, 2 or 3, or 0 if not.
     */
    private int getBondOrder(int[] atomList) {
        int atyi, atyj, mltbi, mltbj, pilpi, pilpj, roci, rocj;
        int bondOrder = 0;

        atyi = ffpt.getAtomType(atomList[0]);
        atyj = ffpt.getAtomType(atomList[1]);
        mltbi = ffpt.getAtomTypeProp().getMltb(atyi);
        mltbj = ffpt.getAtomTypeProp().getMltb(atyj);
        pilpi = ffpt.getAtomTypeProp().getPilp(atyi);
        pilpj = ffpt.getAtomTypeProp().getPilp(atyj);
        if (mltbi == 1 && mltbj == 1) {
            bondOrder = 4;
        } else if (mltbi == 1 && mltbj == 2) {
            bondOrder = 5;
        } else if (mltbi == 2 && mltbj == 1) {
            bondOrder = 5;
        } else {
            roci = ffpt.getAtomTypeProp().getArom(atyi);
            rocj = ffpt.getAtomTypeProp().getArom(atyj);
            if (roci == 1 && rocj == 1) {
                System.err.println("Not supported! (Aromatic rings)");
                return 0;
            } else {
                // only single, double and triple bonds are mapped
                int bondType = getBondType(atomList);
                if (bondType >= 1 && bondType <= 3) {
                    bondOrder = bondType;
                }
            }
        }
        return bondOrder;
    }

    private int getBondType(int[] atomList) {
        Molecule mol;
        mol = ffpt.getInputMolecule();
        return mol.getAtom(atomList[0]).getBondTo(mol.getAtom(atomList[1])).getType();
    }

    public ExtraBondParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

}
