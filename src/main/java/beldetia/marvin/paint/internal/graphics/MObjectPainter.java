/*
 * Base painter that draws nothing and only sets g's colour to the perspective colour when one is
 * given; a null perspective colour leaves g unchanged.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

public class MObjectPainter implements GraphicsPainter {
    public void paint(MObject obj, Graphics2D g, CTransform3D transform, int options,
            Color perspectiveColor, Color selectionColor, Color hilightColor) {
        if (perspectiveColor != null) {
            g.setColor(perspectiveColor);
        }
    }
}
