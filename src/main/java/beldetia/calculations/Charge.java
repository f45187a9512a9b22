/*
 * Computes Gasteiger-Marsili partial charges and per-atom polarizabilities for the molecule given
 * to setMolecule. calcCharges must run between setMolecule and the getters, which otherwise index
 * empty arrays. It adds one node per implicit hydrogen after the n atoms, bonds it to its owner,
 * then runs six rounds of charge transfer along every bond, halving the step each round. The
 * results are split into each atom's own charge, the summed charge of its hydrogens and its
 * polarizability triple.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Partial charges by partial equalization of orbital electronegativity (Gasteiger and
 * Marsili, Tetrahedron 36 (1980) 3219), and atomic polarizabilities from atomic hybrid
 * contributions (Miller, J. Am. Chem. Soc. 112 (1990) 8533).
 * <p>
 * The accumulated charge of an atom is its own charge plus the charges of its hydrogens
 * (implicit and explicit).
 */
public class Charge {

    /** Number of equalization iterations. */
    private static final int ITERATIONS = 6;

    /**
     * The graph union of the molecule last set; every result array follows its atom order.
     */
    private MoleculeGraph mol = null;
    private double[] charge = new double[0];
    private double[] hcharge = new double[0];
    /**
     * One triple per atom: its own polarizability, its hydrogens' share and their sum.
     */
    private double[][] pol = new double[0][];

    public Charge() {
    }

    public void setMolecule(Molecule m) {
        mol = m.getGraphUnion();
    }

