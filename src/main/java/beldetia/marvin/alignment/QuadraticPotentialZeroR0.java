/*
 * Uses the same harmonic form as the target-distance potential with r0 fixed at zero, weight*r^2,
 * so it pulls distances toward zero. getType reports QUADRATIC for both classes, so the type alone
 * does not tell them apart.
 */
package beldetia.marvin.alignment;

class QuadraticPotentialZeroR0 implements PotentialFunction {
    public QuadraticPotentialZeroR0(double weight, double tolerance) {
        this.tolerance = tolerance;
        this.weight = weight;
    }
    @Override
    public double functionValue(double r) {
        return this.weight * r*r;
    }

    /**
     *  - first derivative of quadratic/r
     * @param x distance
     * @return
     */
    @Override
    public double functionDerivateDividedByDist(double x) {
        // The derivative 2*weight*x divided by x cancels to a constant, so no small-distance guard
        // is needed and x is unused.
        return 2*weight;
    }
    @Override
    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }
    double weight;
    double tolerance;

    public double getWeight() {
        return weight;
    }

    /**
     * Interaction energy is f(d) = weight*d^2
     * @param weight
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }
    @Override
    public double getTolerance() {
        return tolerance;
    }

    @Override
    public boolean isOk(double dist) {
        return dist < tolerance;
    }
}
