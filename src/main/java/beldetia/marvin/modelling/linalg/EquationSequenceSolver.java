/*
 * Solves a system with a possibly non-square coefficient matrix A by finding y with A·Aᵀ·y equal
 * to the residual, then returning Aᵀ·y. If no approximate inverse of A·Aᵀ is stored and none is to
 * be estimated, one call inverts A·Aᵀ directly. Otherwise an iterative line search runs along
 * directions taken from the stored inverse, and updateSR1 refines that inverse after each step.
 * The inverse persists between calls, so a first direct solve seeds later iterative ones.
 */
package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

/** Iterative solver minimizing the norm of the residuals
 * with SR1 updates of an approximate inverse.
 */
public class EquationSequenceSolver { // Non symmetric, not necessarily square matrices are allowed

    private JLinAlg.Matrix coeffMat = null;

    /**
     * Approximate inverse of A·Aᵀ, nRows by nRows; solve builds it lazily, and it is kept and
     * updated across calls.
     */
    private JLinAlg.Matrix inverse = null;

    /**
     * When false and no inverse exists, solve inverts A·Aᵀ exactly instead of iterating from a
     * diagonal guess.
     */
    private boolean estimatedInitialInverse = false;

    private double convergenceLimit = 0.0;

    private double convergence = 1.0e-8;

    private int verboseLevel = 0;

    private int coeffRank = 0;

    public double[] solve(double[] residual) {
        return solve(residual, (double[])null);
    }

    public double[] solve(double[] residual, double[] ret) {
        // The stopping threshold is the norm of the incoming residual, reset on every call.
        convergenceLimit = JLinAlg.VLength(residual);
        if (null == coeffMat) {
            throw new UnsupportedOperationException("Coefficient matrix has not been set in EquationSequenceSolver.solve().");
        }
        if (ret == null) {
            ret = new double[coeffMat.nCols];
        }

        double[] orig = new double[residual.length];
        double[] origApprox = new double[residual.length];
        double[] g = new double[residual.length];
        double[] gRed = new double[residual.length];

        //calculate changes in variables
        if (inverse == null) {

            //prep
            BitSet transp = new BitSet();
            transp.set(2);
            transp.set(1);
            inverse = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, transp);

            // Direct path: returns Aᵀ·(A·Aᵀ)⁻¹·residual at once and leaves the copied inverse in
            // place for later calls.
            if (!estimatedInitialInverse) {

                //prep
                JLinAlg.Matrix coeffMatMt = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, transp);
                JLinAlg.mMtMultiply(coeffMat, coeffMat, coeffMatMt);
                JLinAlg.Matrix coeffMatMtInv = coeffMatMt.getInverse();
                setCoeffRank(coeffMatMt.nRank);

                //copy inverse
                for (int i = 0; i < inverse.nRows; ++i) {
                    for (int j = 0; j <= i; ++j) {
                        inverse.setElement(i, j, coeffMatMtInv.getElement(i, j));
                    }
                }

                double[] origInv = JLinAlg.mVMultiply(inverse, residual, orig);
                return JLinAlg.mtVMultiply(coeffMat, origInv, ret);
            }

