/*
 * Gaussian proximity penalty weight·exp(−alpha·x²) whose width follows the radius given to
 * setVanDerWaalsRadius; until then alpha is 0 and the value is the constant weight.
 */
package beldetia.marvin.alignment;

class ProximityPotentialGauss implements ProximityPotential {

    double alpha = 0;
    double r0;
    double weight;
    final static double EXPONENT = 1.0 / 3.0;

    public ProximityPotentialGauss(double weight) {
        this.weight = weight;
    }

    public double functionValue(double x) {
        return weight * Math.exp(-alpha * x * x);
    }

    public PotentialType getType() {
        return PotentialType.PROX_GAUSS;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return r0;
    }

    public boolean isOk(double x) {
        return x > r0;
    }

    public double functionDerivateDividedByDist(double x) {
        // The derivative of weight·exp(−alpha·x²) is −2·alpha·x times that term; dividing by x
        // leaves this expression.
        return weight * -2 * alpha * Math.exp(-alpha * x * x);
    }

    public double getVanDerWaalsRadius() {
        return r0;
    }

    public void setVanDerWaalsRadius(double radius) {
        r0 = radius;
        double atomVolumn = 4 * Math.PI / 3 / weight;
        // Example: weight 1 and radius 2 give atomVolumn 4π/3 ≈ 4.19, pow(4.19², 1/3) ≈ 2.60, and
        // alpha ≈ π / 2.60 / 4 ≈ 0.30.
        double sigma = Math.PI / Math.pow(atomVolumn * atomVolumn, EXPONENT) / (radius * radius);
        alpha = sigma;
    }
}