    /**
     * Computes the charges and polarizabilities.
     */
    public void calcCharges() {
        int n = mol.getAtomCount();
        // the hydrogens (implicit ones included) are extra nodes after the heavy atoms
        int[] hcount = new int[n];
        int total = n;
        for (int i = 0; i < n; ++i) {
            // Clamped at zero, so a negative implicit count adds no nodes.
            hcount[i] = Math.max(0, mol.getAtom(i).getImplicitHcount());
            total += hcount[i];
        }
        // Nodes 0..n-1 are the atoms and n..total-1 the implicit hydrogens, grouped by owner; e.g.
        // n=2 with hcount {3,0} gives total 5 and nodes 2, 3 and 4 owned by atom 0.
        double[] q = new double[total];
        double[][] abc = new double[total][];
        int[] owner = new int[total];
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            // Atoms start from their formal charge; implicit hydrogen nodes keep the array's
            // default of 0.
            q[i] = a.getCharge();
            abc[i] = parameters(a);
            owner[i] = i;
        }
        int k = n;
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < hcount[i]; ++j) {
                // Implicit hydrogens, like explicit ones from parameters, share the H_PARAMS
                // instance; the loop below relies on that identity to choose the hydrogen
                // normaliser.
                abc[k] = H_PARAMS;
                owner[k] = i;
                ++k;
            }
        }
        // Graph bonds come first, then one bond per implicit hydrogen, matching the node layout
        // above.
        int[][] bonds = buildBonds(n, hcount, total);
        double damp = 1;
        for (int it = 0; it < ITERATIONS; ++it) {
            // Halved before first use, so the six rounds move 1/2, 1/4 and so on down to 1/64 of
            // the raw transfer.
            damp *= 0.5;
            double[] chi = new double[total];
            for (int i = 0; i < total; ++i) {
                chi[i] = abc[i][0] + abc[i][1] * q[i] + abc[i][2] * q[i] * q[i];
            }
            double[] dq = new double[total];
            for (int b = 0; b < bonds.length; ++b) {
                int i = bonds[b][0];
                int j = bonds[b][1];
                // The less electronegative end gives electrons, and its a+b+c normalises the step
                // (when both values are equal, i is the donor); e.g. sp3 carbon gives
                // 7.98+9.18+1.88 = 19.04.
                int donor = chi[i] > chi[j] ? j : i;
                double norm = abc[donor][0] + abc[donor][1] + abc[donor][2];
                if (abc[donor] == H_PARAMS) {
                    norm = 20.02;
                }
                // Only a donor without parameters (all zeros) skips the bond, which avoids
                // dividing by zero.
                if (norm == 0) {
                    continue;
                }
                // First round, chi 10 against chi 8 with an sp3 carbon donor gives t =
                // 0.5*2/19.04, about 0.0525; i grows more negative by t and j more positive.
                double t = damp * (chi[i] - chi[j]) / norm;
                dq[i] -= t;
                dq[j] += t;
            }
            // Changes are applied only after all bonds are visited, so every bond in a round sees
            // the same chi values.
            for (int i = 0; i < total; ++i) {
                q[i] += dq[i];
            }
        }
        charge = new double[n];
        hcharge = new double[n];
        pol = new double[n][];
        for (int i = 0; i < n; ++i) {
            // Only atom nodes are copied, explicit hydrogen atoms included; implicit hydrogen
            // charges reach the results only through hcharge.
            charge[i] = q[i];
        }
        for (int i = n; i < total; ++i) {
            hcharge[owner[i]] += q[i];
        }
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            int h = hcount[i];
            // h counts implicit plus explicit hydrogen neighbours; e.g. 2 implicit and 1 explicit
            // give hp = 3*0.387 = 1.161.
            for (int b = 0; b < a.getBondCount(); ++b) {
                MolAtom o = a.getBond(b).getOtherAtom(a);
                if (o.getAtno() == 1) {
                    ++h;
                }
            }
            // An explicit hydrogen takes H_POL as its own value.
            double heavy = a.getAtno() == 1 ? H_POL : polarizability(a);
            double hp = h * H_POL;
            pol[i] = new double[] {heavy, hp, heavy + hp};
        }
        // explicit hydrogens add their charges to their neighbour too
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            // Hydrogen atoms themselves collect no neighbour charges.
            if (a.getAtno() != 1) {
                for (int b = 0; b < a.getBondCount(); ++b) {
                    MolAtom o = a.getBond(b).getOtherAtom(a);
                    int oi = mol.indexOf(o);
                    // A neighbour missing from the graph union (indexOf below 0) is skipped.
                    if (o.getAtno() == 1 && oi >= 0) {
                        hcharge[i] += charge[oi];
                    }
                }
            }
        }
    }

    private int[][] buildBonds(int n, int[] hcount, int total) {
        // One entry per graph bond plus one per implicit hydrogen (total - n).
        int nb = mol.getBondCount() + total - n;
        int[][] bonds = new int[nb][];
        int k = 0;
        for (int b = 0; b < mol.getBondCount(); ++b) {
            MolBond bond = mol.getBond(b);
            bonds[k++] = new int[] {mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2())};
        }
        int h = n;
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < hcount[i]; ++j) {
                bonds[k++] = new int[] {i, h++};
            }
        }
        return bonds;
    }

    /**
     * Returns the partial charge of an atom.
     */
    public double getCharge(int i) {
        return charge[i];
    }

    /**
     * Returns the partial charge of an atom plus the charges of its hydrogens.
     */
    public double getAccumulatedCharge(int i) {
        // Before calcCharges both arrays are empty, so any index throws.
        return charge[i] + hcharge[i];
    }

    /**
     * Returns the polarizability of an atom: {the atom, its hydrogens, both}, in cubic
     * angstroms.
     */
    public double[] getAtomPol(int i) {
        return pol[i];
    }

    // Gasteiger-Marsili parameters a, b, c of the orbital electronegativity a + b q + c q^2

    private static final double[] H_PARAMS = {7.17, 6.24, -0.56};

    /**
     * Unknown elements get all-zero parameters, giving them chi 0 and a norm of 0.
     */
    private static double[] parameters(MolAtom a) {
        int hs = hybridization(a);
        switch (a.getAtno()) {
        case 1:
            return H_PARAMS;
        case 6:
            return hs == 1 ? new double[] {10.39, 9.45, 0.73}
                : hs == 2 ? new double[] {8.79, 9.32, 1.51}
                : new double[] {7.98, 9.18, 1.88};
        case 7:
            return hs == 1 ? new double[] {15.68, 11.70, -0.27}
                : hs == 2 ? new double[] {12.87, 11.15, 0.85}
                : new double[] {11.54, 10.82, 1.36};
        case 8:
            // An sp oxygen (hs 1) falls through to the second branch, the same as sp3.
            return hs == 2 ? new double[] {17.07, 13.79, 0.47}
                : new double[] {14.18, 12.92, 1.39};
        case 9:
            return new double[] {14.66, 13.85, 2.31};
        case 17:
            return new double[] {11.00, 9.69, 1.35};
        case 35:
            return new double[] {10.08, 8.47, 1.16};
        case 53:
            return new double[] {9.90, 7.96, 0.96};
        case 16:
            return new double[] {10.14, 9.13, 1.38};
        case 15:
            return new double[] {8.90, 8.24, 0.96};
        default:
            return new double[] {0, 0, 0};
        }
    }

    /**
     * Returns 1 for sp, 2 for sp2, 3 for sp3 (from the bond orders).
     */
    private static int hybridization(MolAtom a) {
        int doubles = 0;
        int triples = 0;
        boolean arom = false;
        for (int i = 0; i < a.getBondCount(); ++i) {
            int t = a.getBond(i).getType();
            if (t == MolBond.DOUBLE) {
                ++doubles;
            } else if (t == MolBond.TRIPLE) {
                ++triples;
            } else if (t == MolBond.AROMATIC) {
                arom = true;
            }
        }
        // One triple bond or two double bonds give 1; one double or any aromatic bond gives 2;
        // anything else gives 3.
        if (triples > 0 || doubles > 1) {
            return 1;
        }
        if (doubles == 1 || arom) {
            return 2;
        }
        return 3;
    }

    /**
     * Used both for an explicit hydrogen atom and once per hydrogen counted on a heavy atom.
     */
    private static final double H_POL = 0.387;

    /**
     * Atomic hybrid polarizability of a heavy atom.
     */
    private static double polarizability(MolAtom a) {
        int hs = hybridization(a);
        switch (a.getAtno()) {
        case 6:
            return hs == 1 ? 1.283 : hs == 2 ? 1.352 : 1.061;
        case 7:
            return hs == 1 ? 0.956 : hs == 2 ? 1.090 : 1.094;
        case 8:
            return hs == 2 ? 0.460 : 0.664;
        case 9:
            return 0.296;
        case 17:
            return 2.315;
        case 35:
            return 3.013;
        case 53:
            return 5.415;
        case 16:
            return hs == 2 ? 3.729 : 3.000;
        case 15:
            return 1.538;
        case 5:
            return 1.358;
        case 14:
            return 3.400;
        default:
            // Elements without a value add nothing to the atom's own polarizability.
            return 0;
        }
    }
}
