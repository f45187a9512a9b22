package beldetia.marvin.alignment;

class BowlFunction {
	double weight;
	double hAbs;

	public BowlFunction(double weight, double hAbs) {
		super();
		this.weight = weight;
		this.hAbs = hAbs;
	}

	/**
	 * Penalty that is zero on the bonus side of limit, cubic for a width of hAbs past it, and
	 * quadratic beyond that. The pieces meet with equal value and slope at limit + h.
	 */
	double function(double val, double limit, boolean upperbonus) {
		double sign = 1;
		if (!upperbonus) {
			sign = -1;
		}
		// When upperbonus is false the direction is mirrored, so h and the comparisons flip sign.
		double h = hAbs * sign;

		if (sign * val <= sign * limit){//if val is less than bonus zon from the ideal then no bowl penalty
			return 0;
		} else {
			double deltaL = (limit - val);
			if (val * sign < sign * (limit + h)) {// in the bowl
				return -weight * deltaL * deltaL * deltaL / (6 * h);
			} else {// outside from the bowl
				return weight / 6 * (h * h + 3 * h * deltaL + 3 * (deltaL) * (deltaL));
			}
		}
	}

	/**
	 * Must stay consistent with function(). It returns the derivative of the penalty with respect
	 * to val.
	 */
	double functionDeriv(double val, double limit, boolean upperbonus) {
		double sign = 1;
		if (!upperbonus) {
			sign = -1;
		}
		double h = hAbs * sign;

		if (sign * val <= sign * limit) { // if val is less than bonus zon from the ideal then no bowl penalty
			return 0;
		} else {
			double deltaL = (limit - val);
			if (val * sign < sign * (limit + h)) {// in the bowl
				return weight * deltaL * deltaL / (2 * h);
			} else {// outside from the bowl
				return -weight * (deltaL + h / 2);
			}
		}
	}

	public double getWeight() {
		return weight;
	}
}
