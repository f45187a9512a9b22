package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

/** Interpolation in a numerical series of iterations sharing a similar origin
 * in an N-dimensional space via direct inversion of the iterative subspace.
 * Preselection and other options are offered to redduce time of calculation.
 *
 */
public class DIISInterpolation {

    /**
     * Squared lengths and pivots at or below this value are treated as zero, both for duplicate
     * detection and for matrix inversion.
     */
    private double zeroLimit = 1e-12;

    /**
     * Zero or less means no upper bound on the number of vectors used; the center counts as one
     * component, hence the minus one where it is applied.
     */
    private int nComponentsMaxLimit = 0;

    /**
     * A minimum component count that can override the radius filter; like the maximum, it includes
     * the center.
     */
    private int nComponentsMinLimit = 0;

    /**
     * Zero or less leaves the rank of the Gram matrix unbounded; otherwise smallest eigenvalues
     * are dropped until the rank fits.
     */
    private int nDimensionMaxLimit = 0; // for redundant coordinates

    /**
     * An absolute radius; the effective cutoff is the larger of this and the relative radius times
     * the shortest candidate distance.
     */
    private double radiusLimit = 0.0;

    private double relativeRadiusLimit = 0.0;

    private int vectMaxLength = 0;

    private DIIS fullDIIS = null;

    /**
     * Set by any of the radius or component-count setters and never reset, so limits stay active
     * once touched.
     */
    private boolean useRadius = false;

    private BitSet except = null;

    public DIISInterpolation() {
    }

    public DIISInterpolation(double[][] subspaceVectors) {
        setSubspaceVectors(subspaceVectors);
    }

    /**
     * Averages the vectors after padding them to the longest length, e.g. {1,2} and {3} give
     * {2,1}. The ret array is summed into rather than cleared, so a non-null ret must start at
     * zero.
     */
    private double[] getCenter(double[][] vects, double[] ret) {
        if (null == ret) {
            ret = new double[vectMaxLength];
        }
        int iMax = vects.length;
        for (int i = 0; i < iMax; ++i) {
            ret = JLinAlg.VectAdd(vects[i], ret, ret);
        }
        return JLinAlg.VectScale(ret, 1.0 / iMax, ret);
    }

    /**
     * Returns one coefficient per subspace vector, or null until subspace vectors are set.
     */
    public double[] getCoefficients(double[] vect) {
        return getCoefficients(vect, null);
    }

    public double[] getCoefficients(double[] vect, double[] ret) {
        if (null == fullDIIS) {
            return null;
        }
        // The subspace is built lazily around the mean of all vectors on the first call and reused
        // afterwards.
        if (null == fullDIIS.differences) {
            fullDIIS.createSubspace(getCenter(fullDIIS.subspaceVectors, null));
        }
        return fullDIIS.getCoefficients(vect, ret);
    }

    public double getNComponentsMaxLimit() {
        return nComponentsMaxLimit;
    }

    public double getNComponentsMinLimit() {
        return nComponentsMinLimit;
    }

    public int getNDimensionMaxLimit() {
        return nDimensionMaxLimit;
    }

    public double getRadiusLimit() {
        return radiusLimit;
    }

    public double getRelativeRadiusLimit() {
        return relativeRadiusLimit;
    }

    public double[][] getSubspaceVectors() {
        if (null == fullDIIS) {
            return (double[][])null;
        }
        return fullDIIS.subspaceVectors;
    }

    public double getZeroLimit() {
        return zeroLimit;
    }

    public boolean isUseRadius() {
        return useRadius;
    }

    public void setNComponentsMaxLimit(int nComponentsMaxLimit) {
        useRadius = true;
        this.nComponentsMaxLimit = nComponentsMaxLimit;
    }

    public void setNComponentsMinLimit(int nComponentsMinLimit) {
        useRadius = true;
        this.nComponentsMinLimit = nComponentsMinLimit;
    }

    public void setNDimensionMaxLimit(int nDimensionMaxLimit) {
        this.nDimensionMaxLimit = nDimensionMaxLimit;
    }

    public void setRadiusLimit(double radiusLimit) {
        useRadius = true;
        this.radiusLimit = radiusLimit;
    }

    public void setRelativeRadiusLimit(double relativeRadiusLimit) {
        useRadius = true;
        this.relativeRadiusLimit = relativeRadiusLimit;
    }

    /**
     * Replaces the whole DIIS state, so a subspace built for earlier vectors is discarded.
     */
    public void setSubspaceVectors(double[][] subspaceVectors) {
        fullDIIS = new DIIS();
        vectMaxLength = 0;
        for (int i = 0; i < subspaceVectors.length; ++i) {  // maximum number of components over all subspace vectors
            if (subspaceVectors[i].length > vectMaxLength) {
                vectMaxLength = subspaceVectors[i].length;
            }
        }
        fullDIIS.subspaceVectors = subspaceVectors;
    }

    public void setZeroLimit(double zeroLimit) {
        this.zeroLimit = zeroLimit;
    }

