/*
 * Empty package-private class with no fields or methods.
 */
package beldetia.marvin.modelling.linalg;

class GradientOptimizationClosure {
}
