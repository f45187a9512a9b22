package beldetia.clustering.backend;

/**
 * The values of one bitset property over the entities of a group.
 */
public interface BitSetPropertyGroup {
}