            //inicialize inverse to get uniform metric
            double diag;
            // Diagonal guess: entry i is 1 over the squared length of row i of A, or 0 when that
            // is within the zero limit; for example, a row (3, 4) gives 1/25.
            for (int i = 0; i < inverse.nRows; ++i) {
                diag = coeffMat.rowDot(i, i);
                if (Math.abs(diag) > inverse.zeroLimit) {
                    diag = 1.0 / diag;
                } else {
                    diag = 0.0;
                }
                inverse.setElement(i, i, diag);
            }

        }

        // orig accumulates y from zero, and resid starts as a copy of the residual.
        double[] resid = JLinAlg.VectCopy(residual, origApprox);
        int j = 0;
        // There is no iteration cap: the loop ends only when the residual norm drops to the limit.
        while (true) {

            g = JLinAlg.mVMultiply(inverse, resid, g);
            gRed = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, g), gRed);
            // Step length that minimizes |resid − alpha·gRed|, where gRed = A·Aᵀ·g is the image of
            // the direction.
            double alpha = JLinAlg.VDot(resid, gRed) / JLinAlg.VDot(gRed, gRed);
            double alpha_max = alpha;
            // A step below 0.001 switches the direction to the residual itself; alpha_max keeps
            // the first value for the log.
            if (alpha < 0.001) {
                /* using steepest gradient techunique */
                JLinAlg.VectCopy(resid, g);
                gRed = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, g), gRed);
                alpha = JLinAlg.VDot(resid, gRed) / JLinAlg.VDot(gRed, gRed);
            }

            JLinAlg.VectScaleAndAdd(orig, alpha, g, orig);
            // Secant pair: after the update the inverse maps gRed to g.
            inverse = updateSR1(gRed, g, inverse);
            // The residual is recomputed from the total y rather than updated step by step; gRed
            // is reused as scratch.
            resid = JLinAlg.vectSubtract(residual, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, orig), gRed), resid);
            ++j;

            if (verboseLevel > 0) {
                System.err.println("Solver:\t" + j + "\t" + JLinAlg.VLength(resid) + "\t" + convergenceLimit + "\t" + alpha_max + "\t" + alpha);
            }

            if (JLinAlg.VLength(resid) <= convergenceLimit) {
                break;
            }
        }

        return JLinAlg.mtVMultiply(coeffMat, orig, ret);

    }

    /**
     * Symmetric rank-one update in place: adds s·sᵀ/(s·absCoords) with s = resCoords −
     * G·absCoords, so that G then maps absCoords to resCoords, and returns the same matrix object.
     */
    public static JLinAlg.Matrix updateSR1(double[] absCoords, double[] resCoords, JLinAlg.Matrix gMatrix) {
        double[] subVect = JLinAlg.vectSubtract(resCoords, JLinAlg.mVMultiply(gMatrix, absCoords));
        double dotDown = JLinAlg.VDot(subVect, absCoords);
        // A near-zero denominator would blow up the update, so the matrix is left unchanged.
        if (Math.abs(dotDown) < gMatrix.zeroLimit) {
            return gMatrix;
        }
        for (int i = 0; i < subVect.length; i++) {
            for (int j = 0; j <= i; ++j) {
                gMatrix.setElement(i, j, gMatrix.getElement(i, j) + subVect[i] * subVect[j] / dotDown);
            }
        }
        return gMatrix;
    }

    public double[] solve(JLinAlg.Matrix coeff, double[] residual) {
        setCoeffMat(coeff);
        return solve(residual);
    }

    /**
     * Note the argument order: the output array comes before the residual.
     */
    public double[] solve(JLinAlg.Matrix coeff, double[] ret, double[] residual) {
        setCoeffMat(coeff);
        return solve(residual, ret);
    }

    public JLinAlg.Matrix getCoeffMat() {
        return coeffMat;
    }

    public void setCoeffMat(JLinAlg.Matrix coeff) {
        this.coeffMat = coeff;
    }

    public JLinAlg.Matrix getInverse() {
        return inverse;
    }

    public void setInverse(JLinAlg.Matrix inverse) {
        this.inverse = inverse;
    }

    public boolean isEstimatedInitialInverse() {
        return estimatedInitialInverse;
    }

    public void setEstimatedInitialInverse(boolean estimatedInitialInverse) {
        this.estimatedInitialInverse = estimatedInitialInverse;
    }

    public void setConvergence(double convergence) {
        this.convergence = convergence;
    }

    public double getConvergence() {
        return convergence;
    }

    public int getCoeffRank() {
        return this.coeffRank;
    }

    private void setCoeffRank(int coeffRank) {
        this.coeffRank = coeffRank;
    }

}
