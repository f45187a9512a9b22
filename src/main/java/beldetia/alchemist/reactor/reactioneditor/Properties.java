package beldetia.alchemist.reactor.reactioneditor;

/**
 * The molecule property names that a reaction library keeps for its own use: the rule
 * properties a reaction carries in a library (name, reactivity, selectivity, tolerance, exclude
 * rules with their explanations, standardization, examples) and the synthesis code Reactor
 * writes into its products.
 */
public class Properties {

    /**
     * Reserved property names, compared ignoring case.
     */
    public static final String[] BELDETIA_RESERVED_PROPERTIES = {
        "NAME",
        "REACTIVITY",
        "SELECTIVITY",
        "TOLERANCE",
        "EXCLUDE",
        "EXPLAIN_REACTIVITY",
        "EXPLAIN_SELECTIVITY",
        "EXPLAIN_TOLERANCE",
        "EXPLAIN_EXCLUDE",
        "STANDARDIZATION",
        "EXAMPLE",
        "Synthesis Code"
    };

    private Properties() {
    }

    /**
     * Tells whether the property name is one of the reserved names, ignoring case.
     *
     * @param propertyName the property name
     * @return true for a reserved name
     */
    public static boolean isReserved(String propertyName) {
        for (int i = 0; i < BELDETIA_RESERVED_PROPERTIES.length; i++) {
            if (BELDETIA_RESERVED_PROPERTIES[i].equalsIgnoreCase(propertyName)) {
                return true;
            }
        }
        return false;
    }
}
