/*
 * Distance-based potential term: value, weight, tolerance, acceptance test, and derivative over
 * distance for gradients.
 */
package beldetia.marvin.alignment;

import java.io.Serializable;

interface PotentialFunction extends Serializable {

    public PotentialType getType();

    public double functionValue(double x);

    public double getWeight();

    public double getTolerance();

    public boolean isOk(double x);

    public double functionDerivateDividedByDist(double x);
}
