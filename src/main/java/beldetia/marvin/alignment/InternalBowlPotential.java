/*
 * Gives a bowl-shaped potential around an optimal distance dist0. Each call compares the distance
 * with dist0 to pick the upper or lower wall. The wall radius lies 0.7 of the tolerance away from
 * dist0, and the inherited bowl function is evaluated at that wall. The derivative divided by the
 * distance serves force calculations, while isOk checks against the full tolerance instead.
 */
package beldetia.marvin.alignment;

class InternalBowlPotential extends BowlFunction implements PotentialFunction {

    public static final double INTERNAL_RADIUS_SCALE = 0.7;

    double dist0;   //the optimal distance
    double tolerance; //both side tolerance
    /**
     * 
     * @param scale dissmiss function
     * @param tolerance tolerance interval, +-
     * @param dist0 the optimal distance, center of the tolerance interval
     */
    public InternalBowlPotential(double scale, double tolerance, double dist0) {
        super(scale, scale/2);
        this.dist0 = dist0;
        this.tolerance = tolerance;
    }

    @Override
    public double functionValue(double dist) {
        double r;
        final boolean isUpper;
        // A distance exactly equal to dist0 takes the lower branch.
        if (dist > dist0){
            isUpper = true;
            // Example: dist0 = 3 and tolerance = 1 give r = 3.7 here and 2.3 in the lower branch.
            r = dist0 + tolerance * INTERNAL_RADIUS_SCALE;
        }else{
            isUpper = false;
            r = dist0 - tolerance * INTERNAL_RADIUS_SCALE;
        }
        return this.function(dist, r, isUpper);
    }

    private double getFunctionDerivate(double d) {
        double r;
        final boolean isUpper;
        if (d > dist0) {
            isUpper = true;
            r = dist0 + tolerance * INTERNAL_RADIUS_SCALE;
        } else {
            isUpper = false;
            r = dist0 - tolerance * INTERNAL_RADIUS_SCALE;
        }
        return functionDeriv(d, r, isUpper);

    }
    public double getDist0() {
        return dist0;
    }

    public double getTolerance() {
        return tolerance;
    }
    public boolean isOk(double distance){
        // Uses the full tolerance, so with dist0 3 and tolerance 1 a distance of 3.8 fails, while
        // 3.8 already lies past the 3.7 wall.
        return Math.abs(distance - dist0) < tolerance;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.BOWL;
    }

    @Override
    public double functionDerivateDividedByDist(double distance){
        // Refuses distances under 1e-6 because dividing by such a distance would blow up the
        // result.
        if (distance < 1e-6) {
            throw new UnsupportedOperationException("distance too small");
        }
        return getFunctionDerivate(distance) / distance;
    }
}
