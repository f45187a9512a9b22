/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package beldetia.marvin.alignment;

class AlignmentMoleculeFactoryClosure {}
