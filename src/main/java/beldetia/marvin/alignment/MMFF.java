package beldetia.marvin.alignment;

import beldetia.marvin.modelling.forcefield.MMFF94Exception;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

/**
 * Molecular mechanics potential of the flexible alignment: the torsion energy about the
 * rotatable bonds and the long range (van der Waals) energy of atom pairs, taken from the
 * all-atom molecular mechanics force field of the modelling package. Energies are in kcal/mol,
 * distances in Angstroms and angles in radians.
 * <p>
 * Atom indexes are the atom indexes of the molecule given to {@link #init(Molecule)}.
 */
public class MMFF implements ForceFieldInterface {

    /** Gradient RMS limit of {@link #optimize()}, kcal/mol/Angstrom. */
    private static final double GRADIENT_RMS_LIMIT = 0.01;

    private final Dreiding ff;
    private int atomCount = 0;

    /**
     * Creates the potential; {@link #init(Molecule)} builds it for a molecule.
     *
     * @throws MMFF94Exception if the force field cannot be made
     */
    public MMFF() throws MMFF94Exception {
        try {
            ff = new Dreiding();
        } catch (RuntimeException e) {
            throw new MMFF94Exception("Force field parameters cannot be loaded", e);
        }
        ff.setAromatize(true);
    }

    /**
     * Builds the force field for the molecule (with explicit hydrogens and 3D coordinates) and
     * takes its coordinates.
     */
    public void init(Molecule mol) {
        atomCount = mol.getAtomCount();
        ff.init(mol);
    }

    /**
     * Minimizes the energy from the current coordinates.
     *
     * @return the minimized coordinates, one {x, y, z} row per atom
     */
    public double[][] optimize() {
        GradientOptimization go = new GradientOptimization(ff);
        go.setGradientRMSLimit(GRADIENT_RMS_LIMIT);
        try {
            go.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            // the coordinates reached so far are kept: they are not worse than the start
        }
        double[] c = ff.getVariables();
        double[][] r = new double[atomCount][3];
        for (int i = 0; i < atomCount; i++) {
            r[i][0] = c[3 * i];
            r[i][1] = c[3 * i + 1];
            r[i][2] = c[3 * i + 2];
        }
        return r;
    }

    /** Sets the coordinates, one {x, y, z} row per atom. */
    public void setCoordinates(double[][] coords) {
        double[] c = new double[3 * atomCount];
        for (int i = 0; i < atomCount; i++) {
            c[3 * i] = coords[i][0];
            c[3 * i + 1] = coords[i][1];
            c[3 * i + 2] = coords[i][2];
        }
        ff.setCrd(c);
    }

    /** The torsion energy about the bond of the two atoms. */
    public double dihedralEnergy(int centStart, int centEnd) {
        return ff.getTorsionEnergyAndDerivative(centStart, centEnd)[0];
    }

    /** The long range energy of the two atoms; zero for atoms without such a term. */
    public double longRangeEnergy(int atom1seq, int atom2seq) {
        return ff.getPairEnergyAndDerivative(atom1seq, atom2seq)[0];
    }

    /** The derivative of the torsion energy about the bond by the dihedral angle. */
    public double dihedralGradient(int centStart, int centEnd) {
        return ff.getTorsionEnergyAndDerivative(centStart, centEnd)[1];
    }

    /**
     * The force between the two atoms: minus the derivative of their long range energy by
     * the distance (positive when they repel).
     */
    public double longRangeGradient(int atom1seq, int atom2seq) {
        return -ff.getPairEnergyAndDerivative(atom1seq, atom2seq)[1];
    }
}
