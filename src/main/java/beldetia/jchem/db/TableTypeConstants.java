package beldetia.jchem.db;

/**
 * The types of structure tables and the fingerprint defaults of each type. A table type is an
 * index into these arrays: 0 molecules, 1 reactions, 2 any structures (query and Markush
 * reactions as well), 3 Markush libraries, 4 query structures.
 */
public interface TableTypeConstants {

    /**
     * Names of the table types, shown on the table creation dialog and by "jcman t".
     */
    String[] TABLE_TYPE_NAMES = {
        "Molecules",
        "Reactions",
        "Any structures",
        "Markush libraries",
        "Query structures"
    };

    /**
     * One line about each table type, shown as a tool tip.
     */
    String[] TABLE_TYPE_EXPLANATIONS = {
        "Molecules without query features and Markush structures",
        "Reactions without query features and Markush structures",
        "Molecules and reactions, query and Markush structures as well",
        "Markush structures, searchable as Markush libraries",
        "Query structures"
    };

    /**
     * Default length of the chemical hashed fingerprint in 32-bit integers, by table type.
     * Reaction fingerprints are made of four parts of equal length.
     */
    int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 64, 16, 64, 16};

    /**
     * Default number of bits set to 1 for each pattern in the fingerprint, by table type.
     */
    int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 3, 2, 2, 2};

    /**
     * Default maximum pattern length (number of bonds), by table type.
     */
    int[] FP_DEFAULT_PATTERN_LENGTH = {6, 5, 6, 6, 6};
}
