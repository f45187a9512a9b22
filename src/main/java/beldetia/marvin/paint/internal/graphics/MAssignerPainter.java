/*
 * Paints an assigner as a green polyline, with the shade picked from the lightness of its
 * selection, line or perspective colour, and writes its order number near the midpoint when it has
 * exactly two points.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;

import java.awt.Color;
import java.awt.Graphics2D;

public class MAssignerPainter extends MPolylinePainter
{

    @Override
    public void paint( MObject obj, Graphics2D g, CTransform3D transform, int options,
                       Color perspectiveColor, Color selectionColor, Color hilightColor )
    {
        MAssigner assigner = (MAssigner) obj;
        Color color = obj.isSelected() ? selectionColor : obj.getLineColor();
        if( color == null ) {
            color = perspectiveColor;
        }
        Color textColor = ColorCollection.isLight(color) ? ColorCollection.LIGHT_GREEN : ColorCollection.DARK_GREEN;
        g.setColor(textColor);
        // Stores the green on the object itself, so the polyline painter called at the end draws
        // in it.
        obj.setLineColor(textColor);

        if( assigner.getOrder() > -1 && assigner.getPointCount() == 2 ) {
            DPoint3 p1 = obj.getPoint(0).getLocation(transform);
            DPoint3 p2 = obj.getPoint(1).getLocation(transform);

            // The cast applies to the sum and integer division then halves it: x values 3.6 and
            // 2.0 give 5 / 2 = 2.
            int x = (int) (p1.x + p2.x) / 2;
            int y = (int) (p1.y + p2.y) / 2;

            g.drawString(Integer.toString(assigner.getOrder()), x, y - 3);
        }

        super.paint(obj, g, transform, options, perspectiveColor, selectionColor, hilightColor);
    }
}
