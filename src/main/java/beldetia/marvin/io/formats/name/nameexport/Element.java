/*
 * Holds named int constants for atomic numbers, on the same scale as the values the namers compare
 * with MolAtom.getAtno(), such as 6 for carbon and 7 for nitrogen.
 */
package beldetia.marvin.io.formats.name.nameexport;

/**
 * Atomic numbers of the elements the namers test for.
 */
final class Element {
    static final int H = 1;
    static final int C = 6;
    static final int N = 7;
    static final int O = 8;
    static final int F = 9;
    static final int Na = 11;
    static final int Al = 13;
    static final int Si = 14;
    static final int S = 16;
    static final int Cl = 17;
    static final int K = 19;
    static final int Ca = 20;
    static final int Ge = 32;
    static final int Se = 34;
    static final int Br = 35;
    static final int In = 49;
    static final int Sn = 50;
    static final int Te = 52;
    static final int I = 53;
    static final int Pb = 82;
    static final int Bi = 83;
    static final int Po = 84;
    static final int Mt = 109;

    /**
     * Private and empty, so no instance can be made and the class only holds its static constants.
     */
    private Element() {
    }
}
