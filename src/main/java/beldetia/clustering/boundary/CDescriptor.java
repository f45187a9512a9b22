package beldetia.clustering.boundary;

/**
 * The descriptor of a compound, made and compared by a {@link ComparableDescriptor}.
 */
public interface CDescriptor {
}
