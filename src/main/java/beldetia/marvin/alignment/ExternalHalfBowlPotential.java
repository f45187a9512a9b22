/*
 * Penalty whose gradient is zero inside a radius and grows outside it; the radius is 0.9 of the
 * given distance, and the curve shape comes from BowlFunction.
 */
package beldetia.marvin.alignment;

class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction {

	public static final double EXTERNAL_RADIUS_SCALE = 0.9;
	private double tolerance;

	/**
	 * The stored radius is shrunk to 90% of distance; getTolerance undoes this, so isOk tests
	 * against the unscaled distance.
	 */
	public ExternalHalfBowlPotential(double weight, double distance) {
		super(weight, weight / 2);
		this.tolerance = distance * EXTERNAL_RADIUS_SCALE;
	}

	public double functionValue(double distance) {
		return function(distance, tolerance, true);
	}

	private double getFunctionDerivate(double distance) {
		return functionDeriv(distance, tolerance, true);
	}

	/**
	 * converts back the half bowl to fit the node radius
	 */
	public double getTolerance() {
		return tolerance / EXTERNAL_RADIUS_SCALE;
	}

	public boolean isOk(double distance) {
		return distance < getTolerance();
	}

	public PotentialType getType() {
		return PotentialType.HALF_BOWL;
	}

	/**
	 * Piecewise: zero inside the radius, quadratic in a band of width hAbs just beyond it, linear
	 * further out, with each branch divided by distance. Since scale is 1, the multiplications
	 * leave the comparisons unchanged. Example: weight 1, radius 1 and hAbs 0.5 at distance 1.25
	 * give 0.0625 / 1 / 1.25 = 0.05.
	 */
	public double functionDerivateDividedByDist(double distance) {
		double rad = tolerance;
		double scale = 1;
		double h = hAbs * scale;
		if (distance * scale <= rad * scale) {
			return 0;
		}
		double nodeMinusDistance = rad - distance;
		if (distance * scale < (rad + h) * scale) {
			return weight * nodeMinusDistance * nodeMinusDistance / (2 * h) / distance;
		} else {
			return -1 * weight * (nodeMinusDistance + h / 2) / distance;
		}
	}
}