    public BitSet getExcept() {
        return except;
    }

    /**
     * Sets a BitSet with bits corresponding to subspaceVectors as follows:
     * <br>1(bits) -> ...do not add(vector i) into redundant basis set
     * <br>0(bits) -> ...add(vector i) into redundant basis set
     */
    public void setExcept(BitSet except) {
        this.except = except;
    }

    /**
     * Holds one subspace: a center vector and the differences of the other chosen vectors from it.
     */
    private class DIIS {

        private double[][] subspaceVectors = (double[][])null;

        private double[][] differences = (double[][])null;

        private int centerIdx = -1;

        private int[] diffIndeces = null;

        private BitSet centerSet = null;

        private boolean checkLimits = false;

        /**
         * Chooses the non-excepted vector nearest to center as centerIdx, then collects the
         * differences of the rest. If every vector is excepted, centerIdx stays -1.
         */
        private void createSubspace(double[] center) { // chooses between active subspace vectors
            int iMax = subspaceVectors.length;

            ///////////////////////////////////////////////
            //
            // chooses the closes vector to "center"
            //
            double minDist = Double.MAX_VALUE;
            for (int i = 0; i < iMax; i++) {

                // except(i)==true : do not add(vector i) into redundant basis set
                if (null == except || !except.get(i)) {
                    double dist = JLinAlg.VLength(JLinAlg.vectSubtract(center, subspaceVectors[i]));
                    if (minDist > dist) {
                        minDist = dist;
                        centerIdx = i;
                    }
                }
            }

            boolean useRadiusMin = checkLimits && useRadius;
            // Sized for all vectors but the center; trimmed to the used count at the end.
            differences = new double[iMax - 1][];
            diffIndeces = new int[differences.length];
            centerSet = new BitSet(subspaceVectors.length); // the same size of subspaceVectors

            // contruct vector differences
            // pick the indeces of those vectors, which would be used
            int k = 0; // differences[k] index of differences array in the match with subspaceVectors array
            for (int i = 0; i < iMax; ++i) {
                if (i == centerIdx) {
                    centerSet.set(i);
                    continue;
                }
                // Written for excepted vectors too, but k does not advance, so the next vector
                // overwrites the slot.
                differences[k] = JLinAlg.vectSubtract(subspaceVectors[i], center);

                // except(i)==true : do not add(vector i) into redundant basis set
                if (null == except || !except.get(i)) {
                    diffIndeces[k] = i; // diffIndeces[k] will be index of the same component of a vector in subspaceVectors array, it is necessary for sorting
                    ++k;
                }
            }
            int kMax = k;

            ///////////////////////////////////////////////////
            //
            // chooses those vector differences, which are more
            // interpolation optimal
            //

            // with limits checked, the candidates are sorted by their distance from
            // the "center" and only those within the radius limit are kept,
            // bounded by the component count limits
            if (useRadiusMin) {
                if (nComponentsMaxLimit > 0) {
                    kMax = Math.min(kMax, nComponentsMaxLimit - 1);
                }
                // Only the first k entries hold kept candidates; the sort reorders lengths and
                // indices together.
                double[] diffLengths = new double[k]; // k~differences.length
                for (int i = 0; i < diffLengths.length; ++i) {
                    diffLengths[i] = JLinAlg.VLength(differences[i]);
                }
                DoubleIntQuickSort dsort = new DoubleIntQuickSort(1, diffLengths, diffIndeces);
                dsort.qsort();
                // For example, with a shortest distance of 0.5, a relative limit of 3 and an
                // absolute limit of 1, the cutoff is 1.5. A cutoff of zero accepts every
                // candidate.
                double minRadius = Math.max(radiusLimit, diffLengths[0] * relativeRadiusLimit);
                int nVectWithinLimit = 0;
                for (int i = 0; i < kMax; ++i) { // kMax candidate vectors sorted in distance order
                    if ((0 == minRadius) || diffLengths[i] <= minRadius) {
                        ++nVectWithinLimit;
                    }
                }
                // Keeps the vectors within the radius, but at least the minimum count minus one,
                // and never more than the maximum count minus one or than the number of
                // candidates.
                kMax = Math.min(kMax, Math.max(nVectWithinLimit, nComponentsMinLimit - 1));
            }

            ///////////////////////////////////////////////////
            //
            // chooses those vector differences, which are
            // linearly independant with the "center".
            //

            int l = 0;
            for (int i = 0; i < kMax; ++i) {
                // Differences are recomputed from the chosen center vector, not from the passed
                // center, and are compacted into the front of the array.
                differences[l] = JLinAlg.vectSubtract(subspaceVectors[diffIndeces[i]], subspaceVectors[centerIdx]);
                // A vector that coincides with the center joins the center set, so its weight is
                // later shared with the center.
                if (JLinAlg.VDot(differences[l], differences[l]) <= zeroLimit) {

                    // centerSet[diffIndeces[i] == true] must exclude diffIndeces[i] from redundant basis set
                    centerSet.set(diffIndeces[i]);
                } // except(diffIndeces[i])==true : do not add(vector diffIndeces(i)) into redundant basis set
                else if (null == except || !except.get(diffIndeces[i])) {
                    diffIndeces[l] = diffIndeces[i];
                    ++l;
                }
            }
            int lMax = l;
            if (differences.length > lMax) {
                double[][] tmpDD = differences;
                int[] tmpDI = diffIndeces;
                differences = new double[lMax][];
                diffIndeces = new int[lMax];
                for (int i = 0; i < lMax; ++i) {
                    differences[i] = tmpDD[i];
                    diffIndeces[i] = tmpDI[i];
                }
            }
        }

