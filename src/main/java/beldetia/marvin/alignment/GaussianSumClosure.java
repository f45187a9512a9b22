/*
 * Declares an empty package-private class with no members.
 */
package beldetia.marvin.alignment;

class GaussianSumClosure {
}
