package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * This class calculates the projection of all freedoms
 * (cartesian coordinates of each atoms) to those internals
 * supposed to be used (this operation builds up the B matrix).
 * This class provides functions for:
 * -projecting the Cartesian velocity vector to
 * the internal coordinate system
 * -getting the rank of the B matrix (the size of
 * the reduced inner coordinate system)
 */
public class InternalCoordinateProjection {
    
	private Molecule mol;
	private BMatrix bmat;
	private BitSet ringAtoms = new BitSet();
	private boolean useSolver = true;
	private EquationSequenceSolver eSS = null;
	private int projectionRank = 0;
	private Matrix inverse = null;
    int[][] connectionTab;
    
	/**
	 * Constructor for the class.
         * Creates the structures.
	 */
	InternalCoordinateProjection(Molecule mol) {
		this.mol = mol;
		bmat = new BMatrix(mol);
                // Ring membership is recorded by atom ID from the SSSR; the angle filter below
                // checks it with getID(), not with the coordinate position.
                int[][] sssr = mol.getSSSR();
                // As angles involving ring bond vectors are linear combinations
                // of other angles, they become redundant and have to be
                // projected out currently. This is done by identifying
                // ring atoms.
                for (int i = 0; i < sssr.length; i++)
                 for (int j = 0; j < sssr[i].length; j++)
                  ringAtoms.set(sssr[i][j]);
		if (useSolver)
			eSS = new EquationSequenceSolver();
	}

	/**
	 * Builds the B matrix rows of the bond lengths and valence angles
	 * for the given Cartesian coordinates.
	 */
        public Matrix calculateBondLengthB(double[] coords) {
            // Always true, so angle rows are always appended after the bond rows.
            boolean angle = true;
            bmat.setCrd(coords);
            bmat.calcBondGeom();
            BMatrix.BMatrixBond[] bond = bmat.getBonds();
            BMatrix.BMatrixAngle[] a = null;
            if (angle)
                a = bmat.getAngles();
            List list = new ArrayList();

            for (int i = 0; i < bond.length; i++) {
                // Each row spans all Cartesian freedoms (3 per atom). getPos() is taken as the
                // column of the atom's x; d holds x,y,z of A1 and then of A2.
                double[] temp = new double[mol.getAtomCount() * 3];
                int index = bond[i].getA1().getPos();
                int index2 = bond[i].getA2().getPos();
                double[] d = bond[i].getBMatrixRow();
                temp[index] = d[0];
                temp[index + 1] = d[1];
                temp[index + 2] = d[2];
                temp[index2] = d[3];
                temp[index2 + 1] = d[4];
                temp[index2 + 2] = d[5];
                list.add(temp);
            }
            if (angle) {
                for (int i = 0; i < a.length; i++) {
                    int index = a[i].getA1().getPos();
                    int index2 = a[i].getA2().getPos();
                    int index3 = a[i].getA3().getPos();
                    int ida1 = a[i].getA1().getID();
                    int ida2 = a[i].getA2().getID();
                    int ida3 = a[i].getA3().getID();
                    // The angle is dropped when its centre is a ring atom and both ends are on the
                    // same side: both in rings or both outside. For example, ring-ring-ring or
                    // H-ring-H is skipped, while ring-ring-H is kept.
                    if (ringAtoms.get(ida2) && (ringAtoms.get(ida1) == ringAtoms.get(ida3)))
                      continue;
                    double[] d = a[i].getBMatrixRow();
                    double[] temp = new double[mol.getAtomCount() * 3];
                    temp[index] = d[0];
                    temp[index + 1] = d[1];
                    temp[index + 2] = d[2];
                    temp[index2] = d[3];
                    temp[index2 + 1] = d[4];
                    temp[index2 + 2] = d[5];
                    temp[index3] = d[6];
                    temp[index3 + 1] = d[7];
                    temp[index3 + 2] = d[8];
                    list.add(temp);
                }
            }
            // Rows are the bonds in order, then the kept angles. With no bonds and no kept angles
            // the matrix has zero rows.
            Matrix bnew = new Matrix(list.size(), mol.getAtomCount() * 3);
            for (int i = 0; i < list.size(); i++)
                bnew.setRow(i, (double[])list.get(i), 0);
            // Bit 4 of the debug level dumps the full matrix row by row.
            if ((Debug.debuglevel & 4) > 0) {
              Debug.debugstream.println("B matrix:");
              for (int i = 0; i < bnew.nRows; i++) {
                Debug.debugstream.print(i+". row ");
                for (int j = 0; j < bnew.nCols; j++)
                  Debug.debugstream.print(bnew.getElement(i,j)+", ");
                Debug.debugstream.println();
              }
            }
            return bnew;
        }

	/**
	 * Project the cartesian velocity vector to the
	 * internal coordinate system
	 */
	public double[] projectVelocities(Matrix B, double[] v) {
		double[] internals = null;
		if (useSolver) {
			if (eSS == null)
				eSS = new EquationSequenceSolver();
			// Solves B x = B v, so the result is v expressed within the row space of B. The
			// solver's coefficient rank becomes the projection rank.
			double[] r = JLinAlg.mVMultiply(B, v);
			internals = eSS.solve(B,r);
			this.setProjectionRank(eSS.getCoeffRank());
			// A NaN result is only reported; it is still returned to the caller.
			if (!U.isDoubleOK(internals)) {
				System.err.println("Double NaN error found in equation solver.");
				ErrPrint.errPrint("EqSolver returned:",internals);
				ErrPrint.errPrint("EqSolver has got:",v);
			}
		} else {
			B.reDiagonalize(1e-3);
			Matrix invB = B.getInverse(1e-3);
			// invB * B is applied to v. This branch never updates projectionRank.
			Matrix result = JLinAlg.mMMultiply(invB, B);
			double[] rmul = JLinAlg.mVMultiply(result, v);
			internals = rmul;
		}
		return internals;
	}

	/**
	 * Return the rank of the projector (the size of the internal coordinate system)
	 */
	public int getProjectionRank() {
		// Stays 0 until the solver branch of projectVelocities has run.
		return projectionRank;
	}

	/**
	 * Invoked by other methods than the constructor
	 */
	private void setProjectionRank(int projectionRank) {
		this.projectionRank = projectionRank;
	}
}
