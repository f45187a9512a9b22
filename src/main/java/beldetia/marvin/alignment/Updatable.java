package beldetia.marvin.alignment;

/**
 * An object whose derived values (positions, distances, energies) are recomputed from its
 * sources on {@link #update()}.
 */
public interface Updatable {

    void update();
}
