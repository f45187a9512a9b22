package beldetia.struc;

import java.util.List;

/**
 * A structure that also holds graphical objects (arrows, brackets, text boxes).
 */
public interface MObjectContainer {
    /**
     * Removes every graphical object.
     */
    void clearObjects();

    /**
     * Returns the number of graphical objects.
     */
    int getObjectCount();

    /**
     * Removes a graphical object.
     */
    void removeObject(MObject o);

    /**
     * Returns the graphical objects.
     */
    List<MObject> getAllObjects();
}
