/*
 * Linear potential, −weight·distance, whose value falls as distance grows, so minimising it pushes
 * points apart; tolerance and isOk are not supported.
 */
package beldetia.marvin.alignment;

class ExpandingPotential implements PotentialFunction {

	double weight;

	public ExpandingPotential(double weight) {
		this.weight = weight;
	}

	public double functionValue(double distance) {
		return -distance * weight;
	}

	public PotentialType getType() {
		return PotentialType.EXPANDING;
	}

	public double getWeight() {
		return weight;
	}

	public double getTolerance() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean isOk(double distance) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The derivative of the value is −weight, which is divided here by distance for gradient use;
	 * distances below 1e-6 are rejected. Example: weight 2 at distance 4 gives −0.5.
	 */
	public double functionDerivateDividedByDist(double distance) {
		if (distance < 0.000001) {
			throw new UnsupportedOperationException("distance too small");
		}
		return -1 * weight / distance;
	}
}
