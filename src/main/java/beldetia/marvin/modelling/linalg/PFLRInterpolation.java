/*
 * Expresses a target vector as an affine combination of stored vectors, returning one weight per
 * stored vector. setSubspaceVectors loads the vectors into an inner DIIS object. The first
 * getCoefficients call picks a center and builds difference vectors from it, and these are reused
 * until new vectors are set. Each query projects the target onto the span of the differences, may
 * rebuild a reduced subspace around that projection using the radius and component limits, and
 * then solves the normal equations for the weights.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

public class PFLRInterpolation {
	/** set of indices to be used on length calculations
	 *  (null = use all elements)                              */
	private BitSet selection = null;
	
	public BitSet getSelection() {
		return selection;
	}

	public void setSelection(BitSet selection) {
		this.selection = selection;
	}

	/**
	 * Threshold for squared lengths and for matrix inversion: a target or difference whose squared
	 * length is at or below it counts as zero.
	 */
	private double zeroLimit = 0.000000000001;
	/**
	 * Component and dimension limits; a value of 0 disables each one.
	 */
	private int nComponentsMaxLimit = 0;
	private int nComponentsMinLimit = 0;
	private int nDimensionMaxLimit  = 0;
	
	/**
	 * Absolute and nearest-relative radius limits; when both are 0, no radius cut applies.
	 */
	private double radiusLimit         = 0.0;
	private double relativeRadiusLimit = 0.0;
	
 	private int vectMaxLength = 0;

	private DIIS fullDIIS = null;
	
	private boolean useRadius = false;
	
	/** elements of the 'except' attribute in the DIIS correspond to the
	 *  elements in 'fullDIIS.subspaceVectors' */
	private BitSet except = null;
	
	private boolean useCenter = false;

	public boolean isUseCenter() {
		return useCenter;
	}

	public void setUseCenter(boolean useCenter) {
		this.useCenter = useCenter;
	}

	public PFLRInterpolation() {
	}

	public PFLRInterpolation(double[][] vectors) {
		this.setSubspaceVectors(vectors);
	}

    /**
     * Sums the vectors through JLinAlg.VectAdd into a buffer sized to the longest vector, then
     * scales by 1/count; a non-null buffer is added into, so it must start zeroed. Example: {1,2}
     * and {3,4} give {2,3}.
     */
    private double[] getCenter(double[][] vectors, double[] center) {
    	if (center == null) {
    		center = new double[vectMaxLength];
    	}
    	int length = vectors.length;
    	for (int i = 0; i < length; i++) {
			center = JLinAlg.VectAdd(vectors[i], center, center, this.selection);
		}
    	return JLinAlg.VectScale(center, 1.0/(double)length, center);
    }

	public double[] getCoefficients(double[] target) {
		return this.getCoefficients(target, null);
	}

	/**
	 * The subspace is built lazily, because differences stays null only until this first call;
	 * later calls reuse that center even if useCenter or except change. Returns null when no
	 * vectors were set.
	 */
	public double[] getCoefficients(double[] target, double[] coefficients) {
		if (fullDIIS == null) {
			return null;
		}
		if (fullDIIS.differences == null) {
			if (this.isUseCenter()) {
				fullDIIS.createSubspace(this.getCenter(fullDIIS.subspaceVectors, null));
			} else {
				fullDIIS.createSubspace(fullDIIS.subspaceVectors[0]);
			}
		}
		return fullDIIS.getCoefficients(target, coefficients);
	}

	public double getNComponentsMaxLimit() {
		return this.nComponentsMaxLimit;
	}

	public double getNComponentsMinLimit() {
		return this.nComponentsMinLimit;
	}

	public int getNDimensionMaxLimit() {
		return this.nDimensionMaxLimit;
	}

	public double getRadiusLimit() {
		return this.radiusLimit;
	}

	public double getRelativeRadiusLimit() {
		return this.relativeRadiusLimit;
	}

	public double[][] getSubspaceVectors() {
		if (fullDIIS == null) {
			return null;
		} else {
			return fullDIIS.subspaceVectors;
		}
	}

	public double getZeroLimit() {
		return this.zeroLimit;
	}

	public boolean isUseRadius() {
		return this.useRadius;
	}

	/**
	 * This setter and the other three radius/component limit setters also switch on useRadius;
	 * setNDimensionMaxLimit and setZeroLimit do not.
	 */
	public void setNComponentsMaxLimit(int d) {
		this.useRadius = true;
		this.nComponentsMaxLimit = d;
	}

	public void setNComponentsMinLimit(int d) {
		this.useRadius = true;
		this.nComponentsMinLimit = d;
	}

	public void setNDimensionMaxLimit(int d) {
		this.nDimensionMaxLimit = d;
	}

	public void setRadiusLimit(double d) {
		this.useRadius  = true;
		this.radiusLimit = d;
	}

	public void setRelativeRadiusLimit(double d) {
		this.useRadius  = true;
		this.relativeRadiusLimit = d;
	}

	/**
	 * A fresh DIIS discards any built subspace. The array itself is stored, not copied, and
	 * vectMaxLength sizes the buffer in getCenter.
	 */
	public void setSubspaceVectors(double[][] vectors) {
		fullDIIS = new DIIS();
		vectMaxLength = 0;
	    for (int i = 0; i < vectors.length; i++) {
	        if (vectors[i].length > this.vectMaxLength) {
	        	this.vectMaxLength = vectors[i].length;
	        }
	    }
	    fullDIIS.subspaceVectors = (double[][]) vectors;
	}

	public void setZeroLimit(double d) {
		this.zeroLimit = d;
	}

	public BitSet getExcept() {
		return except;
	}

	public void setExcept(BitSet except) {
		this.except = except;
	}

	/**
	 * Holds the stored vectors, the center index, the difference vectors, diffIndeces (which maps
	 * each difference back to its stored vector) and centerSet (the stored vectors treated as the
	 * center).
	 */
	private class DIIS {
		
		private double[][] subspaceVectors = (double[][]) null;

		private double[][] differences = (double[][]) null;
		
		private int centerIdx = -1;
		private int[] diffIndeces = null;
		
		private BitSet centerSet = null;
		private boolean checkLimits = false;


		/**
		 * Picks as center the non-excepted stored vector closest to vector. With checkLimits and
		 * useRadius, candidates are sorted by distance and cut to at most nComponentsMaxLimit-1,
		 * leaving one slot for the center, then to those within maxRadius, but never below
		 * nComponentsMinLimit-1.
		 */
		private void createSubspace(double[] vector) {
			int length = this.subspaceVectors.length;
			
			double dist, minDist = Double.MAX_VALUE;
			for (int i = 0; i < length; i++) {
				if ((PFLRInterpolation.this.except == null) || (!PFLRInterpolation.this.except.get(i))) {
					dist = JLinAlg.VLength(JLinAlg.vectSubtract(vector, this.subspaceVectors[i]), PFLRInterpolation.this.selection);
					if (dist < minDist) {
						minDist = dist;
						centerIdx = i;
					}
				}
			}
			boolean useRadius_partrem = (checkLimits) && (PFLRInterpolation.this.useRadius);
			// Sized for every non-center vector, then trimmed at the end to the count actually
			// kept.
			this.differences = new double[length-1][];
			this.diffIndeces = new int[this.differences.length];
			this.centerSet   = new BitSet(this.subspaceVectors.length);
			int countIdx = 0;
			for (int i = 0; i < length; i++) {
				if (i != centerIdx) {
					this.differences[countIdx] = JLinAlg.vectSubtract(this.subspaceVectors[i], vector, PFLRInterpolation.this.selection);
					if ((PFLRInterpolation.this.except == null) || (!PFLRInterpolation.this.except.get(i))) {
						this.diffIndeces[countIdx] = i;
						countIdx++;
					}
				} else {
					this.centerSet.set(i);
				}
			}
			int countRemaining = countIdx;
			if (useRadius_partrem) {
				if (PFLRInterpolation.this.nComponentsMaxLimit > 0) {
					countRemaining = Math.min(countRemaining, PFLRInterpolation.this.nComponentsMaxLimit - 1);
				}
				double[] radii = new double[countIdx];
				for (int i = 0; i < radii.length; i++) {
					radii[i] = JLinAlg.VLength(this.differences[i], PFLRInterpolation.this.selection);
				}
				// orders the candidate indices by their distance from the given vector
				new DoubleIntQuickSort(1, radii, this.diffIndeces).qsort();
			    // Example: radiusLimit 0.5, nearest radius 2 and relativeRadiusLimit 1.5 give
			    // maxRadius 3. With both limits at 0 the result is 0, and the check below accepts
			    // every candidate.
			    double maxRadius = Math.max(PFLRInterpolation.this.radiusLimit,
			    		                      radii[0] * PFLRInterpolation.this.relativeRadiusLimit);
			    int count = 0;
			    for (int i = 0; i < countRemaining; i++) {
			        if ((maxRadius == 0.0) || (radii[i] <= maxRadius)) {
			            count++;
			        }
			    }
			    // Example: a max limit of 5 leaves 4 candidates; if 2 lie within the radius and
			    // the min limit is 4, then max(2,3)=3 differences are kept.
			    countRemaining = Math.min(countRemaining, Math.max(count, PFLRInterpolation.this.nComponentsMinLimit - 1));
			}
			// Rebuilds the differences relative to the chosen stored center instead of the input
			// vector. A difference with squared length within zeroLimit is a duplicate of the
			// center and joins centerSet instead of the basis.
			countIdx = 0;
			for (int i = 0; i < countRemaining; i++) {
				this.differences[countIdx] = JLinAlg.vectSubtract(this.subspaceVectors[this.diffIndeces[i]], this.subspaceVectors[this.centerIdx], PFLRInterpolation.this.selection);
				if (JLinAlg.VDot(this.differences[countIdx], this.differences[countIdx], PFLRInterpolation.this.selection) <= PFLRInterpolation.this.zeroLimit) {
					this.centerSet.set(i);
				} else if ((PFLRInterpolation.this.except == null) || (!PFLRInterpolation.this.except.get(i))) {
					this.diffIndeces[countIdx] = this.diffIndeces[i];
					countIdx++;
				}
			}
			if (this.differences.length > countIdx) {
				double[][] differencesOld = this.differences;
				int[] diffhablesOld = this.diffIndeces;
				this.differences = new double[countIdx][];
				this.diffIndeces = new int[countIdx];
				for (int i = 0; i < countIdx; i++) {
					this.differences[i] = differencesOld[i];
					this.diffIndeces[i]  = diffhablesOld[i];
				}
			}
		}
		
		/**
		 * Multiplies the centered target by the inverse of the difference matrix, recombines the
		 * differences and adds the center back, giving a point in the subspace. With limits on,
		 * that point chooses a fresh partial subspace, so the kept neighbours follow where the
		 * target projects.
		 */
		private double[] getCoefficients(double[] target, double[] coefficients) {
			if (coefficients == null) {
				coefficients = new double[this.subspaceVectors.length];
			}
			JLinAlg.Matrix diffMatrix = new JLinAlg.Matrix(this.differences);
			diffMatrix = diffMatrix.getInverse(PFLRInterpolation.this.zeroLimit);
			double[] centeredTarget = JLinAlg.vectSubtract(target, this.subspaceVectors[this.centerIdx], PFLRInterpolation.this.selection);
			centeredTarget = JLinAlg.mtVMultiply(diffMatrix, centeredTarget);
			centeredTarget = JLinAlg.VLinComb(centeredTarget, this.differences, null);
			centeredTarget = JLinAlg.VectAdd(centeredTarget, this.subspaceVectors[this.centerIdx], centeredTarget, PFLRInterpolation.this.selection);
			if (PFLRInterpolation.this.useRadius) {
				DIIS partialDIIS = new DIIS();
				partialDIIS.subspaceVectors = this.subspaceVectors;
				partialDIIS.checkLimits = true;
				partialDIIS.createSubspace(centeredTarget);
				return partialDIIS.getSimpleCoefficients(target, coefficients);
			} else {
				return getSimpleCoefficients(target, coefficients);
			}
		}
		
		/**
		 * Solves Q d = D^T t, where Q is the Gram matrix of the differences and t is the target
		 * minus the center. Each difference gets its d value, and the center gets 1 minus their
		 * sum. Example in one dimension: stored {0} and {2}, center 0, target {0.5}: Q=4, right
		 * side 1, d=0.25, weights 0.75 and 0.25.
		 */
		private double[] getSimpleCoefficients(double[] target, double[] coefficients) {
			if (coefficients == null) {
				coefficients = new double[this.subspaceVectors.length];
			} else {
				JLinAlg.VectClear(coefficients);
			}
			coefficients[this.centerIdx] = 1.0;
			double[] centeredTarget = JLinAlg.vectSubtract(target, this.subspaceVectors[this.centerIdx], PFLRInterpolation.this.selection);
			double distCenter = JLinAlg.VDot(centeredTarget, centeredTarget, PFLRInterpolation.this.selection);
			// A target within zeroLimit of the center keeps the full weight of 1 on the center.
			if (JLinAlg.VDot(centeredTarget, centeredTarget, PFLRInterpolation.this.selection) > PFLRInterpolation.this.zeroLimit) {
				BitSet selection = new BitSet();
				selection.set(2);
				selection.set(1);
				JLinAlg.Matrix mtQ = new JLinAlg.Matrix(this.differences.length, this.differences.length, selection);
				// Only the upper triangle is filled; Q is symmetric because each entry is a dot
				// product.
				for (int i = 0; i < this.differences.length; i++) {
					for (int j = i; j < this.differences.length; j++) {
						mtQ.setElement(i, j, JLinAlg.VDot(this.differences[i], this.differences[j], PFLRInterpolation.this.selection));
					}
				}
				mtQ.reDiagonalize(PFLRInterpolation.this.zeroLimit);
				JLinAlg.SetRank(mtQ, distCenter);
				double[] vector = null;
				double[] dVector = null;
				// Lowers the rank of Q while it exceeds a positive nDimensionMaxLimit; a limit of
				// 0 keeps the rank that SetRank chose from distCenter.
				while ((PFLRInterpolation.this.nDimensionMaxLimit > 0) && (mtQ.nRank > PFLRInterpolation.this.nDimensionMaxLimit)) {
					JLinAlg.SetRank(mtQ, mtQ.aEVa.getElement(0,0), false);
				}
				vector = new double[this.differences.length];
				for (int i = 0; i < vector.length; i++) {
					vector[i] = JLinAlg.VDot(centeredTarget, this.differences[i], PFLRInterpolation.this.selection);
				}
				dVector = JLinAlg.mVMultiply(mtQ.getInverse(), vector);
				for (int i = 0; i < dVector.length; i++) {
					coefficients[this.diffIndeces[i]] = dVector[i];
					coefficients[this.centerIdx] -= dVector[i];
				}
			}
			// When several stored vectors count as the center, they share its weight equally; for
			// example, 0.75 over 3 gives 0.25 each.
			int countEqual = this.centerSet.cardinality();
			if (countEqual > 1) {
				double newFactor = coefficients[this.centerIdx]/(double) countEqual;
				for (int i = 0; i < this.subspaceVectors.length; i++) {
					if (this.centerSet.get(i)) {
						coefficients[i] = newFactor;
					}
				}
			}
			return coefficients;
		}
	}

}
