/*
 * Bowl-shaped proximity potential whose one parameter r0, the summed van der Waals radius, also
 * serves as its tolerance; isOk accepts only distances strictly above r0.
 */
package beldetia.marvin.alignment;

class ProximityPotentialComplex implements ProximityPotential {

    BowlFunction b;

    double r0;

    public ProximityPotentialComplex() {
        double w_ps_b = 1;
        b = new BowlFunction(w_ps_b, 0.5 * w_ps_b);
    }

    public double functionValue(double x) {
        return b.function(x, r0, false);
    }

    public PotentialType getType() {
        return PotentialType.PROX_COMPLEX;
    }

    public double getWeight() {
        return 1;
    }

    public double getTolerance() {
        return r0;
    }

    public boolean isOk(double x) {
        return x > r0;
    }

    public double functionDerivateDividedByDist(double x) {
        // The bowl's derivative is divided by the distance, as the interface's gradient form
        // requires.
        return b.functionDeriv(x, r0, false) / x;
    }

    public double getVanDerWaalsRadius() {
        return r0;
    }

    public void setVanDerWaalsRadius(double radius) {
        r0 = radius;
    }
}
