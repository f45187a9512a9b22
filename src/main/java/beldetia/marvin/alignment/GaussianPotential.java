package beldetia.marvin.alignment;

/**
 * The Gaussian-potential.
 */
class GaussianPotential implements PotentialFunction {
  /** Calculated prefix in the Gaussian function: 1/sqrt(2pi)/toler */
  double prefix;

  /** Calculated denominator in the Gaussian function: 2*toler*toler */
  double denom;

  /** Weight of the function */
  double weight;

  /** Tolerance of the potetnial */
  double tolerance;

  /** Square root of 2 * Pi */
  private static double pi = Math.sqrt( 2 * Math.PI );


  /**
   * Creates a GaussianPotetnial with the requested values.
   * @param weight    Weight (in potential energy units: kcal/mol) of the contact
   *                  (positive will cause repulsion, negative will cause attraction).
   * @param tolerance The standard deviation (tolerance) of the Gaussian [Ang].
   */
  public GaussianPotential( double weight, double tolerance) {
    // Normal density scaling: tolerance 1 gives prefix ≈ 0.399 and denom 2. Tolerance must not be
    // zero.
    this.prefix = 1/pi/tolerance;
    this.denom = 2 * tolerance * tolerance;
    this.weight = weight;
    this.tolerance = tolerance;
  }


  public double functionValue(double dist) {
    // At a distance equal to the tolerance, the exponential falls to exp(-0.5) ≈ 0.607 of its
    // peak.
    return -weight * prefix * Math.exp( -dist * dist / denom );
  }


  public PotentialType getType(){
    return PotentialType.GAUSSIAN;
  }

  /**
   *  @return Returns the weight of the contact potentials.
   *          Positive weight indicates repulsion, while negative weight
   *          indicates attraction.
   */
  public double getWeight() {
    return weight;
  }


  /**
   *  @return Returns the tolerance (standard deviation) of the Gaussian.
   */
  public double getTolerance() {
    return tolerance;
  }


  /**
   *  Tells whether the given distance is less than
   *  the potential's tolerance parameter.
   *
   *  @param dist
   *  @return true if the distance is below the tolerance
   */
  public boolean isOk( double dist ) {
    // Strict comparison: a distance equal to the tolerance is not ok.
    return dist < tolerance;
  }


  public double functionDerivateDividedByDist( double dist ){
    // The derivative of functionValue with respect to dist, divided by dist. Written without dist,
    // so dist = 0 causes no division by zero.
    return weight * (2/denom * prefix * Math.exp( -dist * dist / denom ));
  }
}
