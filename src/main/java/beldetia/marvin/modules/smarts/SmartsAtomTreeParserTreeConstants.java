package beldetia.marvin.modules.smarts;

/**
 * Node types of the SMARTS atom expression trees of {@link SmartsAtomTreeParser}.
 */
public interface SmartsAtomTreeParserTreeConstants {
    /** Conjunction ('&', ';' or adjacent primitives). */
    int JJTAND = 1;
    /** Disjunction (','). */
    int JJTOR = 2;
    /** Negation ('!'), with one child. */
    int JJTNOT = 4;
    /** A primitive other than an atom: counts, charge, ring, aromaticity, mass. */
    int JJTLEAF = 5;
    /** An atom: element symbol, "#n" or "*". */
    int JJTATOM = 6;
    /** A chirality ("@", "@@", "@?" ...). */
    int JJTCHIRALITY = 7;
    /** A recursive SMARTS: the value is the SMARTS inside "$(...)". */
    int JJTRECURSIVE = 8;
    /** An atom map (":n"), the value is the number. */
    int JJTMAP = 9;

    String[] jjtNodeName = {
        "", "and", "or", "", "not", "leaf", "atom", "chirality", "recursive", "map"};
}
