/*
 * Gives a one-sided repulsive penalty, w*(r0-r)^3, that is zero beyond the radius r0 and grows as
 * the distance drops below it, along with its derivative divided by distance. r0 starts at 0 until
 * setVanDerWaalsRadius sets it.
 */
package beldetia.marvin.alignment;

class ProximityPotentialSimple implements ProximityPotential {
    public ProximityPotentialSimple(double weight) {
        this.w = weight;
    }
    @Override
    public double functionValue(double r) {
        if (r > r0) {
            return 0;
        }
        // Example: r0=2, w=1 and r=1 give tmp=1, a value of 1 and a derivative of -3.
        double tmp = r0-r;
        return tmp*tmp*tmp * w;
    }
    private double functionDerivate(double r) {
        if (r > r0) {
            return 0;
        }
        double tmp = r0-r;
        return -3*tmp*tmp * w;
    }
    @Override
    public PotentialType getType() {
        return PotentialType.PROX_SIMPLE;
    }
    public double getWeight() {
        return w;
    }
    @Override
    public double getTolerance() {
        return this.r0;
    }
    @Override
    public boolean isOk(double r) {
        return r > r0;
    }
    @Override
    public double functionDerivateDividedByDist(double r) {
        // A guard is needed before dividing by r, so distances below 1e-6 throw instead of giving
        // a huge or infinite result.
        if (r<0.000001) {
            throw new UnsupportedOperationException("Distance too small.");
        }
        return functionDerivate(r) / r;
    }

    public double getVanDerWaalsRadius() {
        return r0;
    }

    public void setVanDerWaalsRadius(double vanDerWaalsRadius){
        r0= vanDerWaalsRadius;
    }
    double r0;
    double w;
}
