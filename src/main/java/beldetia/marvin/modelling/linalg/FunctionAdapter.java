/*
 * Exposes a molecule's atom coordinates as a flat variable vector for GradientOptimization, taking
 * the energy and its derivatives from an Opt3D.Dreiding model built over the myMolecule. Variables
 * are laid out as x, y, z per atom, so varsize is three times the atom count. Energy and gradient
 * are cached behind validity flags, which setVariables and invalidate clear. updateMolecule and
 * print carry the current coordinates back into Molecule objects.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;

/**
 * Used for telling GradientOptimization the energy of a molecule
 * in the latter's current geometry.
 */
public class FunctionAdapter implements GradientOptimization.FunctionToMinimize {

    /**
     * Shared by all instances; print opens it lazily, and it is closed and reset to null after
     * each write.
     */
    private static FileOutputStream molOut = null;

    private static MolExporter mExporter = null;

    myMolecule myMol = null;

    Molecule mol = null;

    Opt3D.Dreiding dr = null;

    boolean energyValid = false;

    boolean gradientValid = false;

    /**
     * Applied to both energy and gradient, which keeps the two consistent.
     */
    double scale = 0.0015936001019904065; // approximately 1 / 627.51

    /**
     * Reused buffers: getVariables and getFunctionGradient return these same arrays, and later
     * calls overwrite them.
     */
    double[] v = null;

    double[] g = null;

    double e = 0.0;

    int varsize;

    SimpleCanceller canceller = null;

    public boolean isCancelled() {
        // A corrupted force-field state counts as cancellation; with no canceller the answer is
        // otherwise false.
        if (dr.getCorrupted()) {
            return true;
        }

        if (null == canceller) {
            return false;
        }
        return canceller.isCancelled();
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public Molecule updateMolecule() {
        // With the Molecule constructor this is the caller's own molecule, so its atoms are moved
        // in place.
        if (null == mol) {
            mol = myMol.getOriginalMolCopy();
        }
        mol.setDim(3);
        for (int i = 0; i < myMol.a; i++) {
            mol.getAtom(i).setXYZ(myMol.coord[i][0],
                                  myMol.coord[i][1],
                                  myMol.coord[i][2]);
        }
        return mol;
    }

    public myMolecule getMyMol() {
        return myMol;
    }

    public void invalidate() {
        energyValid = false;
        gradientValid = false;
    }

    public FunctionAdapter(myMolecule mol) {
        this.myMol = mol;
        varsize = this.myMol.a * 3;
        dr = new Opt3D.Dreiding(this.myMol, null);
        g = new double[varsize];
        v = new double[varsize];
    }

    /**
     * Energy is evaluated on a clone of the given molecule, while the original reference is kept
     * for updateMolecule.
     */
    public FunctionAdapter(Molecule mol) {
        this.mol = mol;
        SelectionMolecule selmol = new SelectionMolecule();
        mol.clonecopy(selmol);
        myMol = new myMolecule(selmol, null, null);
        varsize = myMol.a * 3;
        dr = new Opt3D.Dreiding(myMol, null);
        g = new double[varsize];
        v = new double[varsize];
    }

    public double[] getVariables() {
        int k = 0;
        for (int i = 0; i < myMol.a; i++) {
            for (int j = 0; j < 3; j++) {
                v[k++] = myMol.coord[i][j];
            }
        }
        return v;
    }

    public double getFunctionValue() {
        if (!energyValid) {
            e = dr.getEnergy(true);
            energyValid = true;
        }
        return e * scale;
    }

    public double[] getFunctionGradient() {
        if (!gradientValid) {
            // The energy is evaluated first, through getEnergy(true), before derivatives are read
            // from the model.
            getFunctionValue();
            for (int i = 0; i < myMol.a; i++) {
                for (int j = 0; j < 3; j++) {
                    // Flat index of coordinate j of atom i; for example, atom 2's z gives 2·3+2 =
                    // 8.
                    int k = i * 3 + j;
                    double[][] deriv = dr.getDeriv();
                    g[k] = deriv[i][j] * scale;
                }
            }
            gradientValid = true;
        }
        return g;
    }

    public void clearDreidingCorrupted() {
        dr.clearCorrupted();
    }

    public boolean setVariables(double[] var) {
        if (var.length != varsize) {
            throw new IndexOutOfBoundsException("Variable size mismatch");
        }
        // Writes straight into the myMolecule coordinates that the model reads, so cached values
        // are dropped first; it always returns true.
        energyValid = gradientValid = false;
        int k = 0;
        for (int i = 0; i < myMol.a; i++) {
            for (int j = 0; j < 3; j++) {
                myMol.coord[i][j] = var[k++];
            }
        }
        return true;
    }

    public void print() {
        print(null);
    }

    public void print(String str) {
        final String exportFormat = "sdf";
        final String fileName = "optimizationDebug." + exportFormat;
        System.err.println("Appending molecule to \"" + fileName + "\".");

        try {

            // The file is opened in append mode on each call, so debug output accumulates across
            // runs.
            if (molOut == null) {
                molOut = new FileOutputStream(fileName, true);
                mExporter = new MolExporter(molOut, exportFormat);
            }

            Molecule mol = myMolecule.constructMolecule(myMol);
            mol.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
            if (str != null) {
                mol.setProperty("CLEAN3D.OPTMSG", str);
            }
            mExporter.write(mol);
            molOut.close();
            molOut = null;
        } catch (Exception exc) {
            // Failures are only printed, and optimization continues.
            exc.printStackTrace();
        }
    }

}
