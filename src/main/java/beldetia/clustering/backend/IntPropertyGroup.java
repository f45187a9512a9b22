package beldetia.clustering.backend;

/**
 * The values of one int property over the entities of a group.
 */
public interface IntPropertyGroup {
}
