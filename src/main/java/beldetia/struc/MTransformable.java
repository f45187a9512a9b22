package beldetia.struc;

/**
 * An object whose coordinates follow a geometric transformation, like molecules, documents
 * and coordinate properties.
 */
public interface MTransformable {
    /**
     * Applies a transformation to the coordinates.
     * @param t the transformation matrix
     */
    void transform(CTransform3D t);
}
