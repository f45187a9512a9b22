/*
 * Sums two Gaussian potentials into one potential function. The first uses the given weight and
 * tolerance, and the second uses both scaled by magic. Values and derivatives are the sums of the
 * two parts. Weight and tolerance are reported from the first part, while isOk is decided by the
 * second.
 */
package beldetia.marvin.alignment;

/**
 * Ket gaussi potencialfuggveny osszege
 * @see beldetia.marvin.alignment.PotentialFunction
 */
class GaussianPotentialDouble implements PotentialFunction {

    // a ket fuggveny
    GaussianPotential g1;
    GaussianPotential g2;
    
    /**
     * Field initializers run before the constructor body, so g2 sees 0.2. For example, weight 10
     * and tolerance 2 give g2 weight 2 and tolerance 0.4. Changing magic later leaves g2
     * unchanged.
     */
    double magic = 0.2; // konstans szorzo a masodik fuggvenyhez

    public GaussianPotentialDouble(double weight, double tolerance) {
        g1 = new GaussianPotential(weight, tolerance);
        g2 = new GaussianPotential(weight * magic, tolerance * magic);
    }
    
    /**
     * @see beldetia.marvin.alignment.PotentialFunction#functionValue(double)
     */
    public double functionValue(double dist) {
        return g1.functionValue(dist) + g2.functionValue(dist);
    }

    /**
     * @see beldetia.marvin.alignment.PotentialFunction#functionDerivateDividedByDist(double)
     */
    public double functionDerivateDividedByDist(double dist) {
        return g1.functionDerivateDividedByDist(dist) + 
               g2.functionDerivateDividedByDist(dist);
    }

    /**
     * @see beldetia.marvin.alignment.PotentialFunction#getType()
     */
    public PotentialType getType() {
        return PotentialType.GAUSSIAN_DOUBLE;
    }

    /**
     * @see beldetia.marvin.alignment.PotentialFunction#getWeight()
     */
    public double getWeight() {
        // Returns only g1's weight, not the combined weight of both parts.
        return g1.getWeight();
    }

    /**
     * @see beldetia.marvin.alignment.PotentialFunction#getTolerance()
     */
    public double getTolerance() {
        return g1.getTolerance();
    }

    /**
     * @see beldetia.marvin.alignment.PotentialFunction#isOk(double)
     */
    public boolean isOk(double dist) {
        // Uses only g2, the part built with the scaled-down tolerance.
        return g2.isOk(dist);
    }
}
