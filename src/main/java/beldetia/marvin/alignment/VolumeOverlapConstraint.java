package beldetia.marvin.alignment;

/** Interaction between two molecularGaussian (~product)*/

/** Implements the overlap-integral of two molecularGaussian-products. Linear minimization can be done on the set of these constraints
 * E.g. there might be more than on overlaps between nodes assigned to 2 distinct atoms of both molecules (in the case where Gaussian products are used) */
class VolumeOverlapConstraint implements Interaction {
	private MolecularGaussian node1;
	private MolecularGaussian node2;

	/** current product of the gaussians */
	private Gaussian prod;
	/**
	 * Stores the constant part of the derivative, which derivateDividedByDist scales.
	 */
	private double derivate = 0; //derivate of the overlap integral of prod
	private double energy = 0; //same as overlap
	private double typeScale = 0;
	private double currentColorWeight = 1;
	boolean disabled = false; //attached stuff is rigid -> dont apply this constraint

	VolumeOverlapConstraint(MolecularGaussian n1, MolecularGaussian n2) {
		prod = new Gaussian();
		node1 = n1;
		node2 = n2;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean dis) {
		disabled = dis;
	}

	public void setDisabled(AlignmentConstraint ai) {
		if (this.node1.equalsForDisabling(ai.getNode1())
				|| this.node1.equalsForDisabling(ai.getNode2())
				|| this.node2.equalsForDisabling(ai.getNode1())
				|| this.node2.equalsForDisabling(ai.getNode2())) {
			this.setDisabled(true);
		}
	}

	/** recalculates the Overlapintegral and the derivate for a new configuration */
	public void update() {
		// The product Gaussian must be recomputed before the energy or derivative, because both
		// are read from it.
		Gaussian.productOf(node1, node2, prod);
		double tmp = (Math.PI / prod.a);
		double prop = Math.sqrt(tmp * tmp * tmp);
		// Sign flips with the parity of the total member count: an even count adds, an odd count
		// subtracts. This is the usual inclusion–exclusion sign for Gaussian volume overlaps.
		double outerCoeff = -1;
		if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0)
			outerCoeff = 1;
		// Uses (pi/a)^{3/2} * p, the integral of a 3D Gaussian with exponent a and prefactor p,
		// times the derivative of the product exponent with respect to squared distance.
		derivate = -2 * (node1.a * node2.a / prod.a) * prod.p * prop
				* outerCoeff;
		energy = prod.integral() * outerCoeff;
	}

	/** recalculates type-dependant coeff (gaussianvolume * #type1(node1) * #type2(node2) */
	public void calcTypeScale(int t1, int t2, NodeColor cols) {
		typeScale = node1.getTypeScale(t1, cols) * node2.getTypeScale(t2, cols);
	}

	/** node-volume * #type1(node1) * #type2(node2) */
	public double getValue(double[] pt) {
		return prod.getValue(pt) * typeScale * currentColorWeight; //product-gaussian value
	}

	public MolecularGaussian getNode1() {
		return node1;
	}

	public MolecularGaussian getNode2() {
		return node2;
	}

	public double getDist() {
		return Math.sqrt(getDistSQ());
	}

	public double getDistSQ() {
		return node1.getDistSQ((Gaussian) node2);
	}

	/** returns the derivate of the un-Scaled overlap to the distance
	 * needed by the chainrule in gradient of DOF */
	public double derivateDividedByDist() {
		return -derivate * typeScale * currentColorWeight;
	}

	/** typeScale * volume-overlap ( volume are negative ) */
	public double getEnergy() {
		
		// The energy is negated here and scaled by type only; the color weight is applied by the
		// caller.
		return -energy * typeScale;
	}

	/** this interaction is the Overlap of Prod1, prod2. The products are build
	 * from PairWeight * nodeWeight * (nodeGaussian)_typeij
	 */
	@Override
	public String toString() {
		return "VolumeIntersectionConstraint between \n" + node1.toString()
				+ "\n" + node2.toString();
	}

	public void setCurrentColorWeight(double w) {
		currentColorWeight = w;
	}
	
	public double getCurrentColorWeight() {
		return currentColorWeight;
	}

	

}
