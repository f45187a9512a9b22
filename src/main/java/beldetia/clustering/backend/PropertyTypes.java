package beldetia.clustering.backend;

/**
 * The types of the properties of the entities of an {@link EntityStore}.
 */
public enum PropertyTypes {
    BITSETPROP,
    DOUBLEPROP,
    INTPROP,
    OBJECTPROP,
    STRINGPROP
}
