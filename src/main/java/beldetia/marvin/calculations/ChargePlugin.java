package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Partial charge calculation by partial equalization of orbital electronegativity
 * (Gasteiger and Marsili, Tetrahedron 36 (1980) 3219), computed by the CDK's
 * GasteigerMarsiliPartialCharges on the molecule with its implicit hydrogens made explicit.
 * The charges of the implicit hydrogens are added to the atom they belong to.
 * An atom the CDK has no parameters for makes every charge NaN and the run fail.
 * <p>
 * Result type: "total" (atom domain), the partial charge of each atom.
 */
public class ChargePlugin extends CalculatorPlugin {

    /** The result type. */
    public static final String TOTAL = "total";

    private static final Object[] TYPES = {TOTAL};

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
        IAtomContainer ac = CDKConverter.toContainer(mol);
        charges = new double[n];
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        try {
            new GasteigerMarsiliPartialCharges().calculateCharges(ac);
        } catch (Exception e) {
            for (int i = 0; i < n; i++) {
                charges[i] = Double.NaN;
            }
            resultMessage = e.getMessage();
            return false;
        }
        for (int i = 0; i < n; i++) {
            charges[i] = charge(ac.getAtom(i));
        }
        // the hydrogens made explicit follow the atoms of the molecule
        for (int i = n; i < ac.getAtomCount(); i++) {
            IAtom h = ac.getAtom(i);
            IAtom owner = ac.getConnectedAtomsList(h).get(0);
            charges[ac.indexOf(owner)] += charge(h);
        }
        return true;
    }

    private static double charge(IAtom atom) {
        Double q = atom.getCharge();
        return q != null ? q.doubleValue() : Double.NaN;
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
}
