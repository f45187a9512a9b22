package beldetia.marvin.alignment;

/**
 * Describes an interaction between two Node objects of two different
 * molecules.
 *
 */
class AlignmentConstraint extends Constraint {

    /**
     * The constraint is matches. Notice that other constraint with
     * lower weight may indicate that some atom pairs are too close although
     * they are
     * near in this constraint but they also must be approximatly overlapped
     * with the same function part defined by the other constraint.
     */
    public static final int MATCH_FOUND = 0;
    /**
     * This constraint was added by orientation code.
     */
    public static final int ADDED_BY_ORIENTATION = 1;
    /**
     * This constraint was added by user.
     */
    public static final int ADDED_BY_USER = 2;
    /**
     * This constraint is simply in effect in optimization.
     */
    public static final int ENABLED = 3;
    /**
     * This constraint is disabled, in optimization don't care. Value of this
     * constraint considered 0.
     */
    public static final int DISABLED_GAUSS = 4;

    /**
     * Status of match in molecules.
     */
    int status = ENABLED;

    /**
     * Both nodes must belong to different molecules and each must be a real atom or a
     * MultiCenterGaussian.
     */
    public AlignmentConstraint(Node node1, Node node2, double param1, double param2, PotentialType type) throws AlignmentException {

        // The potential starts as null here and is set by changePot below.
        super(node1, node2, null);
        if (node1.getMolID() == node2.getMolID()) {
            throw new AlignmentException("MolIDs for alignment constraint cannot be equal. ");
        }
        if (!node1.isRealAtom() && !(node1 instanceof MultiCenterGaussian) ) {
            throw new AlignmentException("Alignment constraint can be added only between real atoms. ");
        }
        if (!node2.isRealAtom() && !(node2 instanceof MultiCenterGaussian) ) {
            throw new AlignmentException("Alignment constraint can be added only between real atoms. ");
        }
        changePot(param1, param2, type);

    }

    /**
     * Types not handled here, such as BOWL, leave pot unchanged, which is null when called from
     * the constructor.
     */
    public final void changePot(double param1, double param2, PotentialType type) {
        if (type == PotentialType.QUADRATIC) {
            this.pot = new QuadraticPotentialZeroR0(param1, param2);
        } else if (type == PotentialType.HALF_BOWL) {
            this.pot = new ExternalHalfBowlPotential(param1, param2);
        } else if (type == PotentialType.GAUSSIAN) {
            this.pot = new GaussianPotential(param1, param2);
        } else if (type == PotentialType.GAUSSIAN_DOUBLE) {
            this.pot = new GaussianPotentialDouble(param1, param2);
        } else if (type == PotentialType.EXPANDING) {
            this.pot = new ExpandingPotential(param1);
        }
    }

    public String toString() {
        return super.toString() + "w: " + pot.getWeight() + " status:" + status;
    }

    /**
     * A disabled constraint adds neither energy nor gradient, but it keeps its weight and still
     * counts in calcRMSD.
     */
    public double getEnergy() {
        if (status == DISABLED_GAUSS) {
            return 0;
        } else {
            return super.getEnergy();
        }
    }

    public double derivateDividedByDist() {
        if (status == DISABLED_GAUSS) {
            return 0;
        } else {
            return super.derivateDividedByDist();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getWeight() {
        return pot.getWeight();
    }

    /**
     * Only for Gaussian. Weight is sqrt of this potential linked weight.
     */
    public double getWeightSqrt() {
        //todo impl for gaussian pot
        return 1;
    }
}
