package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Partial charge calculation by partial equalization of orbital electronegativity
 * (Gasteiger and Marsili, Tetrahedron 36 (1980) 3219). The orbital electronegativity of an
 * atom depends on its charge as a + b q + c q^2, with parameters by element and
 * hybridization. Starting from the formal charges, charge flows along each bond towards the
 * more electronegative atom, damped by half in each of six steps, so the total charge of the
 * molecule is kept.
 * <p>
 * Implicit hydrogens take part in the equalization; their charges are added to the atom
 * they belong to. An atom of an element without parameters makes every charge NaN and the
 * run fail.
 * <p>
 * Result type: "total" (atom domain), the partial charge of each atom.
 */
public class ChargePlugin extends CalculatorPlugin {

    /** The result type. */
    public static final String TOTAL = "total";

    private static final Object[] TYPES = {TOTAL};

    /** Number of equalization steps. */
    private static final int STEPS = 6;

    /** Electronegativity of the hydrogen cation. */
    private static final double H_CATION = 20.02;

    private double[] charges = null;

    public ChargePlugin() {
    }

    public boolean canRepeat() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        charges = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        int n = mol.getAtomCount();
        // atoms of the molecule, then one hydrogen for each implicit hydrogen
        int hcount = 0;
        for (int i = 0; i < n; i++) {
            hcount += Math.max(0, mol.getAtom(i).getImplicitHcount());
        }
        int total = n + hcount;
        double[][] abc = new double[total][];
        double[] q = new double[total];
        int[] owner = new int[total];
        int[][] bonds = new int[mol.getBondCount() + hcount][];
        int nb = 0;
        int h = n;
        String missing = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            abc[i] = getParameters(a);
            if (abc[i] == null && missing == null) {
                missing = a.getSymbol();
            }
            q[i] = a.getCharge();
            owner[i] = i;
            int ih = Math.max(0, a.getImplicitHcount());
            for (int k = 0; k < ih; k++) {
                abc[h] = H;
                owner[h] = i;
                bonds[nb++] = new int[] {i, h};
                h++;
            }
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            bonds[nb++] = new int[] {mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2())};
        }
        charges = new double[n];
        if (missing != null) {
            for (int i = 0; i < n; i++) {
                charges[i] = Double.NaN;
            }
            resultMessage = "No charge parameters for element " + missing + ".";
            return false;
        }
        double damping = 1.0;
        double[] dq = new double[total];
        for (int step = 0; step < STEPS; step++) {
            damping *= 0.5;
            double[] chi = new double[total];
            for (int i = 0; i < total; i++) {
                chi[i] = abc[i][0] + abc[i][1] * q[i] + abc[i][2] * q[i] * q[i];
                dq[i] = 0;
            }
            for (int b = 0; b < nb; b++) {
                int i = bonds[b][0];
                int j = bonds[b][1];
                // charge flows from the less electronegative atom (the donor)
                int donor = chi[i] < chi[j] ? i : j;
                int acceptor = donor == i ? j : i;
                double cation = abc[donor] == H ? H_CATION
                    : abc[donor][0] + abc[donor][1] + abc[donor][2];
                double flow = (chi[acceptor] - chi[donor]) / cation * damping;
                dq[donor] += flow;
                dq[acceptor] -= flow;
            }
            for (int i = 0; i < total; i++) {
                q[i] += dq[i];
            }
        }
        for (int i = 0; i < total; i++) {
            charges[owner[i]] += q[i];
        }
        return true;
    }

    /**
     * Returns the partial charge of an atom, its implicit hydrogens included.
     * @param atom the atom index
     * @return the charge, NaN if it cannot be calculated
     */
    public double getTotalCharge(int atom) {
        if (charges == null || atom < 0 || atom >= charges.length) {
            return Double.NaN;
        }
        return charges[atom];
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return ATOM;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if (!TOTAL.equals(type)) {
            throw new PluginException("Unknown result type: " + type);
        }
        if (charges == null) {
            throw new PluginException("No result: the calculation has not run.");
        }
        return new Double(getTotalCharge(index));
    }

    private static final double[] H = {7.17, 6.24, -0.56};

    /**
     * Returns the parameters a, b, c of the atom, or null for an element without
     * parameters.
     */
    private static double[] getParameters(MolAtom a) {
        int hyb = getHybridization(a);
        switch (a.getAtno()) {
        case 1:
            return H;
        case 6:
            return hyb == 1 ? new double[] {10.39, 9.45, 0.73}
                : hyb == 2 ? new double[] {8.79, 9.32, 1.51}
                : new double[] {7.98, 9.18, 1.88};
        case 7:
            return hyb == 1 ? new double[] {15.68, 11.70, -0.27}
                : hyb == 2 ? new double[] {12.87, 11.15, 0.85}
                : new double[] {11.54, 10.82, 1.36};
        case 8:
            return hyb == 2 || hyb == 1 ? new double[] {17.07, 13.79, 0.47}
                : new double[] {14.18, 12.92, 1.39};
        case 9:
            return new double[] {14.66, 13.85, 2.31};
        case 15:
            return new double[] {8.90, 8.24, 0.96};
        case 16:
            return hyb == 2 || hyb == 1 ? new double[] {10.88, 9.485, 1.325}
                : new double[] {10.14, 9.13, 1.38};
        case 17:
            return new double[] {11.00, 9.69, 1.35};
        case 35:
            return new double[] {10.08, 8.47, 1.16};
        case 53:
            return new double[] {9.90, 7.96, 0.96};
        default:
            return null;
        }
    }

    /**
     * Returns 1 for sp (a triple bond or two double bonds), 2 for sp2 (a double or an
     * aromatic bond), 3 otherwise.
     */
    private static int getHybridization(MolAtom a) {
        int doubles = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            if (t == 3) {
                return 1;
            }
            if (t == 2) {
                doubles++;
            } else if (t == MolBond.AROMATIC) {
                return 2;
            }
        }
        return doubles >= 2 ? 1 : doubles == 1 ? 2 : 3;
    }
}
