package beldetia.clustering.backend;

/**
 * The values of one double property over the entities of a group.
 */
public interface DoublePropertyGroup {
}
