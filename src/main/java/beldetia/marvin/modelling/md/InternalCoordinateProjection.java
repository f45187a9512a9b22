/*
 * Builds a dense B matrix of bond rows and selected angle rows from a molecule's current Cartesian
 * coordinates, and uses it to project a velocity vector. The constructor marks every atom of the
 * smallest set of smallest rings, and calculateBondLengthB uses that set to drop angle rows around
 * ring atoms. projectVelocities then takes the matrix that calculateBondLengthB returned. The
 * projection runs through an EquationSequenceSolver by default, with a path through getInverse
 * kept behind the useSolver flag.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

public class InternalCoordinateProjection {
    private Molecule mol;
    private BMatrix bmat;
    /**
     * Indexed by atom ID from the SSSR; calculateBondLengthB looks atoms up with getID, not
     * getPos.
     */
    private BitSet ringAtoms = new BitSet();
    private boolean useSolver = true;
    private EquationSequenceSolver solver = null;

    int[][] connectionTab;

    InternalCoordinateProjection(Molecule mol) {
        this.mol = mol;
        bmat = new BMatrix(mol);
        int[][] sssr = mol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            for (int j = 0; j < sssr[i].length; j++) {
                ringAtoms.set(sssr[i][j]);
            }
        }
        // The solver exists from construction because useSolver starts true; projectVelocities
        // also creates it if it is missing.
        if (useSolver)
            solver = new EquationSequenceSolver();
    }


    /**
     * Each row is a full array of 3N columns: one row per bond, then one per kept angle, so the
     * row count is bonds plus kept angles. getPos values are used directly as the column of an
     * atom's x, with y and z in the next two columns.
     */
    public JLinAlg.Matrix calculateBondLengthB(double[] coords) {
        boolean useAngles = true;
        // The coordinates are set and the geometry recalculated before the bond and angle rows are
        // read from bmat.
        bmat.setCrd(coords);
        bmat.calcBondGeom();
        BMatrix.BMatrixBond[] bonds = bmat.getBonds();
        BMatrix.BMatrixAngle[] angles = null;
        if (useAngles)
            angles = bmat.getAngles();
        ArrayList A = new ArrayList();
        for (int i = 0; i < bonds.length; i++) {
            double[] line = new double[mol.getAtomCount() * 3];
            int i1 = bonds[i].getA1().getPos();
            int i2 = bonds[i].getA2().getPos();
            double[] bml = bonds[i].getBMatrixRow();
            line[i1] = bml[0];
            line[i1 + 1] = bml[1];
            line[i1 + 2] = bml[2];
            line[i2] = bml[3];
            line[i2 + 1] = bml[4];
            line[i2 + 2] = bml[5];
            A.add(line);
        }

        if (useAngles) {
            // Adding the angles
            for (int i = 0; i < angles.length; i++) {
                int i1 = angles[i].getA1().getPos();
                int i2 = angles[i].getA2().getPos();
                int i3 = angles[i].getA3().getPos();
                int k1 = angles[i].getA1().getID();
                int k2 = angles[i].getA2().getID();
                int k3 = angles[i].getA3().getID();

                // Skips angles whose central atom is in a ring and whose two end atoms are either
                // both in rings or both outside them; an angle with exactly one ring end atom is
                // kept.
                if (ringAtoms.get(k2) && (ringAtoms.get(k1) == ringAtoms.get(k3)))
                    continue;           // ring angles are skipped
                double[] bml = angles[i].getBMatrixRow();
                double[] line = new double[mol.getAtomCount() * 3];
                line[i1] = bml[0];
                line[i1 + 1] = bml[1];
                line[i1 + 2] = bml[2];
                line[i2] = bml[3];
                line[i2 + 1] = bml[4];
                line[i2 + 2] = bml[5];
                line[i3] = bml[6];
                line[i3 + 1] = bml[7];
                line[i3 + 2] = bml[8];
                A.add(line);
            }
        }
        // Copies the collected rows into a matrix of rows by 3N, with the bond rows first.
        JLinAlg.Matrix ret = new JLinAlg.Matrix(A.size(), mol.getAtomCount() * 3);
        for (int i = 0; i < A.size(); i++) {
            ret.setRow(i, (double[]) A.get(i), 0);
        }
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("B matrix:");
            for (int i = 0; i < ret.nRows; i++) {
                Debug.debugstream.print(i + ". row ");
                for (int j = 0; j < ret.nCols; j++)
                    Debug.debugstream.print(ret.getElement(i, j) + ", ");
                Debug.debugstream.println();
            }
        }
        return ret;
    }

    public double[] projectVelocities(JLinAlg.Matrix B, double[] velocities) {
        if (useSolver) {
            if (solver == null)
                solver = new EquationSequenceSolver();
            // Solves B·x = B·v, where v is the velocity vector, and returns x as the projected
            // velocities.
            return solver.solve(B, JLinAlg.mVMultiply(B, velocities));
        } else {
            // Alternative path: B is rediagonalized, its inverse with threshold 0.001 is
            // multiplied by B, and that product is applied to the velocities.
            B.reDiagonalize(0.001);
            JLinAlg.Matrix BTB = JLinAlg.mMMultiply(B.getInverse(0.001), B);
            return JLinAlg.mVMultiply(BTB, velocities);
        }
    }
}
