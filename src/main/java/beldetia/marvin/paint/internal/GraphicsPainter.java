package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints one kind of graphics object (arrow, rectangle, text box, bracket, ...) of a document.
 */
public interface GraphicsPainter {
    /**
     * Paints the object.
     * @param obj              the object
     * @param g                the graphics
     * @param transform        the molecule to screen coordinate transform
     * @param options          painting option flags
     * @param perspectiveColor the drawing color, or null for the object's own color
     * @param selectionColor   the color of the selected parts, may be null
     * @param hilightColor     the color of the highlighted parts, may be null
     */
    void paint(MObject obj, Graphics2D g, CTransform3D transform, int options,
               Color perspectiveColor, Color selectionColor, Color hilightColor);
}
