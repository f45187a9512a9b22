/*
 * Potential that also takes a van der Waals radius, as proximity constraints need.
 */
package beldetia.marvin.alignment;

interface ProximityPotential extends PotentialFunction, VanDerWaalsInterface {
}
