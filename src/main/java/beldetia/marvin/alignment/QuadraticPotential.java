/*
 * Models a harmonic pull toward a target distance r0, weight*(r0-r)^2, along with its derivative
 * divided by distance. tolerance plays no part in the energy and is read only by isOk, which
 * decides whether a distance is close enough to r0.
 */
package beldetia.marvin.alignment;

class QuadraticPotential implements PotentialFunction {
    public QuadraticPotential(double r0, double weight, double tolerance) {
        this.r0 = r0;
        this.tolerance = tolerance;
        this.weight = weight;
    }
    @Override
    public double functionValue(double r) {
        double tmp = this.r0 - r;
        return this.weight * tmp * tmp;
    }

    /**
     *  - first derivative of quadratic/r = -2*weight*(r0 - r) / r
     * @param r distance
     * @return
     */
    @Override
    public double functionDerivateDividedByDist(double r) {
        if (r<0.000001) {
            throw new UnsupportedOperationException("Distance too small.");
        }
        final double tmp = this.r0 - r;
        // Example: r0=1.5, weight=2 and r=1 give tmp=0.5, an energy of 0.5 and a result of
        // -2*2*0.5/1 = -2. The sign turns positive once r passes r0.
        return -this.weight * 2*tmp / r;
    }
    public void setR0(double r0){
        this.r0=r0;
    }
    public double getR0(){
        return r0;
    }
    @Override
    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }
    double r0;
    double weight;
    double tolerance;

    public double getWeight() {
        return weight;
    }

    /**
     * Interaction energy is f(d) = weight*(d-r0)^2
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
        // The comparison is strict, so a distance exactly tolerance away from r0 does not count as
        // ok.
        return Math.abs(dist-r0)<tolerance;
    }
}
