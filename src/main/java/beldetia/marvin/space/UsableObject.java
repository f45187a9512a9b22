package beldetia.marvin.space;

import java.awt.Color;

/**
 * An object of the scene that the user can handle on its own in the selection tree and the
 * popup menus: a graphic component or a visualizer part of a macromolecule component.
 */
public interface UsableObject {

    /** Returns the identifier of the object in the scene. */
    UOID getId();

    /** Returns true if the object is a graphic component itself, not a part of one. */
    boolean isGraphicComponent();

    /** Returns the graphic component that is or contains the object. */
    GraphicComponent getGraphicComponent();

    Color getColor();

    boolean isVisible();

    void setVisible(boolean visible);

    void select();

    void unSelect();

    void setDrawProperty(String key, String value) throws Exception;
}
