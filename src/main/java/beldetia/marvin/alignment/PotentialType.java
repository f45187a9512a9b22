/*
 * Tags naming which kind of potential or energy a term uses.
 */
package beldetia.marvin.alignment;

enum PotentialType {
    QUADRATIC,
    BOWL,
    GAUSSIAN,
    GAUSSIAN_DOUBLE,
    VOL_GAUSS,
    EXPANDING,
    HALF_BOWL,
    PROX_SIMPLE,
    PROX_COMPLEX,
    PROX_GAUSS,
    FF
}