        /**
         * First projects vectX onto the span of the differences; with radius limits, rebuilds a
         * subspace around that projection before solving.
         */
        private double[] getCoefficients(double[] vectX, double[] ret) {
            if (ret == null) {
                ret = new double[subspaceVectors.length];
            }
            JLinAlg.Matrix X = new JLinAlg.Matrix(differences);
            X = X.getInverse(zeroLimit);

            double[] XvectX = JLinAlg.mtVMultiply(X, JLinAlg.vectSubtract(vectX, subspaceVectors[centerIdx]));
            double[] vectXP = JLinAlg.VLinComb(XvectX, differences, null);
            vectXP = JLinAlg.VectAdd(vectXP, subspaceVectors[centerIdx], vectXP);

            if (useRadius) {
                DIIS tempDIIS = new DIIS();
                tempDIIS.subspaceVectors = subspaceVectors;
                tempDIIS.checkLimits = true;
                tempDIIS.createSubspace(vectXP);
                ret = tempDIIS.getSimpleCoefficients(vectX, ret);
            } else {
                ret = getSimpleCoefficients(vectX, ret);
            }
            return ret;
        }

        private double[] getSimpleCoefficients(double[] vectX, double[] ret) { // here "center" means subspace vector being closest to vectX
            if (ret == null) {
                ret = new double[subspaceVectors.length];
            } else { // it sets all components to 0.0
                JLinAlg.VectClear(ret);
            }
            // Coefficients always sum to one: the center starts at 1 and each difference weight is
            // subtracted from it.
            ret[centerIdx] = 1.0;

            double[] dXM = JLinAlg.vectSubtract(vectX, subspaceVectors[centerIdx]);

            System.err.println("Shortest metrid from center is " + JLinAlg.VDot(dXM, dXM) + " (" + zeroLimit + ")");

            double dXX = JLinAlg.VDot(dXM, dXM);
            if (dXX > zeroLimit) {
                //
                // REDUNDANCY HANDLING FOLLOWS
                //

                // matrix type bits
                BitSet transp = new BitSet();
                transp.set(2);
                transp.set(1);

                // Gram matrix of the difference vectors (upper triangle is filled)
                JLinAlg.Matrix M = new JLinAlg.Matrix(differences.length, differences.length, transp);
                for (int i = 0; i < differences.length; i++) {
                    for (int j = i; j < differences.length; j++) {
                        M.setElement(i, j, JLinAlg.VDot(differences[i], differences[j]));
                    }
                }

                // diagonalizes "M" and sets its rank
                M.reDiagonalize(zeroLimit);
                // The rank is chosen relative to the squared distance dXX, so an eigenvalue that
                // is tiny compared with it is dropped.
                JLinAlg.SetRank(M, dXX);

                // handles limit on size of matrix
                while (nDimensionMaxLimit > 0 && M.nRank > nDimensionMaxLimit) {
                    JLinAlg.SetRank(M, M.aEVa.getElement(0, 0), false);
                }

                // projections of "dXM" onto the difference vectors
                double[] dXDiff = new double[differences.length];
                for (int i = 0; i < dXDiff.length; i++) {
                    dXDiff[i] = JLinAlg.VDot(dXM, differences[i]);
                }

                dXDiff = JLinAlg.mVMultiply(M.getInverse(), dXDiff);

                for (int i = 0; i < dXDiff.length; i++) {
                    ret[diffIndeces[i]] = dXDiff[i];
                    ret[centerIdx] -= dXDiff[i];
                }
            }

            //
            // handling of possible extra degrees of freedom
            // which might appear in a 0D co-ordinate space
            //
            int zeroDimension = centerSet.cardinality();
            System.err.println("Degree of 0D redundancy: " + zeroDimension);
            // For example, a center weight of 0.6 shared by 3 coincident vectors gives each of
            // them 0.2.
            if (zeroDimension > 1) {
                // distributes coeff over these "dimensions"
                double unifiedCoef = ret[centerIdx] / zeroDimension;
                for (int i = 0; i < subspaceVectors.length; ++i) { // ret.length==subspaceVectors.length
                    if (centerSet.get(i)) {
                        ret[i] = unifiedCoef;
                    }
                }
            }
            return ret;
        }
    }
}
