package beldetia.clustering.boundary;

/**
 * A descriptor in linear (real vector) form, e.g. the mean of descriptors; made by a
 * {@link LinearDescriptor}.
 */
public interface LDescriptor {
}
