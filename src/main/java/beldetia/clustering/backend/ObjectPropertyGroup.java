package beldetia.clustering.backend;

/**
 * The values of one object property over the entities of a group.
 */
public interface ObjectPropertyGroup {
}
